package com.example.pregen.terrain;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;

/**
 * Makes equal inputs of a router one instance, so the chunk maps each input once and finds it again
 * by identity. Values stay exactly the same; the walk order, and so the order of interpolated
 * markers, is the router's own.
 */
public final class OnceInputs {
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.onceInputs", "true"));

    private OnceInputs() {
    }

    public static NoiseRouter of(NoiseRouter router) {
        Map<DensityFunction, DensityFunction> first = new HashMap<>();
        return router.m_224412_(function -> first.computeIfAbsent(function, f -> f));
    }
}
