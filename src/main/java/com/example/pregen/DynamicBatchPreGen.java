package com.example.pregen;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;

/**
 * One run: the plan's tiles in order, each generated in an {@link InMemoryChunkGrid} on a pool of
 * worker threads, its chunks written to the region files and marked in the save file. Runs on its own
 * thread; {@link #stop} ends it after the current tile.
 */
final class DynamicBatchPreGen {
    private final ServerLevel level;
    private final ChunkBatchPlan plan;
    private final PreGenSaveFile save;
    private final PreGenConfig config;
    private final int batchSize;
    private final boolean keepExisting;
    private final PreGenConfig.Depth depth;
    private final boolean profile;
    private final boolean resumed;
    private final String worldName;
    private final SeamWrites seams = new SeamWrites();
    private final WorldChunkIO io;
    private final Thread thread;
    private final boolean fusedTerrain;
    /** Features one chunk at a time while a mod that keeps placement state is loaded, unless always. */
    private final boolean parallelFeatures;

    private volatile boolean running = true;
    private volatile boolean completed;
    private volatile boolean failed;
    private volatile boolean stopRequested;
    private volatile boolean stoppedByHand;
    private volatile int currentBatch;
    private volatile int completedBatches;
    private volatile int currentMinX;
    private volatile int currentMinZ;
    private volatile long generatedChunks;
    private volatile long keptChunks;
    private volatile long resumedChunks;
    private volatile String stage = "Starting";
    private volatile int stageTotal;
    private final LongAdder stageDone = new LongAdder();
    private final long startedAt = System.currentTimeMillis();
    private volatile long endedAt;
    /** The save of the tiles written so far, in order, on the writer thread. */
    private CompletableFuture<Void> writing = CompletableFuture.completedFuture(null);

    DynamicBatchPreGen(ServerLevel level, ChunkBatchPlan plan, PreGenSaveFile save, PreGenConfig config, int batchSize,
                       boolean keepExisting, PreGenConfig.Depth depth, boolean profile, boolean resumed) {
        this.level = level;
        this.plan = plan;
        this.save = save;
        this.config = config;
        this.batchSize = batchSize;
        this.keepExisting = keepExisting;
        this.depth = depth;
        this.profile = profile;
        this.resumed = resumed;
        this.worldName = level.m_46472_().m_135782_().toString();
        this.io = WorldChunkIO.forLevel(level);
        this.fusedTerrain = WorldgenCompat.fusedTerrain(config.terrainPipeline);
        this.parallelFeatures = config.alwaysParallelFeatures || !PreGenMod.mods.containsKey("bclib");
        this.thread = new Thread(this::run, "PreGen Task " + worldName);
        thread.setDaemon(true);
    }

    void start() {
        thread.start();
    }

    /** Ends the run after its current tile; by hand means /pregen stop, which auto-resume respects. */
    void stop(boolean byHand) {
        stopRequested = true;
        if (byHand) {
            stoppedByHand = true;
            save.setLastStopped(true);
            try {
                save.save();
            } catch (IOException e) {
                PreGenMod.LOGGER.warn("[PreGen] Could not save {}", save.file(), e);
            }
        }
    }

