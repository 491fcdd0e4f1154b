// Stand-in for Minecraft 1.20.1's TerrainAdjustment: only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

public enum TerrainAdjustment {
    NONE
}
