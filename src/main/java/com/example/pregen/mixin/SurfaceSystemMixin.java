/*
 * Brackets each buildSurface call with setup and teardown for the surface shortcuts. At the start
 * it hands the biome manager and chunk to SurfaceBiomes and the rule source to DeepSurface. At
 * each normal return it calls both end methods, so state set here is available only to code
 * running during that surface build.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.SurfaceBiomes;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SurfaceSystem.class)
public abstract class SurfaceSystemMixin {
    @Inject(method = "buildSurface", at = @At("HEAD"))
    private void pregen$beginSurface(RandomState randomState, BiomeManager biomeManager, Registry<Biome> biomes,
            boolean useLegacyRandomSource, WorldGenerationContext context, ChunkAccess chunk,
            NoiseChunk noiseChunk, SurfaceRules.RuleSource rules, CallbackInfo ci) {
        // Setup needs all three checks: the SurfaceBiomes flag, active terrain generation, and the
        // compatibility gate.
        if (SurfaceBiomes.enabled && TerrainGenerationContext.isActive() && WorldgenCompat.surfaceShortcutsAllowed()) {
            SurfaceBiomes.beginSurface(biomeManager, chunk);
            DeepSurface.begin(rules);
        }
    }

    /**
     * Teardown checks only isActive, so end calls also happen for builds where the begin step was
     * skipped by the other two checks. A RETURN injection does not run when buildSurface throws.
     */
    @Inject(method = "buildSurface", at = @At("RETURN"))
    private void pregen$endSurface(RandomState randomState, BiomeManager biomeManager, Registry<Biome> biomes,
            boolean useLegacyRandomSource, WorldGenerationContext context, ChunkAccess chunk,
            NoiseChunk noiseChunk, SurfaceRules.RuleSource rules, CallbackInfo ci) {
        if (TerrainGenerationContext.isActive()) {
            SurfaceBiomes.endSurface();
            DeepSurface.end();
        }
    }
}
