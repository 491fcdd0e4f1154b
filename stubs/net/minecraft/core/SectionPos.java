// Stand-in for Minecraft 1.20.1's SectionPos: only what the mod calls.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public record SectionPos(int x, int y, int z) {
    public static SectionPos m_123196_(ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.f_45578_, sectionY, chunk.f_45579_);
    }

    /** blockToSectionCoord */
    public static int m_123171_(int block) {
        return block >> 4;
    }
}
