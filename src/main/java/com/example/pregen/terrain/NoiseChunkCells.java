package com.example.pregen.terrain;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Cell-level access to a NoiseChunk, for filling corner columns level by level. */
public interface NoiseChunkCells {
    void pregen$selectCorners(int cellY, int cellZ);

    boolean pregen$plain();

    void pregen$setExactLevels(int[] levels);

    DensityFunction.FunctionContext pregen$atCornerLevel(int level);
}
