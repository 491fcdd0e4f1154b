/*
 * Exposes a shifted noise's vertical scale and the three density functions that offset its sample
 * coordinates.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The shifted noise's y scale and shifts; also marks a ShiftedNoise. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$ShiftedNoise")
public interface ShiftedNoiseAccessor {
    @Accessor("yScale") double pregen$getYScale();
    /**
     * Each shift is itself a density function, evaluated at the sample point to offset that axis.
     */
    @Accessor("shiftX") DensityFunction pregen$getShiftX();
    @Accessor("shiftY") DensityFunction pregen$getShiftY();
    @Accessor("shiftZ") DensityFunction pregen$getShiftZ();
}