    private void run() {
        AtomicInteger workers = new AtomicInteger();
        ExecutorService pool = Executors.newFixedThreadPool(config.threads, task -> {
            Thread worker = new InMemoryChunkGrid.WorkerThread(task, "PreGen Worker #" + workers.incrementAndGet());
            worker.setDaemon(true);
            return worker;
        });
        ExecutorService writer = Executors.newSingleThreadExecutor(task -> {
            Thread worker = new Thread(task, "PreGen Writer");
            worker.setDaemon(true);
            return worker;
        });
        PregenApiImpl.fireStart(this);
        try {
            seams.forgetRun();
            // A fresh start that regenerates the area forgets what earlier runs finished there.
            if (!resumed && !keepExisting) save.forget(plan);
            save.setLastRun(plan.sizeBlocks, plan.centerX, plan.centerZ, plan.shape, false);
            save.setLastStopped(false);
            save.save();
            List<ChunkBatchPlan.Tile> tiles = plan.tiles();
            for (int i = 0; i < tiles.size() && !stopRequested; i++) {
                ChunkBatchPlan.Tile tile = tiles.get(i);
                currentBatch = i + 1;
                currentMinX = tile.minChunkX() * 16;
                currentMinZ = tile.minChunkZ() * 16;
                runTile(tile, pool, writer);
                // A failed write ends the run here rather than after the last tile.
                if (writing.isCompletedExceptionally()) writing.join();
                completedBatches = i + 1;
                PregenApiImpl.fireProgress(this);
                if (config.releaseMemoryEachBatch) System.gc();
            }
            writing.join();
            completed = completedBatches == tiles.size();
        } catch (Throwable failure) {
            failed = true;
            PreGenMod.LOGGER.error("[PreGen] The task in {} failed in tile {}", worldName, currentBatch, failure);
        } finally {
            pool.shutdownNow();
            writer.shutdown();
            endedAt = System.currentTimeMillis();
            stage = completed ? "Done" : failed ? "Failed" : "Stopped";
            save.setLastRun(plan.sizeBlocks, plan.centerX, plan.centerZ, plan.shape, completed);
            save.setLastStopped(stoppedByHand);
            try {
                save.save();
            } catch (IOException e) {
                PreGenMod.LOGGER.warn("[PreGen] Could not save {}", save.file(), e);
            }
            running = false;
            PreGenMod.LOGGER.info("[PreGen] Task in {} {}: {} of {} chunks ({} generated, {} kept, {} already done) in {}.",
                    worldName, stage.toLowerCase(Locale.ROOT), getCompletedChunksCount(), getTotalWorldChunks(),
                    generatedChunks, keptChunks, resumedChunks, formatDuration(getElapsedMillis()));
            PregenApiImpl.fireFinish(this);
        }
    }

    private void stage(String name, int total) {
        stage = name;
        stageTotal = total;
        stageDone.reset();
    }

    private void runTile(ChunkBatchPlan.Tile tile, ExecutorService pool, ExecutorService writer) throws IOException {
        // The tile's chunks of the area that the save file does not mark done.
        LongArrayList todo = new LongArrayList();
        for (int x = tile.minChunkX(); x < tile.minChunkX() + tile.chunksX(); x++) {
            for (int z = tile.minChunkZ(); z < tile.minChunkZ() + tile.chunksZ(); z++) {
                if (!plan.containsChunk(x, z)) continue;
                long pos = ChunkPos.m_45589_(x, z);
                if (save.isDone(x, z)) {
                    resumedChunks++;
                    seams.markHandled(pos, false);
                } else {
                    todo.add(pos);
                }
            }
        }
        if (todo.isEmpty()) return;

        // Stored and held chunks of the terrain box: the tile and one chunk around it.
        stage("Checking stored chunks", 0);
        LongArrayList box = new LongArrayList();
        for (int x = tile.minChunkX() - 1; x <= tile.minChunkX() + tile.chunksX(); x++)
            for (int z = tile.minChunkZ() - 1; z <= tile.minChunkZ() + tile.chunksZ(); z++)
                box.add(ChunkPos.m_45589_(x, z));
        Map<Long, CompletableFuture<Optional<CompoundTag>>> loads = new HashMap<>();
        // Chunks this run generated are known from their kept final, or no longer needed. One adopted
        // from its stored copy is read again, to keep or continue it, once the writes merged into it
        // are stored.
        for (long pos : todo) {
            if (seams.isMergeable(pos) && !seams.isGenerated(pos)) {
                writing.join();
                break;
            }
        }
        for (long pos : box) if (!seams.isGenerated(pos)) loads.put(pos, io.load(pos));
        LongOpenHashSet held = new LongOpenHashSet(PregenWorldsImpl.join(WorldChunkIO.findHeldByServer(level, box)));
        Map<Long, CompoundTag> stored = new HashMap<>();
        for (Map.Entry<Long, CompletableFuture<Optional<CompoundTag>>> load : loads.entrySet()) {
            PregenWorldsImpl.join(load.getValue()).ifPresent(tag -> stored.put(load.getKey(), tag));
        }

        // Which chunks to generate, continue from an early save, or keep as they are.
        int minSection = level.m_141937_() >> 4;
        int sections = level.m_141928_() >> 4;
        ChunkStatus target = depth == PreGenConfig.Depth.FULL ? ChunkStatus.f_62326_
                : depth == PreGenConfig.Depth.FEATURES ? ChunkStatus.f_62322_ : ChunkStatus.f_62320_;
        LongOpenHashSet generate = new LongOpenHashSet();
        LongOpenHashSet kept = new LongOpenHashSet();
        Map<Long, SeamWrites.Final> continued = new HashMap<>();
        for (long pos : todo) {
            CompoundTag tag = stored.get(pos);
            ChunkStatus status = tag == null ? null : SeamWrites.storedStatus(tag);
            boolean isHeld = held.contains(pos);
            boolean early = tag != null && save.savedEarly(ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos));
            // A chunk saved early at CARVERS holds writes for it, so it is generated whatever the skip rule.
            boolean carved = status == ChunkStatus.f_62320_ && early;
            // A run that stops early leaves alone what is stored that far, whatever the skip rule.
            if (status != null && depth != PreGenConfig.Depth.FULL && status.m_62427_(target)) {
                kept.add(pos);
                continue;
            }
            // A chunk this mod saved part-generated, past features, is continued from its save.
            SeamWrites.Final blocks = status != null && depth == PreGenConfig.Depth.FULL && status != ChunkStatus.f_62326_
                    && status.m_62427_(ChunkStatus.f_62322_) && !isHeld && early
                    ? SeamWrites.finalFromStored(tag, minSection, sections, ChunkStatus.f_62322_) : null;
            if (blocks != null) {
                continued.put(pos, blocks);
                generate.add(pos);
            } else if (keepExisting && !carved && (tag != null || isHeld) || isHeld && depth != PreGenConfig.Depth.FULL) {
                kept.add(pos);
            } else {
                generate.add(pos);
            }
        }
        keptChunks += kept.size();
        for (long pos : kept) {
            seams.markHandled(pos, false);
            // Writes waiting for a chunk that is kept as it is are dropped.
            seams.take(pos);
        }
        if (generate.isEmpty()) {
            if (depth == PreGenConfig.Depth.FULL) saveTile(List.of(), List.of(), kept, Map.of(), Map.of(), writer);
            return;
        }

