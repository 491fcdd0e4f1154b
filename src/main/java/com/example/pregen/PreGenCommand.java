/*
 * Registers the /pregen command tree and turns each subcommand into a call on PregenRuns,
 * PreGenConfig, PreGenSaveFile or Parts, replying through the command source. The selection
 * subcommands (world, center, radius, shape, worldborder, spawn) only write the static fields
 * below. The two start paths and resume read those fields through selectedLevel and pass the
 * values on to PregenRuns. Config subcommands write to disk through PreGenConfig.set and leave a
 * running task alone, while status reads its figures from PregenRuns.current(). Each handler
 * returns 1 when it acted and 0 when it refused or failed, and Brigadier reports that value as the
 * command result.
 */
package com.example.pregen;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * The static fields hold one shared selection for the whole server, not one per player. A null
 * selectedWorld makes selectedLevel fall back to the level the command source is in, and a radius
 * of 0 means no radius has been chosen yet.
 */
public class PreGenCommand {

    // The selection subcommands below let the player adjust the next area's size/placement before
    // starting. We cache those choices globally so multiple sequential runs share the same settings
    // without re-asking the player.
    private static volatile net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> selectedWorld = null;
    /**
     * Block coordinates, starting at 0,0 until center, spawn or worldborder sets them.
     */
    private static volatile int centerX = 0;
    private static volatile int centerZ = 0;
    /**
     * Only setRadius and fromWorldBorder write this, and always with a value from 1 to 50000, so
     * doubling it for the diameter stays within int range; the initial 0 makes the no-argument
     * start refuse.
     */
    private static volatile int radius = 0;
    /**
     * Kept across runs; fromWorldBorder forces it back to SQUARE, and setRadius leaves it
     * untouched.
     */
    private static volatile ChunkBatchPlan.Shape shape = ChunkBatchPlan.Shape.SQUARE;

    /**
     * Second way through the permission checks besides the m_6761_ level test; if m_230896_ gives
     * null the && short-circuits to false without consulting m_81377_.
     */
    static boolean isSingleplayerOwner(CommandSourceStack source) {
        var player = source.m_230896_();
        return player != null && source.m_81377_().m_7779_(player.m_36316_());
    }

