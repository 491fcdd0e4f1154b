package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Moves an interpolator to a cell and reads its noise filler. */
@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$NoiseInterpolator")
public interface NoiseInterpolatorAccessor {
    @Invoker("m_188863_") void pregen$selectCellYZ(int cellY, int cellZ);
    @Accessor("f_188830_") DensityFunction pregen$getNoiseFiller();
}
