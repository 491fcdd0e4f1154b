/*
 * Evaluates a density function at the first count corner levels of a NoiseChunkCells, writing into
 * an array; first must set count before filling.
 */
package com.example.pregen.terrain;

import net.minecraft.world.level.levelgen.DensityFunction;

public final class CornerLevels implements DensityFunction.ContextProvider {

	private final NoiseChunkCells chunk;

	private int count;

	public CornerLevels(NoiseChunkCells chunk) {
		this.chunk = chunk;
	}

	public CornerLevels first(int count) {
		this.count = count;
		return this;
	}

	public DensityFunction.FunctionContext m_207263_(int level) {
		return chunk.pregen$atCornerLevel(level);
	}

	@Override
	public void m_207207_(double[] destination, DensityFunction interpolated) {
		// Only indices below count are written; the rest of destination is left unchanged.
		for (int level = 0; level < count; level++) {
			destination[level] = interpolated.m_207386_(chunk.pregen$atCornerLevel(level));
		}
	}
}
