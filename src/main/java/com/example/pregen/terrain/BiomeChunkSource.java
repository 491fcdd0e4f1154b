package com.example.pregen.terrain;

import net.minecraft.world.level.chunk.ChunkAccess;

/** A biome source that hands out whole chunks with their biomes; null when the chunk is unavailable. */
public interface BiomeChunkSource {
    ChunkAccess pregen$getBiomeChunk(int chunkX, int chunkZ);
}
