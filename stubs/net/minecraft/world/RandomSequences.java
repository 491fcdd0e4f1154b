// Stand-in for Minecraft 1.20.1's RandomSequences: the world's named random sequences, from the seed.
package net.minecraft.world;

public record RandomSequences(long seed) {
}
