// Stand-in for Minecraft 1.20.1's Biome: only what the mod calls (stand-in biomes carry no settings; the registry names them).
package net.minecraft.world.level.biome;

public final class Biome {
}
