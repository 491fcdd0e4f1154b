// Stand-in for Minecraft 1.20.1's PalettedContainerRO: only what the mod calls.
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
    /** get */
    T m_63087_(int x, int y, int z);
}
