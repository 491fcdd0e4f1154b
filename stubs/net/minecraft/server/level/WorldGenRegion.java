// Stand-in for Minecraft 1.20.1's WorldGenRegion: only what the mod calls.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

/**
 * The square of chunks one generation step sees, listed z-outer and x-inner around the centre chunk.
 * Writes reach at most writeRadiusCutoff chunks from the centre.
 */
public class WorldGenRegion implements LevelReader {
    private final List<ChunkAccess> cache;
    private final ChunkStatus generatingStatus;
    private final int writeRadiusCutoff;
    private final int size;
    private final ChunkPos first, center;

    public WorldGenRegion(ServerLevel level, List<ChunkAccess> cache, ChunkStatus status, int writeRadiusCutoff) {
        int size = (int) Math.sqrt(cache.size());
        if (size * size != cache.size()) throw new IllegalStateException("Cache size is not a square.");
        this.cache = cache;
        this.generatingStatus = status;
        this.writeRadiusCutoff = writeRadiusCutoff;
        this.size = size;
        this.first = cache.get(0).m_7697_();
        this.center = cache.get(cache.size() / 2).m_7697_();
    }

    /** hasChunk */
    public boolean m_7232_(int x, int z) {
        return x >= first.f_45578_ && z >= first.f_45579_ && x < first.f_45578_ + size && z < first.f_45579_ + size;
    }

    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean load) {
        ChunkAccess chunk = m_7232_(x, z) ? cache.get(x - first.f_45578_ + (z - first.f_45579_) * size) : null;
        if (chunk != null && chunk.m_6415_().m_62427_(status)) return chunk;
        if (!load) return null;
        throw new IllegalStateException("Requested chunk unavailable during world generation: [" + x + ", " + z + "] at " + status
                + " while generating " + generatingStatus + " around " + center.f_45578_ + ", " + center.f_45579_);
    }

    /** setBlock: false, and nothing written, beyond the write radius. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        int x = pos.m_123341_() >> 4, z = pos.m_123343_() >> 4;
        if (Math.max(Math.abs(x - center.f_45578_), Math.abs(z - center.f_45579_)) > writeRadiusCutoff) return false;
        // Only the block state is written here; Minecraft's setBlock also creates or removes the
        // block entity for the new state and marks states that need it for post-processing, and
        // the flags argument is ignored.
        m_6522_(x, z, ChunkStatus.f_62314_, true).m_6978_(pos, state, false);
        return true;
    }
}