    /**
     * Builds the whole tree in one register call. The requires on the root literal guards every
     * child, so a source that fails both the level 2 check and isSingleplayerOwner cannot reach
     * any subcommand; setPart adds a stricter check on top.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                net.minecraft.commands.CommandBuildContext buildContext,
                                Commands.CommandSelection environment) {
        // Registers the PregenWorldsImpl commands on the same dispatcher before the /pregen tree
        // is added.
        PregenWorldsImpl.INSTANCE.registerCommands(dispatcher);

        // Literals that take an argument also run a show handler when given without one, so
        // /pregen radius alone prints the current selection instead of failing. Brigadier enforces
        // the argument ranges before any handler runs: world_k 1..100, radius blocks 1..50000,
        // thread count 1..MAX_THREADS.
        dispatcher.register(Commands.m_82127_("pregen")
            .requires(source -> source.m_6761_(2) || isSingleplayerOwner(source))
            .executes(ctx -> showParts(ctx.getSource()))
            // /pregen start [world_k [profile]]: start with the chosen radius, or with a diameter of world_k thousand blocks.
            .then(Commands.m_82127_("start")
                .executes(ctx -> startPreGen(ctx.getSource()))
                .then(Commands.m_82129_("world_k", IntegerArgumentType.integer(1, 100))
                    .executes(ctx -> startPreGen(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "world_k"), false))
                    // Diagnostic variant with profiling turned on.
                    .then(Commands.m_82127_("profile")
                        .executes(ctx -> startPreGen(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "world_k"), true)))))

            // /pregen radius <blocks>: set the radius of the next area.
            .then(Commands.m_82127_("radius")
                .executes(ctx -> showSettings(ctx.getSource()))
                .then(Commands.m_82129_("blocks", IntegerArgumentType.integer(1, 50000))
                    .executes(ctx -> setRadius(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "blocks")))))

            // /pregen shape [square|circle]: which block area to fill (used with the radius above).
            .then(Commands.m_82127_("shape")
                .executes(ctx -> showSettings(ctx.getSource()))
                .then(Commands.m_82127_("square")
                    .executes(ctx -> setShape(ctx.getSource(), ChunkBatchPlan.Shape.SQUARE)))
                .then(Commands.m_82127_("circle")
                    .executes(ctx -> setShape(ctx.getSource(), ChunkBatchPlan.Shape.CIRCLE))))

            // /pregen worldborder: take center and radius from the world border.
            .then(Commands.m_82127_("worldborder")
                .executes(ctx -> fromWorldBorder(ctx.getSource())))

            // /pregen spawn: center the next area on the world's spawn point.
            .then(Commands.m_82127_("spawn")
                .executes(ctx -> fromSpawn(ctx.getSource())))

            // /pregen world <dimension>: which dimension to generate.
            .then(Commands.m_82127_("world")
                .executes(ctx -> showSettings(ctx.getSource()))
                .then(Commands.m_82129_("dimension", net.minecraft.commands.arguments.DimensionArgument.m_88805_())
                    .executes(ctx -> setWorld(ctx.getSource(), net.minecraft.commands.arguments.DimensionArgument.m_88808_(ctx, "dimension")))))

            // /pregen center <x> <z>: the center of the area, in block coordinates (x/z only). Example: /pregen center -100 250
            .then(Commands.m_82127_("center")
                .executes(ctx -> showSettings(ctx.getSource()))
                .then(Commands.m_82129_("position", net.minecraft.commands.arguments.coordinates.ColumnPosArgument.m_118989_())
                    .executes(ctx -> setCenter(ctx.getSource(), net.minecraft.commands.arguments.coordinates.ColumnPosArgument.m_118992_(ctx, "position")))))

            // Task controls: resume a saved run, forget a world's save file, stop the active task and show its status.
            .then(Commands.m_82127_("resume")
                .executes(ctx -> resumePreGen(ctx.getSource())))
            .then(Commands.m_82127_("reset")
                .executes(ctx -> resetSaveFile(ctx.getSource())))
            .then(Commands.m_82127_("stop")
                .executes(ctx -> stopPreGen(ctx.getSource())))
            .then(Commands.m_82127_("status")
                .executes(ctx -> statusPreGen(ctx.getSource())))

            // Switchable parts of the mod, each with its own on/off subcommands.
            .then(part(Parts.Part.UFP))
            .then(part(Parts.Part.LINK))
            .then(part(Parts.Part.MANAGER))

            // /pregen set <key> <value>: change a setting in config/ultrafastpregen.conf.
            // Start parameters apply to the next /pregen start; a running task keeps its settings.
            .then(Commands.m_82127_("set")
                .executes(ctx -> showConfig(ctx.getSource()))
                .then(Commands.m_82127_("batch_size")
                    .executes(ctx -> showConfig(ctx.getSource()))
                    .then(Commands.m_82129_("blocks", IntegerArgumentType.integer(PreGenConfig.MIN_BATCH_SIZE, PreGenConfig.MAX_BATCH_SIZE))
                        .executes(ctx -> setConfig(ctx.getSource(), "batch_size",
                            Integer.toString(IntegerArgumentType.getInteger(ctx, "blocks"))))))
                .then(Commands.m_82127_("threads")
                    .executes(ctx -> showConfig(ctx.getSource()))
                    .then(Commands.m_82127_("max")
                        .executes(ctx -> setConfig(ctx.getSource(), "threads", "max")))
                    .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, PreGenConfig.MAX_THREADS))
                        .executes(ctx -> setConfig(ctx.getSource(), "threads",
                            Integer.toString(IntegerArgumentType.getInteger(ctx, "count"))))))
                .then(Commands.m_82127_("parallel_features")
                    .executes(ctx -> showConfig(ctx.getSource()))
                    .then(Commands.m_82127_("auto")
                        .executes(ctx -> setConfig(ctx.getSource(), "parallel_features", "auto")))
                    .then(Commands.m_82127_("always")
                        .executes(ctx -> setConfig(ctx.getSource(), "parallel_features", "always"))))
                .then(Commands.m_82127_("skip_existing_chunks")
                    .executes(ctx -> showConfig(ctx.getSource()))
                    .then(Commands.m_82129_("keep", BoolArgumentType.bool())
                        .executes(ctx -> setConfig(ctx.getSource(), "skip_existing_chunks",
                            Boolean.toString(BoolArgumentType.getBool(ctx, "keep"))))))
                .then(Commands.m_82127_("resume_after_restart")
                    .executes(ctx -> showConfig(ctx.getSource()))
                    .then(Commands.m_82129_("resume", BoolArgumentType.bool())
                        .executes(ctx -> setConfig(ctx.getSource(), "resume_after_restart",
                            Boolean.toString(BoolArgumentType.getBool(ctx, "resume"))))))
                .then(Commands.m_82127_("depth")
                    .executes(ctx -> showConfig(ctx.getSource()))
                    .then(Commands.m_82127_("full")
                        .executes(ctx -> setConfig(ctx.getSource(), "depth", "full")))
                    .then(Commands.m_82127_("features")
                        .executes(ctx -> setConfig(ctx.getSource(), "depth", "features")))
                    .then(Commands.m_82127_("terrain")
                        .executes(ctx -> setConfig(ctx.getSource(), "depth", "terrain")))))
        );
    }

    // One part (UFP, LINK, MANAGER): a status line plus on/off subcommands.
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> part(
            Parts.Part part) {
        // All three parts share this node layout; the bare part literal prints the status of every
        // part through showParts, not only this one.
        return Commands.m_82127_(part.key)
            .executes(ctx -> showParts(ctx.getSource()))
            .then(Commands.m_82127_("on").executes(ctx -> setPart(ctx.getSource(), part, true)))
            .then(Commands.m_82127_("off").executes(ctx -> setPart(ctx.getSource(), part, false)));
    }

    private static int showParts(CommandSourceStack source) {
        // The text comes wholly from Parts.describe(); §7 is the grey formatting code used for
        // informational replies.
        source.m_288197_(() -> Component.m_237113_("§7[PreGen] "
                + Parts.describe()), false);
        return 1;
    }

    private static int setPart(CommandSourceStack source, Parts.Part part, boolean on) {
        // Needs m_6761_(4) or the singleplayer owner, which is higher than the level 2 that opens
        // the tree, so a level 2 operator can read the parts but gets 0 here.
        if (!source.m_6761_(4) && !isSingleplayerOwner(source)) {
            source.m_81352_(Component.m_237113_("§c[PreGen] Turning a part of the mod on or off needs operator level 4."));
            return 0;
        }

        // Parts.set decides whether the change is allowed; when outcome.done() is false its
        // message is shown as an error and nothing is reported as changed.
        Parts.Outcome outcome = Parts.set(part, on);
        if (!outcome.done()) {
            source.m_81352_(Component.m_237113_("§c[PreGen] " + outcome.message()));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("§a[PreGen] " + outcome.message()), true);
        return 1;
    }

    /**
     * The value is already valid for its key because the argument nodes restrict it: numbers come
     * from range-checked integers, booleans from Boolean.toString, and the rest are fixed literals
     * such as "max" or "auto".
     */
    private static int setConfig(CommandSourceStack source, String key, String value) {
        try {
            // Writes the setting into the file in PreGenMod.configDirectory; an IOException ends
            // the method with 0, so the success reply never appears for a failed write.
            PreGenConfig.set(PreGenMod.configDirectory, key, value);
        } catch (java.io.IOException failure) {
            source.m_81352_(Component.m_237113_("§c[PreGen] Could not write config/"
                    + PreGenConfig.FILE_NAME + ": " + failure.getMessage()));

            return 0;
        }

        // The note depends only on whether a task runs at this moment; either way the new value
        // takes effect at the next start, because a running task keeps the settings it started
        // with.
        String when = PregenRuns.isRunning()
            ? "the running task keeps its settings; the next /pregen start uses it"
            : "used from the next /pregen start";

        source.m_288197_(() -> Component.m_237113_("§a[PreGen] "
                + key + "=" + value + " saved in config/ultrafastpregen.conf §7(" + when + ")"), true);

        return 1;
    }

