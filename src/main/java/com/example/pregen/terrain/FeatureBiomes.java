package com.example.pregen.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

/**
 * The biome manager of a features region inside a grid: the same answers as BiomeManager, with the
 * latest ones per block kept, since features ask about the same positions again and again.
 */
public final class FeatureBiomes extends BiomeManager {
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.featureBiomes", "true"));

    private record Known(int x, int y, int z, Holder<Biome> biome) {
    }

    /** Direct-mapped by position; each slot is replaced whole, so threads never see half an entry. */
    private final Known[] known = new Known[1024];

    public FeatureBiomes(BiomeManager.NoiseBiomeSource source, long zoomSeed) {
        super(source, zoomSeed);
    }

    @Override
    public Holder<Biome> m_204214_(BlockPos pos) {
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        int slot = (x * 31 + y) * 31 + z & known.length - 1;
        Known entry = known[slot];
        if (entry != null && entry.x == x && entry.y == y && entry.z == z) return entry.biome;
        Holder<Biome> biome = super.m_204214_(pos);
        known[slot] = new Known(x, y, z, biome);
        return biome;
    }
}
