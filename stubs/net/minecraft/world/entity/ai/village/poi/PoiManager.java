// Stand-in for Minecraft 1.20.1's PoiManager: only what the mod calls.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** The stand-in's blocks include no point-of-interest block, so there is nothing to record. */
public class PoiManager {
    /** checkConsistencyWithBlocks: no block of the stand-in is a point of interest, so no record can disagree. */
    public void m_280570_(SectionPos pos, LevelChunkSection section) {
    }
}
