package com.example.pregen.terrain;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.SurfaceRules;

final class BuiltRules extends SurfaceRules {
	private BuiltRules() {}

	/**
	 * A rule source that returns a rule already built.
	 * @param rule A pre-built rule.
	 */
	record Built(SurfaceRules.SurfaceRule rule) implements RuleSource {
		@Override
		public SurfaceRules.SurfaceRule apply(SurfaceRules.Context context) {
			return rule;
		}

		/**
		 * This source has no codec; any attempt to encode it throws.
		 */
		public KeyDispatchDataCodec<? extends RuleSource> m_213795_() {
			throw new UnsupportedOperationException("A rule built for one chunk is never saved");
		}
	}
}
