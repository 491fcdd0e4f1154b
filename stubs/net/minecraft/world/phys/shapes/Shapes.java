// Stand-in for Minecraft 1.20.1's Shapes: only what the mod calls.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(true);

    private Shapes() {
    }

    /** block */
    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    /** joinIsNotEmpty: whether the op leaves any part of the two shapes. */
    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) {
        return op.apply(a.full, b.full);
    }
}
