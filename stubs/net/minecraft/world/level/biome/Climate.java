// Stand-in for Minecraft 1.20.1's Climate: only what the mod calls.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    /** What a biome source samples; the stand-in's fixed sources need no climate values. */
    public static final class Sampler {
    }
}
