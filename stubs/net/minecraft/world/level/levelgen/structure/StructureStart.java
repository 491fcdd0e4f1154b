// Stand-in for Minecraft 1.20.1's StructureStart: only what the mod calls (a map value type; the stand-in places no structures).
package net.minecraft.world.level.levelgen.structure;

public final class StructureStart {
}
