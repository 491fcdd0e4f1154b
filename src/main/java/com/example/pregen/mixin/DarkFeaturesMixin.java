/*
 * Cancels the light engine's per-block check at its start while InMemoryChunkGrid reports features
 * being placed, so feature placement queues no light work.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ThreadedLevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Features a grid places queue no light checks: the grid lights its chunks afterwards. */
@Mixin(ThreadedLevelLightEngine.class)
public abstract class DarkFeaturesMixin {
    /**
     * require = 0 lets loading go on if checkBlock is not found; the check then runs as usual.
     */
    @Inject(method = "checkBlock", at = @At("HEAD"), cancellable = true, require = 0)
    private void pregen$placedDark(BlockPos pos, CallbackInfo ci) {
        if (InMemoryChunkGrid.placingFeatures()) ci.cancel();
    }
}
