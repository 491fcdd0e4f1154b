// Stand-in for Minecraft 1.20.1's RandomState: only what the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The seed-derived state of one level's generator; the server keeps one instance per level. */
public final class RandomState {
    final long seed;
    private final Climate.Sampler sampler = new Climate.Sampler();
    /** The stand-in's terrain comes from NoiseBasedChunkGenerator's column heights, so the router is only a constant. */
    private final NoiseRouter router = new NoiseRouter(DensityFunctions.m_208263_());

    public RandomState(long seed) { this.seed = seed; }

    /** router */
    public NoiseRouter m_224578_() { return router; }

    /** sampler */
    public Climate.Sampler m_224579_() { return sampler; }
}