        InMemoryChunkGrid grid = new InMemoryChunkGrid(level, currentMinX, currentMinZ, tile.chunksX(), tile.chunksZ(),
                fusedTerrain, config.parallelSteps);
        InMemoryChunkGrid.setCurrentGrid(grid);
        List<WorldChunkIO.EncodedChunk> frames;
        List<WorldChunkIO.EncodedChunk> earlyFrames = List.of();
        Map<Long, List<SeamWrites.Write>> back = Map.of();
        Map<Long, GridLight.ChunkLight> relit = Map.of();
        try {
            grid.setWorkerThreads(config.threads);
            grid.setParallelFeatures(parallelFeatures);
            grid.setArea((x, z) -> generate.contains(ChunkPos.m_45589_(x, z)));
            grid.setFeatureSkip(new LongOpenHashSet(continued.keySet()));
            // Neighbors whose final blocks are known are adopted instead of generated: those this run
            // finished, and stored chunks past features that this run will not regenerate.
            Map<Long, SeamWrites.Final> adopt = new HashMap<>();
            for (long pos : box) {
                if (generate.contains(pos)) continue;
                SeamWrites.Final blocks = seams.finalOf(pos);
                CompoundTag tag = stored.get(pos);
                int x = ChunkPos.m_45592_(pos);
                int z = ChunkPos.m_45602_(pos);
                boolean regenerated = !keepExisting && !seams.isHandled(pos) && plan.generates(x, z) && !save.isDone(x, z);
                if (blocks == null && tag != null && SeamWrites.joinStoredChunks && !regenerated) {
                    blocks = SeamWrites.finalFromStored(tag, minSection, sections, ChunkStatus.f_62322_);
                    if (blocks != null) {
                        seams.keepFinal(pos, blocks, minSection);
                        // Writes into it are merged back into its save from now on.
                        seams.markExisting(pos);
                        if (plan.generates(x, z)) seams.markHandled(pos, false);
                    }
                }
                if (blocks != null) adopt.put(pos, blocks);
            }
            // The ring: tile chunks outside the plan next to generated ones, stored nowhere yet. They get
            // features too and are saved early, dark but with the light that reached them.
            LongOpenHashSet ring = new LongOpenHashSet();
            for (int x = tile.minChunkX(); depth == PreGenConfig.Depth.FULL && x < tile.minChunkX() + tile.chunksX(); x++) {
                for (int z = tile.minChunkZ(); z < tile.minChunkZ() + tile.chunksZ(); z++) {
                    long pos = ChunkPos.m_45589_(x, z);
                    if (plan.containsChunk(x, z) || stored.containsKey(pos) || held.contains(pos) || seams.isHandled(pos)) continue;
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++)
                            if (generate.contains(ChunkPos.m_45589_(x + dx, z + dz))) ring.add(pos);
                }
            }
            grid.setRing(ring);
            grid.setTerrainNeed(generate, ring, adopt::containsKey, true);
            Runnable tick = stageDone::increment;
            stage("Stage 1: structures", grid.getStructureStageChunks());
            grid.executeLayer(ChunkLayer.STRUCTURES, pool, tick);
            stage("Stage 2: terrain", grid.getTerrainStageChunks());
            grid.executeLayer(ChunkLayer.TERRAIN_PIPELINE, pool, tick);
            stage("Stage 3: carvers", grid.getCarverStageChunks());
            grid.executeLayer(ChunkLayer.CARVERS, pool, tick);

