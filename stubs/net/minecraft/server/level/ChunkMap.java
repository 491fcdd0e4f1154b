// Stand-in for Minecraft 1.20.1's ChunkMap: the chunks a level holds and the region storage behind them.
package net.minecraft.server.level;

import com.example.pregen.mixin.ChunkMapAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.IOWorker;

public class ChunkMap implements ChunkMapAccessor {
    /** Queue levels: a held chunk is full, any other one is past the edge of loading. */
    private static final int HELD_LEVEL = 33;
    private static final int UNLOADED_LEVEL = 46;

    private final ServerLevel level;
    private final IOWorker worker;
    /** The chunks the server loaded; the stand-in keeps each held chunk visible and up to date. */
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> holders = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();

    ChunkMap(ServerLevel level, Path regionFolder) {
        this.level = level;
        this.worker = new IOWorker(regionFolder, true, "chunk");
    }

    /** chunkScanner: the region storage. */
    public IOWorker m_196982_() {
        return worker;
    }

    /** getPlayers: no player is connected to the stand-in server. */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean boundaryOnly) {
        return List.of();
    }

    @Override
    public ChunkHolder pregen$getUpdatingChunk(long chunk) {
        return holders.get(chunk);
    }

    @Override
    public ChunkHolder pregen$getVisibleChunk(long chunk) {
        return holders.get(chunk);
    }

    @Override
    public Long2ObjectLinkedOpenHashMap<ChunkHolder> pregen$getPendingUnloads() {
        return pendingUnloads;
    }

    @Override
    public IntSupplier pregen$getChunkQueueLevel(long chunk) {
        return () -> holders.containsKey(chunk) ? HELD_LEVEL : UNLOADED_LEVEL;
    }

    /** Holds the chunk, as the server does with one it loaded. */
    void hold(ChunkAccess chunk) {
        holders.put(chunk.m_7697_().m_45588_(), new ChunkHolder(chunk));
    }

    /** Writes every held chunk to the region storage; with flush, waits until it is on disk. */
    void saveAll(boolean flush) {
        for (ChunkHolder holder : holders.values()) {
            var chunk = holder.m_140089_();
            worker.m_63538_(chunk.m_7697_(), ChunkSerializer.m_63454_(level, chunk));
        }
        if (flush) {
            worker.m_182498_(true).join();
        }
    }

    void close() throws IOException {
        worker.close();
    }
}
