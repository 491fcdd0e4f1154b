package com.example.pregen;

import java.util.ArrayList;
import java.util.List;

/**
 * The area of a run, a square or a circle of {@code sizeBlocks} across around the center, cut into
 * tiles of {@code batchSizeBlocks} a side. Tiles are listed row by row; a tile with no chunk of the
 * area is left out.
 */
final class ChunkBatchPlan {
    enum Shape { SQUARE, CIRCLE }

    /** A tile in chunk coordinates: its lowest corner and its size. */
    record Tile(int minChunkX, int minChunkZ, int chunksX, int chunksZ) {
    }

    final int sizeBlocks;
    final Shape shape;
    final int centerX;
    final int centerZ;
    /** Inclusive chunk bounds of the area. */
    private final int minChunkX, minChunkZ, maxChunkX, maxChunkZ;
    private final List<Tile> tiles = new ArrayList<>();
    private int totalChunks;

    ChunkBatchPlan(int sizeBlocks, Shape shape, int centerX, int centerZ, int batchSizeBlocks) {
        this.sizeBlocks = sizeBlocks;
        this.shape = shape;
        this.centerX = centerX;
        this.centerZ = centerZ;
        // For example, size 200 around 0 covers blocks -100..99, so chunks -7..6.
        int minBlockX = centerX - sizeBlocks / 2;
        int minBlockZ = centerZ - sizeBlocks / 2;
        minChunkX = Math.floorDiv(minBlockX, 16);
        minChunkZ = Math.floorDiv(minBlockZ, 16);
        maxChunkX = Math.floorDiv(minBlockX + sizeBlocks - 1, 16);
        maxChunkZ = Math.floorDiv(minBlockZ + sizeBlocks - 1, 16);
        int step = Math.max(1, (batchSizeBlocks + 15) / 16);
        for (int z = minChunkZ; z <= maxChunkZ; z += step) {
            for (int x = minChunkX; x <= maxChunkX; x += step) {
                Tile tile = new Tile(x, z, Math.min(step, maxChunkX - x + 1), Math.min(step, maxChunkZ - z + 1));
                int inArea = count(tile);
                if (inArea > 0) {
                    tiles.add(tile);
                    totalChunks += inArea;
                }
            }
        }
    }

    private int count(Tile tile) {
        int n = 0;
        for (int x = tile.minChunkX(); x < tile.minChunkX() + tile.chunksX(); x++)
            for (int z = tile.minChunkZ(); z < tile.minChunkZ() + tile.chunksZ(); z++)
                if (containsChunk(x, z)) n++;
        return n;
    }

    /** Whether the chunk is in the area; for a circle, whether the chunk's middle is. */
    boolean containsChunk(int chunkX, int chunkZ) {
        if (chunkX < minChunkX || chunkX > maxChunkX || chunkZ < minChunkZ || chunkZ > maxChunkZ) return false;
        if (shape == Shape.SQUARE) return true;
        double dx = chunkX * 16 + 8 - centerX;
        double dz = chunkZ * 16 + 8 - centerZ;
        double radius = sizeBlocks / 2.0;
        return dx * dx + dz * dz <= radius * radius;
    }

    /** Whether this run generates the chunk: every chunk of the area. */
    boolean generates(int chunkX, int chunkZ) {
        return containsChunk(chunkX, chunkZ);
    }

    List<Tile> tiles() {
        return tiles;
    }

    int totalChunks() {
        return totalChunks;
    }
}
