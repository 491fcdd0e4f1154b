package com.example.pregen;

/**
 * The layers of a batch, in the order a run executes them. The first three run with
 * {@link InMemoryChunkGrid#executeLayer}, the last two with {@link InMemoryChunkGrid#executePhased}.
 */
enum ChunkLayer {
    STRUCTURES, TERRAIN_PIPELINE, CARVERS, FEATURES, LIGHTING
}
