// Stand-in for Minecraft 1.20.1's QuartPos: only what the mod calls.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    /** Block coordinate to quart (4-block cell) coordinate. */
    public static int m_175400_(int block) {
        return block >> 2;
    }

    /** Quart coordinate to its lowest block coordinate. */
    public static int m_175402_(int quart) {
        return quart << 2;
    }
}
