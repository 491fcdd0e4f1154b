package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Marks NoiseChunk$FlatCache for instanceof tests. */
@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$FlatCache")
public interface FlatCacheAccessor {
}
