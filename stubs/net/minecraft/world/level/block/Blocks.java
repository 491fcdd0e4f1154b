// Stand-in for Minecraft 1.20.1's Blocks: only what the mod calls, plus the few blocks the stand-in world uses.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    /** AIR */
    public static final Block f_50016_ = register(new Block("air", 0, 0, FluidState.EMPTY));
    /** STONE */
    public static final Block f_50069_ = register(new Block("stone", 0, 15, FluidState.EMPTY));
    /** DIRT */
    public static final Block f_50493_ = register(new Block("dirt", 0, 15, FluidState.EMPTY));
    /** GRASS_BLOCK */
    public static final Block f_50440_ = register(new Block("grass_block", 0, 15, FluidState.EMPTY));
    /** WATER */
    public static final Block f_49990_ = register(new Block("water", 0, 1, new FluidState(Fluids.WATER)));
    /** BEDROCK */
    public static final Block f_50752_ = register(new Block("bedrock", 0, 15, FluidState.EMPTY));
    /** GLOWSTONE */
    public static final Block f_50141_ = register(new Block("glowstone", 15, 0, FluidState.EMPTY));

    /** Loads this class, which registers the blocks. */
    public static void bootstrap() {
    }

    private static Block register(Block block) {
        BuiltInRegistries.f_256975_.register(block.name(), block);
        Block.f_49791_.add(block.m_49966_());
        return block;
    }
}
