/*
 * Exposes the two VerticalAnchor bounds of the vertical-gradient condition through
 * DeepSurface.GradientSource, f_189829_ as pregen$trueAtAndBelow and f_189830_ as
 * pregen$falseAtAndAbove, so DeepSurface code can read them directly.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;

import net.minecraft.world.level.levelgen.VerticalAnchor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$VerticalGradientConditionSource")
public abstract class VerticalGradientSourceMixin implements DeepSurface.GradientSource {
    @Shadow @Final private VerticalAnchor f_189829_;
    @Shadow @Final private VerticalAnchor f_189830_;

    @Override public VerticalAnchor pregen$trueAtAndBelow() { return f_189829_; }
    @Override public VerticalAnchor pregen$falseAtAndAbove() { return f_189830_; }
}