    private static int showConfig(CommandSourceStack source) {
        // Loads from disk on each call, so the reply shows what the file holds now.
        PreGenConfig config = PreGenConfig.load();
        // With threadsFromCpuCount set, the number behind "max" is shown as well, e.g. "max (8)"
        // when config.threads is 8; otherwise only the number.
        String threads = config.threadsFromCpuCount
            ? "max (" + config.threads + ")" : Integer.toString(config.threads);

        source.m_288197_(() -> Component.m_237113_(String.format(
            "§a[PreGen] batch_size=%d | threads=%s | parallel_features=%s | skip_existing_chunks=%b"
                    + " | resume_after_restart=%b | depth=%s §7(change with /pregen set <key> <value>; config/%s)",
            config.batchSizeBlocks,
            threads,
            config.alwaysParallelFeatures ? "always" : "auto",
            config.skipExistingChunks,
            config.resumeAfterRestart,
            config.depth.name().toLowerCase(Locale.ROOT),
            PreGenConfig.FILE_NAME)), false);

        return 1;
    }

    /**
     * No-argument start: passes twice the stored radius as the diameter, so a radius of 500 gives
     * a 1000-block area around centerX/centerZ with the stored shape and profiling off.
     */
    private static int startPreGen(CommandSourceStack source) {
        // Copies the volatile field once so the check and the diameter use the same value even if
        // setRadius runs in between.
        int chosen = radius;
        // 0 is the unset state, because setRadius and fromWorldBorder never store less than 1.
        if (chosen <= 0) {
            source.m_81352_(Component.m_237113_(
                    "§e[PreGen] Choose the size first with /pregen radius <blocks> (or /pregen worldborder), or give it: /pregen start <world_k>."));
            return 0;
        }
        // selectedLevel reports its own error, so a null here just returns 0 without a second
        // message.
        net.minecraft.server.level.ServerLevel level = selectedLevel(source);
        if (level == null) {
            return 0;
        }
        return report(source, PregenRuns.start(level, chosen * 2, shape, centerX, centerZ, false));
    }

