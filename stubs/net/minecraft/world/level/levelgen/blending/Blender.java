// Stand-in for Minecraft 1.20.1's Blender: only what the mod calls.
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.server.level.WorldGenRegion;

public class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {}

    /** empty */
    public static Blender m_190153_() { return EMPTY; }

    /** of: the stand-in never writes chunks of an older generator, so there is nothing to blend with. */
    public static Blender m_190202_(WorldGenRegion region) { return EMPTY; }
}
