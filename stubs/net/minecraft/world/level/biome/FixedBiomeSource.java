// Stand-in for Minecraft 1.20.1's FixedBiomeSource: only what the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** One biome everywhere. */
public record FixedBiomeSource(Holder<Biome> biome) implements BiomeSource {
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) { return biome; }
}
