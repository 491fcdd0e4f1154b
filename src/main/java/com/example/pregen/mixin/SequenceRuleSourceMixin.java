/*
 * Mixes into the surface rule sequence source at priority 1500, so DeepSurface code can read its
 * rule list and applying it can be short-circuited. At the head of apply, the list and the context
 * go to SurfaceRulePruning.pruneSequence. A non-null result becomes the return value and cancels
 * the vanilla body, while null lets the vanilla sequence run.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.SurfaceRulePruning;

import java.util.List;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Exposes the rule list of SurfaceRules$SequenceRuleSource and prunes the sequence when it is applied.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$SequenceRuleSource", priority = 1500)
public abstract class SequenceRuleSourceMixin implements DeepSurface.SequenceSource {
    @Shadow @Final private List<SurfaceRules.RuleSource> f_189697_;

    /**
     * Hands out the shadowed list itself, the same one apply uses.
     */
    @Override
    public List<SurfaceRules.RuleSource> pregen$sequence() {
        return f_189697_;
    }

    // Uses the pruned rule when SurfaceRulePruning returns one.
    @Inject(method = "apply(Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;)Lnet/minecraft/world/level/levelgen/SurfaceRules$SurfaceRule;", at = @At("HEAD"), cancellable = true)
    private void pregen$prune(@Coerce Object context, CallbackInfoReturnable<Object> cir) {
        // The context is typed as Object through @Coerce, so this signature need not name the
        // context class.
        Object rule = SurfaceRulePruning.pruneSequence(f_189697_, context);
        if (rule != null) cir.setReturnValue(rule);
    }
}