    // Size-only start (/pregen start <world_k> [profile]): the diameter is world_k thousand blocks,
    // center and shape come from the current /pregen selection.
    private static int startPreGen(CommandSourceStack source, int worldK, boolean profile) {
        // world_k 3 gives a 3000-block diameter. The stored radius is neither read nor changed, so
        // a later bare /pregen start still uses it. The 1..100 range caps the diameter at 100000,
        // equal to the largest radius of 50000 doubled.
        net.minecraft.server.level.ServerLevel level = selectedLevel(source);
        if (level == null) {
            return 0;
        }
        return report(source, PregenRuns.start(level, worldK * 1000, shape, centerX, centerZ, profile));
    }

    private static int setRadius(CommandSourceStack source, int blocks) {
        // Only the radius changes, while center, shape and world keep their values; the reply
        // shows the area for blocks*2 under the current shape, e.g. 250 gives a 500-block
        // diameter.
        radius = blocks;
        source.m_288197_(() -> Component.m_237113_(
                "§a[PreGen] Next /pregen start generates §f" + PregenRuns.areaText(blocks * 2, shape) + "§a" + runningNote()), true);
        return 1;
    }

    private static int setShape(CommandSourceStack source, ChunkBatchPlan.Shape chosen) {
        // The radius is left as it is, so the same radius now describes a circle or a square of
        // that diameter.
        shape = chosen;
        source.m_288197_(() -> Component.m_237113_(
                "§a[PreGen] Next /pregen start generates a §f" + (chosen == ChunkBatchPlan.Shape.CIRCLE ? "circle" : "square")
                        + "§a" + runningNote()), true);
        return 1;
    }

    /**
     * Replaces center, radius and shape in one step from the border of the selected level, so any
     * earlier center or radius is overwritten.
     */
    private static int fromWorldBorder(CommandSourceStack source) {
        net.minecraft.server.level.ServerLevel level = selectedLevel(source);
        if (level == null) {
            return 0;
        }
        net.minecraft.world.level.border.WorldBorder border = level.m_6857_();
        int maxRadius = 50000;
        // Half of what m_61959_ returns, then floored and clamped to 1..50000. For example, 2001
        // gives 1000.5 and floors to 1000; 200000 gives 100000 and is clamped to 50000 with the
        // note below; 1 gives 0.5, which floors to 0 and is raised to 1.
        double half = border.m_61959_() / 2.0;
        int chosen = (int) Math.max(1, Math.min(maxRadius, Math.floor(half)));

        // Math.floor rounds toward negative infinity, so -10.5 becomes -11, where a plain cast
        // would give -10.
        centerX = (int) Math.floor(border.m_6347_());
        centerZ = (int) Math.floor(border.m_6345_());
        radius = chosen;
        shape = ChunkBatchPlan.Shape.SQUARE; // the border is a square

        // Compares the unclamped half, so the note appears exactly when the clamp above cut the
        // value.
        String limited = (half > maxRadius) ? " §7(the border is larger; this is /pregen's largest area)" : "";
        source.m_288197_(() -> Component.m_237113_(String.format(
                "§a[PreGen] From the world border: center §f[%d, %d]§a, %s%s§a. /pregen start generates it.",
                centerX, centerZ, PregenRuns.areaText(chosen * 2, ChunkBatchPlan.Shape.SQUARE), limited)), true);
        return 1;
    }

