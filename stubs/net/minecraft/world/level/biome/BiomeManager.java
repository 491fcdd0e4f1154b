// Stand-in for Minecraft 1.20.1's BiomeManager: only what the mod calls.
package net.minecraft.world.level.biome;

import com.example.pregen.mixin.BiomeManagerAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

/** Block-position biome lookups over quart-resolution biomes (the stand-in takes the quart a block lies in). */
public class BiomeManager implements BiomeManagerAccessor {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    /** obfuscateSeed: a one-way mix of the world seed. */
    public static long m_47877_(long seed) {
        long h = seed * 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 32)) * 0xD6E8FEB86659FD93L;
        return h ^ (h >>> 32);
    }

    /** getBiome */
    public Holder<Biome> m_204214_(BlockPos pos) {
        return noiseBiomeSource.m_203495_(QuartPos.m_175400_(pos.m_123341_()), QuartPos.m_175400_(pos.m_123342_()), QuartPos.m_175400_(pos.m_123343_()));
    }

    public NoiseBiomeSource pregen$getNoiseBiomeSource() { return noiseBiomeSource; }
    public long pregen$getBiomeZoomSeed() { return biomeZoomSeed; }

    public interface NoiseBiomeSource {
        /** getNoiseBiome, at quart coordinates */
        Holder<Biome> m_203495_(int x, int y, int z);
    }
}
