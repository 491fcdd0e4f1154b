package com.example.pregen.terrain;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The preliminary surface level of each column, computed once per level and shared by every
 * unblended NoiseChunk of that level's RandomState, the server's own worldgen threads included.
 */
public final class SharedSurfaceLevels {
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.sharedSurfaceLevels", "true"));

    /** Open caches by the identity of their router; guarded by itself. */
    private static final Map<NoiseRouter, SharedSurfaceLevels> OPEN = new IdentityHashMap<>();

    private final NoiseRouter router;
    private final Map<Long, Integer> levels = new ConcurrentHashMap<>();
    private int users;

    private SharedSurfaceLevels(NoiseRouter router) {
        this.router = router;
    }

    /** Each open needs its own close; grids of one level share the cache. */
    public static SharedSurfaceLevels open(RandomState randomState) {
        synchronized (OPEN) {
            SharedSurfaceLevels shared = OPEN.computeIfAbsent(randomState.m_224578_(), SharedSurfaceLevels::new);
            shared.users++;
            return shared;
        }
    }

    public static void close(SharedSurfaceLevels shared) {
        if (shared == null) return;
        synchronized (OPEN) {
            if (--shared.users <= 0) OPEN.remove(shared.router, shared);
        }
    }

    /** Null when no cache is open for this router. */
    public static SharedSurfaceLevels of(NoiseRouter router) {
        synchronized (OPEN) {
            return OPEN.get(router);
        }
    }

    /** Null while the column's level is unknown. */
    public Integer known(long column) {
        return levels.get(column);
    }

    public void remember(long column, int level) {
        levels.put(column, level);
    }
}
