/*
 * Serves as the single published implementation of the pregen API: `install` stores the mod
 * version and hands the instance to `UltraFastPregenApi`. Start, resume, stop and query calls look
 * up the running server and level through `PregenRuns` and delegate to it, turning its results and
 * tasks into `StartResult` and `PregenStatus` values. Static `fire*` methods, invoked by the rest
 * of the mod, broadcast events to registered listeners. Any RuntimeException or LinkageError a
 * listener throws is logged instead of reaching the caller.
 */
package com.example.pregen;

import io.github.pongsapat3791.ultrafastpregen.api.PregenApi;
import io.github.pongsapat3791.ultrafastpregen.api.PregenListener;
import io.github.pongsapat3791.ultrafastpregen.api.PregenRequest;
import io.github.pongsapat3791.ultrafastpregen.api.PregenStatus;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.StartResult;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** The implementation published through {@link UltraFastPregenApi}. */
public final class PregenApiImpl implements PregenApi {

    static final PregenApiImpl INSTANCE = new PregenApiImpl();

    /**
     * A copy-on-write list lets broadcasts iterate over a snapshot while listeners are added or
     * removed from other threads.
     */
    private final List<PregenListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String modVersion = "unknown";

    private PregenApiImpl() {
    }

    /** Sets the mod version, then publishes the instance. */
    static void install(String modVersion) {
        // The version is set before `provide`, so anyone who obtains the instance through
        // `UltraFastPregenApi` sees it.
        INSTANCE.modVersion = modVersion;
        UltraFastPregenApi.provide(INSTANCE);
    }

    @Override
    public int apiVersion() {
        return 2;
    }

    @Override
    public String modVersion() {
        return modVersion;
    }

    @Override
    public StartResult start(PregenRequest request) {
        MinecraftServer server = PregenRuns.server;
        if (server == null) {
            return StartResult.refused("No server is running.");
        }
        ServerLevel level = PregenRuns.level(server, request.dimension());
        if (level == null) {
            return StartResult.refused("Dimension " + request.dimension() + " is not loaded.");
        }
        ChunkBatchPlan.Shape shape = request.shape() == PregenRequest.Shape.CIRCLE
                ? ChunkBatchPlan.Shape.CIRCLE : ChunkBatchPlan.Shape.SQUARE;
        // The API's radius is doubled into the block size that `PregenRuns` uses; `multiplyExact`
        // throws ArithmeticException instead of wrapping when the radius exceeds about 1.07
        // billion.
        return result(PregenRuns.start(level, Math.multiplyExact(request.radius(), 2), shape,
                request.centerX(), request.centerZ(), false, request.batchSize(), request.keepsExistingChunks()));
    }

    @Override
    public StartResult resume(String dimension) {
        MinecraftServer server = PregenRuns.server;
        if (server == null) {
            return StartResult.refused("No server is running.");
        }
        ServerLevel level = PregenRuns.level(server, dimension);
        if (level == null) {
            return StartResult.refused("Dimension " + dimension + " is not loaded.");
        }
        return result(PregenRuns.resume(level));
    }

    /**
     * Refusals pass the message through unchanged; a successful start with an empty message is
     * reported as "Started." together with a status snapshot of the task.
     */
    private static StartResult result(PregenRuns.Result result) {
        if (!result.started()) {
            return StartResult.refused(result.message());
        }
        String message = result.message().isEmpty() ? "Started." : result.message();
        return StartResult.started(message, status(result.task()));
    }

    @Override
    public boolean stop() {
        return PregenRuns.stop();
    }

    @Override
    public boolean isRunning() {
        return PregenRuns.isRunning();
    }

    @Override
    public Optional<PregenStatus> status() {
        DynamicBatchPreGen task = PregenRuns.current();
        return task == null ? Optional.empty() : Optional.of(status(task));
    }

