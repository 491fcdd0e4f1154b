/*
 * Adjusts how the surface-rule context looks up biomes during terrain generation. The constructor
 * may swap the biome function for a SurfaceBiomes. It may also build one ReusableBiomeSupplier
 * bound to the context's mutable position. Each updateY first resets that supplier to the new
 * coordinates. The Suppliers.memoize call inside updateY then returns the same supplier instead of
 * a fresh memoized one, so biome lookups reuse one object per context rather than allocating one
 * per Y step.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.ReusableBiomeSupplier;
import com.example.pregen.terrain.SurfaceBiomes;
import com.example.pregen.terrain.SurfaceRulePruning;
import com.example.pregen.terrain.TerrainGenerationContext;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context", priority = 1500)
public abstract class SurfaceRulesContextMixin implements SurfaceRulePruning.ContextBiomes {
    @Shadow
    @Mutable
    @Final
    private Function<BlockPos, Holder<Biome>> f_189542_;

    @Unique
    private ReusableBiomeSupplier pregen$biome;

    @Unique
    private SurfaceBiomes pregen$surfaceBiomes;

    @Shadow
    @Final
    private ChunkAccess f_189540_;

    @Shadow
    @Final
    BlockPos.MutableBlockPos f_189554_;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$createSupplier(CallbackInfo ci) {
        // Outside active terrain generation nothing is replaced and pregen$biome stays null, so
        // the memoize redirect falls back to the plain Guava behaviour.
        if (!TerrainGenerationContext.isActive()) {
            return;
        }
        SurfaceBiomes surfaceBiomes = SurfaceBiomes.forContext(f_189540_);
        // forContext can return null; the original biome function is then kept, and
        // pregen$getSurfaceBiomes reports null.
        if (surfaceBiomes != null) {
            this.pregen$surfaceBiomes = surfaceBiomes;
            this.f_189542_ = surfaceBiomes;
        }
        // This runs after the possible replacement, so the reusable supplier wraps SurfaceBiomes
        // whenever one was installed. The flag is read only here, so changing it later affects
        // only new contexts.
        if (ReusableBiomeSupplier.enabled) {
            this.pregen$biome = new ReusableBiomeSupplier(this.f_189542_, this.f_189554_);
        }
    }

    @Override
    public SurfaceBiomes pregen$getSurfaceBiomes() {
        return pregen$surfaceBiomes;
    }

    @Inject(method = "updateY", at = @At("HEAD"))
    private void pregen$moveSupplier(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int x, int y, int z,
            CallbackInfo ci) {
        // This runs at HEAD, before updateY reaches the redirected memoize call, so the supplier
        // returned there already points at the new x, y, z.
        if (pregen$biome != null) {
            pregen$biome.reset(x, y, z);
        }
    }

    @Redirect(
            method = "updateY",
            at = @At(value = "INVOKE", target = "Lcom/google/common/base/Suppliers;memoize(Lcom/google/common/base/Supplier;)Lcom/google/common/base/Supplier;", remap = false),
            require = 0
    )
    private Supplier<Holder<Biome>> pregen$reuseSupplier(Supplier<Holder<Biome>> delegate) {
        // When a reusable supplier exists, delegate is ignored entirely and the supplier's own
        // lookup is used; with require = 0 the redirect is optional.
        return pregen$biome != null ? pregen$biome : Suppliers.memoize(delegate);
    }
}
