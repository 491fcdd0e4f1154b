/*
 * Lets a chunk whose block and sky light layers are already computed be loaded into the light
 * engine, through the engine's own task queue. Two tasks are queued for the chunk, of types
 * PRE_UPDATE and POST_UPDATE found by reflection. The first copies the given layers into each
 * section and marks non-empty sections. The second finishes the column, sets the chunk's flag back
 * to true and completes the returned future. If the task enum cannot be found, the feature reports
 * null instead of a future.
 */
package com.example.pregen.mixin;

import com.example.pregen.LitChunkTaker;
import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.concurrent.CompletableFuture;
import java.util.function.IntSupplier;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkTaskPriorityQueueSorter;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.thread.ProcessorHandle;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ThreadedLevelLightEngine.class)
public abstract class ThreadedLevelLightEngineMixin extends LevelLightEngine implements LitChunkTaker {
    @Shadow @Final private net.minecraft.server.level.ChunkMap f_9299_;
    @Shadow @Final private ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> f_9300_;
    @Shadow @Final private ObjectList f_9298_;
    /**
     * Mixin discards shadow method bodies and binds calls to the target method, so this throw
     * never runs.
     */
    @Shadow private void m_9366_() { throw new AssertionError(); }

    @Unique private static final Object[] pregen$TASK_TYPES = pregen$taskTypes();

    /**
     * Mixin classes are never constructed; this constructor only satisfies the LevelLightEngine
     * superclass so the super calls below compile.
     */
    private ThreadedLevelLightEngineMixin(LightChunkGetter getter, boolean hasBlockLight, boolean hasSkyLight) {
        super(getter, hasBlockLight, hasSkyLight);
    }

    /**
     * Scans the engine's nested classes for an enum with exactly two constants named PRE_UPDATE
     * and POST_UPDATE, in that order. It returns null if none matches or if reflection throws a
     * RuntimeException or LinkageError.
     */
    @Unique
    private static Object[] pregen$taskTypes() {
        try {
            Class<?>[] inner = ThreadedLevelLightEngine.class.getDeclaredClasses();
            for (Class<?> type : inner) {
                Object[] types = type.isEnum() ? type.getEnumConstants() : null;
                if (types != null && types.length == 2 && "PRE_UPDATE".equals(((Enum) types[0]).name())
                        && "POST_UPDATE".equals(((Enum) types[1]).name())) {
                    return types;
                }
            }
            return null;
        } catch (RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    @Unique
    private void pregen$addTask(long chunk, IntSupplier level, Object type, Runnable task) {
        // The sorter message carries the packed chunk position and level supplier; only when it
        // runs is the pair appended to f_9298_, and once that list holds 1000 or more entries
        // m_9366_ is called.
        f_9300_.m_6937_(ChunkTaskPriorityQueueSorter.m_140624_(() -> {
            f_9298_.add(Pair.of(type, task));
            if (f_9298_.size() >= 1000) {
                m_9366_();
            }
        }, chunk, level));
    }

    @Override
    public CompletableFuture<?> pregen$takeLitChunk(ChunkAccess chunk, net.minecraft.world.level.chunk.DataLayer[] blockLight,
                                                    net.minecraft.world.level.chunk.DataLayer[] skyLight) {
        Object[] types = pregen$TASK_TYPES;
        // Null here means the task enum was not found; callers must accept a null future.
        if (types == null) {
            return null;
        }
        ChunkPos pos = chunk.m_7697_();
        long packed = pos.m_45588_();
        IntSupplier level = ((ChunkMapAccessor) f_9299_).pregen$getChunkQueueLevel(packed);
        int minSection = m_164447_();
        // The chunk's flag is set to false before any task is queued and goes back to true only at
        // the end of the POST_UPDATE task.
        chunk.m_8094_(false);
        pregen$addTask(packed, level, types[0], () -> {
            super.m_6462_(pos, true);
            // The loop is bounded by skyLight.length, and blockLight is read at the same index, so
            // blockLight must be at least that long. The section Y is minSection + offset; for
            // example, with minSection -5, offset 3 gives section -2.
            for (int offset = 0; offset < skyLight.length; offset++) {
                SectionPos section = SectionPos.m_123196_(pos, minSection + offset);
                net.minecraft.world.level.chunk.DataLayer block = blockLight[offset];
                // Block layers are skipped when null or when m_62575_ is true; sky layers are
                // skipped only when null.
                if (block != null && !block.m_62575_()) {
                    super.m_284126_(LightLayer.BLOCK, section, block);
                }
                if (skyLight[offset] != null) {
                    super.m_284126_(LightLayer.SKY, section, skyLight[offset]);
                }
            }
            net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.m_7103_();
            // Uses the chunk's own section count and converts each index with m_151568_, then
            // calls m_6191_ with false for every section whose m_188008_ is false.
            for (int offset = 0; offset < chunk.m_151559_(); offset++) {
                if (!sections[offset].m_188008_()) {
                    super.m_6191_(SectionPos.m_123196_(pos, f_164445_.m_151568_(offset)), false);
                }
            }
        });
        CompletableFuture<Void> taken = new CompletableFuture<>();
        pregen$addTask(packed, level, types[1], () -> {
            // Any failure completes the future exceptionally and is then rethrown, so both the
            // waiting caller and the queue see it.
            try {
                super.m_9335_(pos, true);
                super.m_6462_(pos, false);
                chunk.m_8094_(true);
                taken.complete(null);
            } catch (Throwable error) {
                taken.completeExceptionally(error);
                throw error;
            }
        });
        // The future is returned before either task has run, and completes only once the
        // POST_UPDATE task finishes.
        return taken;
    }
}
