package com.example.pregen;

import com.mojang.datafixers.util.Either;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** The Minecraft calls of the versions before `WorldGenContext`. */
final class LegacyCalls {
    /// Hands every chunk on as already full.
    private static final Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> FULL_CHUNK = chunk -> CompletableFuture.completedFuture(Either.left(chunk));

    /**
     * Holds only static calls and is never instantiated.
     */
    private LegacyCalls() {}

    /// The pre-1.20.5 pipeline entry.
    @SuppressWarnings({"rawtypes", "unchecked"}) // callers only pass the future on
    static CompletableFuture<Object> generate(final ChunkStatus status, final Executor executor, final ServerLevel level, final ChunkGenerator generator, final StructureTemplateManager templates, final ThreadedLevelLightEngine light, final List<ChunkAccess> loadedChunks) {
        // `FULL_CHUNK` is shared by every call. It hands each chunk back as it is, so neighbors
        // are never generated further here.
        return (CompletableFuture) status.m_280308_(executor, level, generator, templates, light, FULL_CHUNK, loadedChunks);
    }

    /// The pre-1.20.5 one-argument block entity NBT call.
    static CompoundTag blockEntityNbt(final ProtoChunk chunk, final BlockPos pos) { return chunk.m_8051_(pos); }

    /// Opens the region file `file` in `folder` with the three-argument constructor.
    static RegionFile openRegionFile(final Path file, final Path folder) throws IOException { return new RegionFile(file, folder, false); }
}
