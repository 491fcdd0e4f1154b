/*
 * Reaches into BiomeManager for its noise source and zoom seed, and calls its private static
 * fiddled-distance helper, so the manager's zoomed biome choice can be repeated outside it.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The manager's noise source, zoom seed and fiddled distance, replayed by SurfaceBiomes. */
@Mixin(BiomeManager.class)
public interface BiomeManagerAccessor {
    @Accessor("noiseBiomeSource") BiomeManager.NoiseBiomeSource pregen$getNoiseBiomeSource();
    @Accessor("biomeZoomSeed") long pregen$getBiomeZoomSeed();

    @Invoker("getFiddledDistance")
    static double pregen$fiddledDistance(long seed, int x, int y, int z, double dx, double dy, double dz) {
        // Never runs, because Mixin replaces this body with a call to the target method.
        throw new AssertionError();
    }
}
