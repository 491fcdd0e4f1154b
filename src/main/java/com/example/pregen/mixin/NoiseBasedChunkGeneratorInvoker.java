/*
 * Exposes the noise generator's private biome fill and terrain fill, so a caller can run those two
 * stages on a chunk itself.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The generator's private biome and noise fills, run directly by the fused terrain path. */
@Mixin(NoiseBasedChunkGenerator.class)
public interface NoiseBasedChunkGeneratorInvoker {
    /**
     * Argument order follows the target method's own signature.
     */
    @Invoker("doCreateBiomes")
    void callDoCreateBiomes(Blender blender, RandomState randomState, StructureManager structures, ChunkAccess chunk);

    /**
     * minCellY and cellCountY bound the vertical range of noise cells filled; the result is the
     * chunk the target returns.
     */
    @Invoker("doFill")
    ChunkAccess callDoFill(Blender blender, StructureManager structures, RandomState randomState, ChunkAccess chunk,
                           int minCellY, int cellCountY);
}
