/*
 * Runs at the head of OreFeature.place, and only when the context's level is an OreHeights.Region
 * whose heights are non-null. It derives a horizontal reach and a lowest Y from the configured
 * size and asks the heights about that area. When noneAtOrAbove agrees, it takes three random
 * draws and returns false, so the vanilla body is skipped.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.OreHeights;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fails ore placements whose whole reach lies above the terrain, after replaying the random draws
 * that vanilla makes first.
 */
@Mixin(OreFeature.class)
public abstract class OreFeatureMixin {
    @Inject(method = "place", require = 0, at = @At("HEAD"), cancellable = true)
    private void pregen$aboveTheTerrain(FeaturePlaceContext<OreConfiguration> context,
                                        CallbackInfoReturnable<Boolean> cir) {
        if (!(context.m_159774_() instanceof OreHeights.Region region)) return;
        OreHeights heights = region.pregen$oreHeights();
        if (heights == null) return; // vanilla path, no random draws
        BlockPos origin = context.m_159777_();
        // The configured size (f_67839_) drives both the horizontal spread and the radius below.
        int size = context.m_159778_().f_67839_;
        float spreadXY = size / 8.0F;
        // For size 8 the value before Mth.m_14167_ is (8/16*2+1)/2 = 1.0.
        int maxRadius = Mth.m_14167_((size / 16.0F * 2.0F + 1.0F) / 2.0F);
        int reach = Mth.m_14167_(spreadXY) + maxRadius;
        // The area starts at origin X and Z minus reach and spans 2*reach on both axes; the Y
        // passed is the origin Y minus 2 minus maxRadius.
        if (!heights.noneAtOrAbove(origin.m_123341_() - reach, origin.m_123343_() - reach,
                2 * reach, origin.m_123342_() - 2 - maxRadius)) {
            // When the check fails, vanilla placement runs and no draws are taken here.
            return;
        }
        // Replay the random draws vanilla makes before failing.
        RandomSource random = context.m_225041_();
        // The order and bounds of these three draws must not change, since every later value taken
        // from the same random source depends on them.
        random.m_188501_();
        random.m_188503_(3);
        random.m_188503_(3);
        // Setting the return value on a cancellable callback also ends place before the vanilla
        // body runs.
        cir.setReturnValue(false);
    }
}
