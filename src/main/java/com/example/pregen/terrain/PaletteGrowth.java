package com.example.pregen.terrain;

import java.util.concurrent.atomic.LongAdder;

/** Switch and counter of the single-value to linear palette copy that only clears the storage. */
public final class PaletteGrowth {
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.paletteGrowth", "true"));
    public static final LongAdder CLEARED = new LongAdder();

    private PaletteGrowth() {
    }
}
