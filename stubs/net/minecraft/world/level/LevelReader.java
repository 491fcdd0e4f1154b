// Stand-in for Minecraft 1.20.1's LevelReader: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

public interface LevelReader {
    /** getChunk: the chunk at x, z once it has reached status; null when not there and load is false. */
    ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean load);
}
