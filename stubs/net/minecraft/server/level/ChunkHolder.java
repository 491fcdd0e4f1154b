// Stand-in for Minecraft 1.20.1's ChunkHolder: one chunk the server holds.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkHolder {
    /** Why a chunk could not be loaded. */
    public interface ChunkLoadingFailure {
    }

    private final ChunkAccess chunk;

    public ChunkHolder(ChunkAccess chunk) {
        this.chunk = chunk;
    }

    /** getLastAvailable */
    public ChunkAccess m_140089_() {
        return chunk;
    }

    /** getChunkToSave: the held chunk is always ready to save. */
    public CompletableFuture<ChunkAccess> m_140090_() {
        return CompletableFuture.completedFuture(chunk);
    }
}
