// Stand-in for Minecraft 1.20.1's Block: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Block {
    /** BLOCK_STATE_REGISTRY: every block state and its global id. */
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();

    private final ResourceLocation name;
    private final BlockState defaultState;

    /** A block with one state; lightBlock is how much light it absorbs (0-15). */
    public Block(String name, int lightEmission, int lightBlock, FluidState fluid) {
        this.name = new ResourceLocation(name);
        this.defaultState = new BlockState(this, lightEmission, lightBlock, fluid);
    }

    public ResourceLocation name() {
        return name;
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