    /**
     * Moves only the center, to the position from m_220360_ of the selected level; radius, shape
     * and world stay as they were, so spawn combines with an earlier radius.
     */
    private static int fromSpawn(CommandSourceStack source) {
        net.minecraft.server.level.ServerLevel level = selectedLevel(source);
        if (level == null) {
            return 0;
        }
        net.minecraft.core.BlockPos spawn = level.m_220360_();
        centerX = spawn.m_123341_();
        centerZ = spawn.m_123343_();
        source.m_288197_(() -> Component.m_237113_(String.format(
                "§a[PreGen] Next /pregen start is centered on the world spawn §f[%d, %d]§a%s",
                centerX, centerZ, runningNote())), true);
        return 1;
    }

    // The level to generate in: the /pregen world selection, or the command source's dimension when
    // unset. Reports a selected dimension that is not loaded.
    private static net.minecraft.server.level.ServerLevel selectedLevel(CommandSourceStack source) {
        // Read once so the null test and the error message use the same key.
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> worldKey = selectedWorld;
        net.minecraft.server.level.ServerLevel level = worldKey != null
                ? source.m_81377_().m_129880_(worldKey)
                : source.m_81372_();
        // The message names worldKey, the dimension chosen with /pregen world, so the player can
        // pick another one.
        if (level == null) {
            source.m_81352_(Component.m_237113_("§c[PreGen] World "
                    + worldKey.m_135782_() + " is not loaded. Choose another with /pregen world <dimension>."));
        }
        return level;
    }

    /**
     * Only the selected level is passed; center, radius and shape are not, so what gets resumed is
     * decided by PregenRuns.resume.
     */
    private static int resumePreGen(CommandSourceStack source) {
        net.minecraft.server.level.ServerLevel level = selectedLevel(source);
        return level == null ? 0 : report(source, PregenRuns.resume(level));
    }

    /**
     * Shared by both starts and resume. A refused result is yellow (§e) when warning() is true and
     * red (§c) otherwise, and returns 0. A started result returns 1 and prints its message only if
     * it is non-empty.
     */
    private static int report(CommandSourceStack source, PregenRuns.Result result) {
        if (!result.started()) {
            source.m_81352_(Component.m_237113_((result.warning() ? "§e" : "§c") + "[PreGen] " + result.message()));
            return 0;
        }

        if (!result.message().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("§7[PreGen] " + result.message()), false);
        }

