// Stand-in for Minecraft 1.20.1's BiomeSource: only what the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public interface BiomeSource {
    /** getNoiseBiome, at quart coordinates */
    Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler);
}
