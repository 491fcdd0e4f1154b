package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.function.IntSupplier;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The chunk map's holders and queue levels; a null holder means the map does not hold the chunk. */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    @Invoker("m_140174_") ChunkHolder pregen$getUpdatingChunk(long chunk);
    @Invoker("m_140327_") ChunkHolder pregen$getVisibleChunk(long chunk);
    @Accessor("pendingUnloads") Long2ObjectLinkedOpenHashMap<ChunkHolder> pregen$getPendingUnloads();
    @Invoker("m_140371_") IntSupplier pregen$getChunkQueueLevel(long chunk);
}
