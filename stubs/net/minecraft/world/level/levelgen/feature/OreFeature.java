// Stand-in for Minecraft 1.20.1's OreFeature: only what the mod calls (the stand-in places no ores).
package net.minecraft.world.level.levelgen.feature;

public class OreFeature {
}
