// Stand-in for Minecraft 1.20.1's SurfaceSystem: only what the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class SurfaceSystem {
    /** The block that the surface rules replace. */
    private final BlockState defaultBlock;

    public SurfaceSystem(BlockState defaultBlock) {
        this.defaultBlock = defaultBlock;
    }
}
