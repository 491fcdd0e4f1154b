/*
 * Mixes SurfaceRulePruning.BiomeTest into the surface-rule biome condition source. A pruning pass
 * can then ask it directly whether a given biome holder meets the condition.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.SurfaceRulePruning;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Lets SurfaceRulePruning test SurfaceRules$BiomeConditionSource against a biome. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$BiomeConditionSource")
public abstract class BiomeConditionSourceMixin implements SurfaceRulePruning.BiomeTest {
    @Shadow @Final Predicate<ResourceKey<Biome>> f_204618_;

    @Override
    public boolean pregen$matches(Holder<Biome> biome) {
        // Applies the condition's own shadowed biome-key predicate through the holder's test, so
        // the answer matches what the condition itself would match.
        return biome.m_203425_(f_204618_);
    }
}
