// Stand-in for Minecraft 1.20.1's Fluid: only what the mod calls.
package net.minecraft.world.level.material;

public class Fluid {
}
