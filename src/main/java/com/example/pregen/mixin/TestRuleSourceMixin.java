/*
 * Exposes the condition and the rule of a test rule source through DeepSurface.TestSource. At the
 * start of apply it lets SurfaceRulePruning choose a replacement rule for the given context. A
 * non-null result becomes apply's return value and skips the vanilla body; null lets vanilla apply
 * run as usual.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.SurfaceRulePruning;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$TestRuleSource", priority = 1500)
public abstract class TestRuleSourceMixin implements DeepSurface.TestSource {
    @Shadow @Final private SurfaceRules.ConditionSource f_189808_;
    @Shadow @Final private SurfaceRules.RuleSource f_189809_;

    @Override public SurfaceRules.ConditionSource pregen$ifTrue() { return f_189808_; }
    @Override public SurfaceRules.RuleSource pregen$thenRun() { return f_189809_; }

    @Inject(method = "apply(Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;)Lnet/minecraft/world/level/levelgen/SurfaceRules$SurfaceRule;",
            at = @At("HEAD"), cancellable = true)
    private void pregen$prune(@Coerce Object context, CallbackInfoReturnable<Object> cir) {
        Object rule = SurfaceRulePruning.pruneTest(f_189808_, f_189809_, context);
        if (rule != null) {
            cir.setReturnValue(rule);
        }
    }
}
