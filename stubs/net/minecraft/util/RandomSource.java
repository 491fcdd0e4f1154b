// Stand-in for Minecraft 1.20.1's RandomSource: only what the mod calls.
package net.minecraft.util;

public interface RandomSource {
    /** nextFloat */
    float m_188501_();

    /** nextInt(bound) */
    int m_188503_(int bound);
}
