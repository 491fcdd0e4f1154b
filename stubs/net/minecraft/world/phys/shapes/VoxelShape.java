// Stand-in for Minecraft 1.20.1's VoxelShape: a shape is either the full block or empty.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    final boolean full;

    VoxelShape(boolean full) {
        this.full = full;
    }
}
