// Stand-in for Minecraft 1.20.1's FeaturePlaceContext: only what the mod calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;

/** level, random, origin and config of one feature placement. */
public record FeaturePlaceContext<FC>(WorldGenRegion m_159774_, RandomSource m_225041_, BlockPos m_159777_, FC m_159778_) {
}
