// Stand-in for Minecraft 1.20.1's BuiltInRegistries: only what the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<Block> f_256975_ = new Registry<>(ResourceKey.createRegistryKey("block"));
    /** FLUID */
    public static final Registry<Fluid> f_257020_ = new Registry<>(ResourceKey.createRegistryKey("fluid"));

    static {
        // Fill the registries: blocks (and through them fluids) register themselves when loaded.
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