    @Override
    public void addListener(PregenListener listener) {
        // Null and already-registered listeners are ignored, so each listener normally receives
        // each event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(PregenListener listener) {
        listeners.remove(listener);
    }

    @Override
    public PregenWorlds worlds() {
        return PregenWorldsImpl.INSTANCE;
    }

    @Override
    public void declareCompatibleMixin(String mixinClassName) {
        WorldgenCompat.declareCompatibleMixin(mixinClassName, "API");
    }

    @Override
    public void requireMinecraftTerrain(String modId, String reason) {
        WorldgenCompat.requireMinecraftTerrain(modId, reason);
    }

    static PregenStatus status(DynamicBatchPreGen task) {
        // Running takes precedence, then completed, then failed; a task that is none of these is
        // reported as stopped.
        PregenStatus.State state = task.isRunning() ? PregenStatus.State.RUNNING
                : task.isCompleted() ? PregenStatus.State.COMPLETED
                : task.hasFailed() ? PregenStatus.State.FAILED
                : PregenStatus.State.STOPPED;
        // Halving undoes the doubling in `start`: size 1001 gives radius 500, and sizes below 2
        // are raised to radius 1.
        int radius = Math.max(1, task.getSizeBlocks() / 2);
        PregenRequest request = task.getShape() == ChunkBatchPlan.Shape.CIRCLE
                ? PregenRequest.circle(task.getWorldName(), task.getCenterX(), task.getCenterZ(), radius)
                : PregenRequest.square(task.getWorldName(), task.getCenterX(), task.getCenterZ(), radius);
        // The percentage is turned into a 0–1 fraction, and the remaining-time estimate is -1 once
        // the state has ended.
        return new PregenStatus(request, state,
                task.getTotalWorldChunks(),
                task.getCompletedChunksCount(),
                task.getKeptChunksCount(),
                task.getProgressPercent() / 100.0,
                task.getChunksPerSecond(),
                task.getElapsedMillis(),
                state.ended() ? -1L : task.getEstimatedRemainingMillis(),
                task.getCurrentStageName());
    }

    // ---- listener callbacks ----

    static void fireServerStarted() {
        INSTANCE.each(PregenListener::onServerStarted);
    }

    static void fireServerStopping() {
        INSTANCE.each(PregenListener::onServerStopping);
    }

    static void fireStart(DynamicBatchPreGen task) {
        INSTANCE.each(listener -> listener.onStart(status(task)));
    }

    static void fireProgress(DynamicBatchPreGen task) {
        INSTANCE.each(listener -> listener.onProgress(status(task)));
    }

    static void fireFinish(DynamicBatchPreGen task) {
        INSTANCE.each(listener -> listener.onFinish(status(task)));
    }

    static void fireChunksSaved(ServerLevel level, List<ChunkPos> positions) {
        // Returns before building the packed array when there is nothing to report or no one to
        // tell.
        if (INSTANCE.listeners.isEmpty() || level == null || positions.isEmpty()) {
            return;
        }
        String dimension = level.m_46472_().m_135782_().toString();
        long[] packed = new long[positions.size()];
        for (int i = 0; i < packed.length; i++) {
            packed[i] = positions.get(i).m_45588_();
        }
        // Each listener receives its own copy of the packed positions, so one listener modifying
        // the array cannot affect the next.
        INSTANCE.each(listener -> listener.onChunksSaved(dimension, packed.clone()));
    }

    /** Runs a listener call, isolating callers from a broken listener. */
    private void each(Consumer<PregenListener> call) {
        if (listeners.isEmpty()) {
            return;
        }
        // A failing listener is logged with its class name and the loop carries on, so the
        // remaining listeners are still called; other Error types are not caught.
        for (PregenListener listener : listeners) {
            try {
                call.accept(listener);
            } catch (RuntimeException | LinkageError e) {
                PreGenMod.LOGGER.warn("[PreGen] An API listener ({}) failed", listener.getClass().getName(), e);
            }
        }
    }
}
