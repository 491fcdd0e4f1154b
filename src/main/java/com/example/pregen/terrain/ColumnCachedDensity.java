package com.example.pregen.terrain;

import com.example.pregen.mixin.FlatCacheAccessor;
import com.example.pregen.mixin.ShiftedNoiseAccessor;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Memoise density functions that are constant in `y` per column.
 */
public final class ColumnCachedDensity implements DensityFunction {
	/**
	 * The class of the shifted noise function.
	 */
	private static final Class<?> SHIFTED_NOISE = DensityFunctions.m_208296_(
			DensityFunctions.m_208263_(), DensityFunctions.m_208263_(), 1.0,
			Holder.m_205709_(new NormalNoise.NoiseParameters(0, 1.0, new double[0])))
			.getClass();

	/**
	 * The class of Constant(1).
	 */
	private static final Class<?> CONSTANT = DensityFunctions.m_208264_(1.0).getClass();

	private final DensityFunction delegate;

	private final int minBlockX;
	private final int minBlockZ;

	/**
	 * One value per column at x and z offsets of 0, 4, 8 and 12, so 16 doubles.
	 */
	private final double[] values = new double[16];
	/**
	 * Bit i set means values[i] holds a computed value. Each instance starts empty.
	 */
	private int filled;

	private ColumnCachedDensity(DensityFunction delegate, int minBlockX, int minBlockZ) {
		this.delegate = delegate;
		this.minBlockX = minBlockX;
		this.minBlockZ = minBlockZ;
	}

	/**
	 * Wraps a shifted noise that does not depend on y and whose x and z shifts are flat caches.
	 * @param function - a function that may be wrapped
	 * @param minBlockX - block x the cached columns are relative to
	 * @param minBlockZ - block z the cached columns are relative to
	 * @return a function that caches its value per column, or the given function.
	 */
	public static DensityFunction wrapIfColumnConstant(DensityFunction function, int minBlockX, int minBlockZ) {
		// Exact class check, so subclasses are never wrapped.
		if (function.getClass() != SHIFTED_NOISE) {
			return function;
		}
		ShiftedNoiseAccessor noise = (ShiftedNoiseAccessor) function;
		// With y scale 0, a constant y shift and x and z shifts read from flat caches, the value
		// depends only on x and z.
		if (noise.pregen$getYScale() == 0.0
				&& noise.pregen$getShiftY().getClass() == CONSTANT
				&& isFlatCache(noise.pregen$getShiftX())
				&& isFlatCache(noise.pregen$getShiftZ())) {
			return new ColumnCachedDensity(function, minBlockX, minBlockZ);
		}
		return function;
	}

	private static boolean isFlatCache(DensityFunction function) {
		return function instanceof FlatCacheAccessor;
	}

	@Override
	public double m_207386_(FunctionContext context) {
		// Only offsets 0, 4, 8 and 12 in x and z are cached; others go to the delegate.
		int dx = context.m_207115_() - minBlockX;
		int dz = context.m_207113_() - minBlockZ;
		// Masking with 0xFFFFFFF3 keeps every bit except bits 2 and 3. Zero therefore means dx and
		// dz are each 0, 4, 8 or 12; negative offsets and offsets of 16 or more fail.
		if (((dx & 0xFFFFFFF3) | (dz & 0xFFFFFFF3)) == 0) {
			// dx keeps bits 2-3, dz shifted down fills bits 0-1.
			int index = dx | (dz >> 2);
			// dx 8 and dz 12 give index 8 | 3 = 11.
			int bit = 1 << index;
			if ((filled & bit) != 0) {
				return values[index];
			}
			double value = delegate.m_207386_(context);
			values[index] = value;
			filled |= bit;
			return value;
		}
		return delegate.m_207386_(context);
	}

	@Override
	public void m_207362_(double[] doubles, ContextProvider contextProvider) {
		// Filling goes through the provider, so each point still passes through the cache above.
		contextProvider.m_207207_(doubles, this);
	}

	@Override
	public DensityFunction m_207456_(Visitor visitor) {
		// The visitor sees only this wrapper; the delegate is not visited through it.
		return visitor.m_214017_(this);
	}

	@Override
	public double m_207402_() {
		return delegate.m_207402_();
	}

	@Override
	public double m_207401_() {
		return delegate.m_207401_();
	}

	@Override
	public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
		return delegate.m_214023_();
	}
}
