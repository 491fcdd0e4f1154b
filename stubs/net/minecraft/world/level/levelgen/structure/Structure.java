// Stand-in for Minecraft 1.20.1's Structure: only what the mod calls (a map key type; the stand-in places no structures).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
