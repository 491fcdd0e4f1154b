// Stand-in for Minecraft 1.20.1's StructureManager: only what the mod calls (the stand-in places no structures).
package net.minecraft.world.level;

import net.minecraft.server.level.WorldGenRegion;

public class StructureManager {
    /** forWorldGenRegion: a manager for one region's generation. */
    public StructureManager m_220468_(WorldGenRegion region) { return new StructureManager(); }
}
