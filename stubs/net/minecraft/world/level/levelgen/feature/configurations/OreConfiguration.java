// Stand-in for Minecraft 1.20.1's OreConfiguration: only what the mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

public class OreConfiguration {
    /** size */
    public int f_67839_;
}
