package com.example.pregen.terrain;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.levelgen.RandomState;

/**
 * Noise corner columns on chunk edges, computed once per RandomState and handed to the 2 or 4 chunks
 * that share them. Open and close are counted per RandomState; a close without an open does nothing.
 */
public final class SharedCorners {
    /** Guarded by itself. */
    private static final Map<RandomState, SharedCorners> OPEN = new IdentityHashMap<>();

    private record Key(int x, int z, int interpolator) {
    }

    private static final class Column {
        double[] values;
        int levels;
        int uses;
    }

    private final Map<Key, Column> columns = new ConcurrentHashMap<>();
    private int users;

    private SharedCorners() {
    }

    public static void open(RandomState randomState) {
        synchronized (OPEN) {
            OPEN.computeIfAbsent(randomState, state -> new SharedCorners()).users++;
        }
    }

    public static void close(RandomState randomState) {
        synchronized (OPEN) {
            SharedCorners corners = OPEN.get(randomState);
            if (corners != null && --corners.users <= 0) OPEN.remove(randomState);
        }
    }

    /** Null when none are open for this RandomState. */
    public static SharedCorners of(RandomState randomState) {
        synchronized (OPEN) {
            return OPEN.get(randomState);
        }
    }

    /**
     * Fills the lowest {@code count} levels of one corner column (the rest NaN), from the shared copy
     * when it holds enough levels, else through {@code computeLocally}, whose result is then shared.
     * The copy is dropped after {@code sharers} fills.
     */
    public void fill(int blockX, int blockZ, int interpolatorIndex, int interpolatorCount, int sharers,
                     double[] column, int count, Runnable computeLocally) {
        Key key = new Key(blockX, blockZ, interpolatorIndex);
        Column shared = columns.computeIfAbsent(key, k -> new Column());
        synchronized (shared) {
            if (shared.values == null || shared.levels < count) {
                computeLocally.run();
                shared.values = column.clone();
                shared.levels = count;
            } else {
                System.arraycopy(shared.values, 0, column, 0, count);
                Arrays.fill(column, count, column.length, Double.NaN);
            }
            if (++shared.uses >= sharers) {
                shared.values = null;
                columns.remove(key, shared);
            }
        }
    }
}
