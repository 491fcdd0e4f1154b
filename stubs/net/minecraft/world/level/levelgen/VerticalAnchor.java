// Stand-in for Minecraft 1.20.1's VerticalAnchor: only what the mod calls.
package net.minecraft.world.level.levelgen;

public interface VerticalAnchor {
    /** resolveY */
    int m_142322_(WorldGenerationContext context);
}
