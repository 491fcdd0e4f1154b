// Stand-in for Minecraft 1.20.1's ThreadedLevelLightEngine: the level's light engine, its tasks run in order on its own thread.
package net.minecraft.server.level;

import com.example.pregen.mixin.ThreadedLevelLightEngineInvoker;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine implements ThreadedLevelLightEngineInvoker, AutoCloseable {
    private final ExecutorService tasks;

    public ThreadedLevelLightEngine(LightChunkGetter chunks, String name, boolean skyLight) {
        super(chunks, true, skyLight);
        this.tasks = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Light " + name);
            thread.setDaemon(true);
            return thread;
        });
    }

    private <T> CompletableFuture<T> task(java.util.function.Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, tasks);
    }

    @Override
    public void m_6462_(ChunkPos pos, boolean retain) {
        tasks.execute(() -> super.m_6462_(pos, retain));
    }

    @Override
    public void m_284126_(LightLayer layer, SectionPos section, DataLayer data) {
        tasks.execute(() -> super.m_284126_(layer, section, data));
    }

    /** initializeLight: marks the chunk's sections with blocks, then sets its light on or off. */
    public CompletableFuture<ChunkAccess> m_284138_(ChunkAccess chunk, boolean lighted) {
        ChunkPos pos = chunk.m_7697_();
        return task(() -> {
            LevelChunkSection[] sections = chunk.m_7103_();
            for (int i = 0; i < sections.length; i++) {
                if (!sections[i].m_188008_()) {
                    super.m_6191_(SectionPos.m_123196_(pos, f_164445_.m_151568_(i)), false);
                }
            }
            super.m_9335_(pos, lighted);
            super.m_6462_(pos, false);
            return chunk;
        });
    }

    /** lightChunk: lights a chunk whose light is not yet known, then marks its light correct. */
    public CompletableFuture<ChunkAccess> m_9353_(ChunkAccess chunk, boolean lighted) {
        return task(() -> {
            if (!lighted) {
                super.m_142519_(chunk.m_7697_());
                while (m_75808_()) {
                    m_9323_();
                }
            }
            chunk.m_8094_(true);
            return chunk;
        });
    }

    /** tryScheduleUpdate: runs the light work that is waiting. */
    public void m_9409_() {
        tasks.execute(() -> {
            while (m_75808_()) {
                m_9323_();
            }
        });
    }

    /** updateChunkStatus: releases the light of a chunk the server no longer holds. */
    protected void m_9330_(ChunkPos pos) {
        tasks.execute(() -> {
            super.m_6462_(pos, false);
            super.m_9335_(pos, false);
        });
    }

    @Override
    public void callUpdateChunkStatus(ChunkPos pos) {
        m_9330_(pos);
    }

    @Override
    public void close() {
        tasks.shutdown();
    }
}
