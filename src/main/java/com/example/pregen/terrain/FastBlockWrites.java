package com.example.pregen.terrain;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * ProtoChunk.setBlockState for a chunk before light exists, without the container lock, for
 * writes below the top of the column, which change no heightmap.
 */
public final class FastBlockWrites {
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.fastBlockWrites", "true"));

    private FastBlockWrites() {
    }

    /** The previous state, or null when the vanilla write must run instead. */
    public static BlockState setBeforeLight(ProtoChunk chunk, BlockPos pos, BlockState state) {
        if (chunk.m_6415_().m_62427_(ChunkStatus.f_279614_)) return null;
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        int minY = chunk.m_141937_();
        if (y < minY || y >= minY + chunk.m_141928_()) return null;
        LevelChunkSection section = chunk.m_183278_((y - minY) >> 4);
        if (section.m_188008_() && state == Blocks.f_50016_.m_49966_()) return state;
        // A write at least two below a heightmap's first free y leaves that heightmap as it is.
        for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.m_6890_()) {
            if (y > OreHeights.firstAvailable(chunk, entry.getValue().m_64239_(), x, z) - 2) return null;
        }
        return section.m_62991_(x & 15, y & 15, z & 15, state, false);
    }
}
