/*
 * Hooks the server chunk cache's four-argument getChunk at its head. When InMemoryChunkGrid
 * supplies a chunk for that level, position and status, the call returns it without the normal
 * lookup.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LightChunkGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A grid's worker asking the server for a chunk the grid holds gets the grid's chunk at once. */
@Mixin(ServerChunkCache.class)
public abstract class ChunkForWorkerMixin {
    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void pregen$gridChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load,
                                  CallbackInfoReturnable<ChunkAccess> cir) {
        // The cache is cast to LightChunkGetter to reach its level, which keys the grid lookup.
        Level level = (Level) ((LightChunkGetter) this).m_7653_();
        ChunkAccess chunk = InMemoryChunkGrid.chunkForWorker(level, chunkX, chunkZ, status);
        // Setting a return value on this cancellable head inject skips the rest of getChunk; null
        // lets the server's own lookup run.
        if (chunk != null) cir.setReturnValue(chunk);
    }
}
