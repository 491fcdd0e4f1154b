package com.example.pregen.terrain;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;

/**
 * Caches the block states of the current column of a ProtoChunk, filled one
 * section at a time, so repeated reads of the same column avoid a palette lookup
 * per getBlockState.
 *
 * <p>Only plain ProtoChunks are cached; anything else gets the inert
 * {@link #OFF} instance, which routes straight through to the chunk.
 */
public final class SurfaceColumnCache {
    /** On unless -Dfastpregen.surfaceColumn=false. */
    public static volatile boolean enabled =
        Boolean.parseBoolean(System.getProperty("fastpregen.surfaceColumn", "true"));

    /**
     * A null chunk and zero-length column: get always reads the chunk, emptyBefore returns false
     * and written does nothing.
     */
    public static final SurfaceColumnCache OFF = new SurfaceColumnCache(null, 0, 0);

    private final ProtoChunk chunk;
    private final int minY;
    private final BlockState[] blocks;

    /**
     * The first lookup starts a fresh column.
     */
    private int x = Integer.MIN_VALUE;
    private int z;
    private long filled;

    private SurfaceColumnCache(ProtoChunk chunk, int minY, int height) {
        this.chunk = chunk;
        this.minY = minY;
        this.blocks = new BlockState[height];
    }

    public static SurfaceColumnCache create(ChunkAccess chunk) {
        // exact class check, not instanceof: subclasses keep the untouched reads;
        // at most 64 sections so the filled mask fits in a long
        if (chunk.getClass() == ProtoChunk.class && (chunk.m_151559_() <= 64)) {
            // Sixteen cached states per section.
            return new SurfaceColumnCache((ProtoChunk) chunk, chunk.m_141937_(), chunk.m_151559_() * 16);
        }
        return OFF;
    }

    public BlockState get(ChunkAccess chunk, BlockPos pos) {
        int relY = pos.m_123342_() - this.minY;
        if (chunk != this.chunk || relY < 0 || relY >= this.blocks.length) {
            return chunk.m_8055_(pos);
        }
        int px = pos.m_123341_();
        int pz = pos.m_123343_();
        if (px != this.x || pz != this.z) {
            this.x = px;
            this.z = pz;
            // Moving to another column invalidates every cached section.
            this.filled = 0L;
        }
        int sectionY = relY >> 4;
        // Bit sectionY of filled marks that section's 16 states as current for this column.
        if ((this.filled & (1L << sectionY)) == 0L) {
            fill(sectionY);
        }
        return this.blocks[relY];
    }

    private void fill(int sectionY) {
        LevelChunkSection section = this.chunk.m_183278_(sectionY);
        int from = sectionY << 4;
        // An empty section is filled with the default air state and never read block by block.
        if (section.m_188008_()) {
            Arrays.fill(this.blocks, from, from + 16, Blocks.f_50016_.m_49966_());
        } else {
            // Local coordinates inside the 16-wide section.
            int sx = this.x & 15;
            int sz = this.z & 15;
            for (int y = 0; y < 16; y++) {
                this.blocks[from + y] = section.m_62982_(sx, y, sz);
            }
        }
        this.filled |= 1L << sectionY;
    }

    /** Whether the section holding {@code pos} is currently empty. */
    public boolean emptyBefore(BlockPos pos) {
        int relY = pos.m_123342_() - this.minY;
        return this.chunk != null && relY >= 0 && relY < this.blocks.length
            && this.chunk.m_183278_(relY >> 4).m_188008_();
    }

    /**
     * Keeps the cached column in step with a write at {@code pos}: refreshes the
     * cached state from the section, or drops the section from the cache when it
     * was or is now empty.
     */
    public void written(BlockPos pos, boolean wasEmpty) {
        int relY = pos.m_123342_() - this.minY;
        if (this.chunk == null || pos.m_123341_() != this.x || pos.m_123343_() != this.z
            || relY < 0 || relY >= this.blocks.length) {
            return;
        }
        int sectionY = relY >> 4;
        // An unfilled section is read fresh by the next get, so there is nothing to update.
        if ((this.filled & (1L << sectionY)) == 0L) return;
        LevelChunkSection section = this.chunk.m_183278_(sectionY);
        // A section that was or is now empty is re-read on the next get instead of patched, so the
        // air fill and section reads never mix.
        if (wasEmpty || section.m_188008_()) {
            this.filled &= ~(1L << sectionY);
        } else {
            this.blocks[relY] = section.m_62982_(this.x & 15, relY & 15, this.z & 15);
        }
    }
}
