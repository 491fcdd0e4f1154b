package com.example.pregen.terrain;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/** Shortcuts for a NoiseChunk's wrapping of its density functions. */
public final class NoiseChunkWrap {
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.noiseChunkWrap", "true"));

    private NoiseChunkWrap() {
    }

    /**
     * Whether a function can be wrapped without the chunk's lookup of functions already wrapped:
     * all but markers, whose wrapping builds caches the chunk must hold once.
     */
    public static boolean bypassesLookup(DensityFunction function) {
        return !(function instanceof DensityFunctions.Marker);
    }

    /** The chunk's wrap visitor, answering a function it has already seen with the same result. */
    public static final class Memo implements DensityFunction.Visitor {
        private final DensityFunction.Visitor wrap;
        private final Map<DensityFunction, DensityFunction> seen = new IdentityHashMap<>();

        public Memo(DensityFunction.Visitor wrap) {
            this.wrap = wrap;
        }

        @Override
        public DensityFunction m_214017_(DensityFunction function) {
            DensityFunction wrapped = seen.get(function);
            if (wrapped == null) {
                wrapped = wrap.m_214017_(function);
                seen.put(function, wrapped);
            }
            return wrapped;
        }
    }
}
