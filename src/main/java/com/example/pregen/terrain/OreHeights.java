package com.example.pregen.terrain;

import java.util.Map;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Answers from the live OCEAN_FLOOR_WG heightmaps of a features region whether an ore's whole
 * square lies above the terrain, so the ore would place nothing.
 */
public final class OreHeights {
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.oreHeights", "true"));

    public interface Region {
        /** Null when the shortcut is off for this region. */
        OreHeights pregen$oreHeights();
    }

    private final WorldGenRegion region;

    public OreHeights(WorldGenRegion region) {
        this.region = region;
    }

    /**
     * True when every column x in [minX, minX + width] and z in [minZ, minZ + width], both ends
     * included, has its ocean floor height (the first free y) below y. Unknown columns answer false.
     */
    public boolean noneAtOrAbove(int minX, int minZ, int width, int y) {
        ChunkAccess chunk = null;
        long[] data = null;
        for (int x = minX; x <= minX + width; x++) {
            for (int z = minZ; z <= minZ + width; z++) {
                if (chunk == null || chunk.m_7697_().f_45578_ != x >> 4 || chunk.m_7697_().f_45579_ != z >> 4) {
                    chunk = region.m_6522_(x >> 4, z >> 4, ChunkStatus.f_62319_, false);
                    data = chunk == null ? null : oceanFloor(chunk);
                    if (data == null) return false;
                }
                if (firstAvailable(chunk, data, x, z) >= y) return false;
            }
        }
        return true;
    }

    static long[] oceanFloor(ChunkAccess chunk) {
        for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.m_6890_()) {
            if (entry.getKey() == Heightmap.Types.OCEAN_FLOOR_WG) return entry.getValue().m_64239_();
        }
        return null;
    }

    /**
     * The first free y above a column, read from a heightmap's packed data: one value per column
     * (index x + 16 z), ceil(log2(height + 1)) bits each, values not spanning longs.
     */
    static int firstAvailable(ChunkAccess chunk, long[] data, int x, int z) {
        int bits = 32 - Integer.numberOfLeadingZeros(chunk.m_141928_());
        int perLong = 64 / bits;
        int index = (x & 15) + ((z & 15) << 4);
        long stored = data[index / perLong] >>> (index % perLong * bits) & ((1L << bits) - 1);
        return (int) stored + chunk.m_141937_();
    }
}
