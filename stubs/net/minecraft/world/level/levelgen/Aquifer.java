// Stand-in for Minecraft 1.20.1's Aquifer: only what the mod calls (the mod names these as types only).
package net.minecraft.world.level.levelgen;

public interface Aquifer {
    interface FluidPicker {}
}
