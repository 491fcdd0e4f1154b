// Stand-in for Minecraft 1.20.1's BooleanOp: only what the mod calls.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    /** ONLY_FIRST */
    BooleanOp f_82687_ = (a, b) -> a && !b;

    boolean apply(boolean first, boolean second);
}
