// Stand-in for Minecraft 1.20.1's BlockState: only what the mod calls. One shared instance per block.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    /** CODEC: {Name: "minecraft:stone"}; decodes to the block's shared state. */
    public static final Codec<BlockState> f_61039_ = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            // Only Name is written and read; Minecraft's codec also carries a Properties map,
            // which this one-state-per-block stub drops.
            return DataResult.success(ops.createMap(Map.of("Name", ops.createString(state.block.name().toString()))));
        }

        @Override
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            return ops.get(input, "Name").flatMap(ops::getStringValue).flatMap(name ->
                    BuiltInRegistries.f_256975_.m_6612_(ResourceLocation.m_135820_(name))
                            .map(block -> DataResult.success(block.m_49966_()))
                            .orElseGet(() -> DataResult.error(() -> "Unknown block " + name)));
        }
    };

    private final Block block;
    private final int lightEmission;
    private final int lightBlock;
    private final FluidState fluid;

    public BlockState(Block block, int lightEmission, int lightBlock, FluidState fluid) {
        this.block = block;
        this.lightEmission = lightEmission;
        this.lightBlock = lightBlock;
        this.fluid = fluid;
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** hasBlockEntity */
    public boolean m_155947_() {
        return block instanceof EntityBlock;
    }

    /** getFluidState */
    public FluidState m_60819_() {
        return fluid;
    }

    public boolean isAir() {
        // Any block whose path is air counts; Minecraft reads the block's air flag, true for air,
        // cave air and void air.
        return "air".equals(block.name().m_135815_());
    }

    /** The light this block gives off, 0-15. */
    public int lightEmission() {
        return lightEmission;
    }

    /** The light this block absorbs, 0-15 (15 = opaque). */
    public int lightBlock() {
        return lightBlock;
    }

    @Override
    public String toString() {
        return "Block{" + block.name() + "}";
    }
}
