package com.example.pregen.mixin;

import com.example.pregen.terrain.AquiferAirProof;

import org.spongepowered.asm.mixin.Mixin;

/**
 * The noise-based aquifer as an AquiferAirProof. Its fluid levels come from noise per cell, so it
 * proves neither air nor a y-only fluid, and keeps nothing per fill.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.Aquifer$NoiseBasedAquifer")
public abstract class NoiseBasedAquiferMixin implements AquiferAirProof {
    @Override
    public boolean pregen$airAtNonPositiveDensity(int blockX, int y, int blockZ, int minCellX, int minCellZ) {
        return false;
    }

    @Override
    public boolean pregen$fluidByYOnly() {
        return false;
    }

    @Override
    public void pregen$endFill() {
    }
}