            if (depth == PreGenConfig.Depth.TERRAIN) {
                stage("Saving", generate.size());
                frames = grid.encodePartGenerated(LongArrayList.wrap(grid.getCorePositions()), pool);
            } else {
                for (Map.Entry<Long, SeamWrites.Final> entry : adopt.entrySet()) grid.adoptSaved(entry.getKey(), entry.getValue());
                for (Map.Entry<Long, SeamWrites.Final> entry : continued.entrySet()) {
                    grid.continueSaved(entry.getKey(), stored.get(entry.getKey()), entry.getValue());
                    seams.countContinued();
                }
                // Writes an earlier run saved in chunks it stored early at CARVERS are read back once a
                // run. Pending writes are replayed on generated chunks, and on the halo's, where they stay.
                for (long pos : box) {
                    int x = ChunkPos.m_45592_(pos), z = ChunkPos.m_45602_(pos);
                    ProtoChunk chunk = grid.getChunk(x, z);
                    boolean carved = chunk.m_6415_() == ChunkStatus.f_62320_;
                    CompoundTag tag = stored.get(pos);
                    if (carved && tag != null && SeamWrites.importStoredChunks && !seams.storedWasRead(pos) && save.savedEarly(x, z)) {
                        seams.markStoredRead(pos);
                        seams.importStored(pos, SeamWrites.diffStored(tag, chunk));
                    }
                    if (generate.contains(pos)) {
                        List<SeamWrites.Write> writes = seams.take(pos);
                        if (!writes.isEmpty()) SeamWrites.applyToGenerating(chunk, writes);
                    } else if (carved && seams.hasPending(pos)) {
                        SeamWrites.applyToGenerating(chunk, seams.peek(pos));
                    }
                }
                LongOpenHashSet keptCore = new LongOpenHashSet();
                for (long pos : kept) if (adopt.containsKey(pos)) keptCore.add(pos);
                grid.snapshotHalo(keptCore);
                stage("Stage 4: features", grid.getFeatureStageChunks());
                grid.executePhased(ChunkLayer.FEATURES, pool, tick);

                // Writes across the tile's edge: into held chunks now, into written ones merged back,
                // the rest kept for the tiles that generate them.
                Map<Long, List<SeamWrites.Write>> halo = grid.collectHaloWrites(pool);
                Map<Long, List<SeamWrites.Write>> intoHeld = new HashMap<>();
                for (long pos : held) {
                    List<SeamWrites.Write> writes = halo.remove(pos);
                    if (writes != null) intoHeld.put(pos, writes);
                }
                if (!intoHeld.isEmpty()) LoadedChunkRegeneration.applyWrites(level, intoHeld);
                back = seams.route(halo, plan, held::contains);
                // Plan chunks of the halo left with writes are saved at CARVERS holding them, so
                // that they outlive the task.
                LongArrayList border = new LongArrayList();
                for (long pos : box) {
                    int x = ChunkPos.m_45592_(pos), z = ChunkPos.m_45602_(pos);
                    if (!generate.contains(pos) && !held.contains(pos) && !seams.isHandled(pos) && seams.hasPending(pos)
                            && plan.generates(x, z) && grid.getChunk(x, z).m_6415_() == ChunkStatus.f_62320_) {
                        border.add(pos);
                        // This run holds its writes from now on.
                        seams.markStoredRead(pos);
                    }
                }
                earlyFrames = new ArrayList<>(grid.encodePartGenerated(border, pool));
                seams.countBorderSaved(border.size());

                if (depth == PreGenConfig.Depth.FEATURES) {
                    stage("Saving", generate.size());
                    frames = grid.encodePartGenerated(LongArrayList.wrap(grid.getCorePositions()), pool);
                } else {
                    // Neighbors not adopted are lit dark; adopted stored ones get their light merged.
                    LongOpenHashSet lit = new LongOpenHashSet(adopt.keySet());
                    LongOpenHashSet relight = new LongOpenHashSet();
                    for (long pos : lit) if (!held.contains(pos) && seams.isMergeable(pos)) relight.add(pos);
                    LongOpenHashSet replaced = new LongOpenHashSet(generate);
                    replaced.retainAll(held);
                    grid.setOutsideUnlit(lit);
                    grid.setSeamRelight(relight, Map.of(), LongSets.EMPTY_SET);
                    grid.setLightOwnership(held, replaced);
                    stage("Light", generate.size());
                    grid.executePhased(ChunkLayer.LIGHTING, pool, tick);
                    relit = grid.getRelit();
                    stage("Mobs", generate.size());
                    grid.executeSpawn(pool, LongSets.EMPTY_SET, tick);
                    stage("Saving", generate.size());
                    frames = grid.encodeForSaving(pool, LongSets.EMPTY_SET, tick);
                    List<WorldChunkIO.EncodedChunk> ringFrames = grid.encodeRing(LongArrayList.wrap(grid.getRingPositions()), pool);
                    for (WorldChunkIO.EncodedChunk chunk : ringFrames) seams.markHandled(chunk.pos().m_45588_(), true);
                    seams.countRingSaved(ringFrames.size());
                    earlyFrames.addAll(ringFrames);
                    if (!replaced.isEmpty()) LoadedChunkRegeneration.applyLit(level, grid, replaced);
                }
                for (long pos : generate) seams.markHandled(pos, true);
                for (long pos : generate) {
                    if (seams.hasUnhandledNeighbor(pos, plan))
                        seams.keepFinal(pos, grid.getChunk(ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos)));
                }
                seams.pruneFinals(plan);
            }
            if (profile) {
                PreGenMod.LOGGER.info("[PreGen] Tile {}: {} | {} | {} | {} | seams: {} carried, {} merged back, {} pending chunks, {} kept finals, {} continued, {} relit, {} ring chunks saved, {} imported, {} border chunks saved",
                        currentBatch, grid.getTerrainDiagnostics(), grid.getTerrainNeedDiagnostics(),
                        grid.getFeatureDiagnostics(), grid.getEncodeDiagnostics(), seams.carriedForward(),
                        seams.mergedBack(), seams.pendingChunks(), seams.keptFinals(), seams.continued(), seams.relit(),
                        seams.ringChunksSaved(), seams.importedWrites(), seams.borderChunksSaved());
            }
        } finally {
            grid.dispose();
        }
        generatedChunks += frames.size();
        saveTile(frames, earlyFrames, kept, back, relit, writer);
        PreGenMod.LOGGER.info("[PreGen] Tile {}/{} in {}: {} chunks generated, {} kept | {}% at {} chunks/s, ETA {}",
                currentBatch, getTotalBatchesCount(), worldName, frames.size(), kept.size(),
                String.format(Locale.ROOT, "%.1f", getProgressPercent()),
                String.format(Locale.ROOT, "%.1f", getChunksPerSecond()), getEstimatedRemainingTime());
    }

    /**
     * Writes a tile's chunks, merges the writes and light meant for stored neighbors, and marks the
     * tile in the save file. Overlaps the next tile while two tiles fit into the free heap.
     */
    private void saveTile(List<WorldChunkIO.EncodedChunk> frames, List<WorldChunkIO.EncodedChunk> earlyFrames, LongOpenHashSet kept,
                          Map<Long, List<SeamWrites.Write>> back, Map<Long, GridLight.ChunkLight> relit,
                          ExecutorService writer) {
        // Marked before they are written, so the next tile never reads one without its mark.
        List<ChunkPos> earlyPositions = new ArrayList<>();
        for (WorldChunkIO.EncodedChunk chunk : earlyFrames) earlyPositions.add(chunk.pos());
        save.markEarly(earlyPositions);
        Runnable task = () -> {
            try {
                io.write(frames);
                io.write(earlyFrames);
                mergeBack(back, relit);
                List<ChunkPos> positions = new ArrayList<>(frames.size());
                for (WorldChunkIO.EncodedChunk chunk : frames) positions.add(chunk.pos());
                if (depth == PreGenConfig.Depth.FULL) {
                    save.markDone(positions);
                    List<ChunkPos> keptPositions = new ArrayList<>();
                    for (long pos : kept) keptPositions.add(new ChunkPos(pos));
                    save.markDone(keptPositions);
                } else {
                    save.markEarly(positions);
                }
                save.clearAutoResumes();
                save.save();
                PregenApiImpl.fireChunksSaved(level, positions);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        if (PreGenConfig.overlapFits(batchSize, PreGenConfig.freeHeapBytes())) {
            writing = writing.thenRunAsync(task, writer);
        } else {
            writing.join();
            task.run();
        }
    }

    /** Merges routed writes and seam light into the stored chunks they belong to, and rewrites them. */
    private void mergeBack(Map<Long, List<SeamWrites.Write>> back, Map<Long, GridLight.ChunkLight> relit) throws IOException {
        LongOpenHashSet chunks = new LongOpenHashSet(back.keySet());
        chunks.addAll(relit.keySet());
        Map<Long, CompletableFuture<Optional<CompoundTag>>> loads = new HashMap<>();
        for (long pos : chunks) loads.put(pos, io.load(pos));
        int bottom = level.m_7726_().m_7827_().m_164447_();
        List<WorldChunkIO.EncodedChunk> rewrites = new ArrayList<>();
        int relitChunks = 0;
        for (Map.Entry<Long, CompletableFuture<Optional<CompoundTag>>> load : loads.entrySet()) {
            CompoundTag tag = PregenWorldsImpl.join(load.getValue()).orElse(null);
            if (tag == null) continue;
            List<SeamWrites.Write> writes = back.get(load.getKey());
            boolean changed = writes != null && SeamWrites.applyToSaved(tag, writes);
            GridLight.ChunkLight light = relit.get(load.getKey());
            if (light != null && SeamWrites.putLight(tag, light.block(), light.sky(), bottom, true, false)) {
                changed = true;
                relitChunks++;
            }
            if (changed) rewrites.add(new WorldChunkIO.EncodedChunk(new ChunkPos(load.getKey()), WorldChunkIO.encode(tag)));
        }
        seams.countRelit(relitChunks);
        io.write(rewrites);
    }

    // ---- figures for /pregen status and the API ----

    boolean isRunning() { return running; }
    boolean isCompleted() { return completed; }
    boolean hasFailed() { return failed; }
    int getSizeBlocks() { return plan.sizeBlocks; }
    ChunkBatchPlan.Shape getShape() { return plan.shape; }
    /** The dimension id. */
    String getWorldName() { return worldName; }
    int getCenterX() { return plan.centerX; }
    int getCenterZ() { return plan.centerZ; }
    int getTotalWorldChunks() { return plan.totalChunks(); }
    /** Generated, kept and already done chunks. */
    int getCompletedChunksCount() { return (int) (generatedChunks + keptChunks + resumedChunks); }
    long getKeptChunksCount() { return keptChunks; }
    long getResumedChunksCount() { return resumedChunks; }
    int getCurrentBatchIndex() { return currentBatch; }
    int getCompletedBatchesCount() { return completedBatches; }
    int getTotalBatchesCount() { return plan.tiles().size(); }
    int getCurrentMinX() { return currentMinX; }
    int getCurrentMinZ() { return currentMinZ; }

    double getProgressPercent() {
        int total = getTotalWorldChunks();
        return total == 0 ? 100.0 : getCompletedChunksCount() * 100.0 / total;
    }

    long getElapsedMillis() {
        return (running ? System.currentTimeMillis() : endedAt) - startedAt;
    }

    /** Chunks generated per second. */
    double getChunksPerSecond() {
        return generatedChunks / Math.max(0.001, getElapsedMillis() / 1000.0);
    }

    /** Chunks generated or kept per second, the pace the remaining chunks go at. */
    double getRealtimeChunksPerSecond() {
        return (generatedChunks + keptChunks) / Math.max(0.001, getElapsedMillis() / 1000.0);
    }

    /** -1 while no chunk has been generated or kept yet. */
    long getEstimatedRemainingMillis() {
        double rate = getRealtimeChunksPerSecond();
        if (!running) return 0L;
        return rate <= 0 ? -1L : (long) ((getTotalWorldChunks() - getCompletedChunksCount()) / rate * 1000.0);
    }

    String getEstimatedRemainingTime() {
        long millis = getEstimatedRemainingMillis();
        return millis < 0 ? "calculating..." : formatDuration(millis);
    }

    String getCurrentStageName() {
        String name = stage;
        int total = stageTotal;
        return running && total > 0 ? name + " (" + Math.min(total, stageDone.sum()) + "/" + total + ")" : name;
    }

    /** 45s, 2m 05s or 1h 02m 03s. */
    static String formatDuration(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return String.format(Locale.ROOT, "%dm %02ds", seconds / 60, seconds % 60);
        return String.format(Locale.ROOT, "%dh %02dm %02ds", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
