/*
 * Makes the NotConditionSource of SurfaceRules implement SurfaceRulePruning.Negation, so pruning
 * code can reach the condition it wraps through its shadowed final field.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.SurfaceRulePruning;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes SurfaceRules$NotConditionSource's negated condition via {@link SurfaceRulePruning.Negation}. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$NotConditionSource")
public abstract class NotConditionSourceMixin implements SurfaceRulePruning.Negation {
    @Shadow @Final private SurfaceRules.ConditionSource f_189667_;

    /**
     * Returns the shadowed field itself each time, not a copy.
     */
    @Override
    public SurfaceRules.ConditionSource pregen$getNegated() {
        return f_189667_;
    }
}
