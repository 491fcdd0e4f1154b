// Stand-in for Minecraft 1.20.1's WorldOptions: only what the mod calls.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final long seed;

    public WorldOptions(long seed) { this.seed = seed; }

    /** seed */
    public long m_245499_() { return seed; }
}
