// Stand-in for Minecraft 1.20.1's ColumnPos: a block column x/z.
package net.minecraft.server.level;

public record ColumnPos(int f_140723_, int f_140724_) {
}
