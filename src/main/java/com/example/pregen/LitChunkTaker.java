package com.example.pregen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;

/**
 * A light engine that takes a chunk's finished light whole. The arrays are indexed from the
 * chunk's lowest light section; null means the engine declines.
 */
public interface LitChunkTaker {
    CompletableFuture<?> pregen$takeLitChunk(ChunkAccess chunk, DataLayer[] blockLight, DataLayer[] skyLight);
}
