package com.example.pregen.terrain;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

/**
 * Whether a region's scan of the disk for old chunks to blend with can be answered "none" without
 * the disk: only when every chunk in range is one the grid is generating now. A grid's stand-in for
 * a chunk outside it (marked FULL) proves nothing about the disk.
 */
public final class FreshChunkBlending {
    @FunctionalInterface
    public interface Lookup {
        /** Null when the grid has no chunk there. */
        ChunkAccess chunk(int chunkX, int chunkZ);
    }

    private FreshChunkBlending() {
    }

    public static boolean canSkip(List<ChunkAccess> regionCache, ChunkPos center, int radius, Lookup lookup) {
        for (int x = center.f_45578_ - radius; x <= center.f_45578_ + radius; x++) {
            for (int z = center.f_45579_ - radius; z <= center.f_45579_ + radius; z++) {
                ChunkAccess chunk = lookup.chunk(x, z);
                if (chunk == null || chunk.m_6415_().m_62427_(ChunkStatus.f_62326_)) return false;
            }
        }
        return true;
    }
}
