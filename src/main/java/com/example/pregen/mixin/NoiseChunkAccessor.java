/*
 * Reads a NoiseChunk's blender field, which the class does not otherwise expose.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The chunk's blender. */
@Mixin(NoiseChunk.class)
public interface NoiseChunkAccessor {
    /**
     * Getter only; nothing here replaces the field.
     */
    @Accessor("f_188731_") Blender pregen$getBlender();
}
