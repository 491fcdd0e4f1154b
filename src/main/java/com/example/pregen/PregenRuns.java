package com.example.pregen;

import io.github.pongsapat3791.ultrafastpregen.link.UfpLink;

import java.io.IOException;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Starts, resumes and stops runs, one at a time; the class itself is the lock. The loader's server
 * start and stop reach the mod here.
 */
public final class PregenRuns {
    /** The running server, or null. */
    static volatile MinecraftServer server;
    /** The latest task, running or ended; null before the first. */
    private static DynamicBatchPreGen current;

    private PregenRuns() {
    }

    /** A start's outcome: a refusal says why, yellow when {@code warning}. */
    record Result(boolean started, String message, boolean warning, DynamicBatchPreGen task) {
        static Result refused(String message, boolean warning) {
            return new Result(false, message, warning, null);
        }
    }

    /** The loaded level of that id, or null, also for an id that does not parse. */
    static ServerLevel level(MinecraftServer server, String dimension) {
        ResourceLocation id = dimension == null ? null : ResourceLocation.m_135820_(dimension);
        return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    static Iterable<ServerLevel> levels(MinecraftServer server) {
        return server.m_129785_();
    }

    /** A start from /pregen: every setting comes from the config. */
    static synchronized Result start(ServerLevel level, int sizeBlocks, ChunkBatchPlan.Shape shape,
                                     int centerX, int centerZ, boolean profile) {
        PreGenConfig config = PreGenConfig.load();
        return begin(level, null, sizeBlocks, shape, centerX, centerZ, profile, config, config.batchSizeBlocks,
                config.skipExistingChunks, config.depth, false);
    }

    /** A start from another mod: its batch size (0 = the config's) and skip rule, always depth full. */
    static synchronized Result start(ServerLevel level, int sizeBlocks, ChunkBatchPlan.Shape shape, int centerX,
                                     int centerZ, boolean profile, int batchSize, boolean keepExisting) {
        PreGenConfig config = PreGenConfig.load();
        return begin(level, null, sizeBlocks, shape, centerX, centerZ, profile, config,
                batchSize > 0 ? batchSize : config.batchSizeBlocks, keepExisting, PreGenConfig.Depth.FULL, false);
    }

    /** Continues the last run stored in the level's save file. */
    static synchronized Result resume(ServerLevel level) {
        Result refused = refusal();
        if (refused != null) return refused;
        PreGenSaveFile save;
        try {
            save = PreGenSaveFile.load(level);
        } catch (IOException e) {
            return Result.refused("Could not read the save file: " + e.getMessage(), false);
        }
        String world = level.m_46472_().m_135782_().toString();
        if (!save.hasLastRun()) {
            return Result.refused(world + " has no run to resume. Start one with /pregen start.", true);
        }
        if (save.lastCompleted()) {
            return Result.refused("The last run in " + world + " is complete; nothing to resume.", true);
        }
        PreGenConfig config = PreGenConfig.load();
        return begin(level, save, save.lastSizeBlocks(), save.lastShape(), save.lastCenterX(), save.lastCenterZ(), false,
                config, config.batchSizeBlocks, config.skipExistingChunks, config.depth, true);
    }

    /** Starts a task; {@code save} is the level's save file if already read, else null. */
    private static Result begin(ServerLevel level, PreGenSaveFile save, int sizeBlocks, ChunkBatchPlan.Shape shape,
                                int centerX, int centerZ, boolean profile, PreGenConfig config, int batchSize,
                                boolean keepExisting, PreGenConfig.Depth depth, boolean resumed) {
        Result refused = refusal();
        if (refused != null) return refused;
        // The largest area /pregen offers: radius 50000, or 100 thousand blocks across.
        if (sizeBlocks < 2 || sizeBlocks > 100_000) {
            return Result.refused("The radius must be 1 to 50000 blocks (" + sizeBlocks + " blocks across given).", true);
        }
        if (save == null) {
            try {
                save = PreGenSaveFile.load(level);
            } catch (IOException e) {
                return Result.refused("Could not read the save file: " + e.getMessage(), false);
            }
        }
        // The batch shrinks to what the free heap holds.
        int fitted = PreGenConfig.fitBatchToHeap(batchSize, PreGenConfig.freeHeapBytes());
        ChunkBatchPlan plan = new ChunkBatchPlan(sizeBlocks, shape, centerX, centerZ, fitted);
        DynamicBatchPreGen task = new DynamicBatchPreGen(level, plan, save, config, fitted, keepExisting, depth,
                profile, resumed);
        current = task;
        task.start();
        String text = String.format("%s %s in %s around [%d, %d]: %d tile%s of %d blocks, depth %s%s%s. /pregen status shows the progress.",
                resumed ? "Resumed" : "Started", areaText(sizeBlocks, shape), task.getWorldName(), centerX, centerZ,
                plan.tiles().size(), plan.tiles().size() == 1 ? "" : "s", fitted, depth.name().toLowerCase(java.util.Locale.ROOT),
                fitted < batchSize ? " (batch_size " + batchSize + " fitted to the free heap)" : "",
                save.seedChanged() ? "; the world seed changed, so the old progress was dropped" : "");
        PreGenMod.LOGGER.info("[PreGen] {}", text);
        return new Result(true, text, false, task);
    }

    /** Why no run may start now, or null. */
    private static Result refusal() {
        if (!Parts.ufpOn()) {
            return Result.refused("Ultra Fast Pregen is off, so no run starts. Turn it on with /pregen ufp on.", true);
        }
        if (isRunning()) {
            return Result.refused("A pre-generation task is already running in " + current.getWorldName()
                    + ". Stop it first with /pregen stop.", true);
        }
        return null;
    }

    /** Asks the task to stop after its current tile, as stopped by hand. */
    static synchronized boolean stop() {
        if (!isRunning()) return false;
        current.stop(true);
        return true;
    }

    static synchronized boolean isRunning() {
        return current != null && current.isRunning();
    }

    /** The running task; null once it has ended, so /pregen status shows the idle line. */
    static synchronized DynamicBatchPreGen current() {
        return isRunning() ? current : null;
    }

    /** "a 200×200-block square" or "a circle 200 blocks across". */
    static String areaText(int sizeBlocks, ChunkBatchPlan.Shape shape) {
        return shape == ChunkBatchPlan.Shape.CIRCLE
                ? "a circle " + sizeBlocks + " blocks across"
                : "a " + sizeBlocks + "×" + sizeBlocks + "-block square";
    }

    /** Sets the server, tells listeners and resumes runs that a stop or crash cut short. */
    public static void serverStarted(MinecraftServer started) {
        server = started;
        PregenApiImpl.fireServerStarted();
        PreGenConfig config = PreGenConfig.load();
        for (ServerLevel level : levels(started)) {
            try {
                PreGenSaveFile save = PreGenSaveFile.load(level);
                if (!save.hasLastRun() || save.lastCompleted() || save.lastStopped()) continue;
                String world = level.m_46472_().m_135782_().toString();
                if (!config.resumeAfterRestart || !Parts.ufpOn()) {
                    PreGenMod.LOGGER.info("[PreGen] The run in {} was cut short; /pregen resume continues it.", world);
                } else if (save.autoResumes() >= 3) {
                    PreGenMod.LOGGER.warn("[PreGen] The run in {} was cut short 3 restarts in a row without a saved tile;"
                            + " not resuming it by itself. /pregen resume continues it.", world);
                } else {
                    save.countAutoResume();
                    save.save();
                    Result result = resume(level);
                    if (!result.started()) PreGenMod.LOGGER.warn("[PreGen] Could not resume the run in {}: {}", world, result.message());
                }
            } catch (IOException e) {
                PreGenMod.LOGGER.warn("[PreGen] Could not read the save file of {}", level.m_46472_().m_135782_(), e);
            }
        }
    }

    /** Tells listeners, lets a running task end after its current tile and waits for it and for a Link job, then clears the server. */
    public static void serverStopping(MinecraftServer stopping) {
        PregenApiImpl.fireServerStopping();
        DynamicBatchPreGen task = current();
        if (task != null && task.isRunning()) {
            PreGenMod.LOGGER.info("[PreGen] The server is stopping: the task ends after its current tile.");
            task.stop(false);
            // The task hops to the server thread; waiting here must keep running those hops.
            stopping.m_18701_(() -> !task.isRunning());
        }
        // A Link job closes its separate world once its run has ended; the close hops here too.
        stopping.m_18701_(UfpLink::idle);
        server = null;
    }
}