        return 1;
    }

    // /pregen reset: delete the selected world's save file so nothing remembers the previous run
    // (chunks that exist on disk are still skipped while skip_existing_chunks is on).
    private static int resetSaveFile(CommandSourceStack source) {
        // Holds the PregenRuns class monitor across the level lookup, the running check and the
        // delete, so any other code that locks the same monitor cannot act between the check and
        // the delete.
        synchronized (PregenRuns.class) {
            net.minecraft.server.level.ServerLevel level = selectedLevel(source);
            if (level == null) {
                return 0;
            }

            // Refuses while a task runs and leaves the file in place.
            if (PregenRuns.isRunning()) {
                source.m_81352_(Component.m_237113_(
                        "§c[PreGen] Stop the running task before resetting its save file."));
                return 0;
            }

            try {
                // The boolean tells whether a file was removed; a missing file is not an error,
                // and the method still returns 1 with a grey note.
                boolean deleted = PreGenSaveFile.delete(level);
                source.m_288197_(() -> Component.m_237113_(deleted
                        ? "§a[PreGen] Forgot Ultra Fast Pregen's progress in "
                                + level.m_46472_().m_135782_()
                                + "; chunks that exist on disk are still kept while skip_existing_chunks=true."
                        : "§7[PreGen] " + level.m_46472_().m_135782_()
                                + " has no Ultra Fast Pregen save file."), true);
                return 1;
            } catch (java.io.IOException failure) {
                source.m_81352_(Component.m_237113_("§c[PreGen] Could not delete the save file: "
                        + failure.getMessage()));
                return 0;
            }
        }
    }

    private static int setWorld(CommandSourceStack source, net.minecraft.server.level.ServerLevel level) {
        // Stores only the key, not the level, so selectedLevel looks the level up again on each
        // later command and reports it if it is no longer loaded.
        selectedWorld = level.m_46472_();
        source.m_288197_(() -> Component.m_237113_(
                "§a[PreGen] Next /pregen start generates in §f" + level.m_46472_().m_135782_() + "§a" + runningNote()), true);
        return 1;
    }

    private static int setCenter(CommandSourceStack source, net.minecraft.server.level.ColumnPos position) {
        // The reply is formatted from position rather than from the shared fields, so it shows
        // exactly what this command received.
        centerX = position.f_140723_();
        centerZ = position.f_140724_();
        source.m_288197_(() -> Component.m_237113_(String.format(
                "§a[PreGen] Next /pregen start is centered on block §f[%d, %d]§a%s",
                position.f_140723_(), position.f_140724_(), runningNote())), true);
        return 1;
    }

    /**
     * Shared suffix for the selection replies: a grey note while a task runs, otherwise a full
     * stop that ends the sentence.
     */
    private static String runningNote() {
        return PregenRuns.isRunning() ? " §7(the running task keeps its current settings)" : ".";
    }

    private static int showSettings(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_(settingsLine()), false);
        return 1;
    }

    /**
     * Summary used by the show handlers and by the idle status. With radius 0 it says the size
     * comes from /pregen start, since only the world_k start can run without a stored radius.
     */
    private static String settingsLine() {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> worldKey = selectedWorld;
        int chosen = radius;
        String area = chosen > 0
                ? PregenRuns.areaText(chosen * 2, shape)
                : "a " + (shape == ChunkBatchPlan.Shape.CIRCLE ? "circle" : "square") + " of the size given to /pregen start";
        return String.format(
                "§7[PreGen] Next start: world §f%s§7, center §f[%d, %d]§7, §f%s§7. Change with /pregen world, center, radius, shape, worldborder or spawn.",
                worldKey != null ? worldKey.m_135782_().toString() : "your current world",
                centerX, centerZ, area);
    }

    private static int stopPreGen(CommandSourceStack source) {
        // stop() returns false when there is no task to cancel; otherwise the reply only confirms
        // that the request was sent, not that the task has ended.
        if (!PregenRuns.stop()) {
            source.m_81352_(Component.m_237113_("§e[PreGen] No active pre-generation task is running."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("§6[PreGen] Cancellation request sent. Task will stop after finishing current batch."), true);
        return 1;
    }

    private static int statusPreGen(CommandSourceStack source) {
        // A null task means idle; the reply then appends the next-start settings, so the player
        // sees what a start would use.
        DynamicBatchPreGen task = PregenRuns.current();
        if (task == null) {
            source.m_288197_(() -> Component.m_237113_(
                    "§7[PreGen] Status: §eIdle §7(No active pre-generation task).\n" + settingsLine()), false);
            return 1;
        }

        // Batch counts feed the Completed Tiles line and chunk counts the Processed Chunks line,
        // where getResumedChunksCount is shown as chunks skipped because they were already
        // generated.
        int current = task.getCurrentBatchIndex();
        int completedBatches = task.getCompletedBatchesCount();
        int total = task.getTotalBatchesCount();
        int completedChunks = task.getCompletedChunksCount();
        int totalChunks = task.getTotalWorldChunks();

        double overallSpeed = task.getRealtimeChunksPerSecond();

        // Memory metrics
        long totalMemoryMB = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        long freeMemoryMB = Runtime.getRuntime().freeMemory() / (1024 * 1024);
        long usedMemoryMB = totalMemoryMB - freeMemoryMB;
        long maxMemoryMB = Runtime.getRuntime().maxMemory() / (1024 * 1024);

        String msg = String.format(
                "§6========== [PreGen Status] ==========\n" +
                "§aOverall Progress: §e%.1f%%\n" +
                "§aCompleted Tiles: §e%d / %d\n" +
                "§aProcessed Chunks: §f%d / %d §7(%d skipped: already generated)\n" +
                "§aWorld: §f%s §7| §aCenter: §f[%d, %d]\n" +
                "§aCurrent Tile: §f%d §7Block [%d, %d]\n" +
                "§aOverall Speed: §f%.1f chunks/s\n" +
                "§aElapsed Time: §f%s §7| §aRemaining ETA: §e%s\n" +
                "§aJVM RAM Usage: §f%dMB / %dMB §7(Max: %dMB)\n" +
                "§6=====================================",
                task.getProgressPercent(),
                completedBatches, total,
                completedChunks, totalChunks, task.getResumedChunksCount(),
                task.getWorldName(), task.getCenterX(), task.getCenterZ(),
                current, task.getCurrentMinX(), task.getCurrentMinZ(),
                overallSpeed,
                DynamicBatchPreGen.formatDuration(task.getElapsedMillis()),
                task.getEstimatedRemainingTime(),
                usedMemoryMB, totalMemoryMB, maxMemoryMB
        );

        // The text is built completely before the reply, so the supplier hands back a fixed
        // string.
        source.m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

}
