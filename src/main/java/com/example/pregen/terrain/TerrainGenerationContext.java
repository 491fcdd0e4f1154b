package com.example.pregen.terrain;

/**
 * Marks the current thread as inside a fused biomes/noise/surface step; the terrain shortcuts only
 * run there. Scopes may nest.
 */
public final class TerrainGenerationContext implements AutoCloseable {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    private static final TerrainGenerationContext SCOPE = new TerrainGenerationContext();

    private TerrainGenerationContext() {
    }

    public static TerrainGenerationContext enter() {
        DEPTH.get()[0]++;
        return SCOPE;
    }

    public static boolean isActive() {
        return DEPTH.get()[0] > 0;
    }

    @Override
    public void close() {
        DEPTH.get()[0]--;
    }
}
