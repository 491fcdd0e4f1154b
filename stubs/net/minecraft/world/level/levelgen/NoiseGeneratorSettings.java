// Stand-in for Minecraft 1.20.1's NoiseGeneratorSettings: only what the mod calls.
package net.minecraft.world.level.levelgen;

/** noiseSettings */
public record NoiseGeneratorSettings(NoiseSettings f_64439_) {
}
