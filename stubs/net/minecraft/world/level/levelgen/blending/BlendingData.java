// Stand-in for Minecraft 1.20.1's BlendingData: only what the mod calls (the stand-in writes no chunks to blend with).
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
