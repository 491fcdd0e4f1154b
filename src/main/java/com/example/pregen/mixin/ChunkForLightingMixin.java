/*
 * Hooks the lighting chunk lookup of the server chunk cache at its return, so InMemoryChunkGrid
 * can swap in its own chunk for that level and position.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While a grid lights, the light engine reads the grid's chunks the server does not hold. */
@Mixin(ServerChunkCache.class)
public abstract class ChunkForLightingMixin {
    /**
     * With require = 0, a missing target method does not stop the game; the hook simply never
     * applies.
     */
    @Inject(method = "getChunkForLighting", at = @At("RETURN"), cancellable = true, require = 0)
    private void pregen$gridChunk(int chunkX, int chunkZ, CallbackInfoReturnable<LightChunk> cir) {
        Level level = (Level) ((LightChunkGetter) this).m_7653_();
        // Receives the server's own answer, which may be null; a null result here keeps that
        // answer unchanged.
        LightChunk chunk = InMemoryChunkGrid.chunkForLighting(level, chunkX, chunkZ, cir.getReturnValue());
        if (chunk != null) cir.setReturnValue(chunk);
    }
}
