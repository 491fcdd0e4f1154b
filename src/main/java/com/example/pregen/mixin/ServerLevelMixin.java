/*
 * Cancels ServerLevel.onStructureStartsAvailable at its head when both checks hold: the current
 * thread is an InMemoryChunkGrid.WorkerThread, and the server's m_129918_ returns true.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips onStructureStartsAvailable on pregen worker threads while the server is stopping.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {
    @Inject(method = "onStructureStartsAvailable", at = @At("HEAD"), cancellable = true)
    private void pregen$skipWhileStopping(ChunkAccess chunk, CallbackInfo info) {
        // Any other thread always reaches the vanilla body, whatever the server state.
        if (Thread.currentThread() instanceof InMemoryChunkGrid.WorkerThread
                && ((ServerLevel) (Object) this).m_7654_().m_129918_()) {
            info.cancel();
        }
    }
}
