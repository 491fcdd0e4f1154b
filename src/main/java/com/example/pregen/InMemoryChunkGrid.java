/*
 * Builds a rectangular grid of proto chunks outside the server's chunk map and drives them through
 * worldgen on a worker pool, layer by layer: structures, terrain (biomes, noise, surface),
 * carvers, features and lighting, then spawning and encoding to region-file bytes. Callers move
 * through executeLayer and executePhased in layer order. With the pipelined head, the structures
 * call queues each chunk's whole terrain and carver chain as futures, and the later layer calls
 * only wait on them. Static lookups let other code find a grid's chunks through the set of active
 * grids, gated by thread-local flags and the grid's own lighting flag. Optional sets narrow the
 * work: an area filter and ring for features, a need set for terrain, saved chunks adopted instead
 * of generated, and seam sets for relighting chunks outside the area. dispose cancels outstanding
 * work, unregisters the grid and drops its chunks.
 */
package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.example.pregen.mixin.NoiseBasedChunkGeneratorInvoker;
import com.example.pregen.mixin.ThreadedLevelLightEngineInvoker;
import com.example.pregen.terrain.BlockBits;
import com.example.pregen.terrain.FreshChunkBlending;
import com.example.pregen.terrain.SharedCorners;
import com.example.pregen.terrain.SharedSurfaceLevels;
import com.example.pregen.terrain.TerrainGenerationContext;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.SavedTick;

/**
 * A grid of {@link ProtoChunk}s generated in memory, outside Minecraft's chunk map.
 * <p>
 * The grid covers the requested core plus {@link #PADDING} chunks on every side: structure
 * references read {@link #STRUCTURE_REFERENCE_RANGE} chunks around each terrain chunk, and the
 * terrain box is the core plus a {@link #TERRAIN_HALO}-chunk halo.
 */
public class InMemoryChunkGrid {

    /** Terrain chunks around the core. */
    static final int TERRAIN_HALO = 1;

    /** Maximum distance from a chunk to one of its structure starts or references. */
    static final int STRUCTURE_REFERENCE_RANGE = 8;

    /**
     * Equals TERRAIN_HALO plus STRUCTURE_REFERENCE_RANGE, 1 + 8 = 9. The outermost terrain chunk
     * sits one chunk past the core, and its references step reads an 8-chunk neighborhood that
     * then just reaches the grid edge. With less padding, getNeighborhoodCache would throw for
     * those chunks. Example: a 4 x 4 core gives a 22 x 22 grid.
     */
    static final int PADDING = 9;

    /** The grid the current stage is working in. */
    private static volatile InMemoryChunkGrid currentGrid = null;

    /** Every grid whose worker threads may currently hold its chunks and light clients. */
    private static final Set<InMemoryChunkGrid> activeGrids = ConcurrentHashMap.newKeySet();

    /**
     * Marks a thread that is inside asGridStep. chunkForWorker serves grid chunks to threads that
     * are not WorkerThreads only while this is set, as happens when generateOnPool runs a step on
     * the calling thread.
     */
    private static final ThreadLocal<Boolean> runningStep = new ThreadLocal<>();
    /**
     * Set by placing only for the feature status, and only while darkFeatures is on; other code
     * reads it through placingFeatures().
     */
    private static final ThreadLocal<Boolean> placingFeatures = new ThreadLocal<>();

    /**
     * Read from the fastpregen.darkFeatures system property and on by default; any value other
     * than a case-insensitive true turns it off. Volatile, so a change made at runtime is seen by
     * pool threads.
     */
    static volatile boolean darkFeatures =
            Boolean.parseBoolean(System.getProperty("fastpregen.darkFeatures", "true"));

    /**
     * True only on a thread that is currently inside placing for the feature status; the flag does
     * not carry over to other threads a step hands work to.
     */
    public static boolean placingFeatures() {
        return placingFeatures.get() != null;
    }

    /**
     * Runs the step as is for any status but the feature one, or when darkFeatures is off.
     * Otherwise it sets the flag around the call and removes it in finally, so a throwing step
     * does not leave a pooled thread flagged. The flag covers only what runs on this thread before
     * step returns, not the later completion of a future it returns.
     */
    private static <T> T placing(ChunkStatus status, Supplier<T> step) {
        if (status != ChunkStatus.f_62322_ || !darkFeatures) {
            return step.get();
        }
        placingFeatures.set(Boolean.TRUE);
        try {
            return step.get();
        } finally {
            placingFeatures.remove();
        }
    }

    public static InMemoryChunkGrid getCurrentGrid() {
        return currentGrid;
    }

    /**
     * Also registers the grid in activeGrids so the static lookups find it. Passing null clears
     * currentGrid but unregisters nothing, since only dispose removes a grid from activeGrids.
     */
    public static void setCurrentGrid(InMemoryChunkGrid grid) {
        currentGrid = grid;
        if (grid != null) activeGrids.add(grid);
    }

    /**
     * Scans the active grids for one on the same level, compared by identity, whose chunks are
     * exactly the objects in the cache. Returns null when none matches, which includes the case of
     * an empty cache.
     */
    public static InMemoryChunkGrid owning(Level level, List<ChunkAccess> cache) {
        for (InMemoryChunkGrid grid : activeGrids) {
            if (grid.level == level && grid.ownsRegionCache(cache)) return grid;
        }
        return null;
    }

    /**
     * Only a grid that is lighting, on this level, with the chunk in its terrain need answers, and
     * the first such grid decides. A chunk the grid relights anyway returns the grid chunk. A
     * chunk the caller already holds (held non-null) or the server engine holds returns null, so
     * the caller's own chunk stays in use. Otherwise the grid's chunk is returned. Example: with
     * lightHeld = {p}, lightReplaced empty and held null, asking for p gives null.
     */
    public static LightChunk chunkForLighting(Level level, int chunkX, int chunkZ, LightChunk held) {
        for (InMemoryChunkGrid grid : activeGrids) {
            if (!grid.lighting || grid.level != level || !grid.isTerrain(chunkX, chunkZ)) continue;
            long pos = ChunkPos.m_45589_(chunkX, chunkZ);
            if (grid.lightReplaced.contains(pos)) return grid.getChunk(chunkX, chunkZ);
            if (held != null || grid.lightHeld.contains(pos)) return null;
            return grid.getChunk(chunkX, chunkZ);
        }
        return null;
    }

    /** Pool thread with a small per-thread cache of which shapes are full blocks. */
    public static final class WorkerThread extends Thread {
        /**
         * Direct-mapped cache of 1024 slots keyed by shape identity. The length must stay a power
         * of two for the mask in isShapeFullBlock. A colliding shape overwrites the slot, so a
         * later lookup of the first shape computes it again.
         */
        private final VoxelShape[] fullShapeKeys = new VoxelShape[1024];
        private final boolean[] fullShapeValues = new boolean[1024];

        public WorkerThread(Runnable task, String name) {
            super(task, name);
        }

        /**
         * The slot index is the identity hash masked to 0..1023, and a hit needs the very same
         * shape object. On a miss, the answer is the negation of Shapes.m_83157_ between the full
         * cube from m_83144_ and the shape, and it is then stored. The arrays belong to this one
         * thread, so no locking is done.
         */
        public boolean isShapeFullBlock(VoxelShape shape) {
            int i = System.identityHashCode(shape) & (fullShapeKeys.length - 1);
            if (fullShapeKeys[i] == shape) return fullShapeValues[i];
            boolean full = !Shapes.m_83157_(Shapes.m_83144_(), shape, BooleanOp.f_82687_);
            fullShapeKeys[i] = shape;
            fullShapeValues[i] = full;
            return full;
        }
    }

    /**
     * Answers only pool WorkerThreads or a thread inside asGridStep; any other caller gets null
     * without a lookup. Returns the chunk of the first active grid on the same level whose chunk
     * at that position has reached the requested status, or null when no grid has one.
     */
    public static ChunkAccess chunkForWorker(Level level, int chunkX, int chunkZ, ChunkStatus status) {
        if (!(Thread.currentThread() instanceof WorkerThread) && runningStep.get() == null) return null;
        for (InMemoryChunkGrid grid : activeGrids) {
            if (grid.level != level) continue;
            ProtoChunk chunk = grid.getChunk(chunkX, chunkZ);
            if (chunk != null && chunk.m_6415_().m_62427_(status)) return chunk;
        }
        return null;
    }

    /** Which chunks a pass covers. */
    @FunctionalInterface
    interface ChunkAreaFilter {
        boolean contains(int chunkX, int chunkZ);
    }

    private final ServerLevel level;
    private final LevelHeightAccessor heights;
    private final ChunkGenerator generator;
    private final StructureTemplateManager templateManager;
    private final ThreadedLevelLightEngine lightEngine;
    private final ChunkSteps steps;
    /**
     * Whether terrain runs biomes, noise and surface per chunk through the noise generator instead
     * of status by status. It takes effect only with a NoiseBasedChunkGenerator.
     */
    private final boolean fusedTerrain;
    /**
     * Whether steps are submitted to the worker pool. When false, generateOnPool runs them on the
     * calling thread and the pipelined head is not used.
     */
    private final boolean parallelSteps;
    /**
     * Starts equal to parallelSteps, and can only be true while parallelSteps is, because
     * setParallelFeatures ANDs the two.
     */
    private boolean parallelFeatures;
    /**
     * First core chunk, from floorDiv of the block coordinate so negatives round down: block -20
     * gives chunk -2.
     */
    private final int coreMinChunkX;
    private final int coreMinChunkZ;

    private final int coreChunksX;
    private final int coreChunksZ;

    /** Which core chunks this pass covers; all of them by default. */
    private ChunkAreaFilter area = (chunkX, chunkZ) -> true;

    /** Core chunks inside the area, computed on first use. */
    private long[] corePositions;

    /** Chunks outside the area that still get features placed. */
    private LongSet ring = LongSets.EMPTY_SET;

    /** Whether chunks outside the area are lit as dark, except those in {@link #litOutside}. */
    private boolean outsideUnlit;

    /**
     * Outside chunks that are lit normally despite outsideUnlit; ignored while outsideUnlit is
     * false.
     */
    private LongSet litOutside = LongSets.EMPTY_SET;

    /**
     * Copied light of outside chunks past features, keyed by packed position. It is replaced as a
     * whole after lighting and read by encodeRing.
     */
    private volatile Map<Long, GridLight.ChunkLight> outsideLight = Map.of();

    /** Chunks whose computed light is copied out after lighting. */
    private LongSet relight = LongSets.EMPTY_SET;

    /** Blocks of outside chunks that only take part in lighting. */
    private Map<Long, SeamWrites.Final> lightRing = Map.of();
    /**
     * Chunks of lightRing that the parallel light pass treats as dark.
     */
    private LongSet lightRingDark = LongSets.EMPTY_SET;

    /** Outside chunks added for relighting; they widen the bounds of the parallel light pass. */
    private LongSet relightOutside = LongSets.EMPTY_SET;

    /**
     * Copies of the parallel pass's light for chunks in relight. It stays the empty map while
     * relight is empty, and each pass replaces it as a whole.
     */
    private volatile Map<Long, GridLight.ChunkLight> relit = Map.of();

    /**
     * Grid origin, PADDING chunks below the core origin on each axis.
     */
    private final int gridMinChunkX;
    private final int gridMinChunkZ;
    /**
     * Grid size: the core size plus PADDING on both sides.
     */
    private final int gridChunksX;
    private final int gridChunksZ;

    /**
     * Indexed [x - gridMinChunkX][z - gridMinChunkZ]. dispose sets it to null, after which
     * getChunk returns null for every position.
     */
    private ProtoChunk[][] chunks;

    /** True while this grid is lighting its chunks. */
    private volatile boolean lighting;
    /**
     * Set when lighting first runs and never cleared; dispose releases light data only when it is
     * set.
     */
    private volatile boolean lightStarted;
    /** Chunks whose light the server's engine already holds. */
    private volatile LongSet lightHeld = LongSets.EMPTY_SET;
    /** Held chunks that the grid lights anyway. */
    private volatile LongSet lightReplaced = LongSets.EMPTY_SET;

    /**
     * Empty fallback chunks for positions outside the grid, made on demand by getChunkOrFallback.
     * ownsRegionCache and canSkipBlendingScan look here too, so region caches built from them
     * still match this grid.
     */
    private final Map<Long, ProtoChunk> fallbackChunks = new ConcurrentHashMap<>();

    /**
     * Counts the canSkipBlendingScan calls that answered true, for getTerrainDiagnostics.
     */
    private final LongAdder skippedBlendingScans = new LongAdder();

    /**
     * Example: a 4 x 4 core with PADDING 9 gives 22 x 22 = 484 chunks.
     */
    public int getGridTotalChunks() { return gridChunksX * gridChunksZ; }

    /** The core plus the one-chunk terrain halo. */
    public int getPaddedChunksCount() { return (coreChunksX + 2) * (coreChunksZ + 2); }

    /**
     * Summed nanoseconds of fused-terrain work across all workers; getTerrainDiagnostics divides
     * them by terrainChunks.
     */
    private final LongAdder terrainSetupNanos = new LongAdder();
    private final LongAdder biomeNanos = new LongAdder();
    private final LongAdder noiseNanos = new LongAdder();

    /**
     * Opened once in the structures layer when WorldgenCompat allows it, and closed by dispose.
     */
    private SharedSurfaceLevels surfaceLevels;
    private final LongAdder surfaceNanos = new LongAdder();
    /** Chunks that took the fused terrain path, for averaging the timings. */
    private final LongAdder terrainChunks = new LongAdder();
    /**
     * Encode time and count come from encodeForSaving only, and feed getEncodeDiagnostics.
     */
    private final LongAdder encodeNanos = new LongAdder();
    private final LongAdder encodedChunks = new LongAdder();
    /**
     * Entities present in spawned chunks after their spawn step, summed by executeSpawn.
     */
    private final LongAdder spawnedEntities = new LongAdder();

    public ServerLevel getLevel() {
        return level;
    }

    /**
     * Example: gridMinChunkX -9 with gridChunksX 22 accepts chunk X from -9 to 12.
     */
    public boolean isInsideGrid(int chunkX, int chunkZ) {
        int gx = chunkX - gridMinChunkX;
        int gz = chunkZ - gridMinChunkZ;
        return gx >= 0 && gx < gridChunksX && gz >= 0 && gz < gridChunksZ;
    }

    /**
     * True only if every chunk in the cache is the same object the grid holds for its position,
     * from the grid array or from fallbackChunks. A chunk from anywhere else, an empty cache or a
     * disposed grid gives false.
     */
    public boolean ownsRegionCache(List<ChunkAccess> cache) {
        if (cache.isEmpty() || chunks == null) return false;
        for (ChunkAccess chunk : cache) {
            ChunkPos pos = chunk.m_7697_();
            ChunkAccess owned = getChunk(pos.f_45578_, pos.f_45579_);
            if (owned == null) owned = fallbackChunks.get(pos.m_45588_());
            if (chunk != owned) return false;
        }
        return true;
    }

    /**
     * Delegates to FreshChunkBlending with a lookup that falls back to existing fallback chunks
     * without creating new ones. After dispose the answer is false.
     */
    public boolean canSkipBlendingScan(List<ChunkAccess> regionCache, ChunkPos center, int radius) {
        boolean fresh = chunks != null && FreshChunkBlending.canSkip(regionCache, center, radius,
                (x, z) -> {
                    ChunkAccess chunk = getChunk(x, z);
                    return chunk != null ? chunk : fallbackChunks.get(ChunkPos.m_45589_(x, z));
                });
        if (fresh) skippedBlendingScans.increment();
        return fresh;
    }

    /**
     * What worldgen spent, averaged per chunk, for the progress line. When no chunk took the fused
     * terrain path, only says so and reports the skipped blending queries.
     */
    public String getTerrainDiagnostics() {
        // Counts chunks that finished the fused path, from either the pipelined head or the fused
        // terrain layer.
        long count = terrainChunks.sum();
        if (count == 0) {
            return "Stage 2 used Minecraft's per-status pipeline"
                    + " | Skipped disk blending queries: " + skippedBlendingScans.sum();
        }
        // Converts nanoseconds per chunk to milliseconds: 3e9 ns over 1000 chunks is divided by
        // 1e9, giving 3.00 ms.
        double divisor = count * 1e6;
        return String.format(Locale.ROOT,
                "Stage 2 worker time/chunk: setup=%.2fms, biomes=%.2fms, noise=%.2fms, surface=%.2fms"
                        + " | Skipped disk blending queries: %d",
                terrainSetupNanos.sum() / divisor, biomeNanos.sum() / divisor,
                noiseNanos.sum() / divisor, surfaceNanos.sum() / divisor,
                skippedBlendingScans.sum());
    }

    /**
     * The grid's chunk, or an empty stand-in marked as full for a chunk outside the grid.
     */
    public ChunkAccess getChunkOrFallback(int worldChunkX, int worldChunkZ) {
        // Grid chunks come first, so a fallback chunk is made only for positions outside the grid.
        ProtoChunk c = getChunk(worldChunkX, worldChunkZ);
        if (c != null) return c;
        long key = ChunkPos.m_45589_(worldChunkX, worldChunkZ);
        // computeIfAbsent on the concurrent map gives every caller for a position the same
        // fallback object, which ownsRegionCache relies on.
        return fallbackChunks.computeIfAbsent(key, k -> {
            ProtoChunk fallback = new ProtoChunk(
                    new ChunkPos(worldChunkX, worldChunkZ),
                    UpgradeData.f_63320_,
                    heights,
                    level.m_9598_().m_175515_(Registries.f_256952_),
                    null
            );
            // Set to the same status that encodeForSaving gives core chunks before saving.
            fallback.m_7150_(ChunkStatus.f_62326_);
            return fallback;
        });
    }

    /**
     * Builds every grid chunk up front, empty, with the level's biome registry; nothing is
     * generated here. Example: minBlockX -20 with 4 core chunks gives core X -2..1 and grid X
     * -11..10.
     */
    public InMemoryChunkGrid(ServerLevel level, int minBlockX, int minBlockZ, int coreChunksX, int coreChunksZ,
                             boolean fusedTerrain, boolean parallelSteps) {
        this.level = level;
        this.heights = LevelHeightAccessor.m_186487_(level.m_141937_(), level.m_141928_());
        this.generator = level.m_7726_().m_8481_();
        this.templateManager = level.m_215082_();
        this.lightEngine = level.m_7726_().m_7827_();
        // Step runner bound to this level's generator, template manager and light engine; every
        // per-status call goes through it.
        this.steps = ChunkSteps.of(level, generator, templateManager, lightEngine);
        this.fusedTerrain = fusedTerrain;
        this.parallelSteps = parallelSteps;
        this.parallelFeatures = parallelSteps;
        this.coreMinChunkX = Math.floorDiv(minBlockX, 16);
        this.coreMinChunkZ = Math.floorDiv(minBlockZ, 16);
        this.coreChunksX = coreChunksX;
        this.coreChunksZ = coreChunksZ;
        this.gridMinChunkX = coreMinChunkX - PADDING;
        this.gridMinChunkZ = coreMinChunkZ - PADDING;
        this.gridChunksX = this.coreChunksX + 2 * PADDING;
        this.gridChunksZ = this.coreChunksZ + 2 * PADDING;
        this.chunks = new ProtoChunk[gridChunksX][gridChunksZ];
        // Looked up once and shared by all chunks.
        Registry<Biome> biomeRegistry = level.m_9598_().m_175515_(Registries.f_256952_);
        for (int gx = 0; gx < gridChunksX; gx++) {
            for (int gz = 0; gz < gridChunksZ; gz++) {
                int worldChunkX = gridMinChunkX + gx;
                int worldChunkZ = gridMinChunkZ + gz;
                chunks[gx][gz] = new ProtoChunk(
                        new ChunkPos(worldChunkX, worldChunkZ),
                        UpgradeData.f_63320_,
                        heights,
                        biomeRegistry,
                        null
                );
            }
        }
    }

    /**
     * Returns null outside the grid, or once dispose has cleared the array.
     */
    public ProtoChunk getChunk(int worldChunkX, int worldChunkZ) {
        int gx = worldChunkX - gridMinChunkX;
        int gz = worldChunkZ - gridMinChunkZ;
        if (gx < 0 || gx >= gridChunksX || gz < 0 || gz >= gridChunksZ || chunks == null) return null;
        return chunks[gx][gz];
    }

    /**
     * Collects the (2r + 1)^2 chunks around the centre with Z outer and X inner, so index (dz + r)
     * * (2r + 1) + (dx + r) holds offset (dx, dz). Radius 8 gives 289 chunks. Throws, rather than
     * returning a short list, when any of them lies outside the grid.
     */
    public List<ChunkAccess> getNeighborhoodCache(int worldChunkX, int worldChunkZ, int radius) {
        int size = (2 * radius + 1) * (2 * radius + 1);
        List<ChunkAccess> cache = new ArrayList<>(size);
        for (int cz = worldChunkZ - radius; cz <= worldChunkZ + radius; cz++) {
            for (int cx = worldChunkX - radius; cx <= worldChunkX + radius; cx++) {
                ProtoChunk c = getChunk(cx, cz);
                if (c == null) {
                    throw new IllegalStateException(
                            String.format("Missing neighbor chunk at [%d, %d] in grid cache", cx, cz)
                    );
                }
                cache.add(c);
            }
        }
        return cache;
    }

    /** The wanted radius, shrunk so the neighborhood stays inside the grid. */
    private int radiusInGrid(int worldChunkX, int worldChunkZ, int wanted) {
        int gx = worldChunkX - gridMinChunkX;
        int gz = worldChunkZ - gridMinChunkZ;
        return Math.min(wanted, Math.min(Math.min(gx, gridChunksX - 1 - gx), Math.min(gz, gridChunksZ - 1 - gz)));
    }

    /**
     * Without a need set, the whole terrain box counts; with one, the need set's size counts,
     * saved chunks included.
     */
    public int getTerrainStageChunks() {
        LongSet used = needed;
        return used == null ? getPaddedChunksCount() : used.size();
    }

    /**
     * Chunks expected from saves get biomes only, so they are left out of the carver count.
     */
    public int getCarverStageChunks() {
        LongSet used = needed;
        return used == null ? getPaddedChunksCount() : used.size() - savedExpected;
    }

    /**
     * Empty when terrain covers the whole box and nothing is expected from saves. Otherwise it
     * reports the generated, box and saved counts, plus the chunks made late by completeTerrain or
     * prepareFeatureInputs.
     */
    public String getTerrainNeedDiagnostics() {
        LongSet used = needed;
        if (used == null || (used.size() == getPaddedChunksCount() && savedExpected == 0)) return "";
        return String.format(Locale.ROOT, "Terrain where needed: %d of %d chunks, %d more from saved chunks%s",
                used.size() - savedExpected, getPaddedChunksCount(), savedExpected,
                terrainMadeLate == 0 ? "" : " (" + terrainMadeLate + " made after all)");
    }

    /**
     * One start step per grid chunk plus one references step per terrain-box chunk: 484 + 36 = 520
     * for a 4 x 4 core.
     */
    public int getStructureStageChunks() {
        return getGridTotalChunks() + getPaddedChunksCount();
    }

    /**
     * Uses the cached array when present, avoiding the clone that getCorePositions makes.
     */
    public int getCoreTotalChunks() {
        long[] positions = corePositions;
        return positions != null ? positions.length : getCorePositions().length;
    }

    /**
     * Drops the cached core positions so the next call recomputes them with the new filter.
     */
    void setArea(ChunkAreaFilter area) {
        this.area = area;
        corePositions = null;
    }

    /** Sets the chunks outside the area that still get features placed. */
    void setRing(LongSet chunks) { this.ring = chunks; }

    /**
     * Returns a fresh array, so callers do not get the set itself.
     */
    public long[] getRingPositions() { return ring.toLongArray(); }

    /** The chunks the feature stage covers: the core chunks, then the ring. */
    private long[] getFeaturePositions() {
        // Core chunks first, then ring chunks in set iteration order. When the ring is empty, the
        // core array is returned as is.
        long[] core = getCorePositions();
        if (ring.isEmpty()) return core;
        long[] all = Arrays.copyOf(core, core.length + ring.size());
        int i = core.length;
        for (long pos : ring) all[i++] = pos;
        return all;
    }

    public int getFeatureStageChunks() { return getCoreTotalChunks() + ring.size(); }

    /**
     * A chunk places features if the area contains it or the ring lists it; the core bounds are
     * not checked here.
     */
    private boolean placesFeatures(int chunkX, int chunkZ) {
        return area.contains(chunkX, chunkZ) || ring.contains(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /**
     * Lights chunks outside the area as dark, except the ones listed in {@code litOutside}.
     */
    void setOutsideUnlit(LongSet litOutside) { this.outsideUnlit = true; this.litOutside = litOutside; }

    /** Whether a chunk is lit as dark: outside the area and not listed as lit. */
    private boolean dark(int chunkX, int chunkZ) {
        // Always false unless setOutsideUnlit has been called.
        return outsideUnlit && !area.contains(chunkX, chunkZ)
                && !litOutside.contains(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /**
     * Arms the seam re-light: {@code relight} holds the chunks whose computed light is copied out,
     * {@code ring} the blocks of outside chunks that take part in lighting, and {@code dark} the
     * ring chunks lit as dark.
     */
    void setSeamRelight(LongSet relight, Map<Long, SeamWrites.Final> ring, LongSet dark) {
        // Replaces all three sets at once, whereas addSeamRelight merges into them.
        this.relight = relight;
        this.lightRing = ring;
        this.lightRingDark = dark;
    }

    /**
     * Builds new sets and maps from the current ones and assigns them at the end, leaving the
     * earlier ones, which may be the immutable empty sets, untouched. Targets join the relit set,
     * the lighting-only blocks and relightOutside, so they widen the bounds of the light pass.
     * Targets are put last, so for a chunk in both maps the target blocks replace the ring's.
     */
    void addSeamRelight(LongSet inGrid, Map<Long, SeamWrites.Final> targets,
                        Map<Long, SeamWrites.Final> ring, LongSet dark) {
        LongOpenHashSet all = new LongOpenHashSet(relight);
        all.addAll(inGrid);
        all.addAll(targets.keySet());
        Map<Long, SeamWrites.Final> blocks = new HashMap<>(lightRing);
        blocks.putAll(ring);
        blocks.putAll(targets);
        LongOpenHashSet darkNow = new LongOpenHashSet(lightRingDark);
        darkNow.addAll(dark);
        LongOpenHashSet outside = new LongOpenHashSet(relightOutside);
        outside.addAll(targets.keySet());
        relight = all;
        lightRing = blocks;
        lightRingDark = darkNow;
        relightOutside = outside;
    }

    /** Whether lighting-only blocks are known for this chunk. */
    boolean hasLightBlocks(long packed) {
        return lightRing.containsKey(packed);
    }

    /** Whether a chunk's computed light is copied out after lighting. */
    boolean isRelit(long packed) {
        return relight.contains(packed);
    }

    Map<Long, GridLight.ChunkLight> getRelit() {
        return relit;
    }

    /**
     * Copies each non-null layer with m_62569_, so the result shares no layer with the pass that
     * computed it. The loop runs over block's length and indexes sky the same way, so both arrays
     * must have the same length.
     */
    private static GridLight.ChunkLight copyOf(GridLight.ChunkLight light) {
        DataLayer[] block = new DataLayer[light.block().length];
        DataLayer[] sky = new DataLayer[light.sky().length];
        for (int i = 0; i < block.length; i++) {
            block[i] = light.block()[i] == null ? null : light.block()[i].m_62569_();
            sky[i] = light.sky()[i] == null ? null : light.sky()[i].m_62569_();
        }
        return new GridLight.ChunkLight(light.chunk(), block, sky);
    }

    Map<Long, GridLight.ChunkLight> getOutsideLight() {
        return outsideLight;
    }

    /**
     * Lazily collects the core chunks inside the area, X outer and Z inner, and caches them until
     * setArea is called. It returns a clone so callers cannot change the cache.
     */
    public long[] getCorePositions() {
        long[] positions = corePositions;
        if (positions == null) {
            LongArrayList inArea = new LongArrayList(coreChunksX * coreChunksZ);
            for (int cx = coreMinChunkX; cx < coreMinChunkX + coreChunksX; cx++)
                for (int cz = coreMinChunkZ; cz < coreMinChunkZ + coreChunksZ; cz++)
                    if (area.contains(cx, cz)) inArea.add(ChunkPos.m_45589_(cx, cz));
            positions = inArea.toLongArray();
            corePositions = positions;
        }
        return positions.clone();
    }

    public void setParallelFeatures(boolean parallel) {
        // Stays false whenever parallelSteps is false.
        this.parallelFeatures = parallel && parallelSteps;
    }

    /**
     * Uses the grid's parallelSteps setting.
     */
    private CompletableFuture<?> generateOnPool(
            ChunkStatus status, ExecutorService workerPool, List<ChunkAccess> cache) {
        return generateOnPool(status, workerPool, cache, parallelSteps);
    }

    private CompletableFuture<?> generateOnPool(
            ChunkStatus status, ExecutorService workerPool, List<ChunkAccess> cache, boolean parallel) {
        // Serial path: the step is called on this thread inside asGridStep, so chunkForWorker
        // serves it, and its future is returned unchanged.
        if (!parallel) {
            return asGridStep(() -> placing(status, () -> steps.generate(status, workerPool, cache)));
        }
        // Parallel path: the call is made on a pool thread, and thenCompose(identity) flattens the
        // future it returns, so the result completes when the step's own future does.
        return CompletableFuture
                .supplyAsync(() -> placing(status, () -> steps.generate(status, workerPool, cache)), workerPool)
                .thenCompose(Function.identity());
    }

    private static <T> T asGridStep(Supplier<T> step) {
        // Only the outermost call sets and removes the flag, so a nested grid step does not clear
        // it while the outer one is still running.
        boolean outermost = runningStep.get() == null;
        if (outermost) runningStep.set(Boolean.TRUE);
        try {
            return step.get();
        } finally {
            if (outermost) runningStep.remove();
        }
    }

    /**
     * Read from fastpregen.pipelinedHead and on by default. chained also needs parallel steps,
     * fused terrain and a noise generator.
     */
    static volatile boolean pipelinedHead =
            Boolean.parseBoolean(System.getProperty("fastpregen.pipelinedHead", "true"));

    /**
     * In-grid chunks per (X, Z) batch for the structure-reference fan-in below (see
     * {@link #startHead}): each reference step waits on whole groups of starts rather than on
     * every start one by one.
     */
    private static final int START_GROUP = 8;

    /**
     * Set by the structures layer when chained() holds, then awaited by the terrain and carver
     * layers and extended by completeTerrain and prepareFeatureInputs. It is null otherwise, and
     * again after dispose.
     */
    private Head head;

    /**
     * The pipelined stage-2 head: structure starts, references, biomes, noise with surface, and
     * carvers, chained per chunk as futures on the worker pool.
     */
    private final class Head {
        /**
         * Futures awaited by the structures, terrain and carver layers, in that order.
         */
        final List<CompletableFuture<?>> structures = new ArrayList<>();
        final List<CompletableFuture<?>> terrain = new ArrayList<>();
        final List<CompletableFuture<?>> carvers = new ArrayList<>();
        /** Every node chained, for the cancellation join. */
        final List<CompletableFuture<?>> all = new ArrayList<>();
        final ExecutorService pool;
        final NoiseBasedChunkGeneratorInvoker invoker;
        final RandomState randomState;
        final StructureManager structureManager;
        final NoiseSettings noiseSettings;
        /**
         * Per-position futures indexed like chunks. A non-null slot means the step is already
         * queued, so the getters below queue each step at most once per chunk.
         */
        final CompletableFuture<?>[][] starts;
        final CompletableFuture<?>[][] references;
        final CompletableFuture<?>[][] biomes;
        final CompletableFuture<?>[][] shaped;
        final CompletableFuture<?>[][] carved;
        /**
         * Blender and structure manager made by a chunk's biomes step and read by its shaped step,
         * which always waits on that biomes step.
         */
        final TerrainRegion[][] regions;
        /**
         * Volatile so pool threads see the flag raised by cancelHead.
         */
        volatile boolean cancelled;
        /**
         * Guarded by closeCorners being synchronized.
         */
        boolean cornersOpen;

        /**
         * Takes the random state, structure manager and noise settings from the level once, for
         * all chunks.
         */
        Head(ExecutorService pool, NoiseBasedChunkGenerator noiseGen) {
            this.pool = pool;
            this.invoker = (NoiseBasedChunkGeneratorInvoker) noiseGen;
            this.randomState = level.m_7726_().m_214994_();
            this.structureManager = level.m_215010_();
            this.noiseSettings = noiseGen.m_224341_().m_203334_().f_64439_();
            this.starts = new CompletableFuture[gridChunksX][gridChunksZ];
            this.references = new CompletableFuture[gridChunksX][gridChunksZ];
            this.biomes = new CompletableFuture[gridChunksX][gridChunksZ];
            this.shaped = new CompletableFuture[gridChunksX][gridChunksZ];
            this.carved = new CompletableFuture[gridChunksX][gridChunksZ];
            this.regions = new TerrainRegion[gridChunksX][gridChunksZ];
        }

        /**
         * Queues the guarded worker step after {@code after}, or at once when it is null. The
         * guard turns a still-queued step into a quick exit once
         * {@link InMemoryChunkGrid#cancelHead} has raised the flag.
         */
        CompletableFuture<?> step(ExecutorService pool, CompletableFuture<?> after, Runnable work) {
            // A queued step that starts after cancellation throws instead of working. That fails
            // its future, and with it every step chained after it.
            Runnable guarded = () -> {
                if (cancelled) throw new CancellationException("The batch was dropped");
                work.run();
            };
            // If after fails, thenRunAsync skips the step and f fails with the same cause.
            CompletableFuture<?> f = after == null
                    ? CompletableFuture.runAsync(guarded, pool)
                    : after.thenRunAsync(guarded, pool);
            // Every queued future is kept so cancelHead can wait for all of them.
            all.add(f);
            return f;
        }

        /**
         * Queues a chunk's biomes after its references step, or after its start step for a chunk
         * outside the terrain box, which has no references step. Example: a chunk one column past
         * the box, read only as a neighbor, is anchored on its start.
         */
        CompletableFuture<?> biomes(int x, int z) {
            int gx = x - gridMinChunkX;
            int gz = z - gridMinChunkZ;
            if (biomes[gx][gz] != null) return biomes[gx][gz];
            ProtoChunk chunk = chunks[gx][gz];
            CompletableFuture<?> anchor = references[gx][gz] != null ? references[gx][gz] : starts[gx][gz];
            return biomes[gx][gz] = step(pool, anchor, () -> {
                try (TerrainGenerationContext ignored = TerrainGenerationContext.enter()) {
                    long partStart = System.nanoTime();
                    // The neighborhood shrinks near the grid edge so getNeighborhoodCache does not
                    // throw.
                    List<ChunkAccess> cache = getNeighborhoodCache(x, z,
                            radiusInGrid(x, z, ChunkStatus.f_62319_.m_62488_()));
                    WorldGenRegion region = new WorldGenRegion(level, cache, ChunkStatus.f_62319_, 0);
                    // The blender and structure manager are built for this chunk's region and kept
                    // for its noise step.
                    TerrainRegion terrain = new TerrainRegion(Blender.m_190202_(region),
                            structureManager.m_220468_(region));
                    regions[gx][gz] = terrain;
                    terrainSetupNanos.add(System.nanoTime() - partStart);

                    partStart = System.nanoTime();
                    invoker.callDoCreateBiomes(terrain.blender(), randomState,
                            terrain.structureManager(), chunk);
                    // Marks the biome status, which chunkForWorker and later status checks see.
                    chunk.m_7150_(ChunkStatus.f_62317_);
                    biomeNanos.add(System.nanoTime() - partStart);
                }
            });
        }

        /**
         * Queues noise and surface for a chunk. With neighborBiomes, it waits on the biomes of its
         * 3 x 3 neighborhood, clipped to the terrain box widened by one when needsNeighborBiomes
         * holds. With only biomesBeforeSurface the widening is zero, so neighbors past the box are
         * not waited on. Asking for a neighbor's biomes queues them if they were not queued yet.
         */
        CompletableFuture<?> shaped(int x, int z) {
            int gx = x - gridMinChunkX;
            int gz = z - gridMinChunkZ;
            if (shaped[gx][gz] != null) return shaped[gx][gz];
            ProtoChunk chunk = chunks[gx][gz];
            List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
            int ring = steps.needsNeighborBiomes() ? 1 : 0;
            if (neighborBiomes()) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        int nz = z + dz;
                        if (nx >= terrainMinX() - ring && nx <= terrainMaxX() + ring
                                && nz >= terrainMinZ() - ring && nz <= terrainMaxZ() + ring) {
                            neighbors.add(biomes(nx, nz));
                        }
                    }
                }
            } else {
                neighbors.add(biomes(x, z));
            }
            CompletableFuture<?> step = step(pool, CompletableFuture.allOf(neighbors.toArray(new CompletableFuture[0])), () -> {
                try (TerrainGenerationContext ignored = TerrainGenerationContext.enter()) {
                    TerrainRegion terrain = regions[gx][gz];
                    // Noise settings clamped to this chunk's height; the first cell row and the
                    // cell count are derived from them.
                    NoiseSettings clamped = noiseSettings.m_224530_(chunk.m_183618_());
                    int minCellY = Mth.m_14042_(clamped.f_158688_(), clamped.m_189212_());
                    int cellCountY = Mth.m_14042_(clamped.f_64508_(), clamped.m_189212_());

                    long partStart = System.nanoTime();
                    invoker.callDoFill(terrain.blender(), terrain.structureManager(),
                            randomState, chunk, minCellY, cellCountY);
                    chunk.m_7150_(ChunkStatus.f_62318_);
                    noiseNanos.add(System.nanoTime() - partStart);

                    partStart = System.nanoTime();
                    // The surface step's future is joined on this worker thread, so the shaped
                    // future completes only once surface is done.
                    steps.generate(ChunkStatus.f_62319_, pool,
                            getNeighborhoodCache(x, z,
                                    ChunkStatus.f_62319_.m_62488_())).join();
                    surfaceNanos.add(System.nanoTime() - partStart);
                    terrainChunks.increment();
                }
            });
            // Registered for the terrain layer's wait.
            terrain.add(step);
            shaped[gx][gz] = step;
            return step;
        }

        /**
         * Queues carvers after the chunk's shaped step, which itself queues biomes, so asking for
         * carved starts the chunk's whole remaining chain.
         */
        CompletableFuture<?> carved(int x, int z) {
            int gx = x - gridMinChunkX;
            int gz = z - gridMinChunkZ;
            if (carved[gx][gz] != null) return carved[gx][gz];
            CompletableFuture<?> step = step(pool, shaped(x, z), () ->
                    steps.generate(ChunkStatus.f_62320_, pool,
                            getNeighborhoodCache(x, z, ChunkStatus.f_62320_.m_62488_())).join());
            carvers.add(step);
            carved[gx][gz] = step;
            return step;
        }

        /** Drops the shared corner fills this head's terrain opened (see {@link SharedCorners}). */
        synchronized void closeCorners() {
            if (cornersOpen) {
                cornersOpen = false;
                SharedCorners.close(randomState);
            }
        }
    }

    /** Whether a chunk's noise step waits for its neighbors' biomes too. */
    private boolean neighborBiomes() {
        // True when the step runner needs neighbor biomes or biomesBeforeSurface is on.
        return steps.needsNeighborBiomes() || biomesBeforeSurface;
    }

    /** Whether stage 2 runs as the pipelined head. */
    private boolean chained() {
        // The same test executeLayer makes before starting the head.
        return pipelinedHead && parallelSteps && fusedTerrain
                && generator instanceof NoiseBasedChunkGenerator;
    }

    /**
     * From fastpregen.terrainWhereNeeded and on by default; setTerrainNeed does nothing while it
     * is off.
     */
    static volatile boolean terrainWhereNeeded =
            Boolean.parseBoolean(System.getProperty("fastpregen.terrainWhereNeeded", "true"));

    /** Terrain-box chunks that need terrain; null means all of them. */
    private volatile LongSet needed;

    /** Chunks expected to be adopted from saves instead of generated. */
    private LongSet expectSaved = LongSets.EMPTY_SET;
    /** Chunks whose blocks were adopted from saves. */
    private final LongSet adopted = new LongOpenHashSet();
    /**
     * Size of expectSaved when it was set; subtracted from the carver count and reported in the
     * diagnostics.
     */
    private int savedExpected;
    /**
     * Chunks queued late by completeTerrain or prepareFeatureInputs.
     */
    private int terrainMadeLate;
    /**
     * Per-chunk copies of section block states, taken by snapshotHalo and cleared by
     * collectHaloWrites.
     */
    private Map<Long, PalettedContainer<BlockState>[]> haloSnapshot;

    /** Limits terrain to the chunks {@code generate} reads, including their neighbors. */
    void setTerrainNeed(LongSet generate, LongPredicate savedLikely) {
        // The neighbors of generated chunks need terrain too.
        setTerrainNeed(generate, savedLikely, true);
    }

    /** With {@code neighbors}, the chunks around each generated chunk need terrain too. */
    void setTerrainNeed(LongSet generate, LongPredicate savedLikely, boolean neighbors) {
        // Passes no finished chunks.
        setTerrainNeed(generate, LongSets.EMPTY_SET, savedLikely, neighbors);
    }

    /**
     * {@code finished} chunks reach their neighbors like {@code generate} ones. Needed chunks not
     * in {@code generate} that {@code savedLikely} accepts are expected from saves.
     */
    void setTerrainNeed(LongSet generate, LongSet finished, LongPredicate savedLikely, boolean neighbors) {
        // Without the pipelined head there is nothing to limit, so needed stays null and the whole
        // box gets terrain.
        if (!terrainWhereNeeded || !chained()) return;
        int reach = neighbors ? 1 : 0;
        LongOpenHashSet used = new LongOpenHashSet(generate.size() * 2);
        LongOpenHashSet worked = new LongOpenHashSet(generate);
        worked.addAll(finished);
        // Each generated or finished chunk adds itself and, with reach 1, its eight neighbors,
        // clipped to the terrain box. Example: generating chunk (0, 0) in a box from -1 to 4 adds
        // (-1..1, -1..1), nine chunks.
        for (long pos : worked) {
            int x = ChunkPos.m_45592_(pos);
            int z = ChunkPos.m_45602_(pos);
            for (int dz = -reach; dz <= reach; dz++)
                for (int dx = -reach; dx <= reach; dx++)
                    if (inTerrainBox(x + dx, z + dz))
                        used.add(ChunkPos.m_45589_(x + dx, z + dz));
        }
        // Needed chunks that are not generated here and that savedLikely accepts are expected from
        // saves; a chunk in generate is never expected from a save.
        LongOpenHashSet saved = new LongOpenHashSet();
        for (long pos : used) {
            if (!generate.contains(pos) && savedLikely.test(pos)) saved.add(pos);
        }
        expectSaved = saved;
        savedExpected = saved.size();
        // Written last, so a reader that sees the new need through this volatile field also sees
        // savedExpected and expectSaved.
        needed = used;
    }

    /**
     * Generates terrain for the chunks expected from saves that were not adopted after all, and
     * waits for it.
     */
    public void completeTerrain(ExecutorService workerPool) {
        // Runs once per need set: it swaps expectSaved for the empty set first, so a second call
        // returns at once. Each expected chunk that adoptSaved did not fill gets its carver chain
        // queued on the head, which adds noise, surface and carvers after the biomes already made.
        // A failure cancels the head.
        Head head = this.head;
        LongSet expected = expectSaved;
        if (head == null || expected.isEmpty()) return;
        expectSaved = LongSets.EMPTY_SET;

        List<CompletableFuture<?>> late = new ArrayList<>();
        for (long pos : expected) {
            if (!adopted.contains(pos))
                late.add(head.carved(ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos)));
        }
        if (late.isEmpty()) return;
        terrainMadeLate += late.size();
        awaitHead(late, null);
    }

    /**
     * Before features: skips feature chunks without terrain, and carves any not yet carved
     * neighbor of the rest, then waits for them.
     */
    private void prepareFeatureInputs(ExecutorService workerPool) {
        // Feature chunks outside the need set join a new skip set. For the rest, every terrain-box
        // neighbor in the 3 x 3 around them that was neither adopted nor queued for carving is
        // queued, counted as made late and awaited. Does nothing without a head or a need set.
        Head head = this.head;
        LongSet used = needed;
        if (head == null || used == null) return;
        completeTerrain(workerPool);

        LongOpenHashSet skip = null;
        List<CompletableFuture<?>> late = new ArrayList<>();
        for (long packed : getFeaturePositions()) {
            // Chunks already skipped are neither added again nor given neighbors.
            if (featureSkip.contains(packed)) continue;
            if (!used.contains(packed)) {
                // Copied on first use, so the set that setFeatureSkip passed in is not changed.
                if (skip == null) skip = new LongOpenHashSet(featureSkip);
                skip.add(packed);
                continue;
            }
            int cx = ChunkPos.m_45592_(packed);
            int cz = ChunkPos.m_45602_(packed);
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = cx + dx;
                    int nz = cz + dz;
                    // A non-null carved slot means the chain is already queued, so it is neither
                    // queued nor counted twice.
                    if (!inTerrainBox(nx, nz)
                            || adopted.contains(ChunkPos.m_45589_(nx, nz))
                            || head.carved[nx - gridMinChunkX][nz - gridMinChunkZ] != null)
                        continue;
                    late.add(head.carved(nx, nz));
                }
            }
        }
        if (skip != null) featureSkip = skip;
        if (late.isEmpty()) return;
        terrainMadeLate += late.size();
        awaitHead(late, null);
    }

    /** Chunks the feature stage skips. */
    public void setFeatureSkip(LongSet chunks) {
        // prepareFeatureInputs may replace this with a larger copy.
        this.featureSkip = chunks;
    }

    /**
     * Queues the whole stage-2 head without waiting: a start for every grid chunk, reference steps
     * fanned in over groups of starts, biomes, and carver chains for the needed terrain chunks.
     * The shared corners are opened before any terrain step is queued and are closed through
     * closeCorners.
     */
    private Head startHead(ExecutorService workerPool, NoiseBasedChunkGenerator noiseGen) {
        Head head = new Head(workerPool, noiseGen);
        int minX = terrainMinX();
        int maxX = terrainMaxX();
        int minZ = terrainMinZ();
        int maxZ = terrainMaxZ();

        // Stays open until the terrain layer is done or the head is cancelled.
        SharedCorners.open(head.randomState);
        head.cornersOpen = true;

        CompletableFuture<?>[][] starts = head.starts;
        for (int gx = 0; gx < gridChunksX; gx++) {
            for (int gz = 0; gz < gridChunksZ; gz++) {
                ProtoChunk chunk = chunks[gx][gz];
                boolean terrainChunk = inTerrainBox(gridMinChunkX + gx, gridMinChunkZ + gz);
                // Each start runs with a one-chunk cache; afterwards, chunks outside the terrain
                // box are marked past references if they are not already.
                starts[gx][gz] = head.step(workerPool, null, () -> {
                    steps.generate(ChunkStatus.f_62315_, workerPool, List.of(chunk)).join();
                    // Chunks outside the terrain box get no references step of their own.
                    if (!terrainChunk && !chunk.m_6415_().m_62427_(ChunkStatus.f_62316_)) {
                        chunk.m_7150_(ChunkStatus.f_62316_);
                    }
                });
                head.structures.add(starts[gx][gz]);
            }
        }

        // Each reference step waits on the groups of starts within STRUCTURE_REFERENCE_RANGE of
        // its chunk, instead of on every start one by one.
        int groupsX = (gridChunksX + START_GROUP - 1) / START_GROUP;
        int groupsZ = (gridChunksZ + START_GROUP - 1) / START_GROUP;
        CompletableFuture<?>[][] groups = new CompletableFuture<?>[groupsX][groupsZ];
        for (int bx = 0; bx < groupsX; bx++) {
            for (int bz = 0; bz < groupsZ; bz++) {
                List<CompletableFuture<?>> members = new ArrayList<>(START_GROUP * START_GROUP);
                for (int gx = bx * START_GROUP; gx < Math.min(gridChunksX, (bx + 1) * START_GROUP); gx++) {
                    for (int gz = bz * START_GROUP; gz < Math.min(gridChunksZ, (bz + 1) * START_GROUP); gz++) {
                        members.add(starts[gx][gz]);
                    }
                }
                // Each group completes when all of its up to 64 starts do.
                groups[bx][bz] = CompletableFuture.allOf(members.toArray(new CompletableFuture[0]));
            }
        }
        CompletableFuture<?>[][] references = head.references;
        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++) {
                int x = cx;
                int z = cz;
                int gx = cx - gridMinChunkX;
                int gz = cz - gridMinChunkZ;
                List<CompletableFuture<?>> needed = new ArrayList<>(9);
                // Group range covering grid indices gx - 8 to gx + 8. For the first terrain
                // column, gx = 8, this is groups 0 to 2. The numerator is never negative here,
                // since terrain chunks sit at least 8 chunks in from the grid edge, so integer
                // division rounds down. Whole groups may cover more starts than the 17 x 17 range
                // itself.
                for (int bx = (gx - STRUCTURE_REFERENCE_RANGE) / START_GROUP;
                     bx <= (gx + STRUCTURE_REFERENCE_RANGE) / START_GROUP; bx++) {
                    for (int bz = (gz - STRUCTURE_REFERENCE_RANGE) / START_GROUP;
                         bz <= (gz + STRUCTURE_REFERENCE_RANGE) / START_GROUP; bz++) {
                        needed.add(groups[bx][bz]);
                    }
                }
                // The references step reads the 17 x 17 neighborhood of starts and is joined
                // inside its worker task.
                references[gx][gz] = head.step(workerPool,
                        CompletableFuture.allOf(needed.toArray(new CompletableFuture[0])),
                        () -> steps.generate(ChunkStatus.f_62316_, workerPool, getNeighborhoodCache(x, z, STRUCTURE_REFERENCE_RANGE)).join());
                head.structures.add(references[gx][gz]);
            }
        }

        // Biomes for every terrain chunk and, when neighbor biomes are read, for every chunk next
        // to a terrain chunk that is not expected from a save.
        LongSet expected = expectSaved;
        int ring = steps.needsNeighborBiomes() ? 1 : 0;
        boolean around = neighborBiomes();
        // Scans the terrain box, widened by one only when needsNeighborBiomes holds. A chunk gets
        // biomes if it needs terrain or, when neighbor biomes are read, if any of its 3 x 3
        // neighbors needs terrain and is not expected from a save.
        for (int cz = minZ - ring; cz <= maxZ + ring; cz++) {
            for (int cx = minX - ring; cx <= maxX + ring; cx++) {
                boolean read = isTerrain(cx, cz);
                // The loop conditions stop as soon as one qualifying neighbor is found.
                for (int dz = -1; dz <= 1 && around && !read; dz++)
                    for (int dx = -1; dx <= 1 && !read; dx++)
                        read = isTerrain(cx + dx, cz + dz)
                                && !expected.contains(ChunkPos.m_45589_(cx + dx, cz + dz));
                if (read) head.biomes(cx, cz);
            }
        }

        // Terrain chunks expected from a save only have their biomes in the terrain list. All
        // others get the full chain through carved, whose shaped step joins the terrain list.
        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++) {
                if (!isTerrain(cx, cz)) continue;
                if (expected.contains(ChunkPos.m_45589_(cx, cz))) {
                    // Expected from a save: only its biomes are made here.
                    head.terrain.add(head.biomes(cx, cz));
                } else {
                    head.carved(cx, cz);
                }
            }
        }
        return head;
    }

    /**
     * The per-chunk callback is attached to each future rather than waited on. If any future
     * fails, the whole head is cancelled before the error is rethrown, so no queued head work is
     * left on the pool.
     */
    private void awaitHead(List<CompletableFuture<?>> layer, Runnable onChunkDone) {
        if (onChunkDone != null) {
            for (CompletableFuture<?> f : layer) f.thenRun(onChunkDone);
        }
        try {
            CompletableFuture.allOf(layer.toArray(new CompletableFuture[0])).join();
        } catch (RuntimeException error) {
            cancelHead();
            throw error;
        }
    }

    /**
     * Raises the head's cancel flag, waits for every chained task, ignoring their failures, and
     * closes the head's shared corners.
     */
    private void cancelHead() {
        // Raises the flag, then waits for every chained future while swallowing failures through
        // handle, so no head task is running once this returns. Steps already running finish
        // normally, and queued ones exit through the guard.
        Head head = this.head;
        if (head == null) return;
        head.cancelled = true;
        try {
            CompletableFuture.allOf(head.all.toArray(new CompletableFuture[0]))
                    .handle((done, error) -> null).join();
        } catch (RuntimeException ignored) {
        }
        head.closeCorners();
    }

    /**
     * Runs one layer over the grid and waits for it; FEATURES and LIGHTING go through
     * executePhased instead. The structures layer comes first: with the pipelined head, it also
     * queues terrain and carvers, which the later calls only await. Without the head, each layer
     * queues its own steps.
     */
    public void executeLayer(ChunkLayer layer, ExecutorService workerPool, Runnable onChunkDone) {
        if (layer == ChunkLayer.STRUCTURES) {
            // Opened at most once per grid, and only when WorldgenCompat allows fast noise fill;
            // dispose closes it.
            if (this.surfaceLevels == null && WorldgenCompat.fastNoiseFillAllowed()) {
                this.surfaceLevels = SharedSurfaceLevels.open(level.m_7726_().m_214994_());
            }
            if (pipelinedHead && parallelSteps && fusedTerrain && generator instanceof NoiseBasedChunkGenerator noiseGen) {
                // The head owns the structure queueing so that each terrain chunk can be held
                // on exactly its own references rather than on a whole level's worth.
                head = startHead(workerPool, noiseGen);
                // Only structures are awaited here; terrain and carver steps keep running and are
                // awaited by the later layer calls.
                awaitHead(head.structures, onChunkDone);
                return;
            }
            // Per-status path: all starts are joined before any references step is queued, since a
            // reference reads starts up to 8 chunks away.
            List<CompletableFuture<?>> futures = new ArrayList<>(gridChunksX * gridChunksZ);
            for (int gx = 0; gx < gridChunksX; gx++) {
                for (int gz = 0; gz < gridChunksZ; gz++) {
                    ProtoChunk chunk = chunks[gx][gz];
                    CompletableFuture<?> f = generateOnPool(ChunkStatus.f_62315_, workerPool, List.of(chunk));
                    if (onChunkDone != null) f = f.thenRun(onChunkDone);
                    futures.add(f);
                }
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            futures.clear();

            // Only the terrain box is asked for references: the rest of the grid needs its
            // starts and nothing more.
            for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
                for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                    List<ChunkAccess> cache = getNeighborhoodCache(cx, cz, STRUCTURE_REFERENCE_RANGE);
                    CompletableFuture<?> f = generateOnPool(ChunkStatus.f_62316_, workerPool, cache);
                    if (onChunkDone != null) f = f.thenRun(onChunkDone);
                    futures.add(f);
                }
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            // Mark every chunk as past structure references.
            for (int gx = 0; gx < gridChunksX; gx++) {
                for (int gz = 0; gz < gridChunksZ; gz++) {
                    // Chunks not yet at the references status, such as those outside the box that
                    // got no references step, are marked so.
                    if (!chunks[gx][gz].m_6415_().m_62427_(ChunkStatus.f_62316_)) {
                        chunks[gx][gz].m_7150_(ChunkStatus.f_62316_);
                    }
                }
            }
            return;
        }

        // Bounds of the terrain box, the core plus TERRAIN_HALO on each side, used by the terrain
        // and carver layers.
        int minX = terrainMinX();
        int maxX = terrainMaxX();
        int minZ = terrainMinZ();
        int maxZ = terrainMaxZ();

        // With the head running, the terrain layer only waits; the corners are closed even on
        // failure.
        if (head != null && layer == ChunkLayer.TERRAIN_PIPELINE) {
            try {
                awaitHead(head.terrain, onChunkDone);
            } finally {
                head.closeCorners();
            }
            return;
        }
        // The carver chains queued by startHead are awaited here.
        if (head != null && layer == ChunkLayer.CARVERS) {
            awaitHead(head.carvers, onChunkDone);
            return;
        }

        if (layer == ChunkLayer.TERRAIN_PIPELINE) {
            List<CompletableFuture<?>> futures = new ArrayList<>((maxX - minX + 1) * (maxZ - minZ + 1));
            // Fused per-chunk path, which calls the generator's biome and fill code through the
            // invoker.
            if (fusedTerrain && generator instanceof NoiseBasedChunkGenerator noiseGen) {
                // Biomes, noise and surface run directly per chunk instead of per status.
                NoiseBasedChunkGeneratorInvoker invoker = (NoiseBasedChunkGeneratorInvoker) noiseGen;
                RandomState randomState = level.m_7726_().m_214994_();
                StructureManager structureManager = level.m_215010_();
                NoiseSettings noiseSettings = noiseGen.m_224341_().m_203334_().f_64439_();

                // Closed once every chunk's terrain is done, or has failed.
                SharedCorners.open(randomState);
                // Biomes cover the box widened by one when neighbor biomes are needed. Example: a
                // 6 x 6 box gives 8 x 8 slots, with chunk (minX - 1, minZ - 1) at index [0][0].
                int ring = steps.needsNeighborBiomes() ? 1 : 0;
                int sizeX = maxX - minX + 1 + 2 * ring;
                int sizeZ = maxZ - minZ + 1 + 2 * ring;
                TerrainRegion[][] regions = new TerrainRegion[sizeX][sizeZ];
                CompletableFuture<?>[][] biomesDone = new CompletableFuture<?>[sizeX][sizeZ];
                for (int cz = minZ - ring; cz <= maxZ + ring; cz++) {
                    for (int cx = minX - ring; cx <= maxX + ring; cx++) {
                        int x = cx;
                        int z = cz;
                        ProtoChunk chunk = getChunk(cx, cz);
                        // Skipped outside the grid, leaving its slot null so the later loops pass
                        // over it.
                        if (chunk == null) continue;
                        int ix = cx - minX + ring;
                        int iz = cz - minZ + ring;
                        // Each biome task builds the region data that the same chunk's noise task
                        // will read from regions.
                        biomesDone[ix][iz] = CompletableFuture.runAsync(() -> {
                            try (TerrainGenerationContext ignored = TerrainGenerationContext.enter()) {
                                long partStart = System.nanoTime();
                                List<ChunkAccess> cache = getNeighborhoodCache(x, z,
                                        radiusInGrid(x, z, ChunkStatus.f_62319_.m_62488_()));
                                WorldGenRegion region
                                        = new WorldGenRegion(level, cache, ChunkStatus.f_62319_, 0);
                                TerrainRegion terrain = new TerrainRegion(Blender.m_190202_(region),
                                        structureManager.m_220468_(region));
                                regions[ix][iz] = terrain;
                                terrainSetupNanos.add(System.nanoTime() - partStart);

                                partStart = System.nanoTime();
                                invoker.callDoCreateBiomes(terrain.blender(), randomState,
                                        terrain.structureManager(), chunk);
                                chunk.m_7150_(ChunkStatus.f_62317_);
                                biomeNanos.add(System.nanoTime() - partStart);
                            }
                        }, workerPool);
                    }
                }

                // Noise and surface run only for box chunks, after the biomes they wait on.
                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cx = minX; cx <= maxX; cx++) {
                        ProtoChunk chunk = getChunk(cx, cz);
                        if (chunk == null) continue;
                        int ix = cx - minX + ring;
                        int iz = cz - minZ + ring;
                        List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
                        for (int dz = -1; dz <= 1; dz++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                int nx = ix + dx;
                                int nz = iz + dz;
                                // Neighbors outside the slot array, or without a biome task, are
                                // not waited on.
                                if (nx < 0 || nz < 0 || nx >= sizeX || nz >= sizeZ
                                        || biomesDone[nx][nz] == null) continue;
                                neighbors.add(biomesDone[nx][nz]);
                            }
                        }
                        // When neither neighbor biomes nor biomesBeforeSurface are wanted, only
                        // the chunk's own biome future is kept. With biomesBeforeSurface alone the
                        // ring is zero, so only neighbors inside the box are waited on.
                        if (!biomesBeforeSurface && ring == 0) {
                            neighbors.removeIf(future -> future != biomesDone[ix][iz]);
                        }
                        // Surface is joined inside the task, so the future completes after noise
                        // and surface have both finished.
                        CompletableFuture<?> f = CompletableFuture.allOf(neighbors.toArray(new CompletableFuture[0]))
                                .thenRunAsync(() -> {
                                    try (TerrainGenerationContext ignored = TerrainGenerationContext.enter()) {
                                        TerrainRegion terrain = regions[ix][iz];
                                        NoiseSettings clamped = noiseSettings.m_224530_(chunk.m_183618_());
                                        int minCellY = Mth.m_14042_(clamped.f_158688_(), clamped.m_189212_());
                                        int cellCountY = Mth.m_14042_(clamped.f_64508_(), clamped.m_189212_());

                                        long partStart = System.nanoTime();
                                        invoker.callDoFill(terrain.blender(), terrain.structureManager(),
                                                randomState, chunk, minCellY, cellCountY);
                                        chunk.m_7150_(ChunkStatus.f_62318_);
                                        noiseNanos.add(System.nanoTime() - partStart);

                                        partStart = System.nanoTime();
                                        steps.generate(ChunkStatus.f_62319_, workerPool,
                                                getNeighborhoodCache(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_,
                                                        ChunkStatus.f_62319_.m_62488_())).join();
                                        surfaceNanos.add(System.nanoTime() - partStart);
                                        terrainChunks.increment();
                                    }
                                }, workerPool);
                        futures.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                    }
                }
            } else if (steps.needsNeighborBiomes()) {
                // Noise waits for the biomes of the 3 x 3 neighborhood.
                int sizeX = maxX - minX + 3, sizeZ = maxZ - minZ + 3;
                // Per-status path with neighbor biomes: the slots cover the box plus one chunk on
                // each side, so the size is box width + 2, written as maxX - minX + 3. The biomes
                // of all of them are queued before any noise step.
                CompletableFuture<?>[][] biomesDone = new CompletableFuture<?>[sizeX][sizeZ];
                for (int cz = minZ - 1; cz <= maxZ + 1; cz++) {
                    for (int cx = minX - 1; cx <= maxX + 1; cx++) {
                        biomesDone[cx - minX + 1][cz - minZ + 1] = steps.generate(
                                ChunkStatus.f_62317_, workerPool,
                                getNeighborhoodCache(cx, cz, radiusInGrid(cx, cz, ChunkStatus.f_62317_.m_62488_())));
                    }
                }
                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cx = minX; cx <= maxX; cx++) {
                        int ix = cx - minX + 1;
                        int iz = cz - minZ + 1;
                        List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
                        for (int dz = -1; dz <= 1; dz++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                neighbors.add(biomesDone[ix + dx][iz + dz]);
                            }
                        }
                        // The same surface-radius cache serves both the noise and the surface step
                        // of this chunk.
                        List<ChunkAccess> cache = getNeighborhoodCache(cx, cz, ChunkStatus.f_62319_.m_62488_());
                        // Noise starts after the 9 neighbor biome futures, and surface after
                        // noise.
                        CompletableFuture<?> f = CompletableFuture.allOf(neighbors.toArray(new CompletableFuture[0]))
                                .thenCompose(c -> steps.generate(ChunkStatus.f_62318_, workerPool, cache))
                                .thenCompose(c -> steps.generate(ChunkStatus.f_62319_, workerPool, cache));
                        if (onChunkDone != null) f = f.thenRun(onChunkDone);
                        futures.add(f);
                    }
                }
            } else {
                // Without neighbor biomes a chunk's whole chain only waits on itself.
                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cx = minX; cx <= maxX; cx++) {
                        List<ChunkAccess> cache = getNeighborhoodCache(cx, cz, ChunkStatus.f_62319_.m_62488_());
                        // Biomes, noise and surface are chained on one cache per chunk.
                        CompletableFuture<?> f = steps.generate(ChunkStatus.f_62317_, workerPool, cache)
                                .thenCompose(c -> steps.generate(ChunkStatus.f_62318_, workerPool, cache))
                                .thenCompose(c -> steps.generate(ChunkStatus.f_62319_, workerPool, cache));
                        if (onChunkDone != null) f = f.thenRun(onChunkDone);
                        futures.add(f);
                    }
                }
            }
            try {
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            } finally {
                SharedCorners.close(level.m_7726_().m_214994_());
            }
            return;
        }

        if (layer == ChunkLayer.CARVERS) {
            // Carvers without the head: one step per terrain-box chunk with its carver-radius
            // neighborhood, all queued at once.
            List<CompletableFuture<?>> futures = new ArrayList<>((maxX - minX + 1) * (maxZ - minZ + 1));
            for (int cz = minZ; cz <= maxZ; cz++) {
                for (int cx = minX; cx <= maxX; cx++) {
                    List<ChunkAccess> cache = getNeighborhoodCache(cx, cz, ChunkStatus.f_62320_.m_62488_());
                    CompletableFuture<?> f = generateOnPool(ChunkStatus.f_62320_, workerPool, cache);
                    if (onChunkDone != null) f = f.thenRun(onChunkDone);
                    futures.add(f);
                }
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            return;
        }

        // Any other layer is rejected.
        throw new IllegalArgumentException("Layer " + layer + " must be executed with executePhased()");
    }

    /** Whether a chunk is in the core and inside the area. */
    private boolean isCore(int chunkX, int chunkZ) {
        // Both the core rectangle and the area filter must accept the chunk, so ring chunks are
        // not core.
        return chunkX >= coreMinChunkX && chunkX < coreMinChunkX + coreChunksX
                && chunkZ >= coreMinChunkZ && chunkZ < coreMinChunkZ + coreChunksZ
                && area.contains(chunkX, chunkZ);
    }

    /**
     * Copies a saved chunk's blocks and heightmaps into the grid without running a generation
     * step, and marks it as past features.
     */
    public void adoptSaved(long packed, SeamWrites.Final saved) {
        // Replaces the chunk's blocks with writable copies of the saved ones, keeping each
        // section's second container from m_187996_. The chunk must lie in the grid. It is then
        // marked at the feature status and recorded as adopted, which completeTerrain and
        // prepareFeatureInputs use to skip generating it.
        ProtoChunk chunk = getChunk(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));

        LevelChunkSection[] sections = chunk.m_7103_();
        for (int i = 0; i < sections.length; i++) {
            PalettedContainer<BlockState> states = SeamWrites.writableCopy(saved.states()[i]);
            sections[i] = new LevelChunkSection(states, sections[i].m_187996_());
        }

        // Use the saved heightmaps; compute only the ones the save lacks.
        EnumSet<Heightmap.Types> missing = EnumSet.noneOf(Heightmap.Types.class);
        for (Heightmap.Types type : Heightmap.Types.values()) {
            long[] data = saved.heightmaps().get(type);
            if (data != null) chunk.m_6511_(type, data.clone());
            else {
                chunk.m_6511_(type, new Heightmap(chunk, type).m_64239_());
                missing.add(type);
            }
        }
        if (!missing.isEmpty()) Heightmap.m_64256_(chunk, missing);

        // Replay the merged writes into the heightmaps the feature status keeps.
        for (SeamWrites.Write write : saved.merged()) {
            for (Heightmap.Types type : ChunkStatus.f_62322_.m_62500_()) {
                chunk.m_6005_(type).m_64249_(write.x() & 15, write.y(), write.z() & 15, write.after());
            }
        }

        chunk.m_7150_(ChunkStatus.f_62322_);
        adopted.add(packed);
    }

    boolean isCore(long packed) {
        return isCore(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
    }

    /** Whether this chunk's blocks were adopted from the save rather than computed. */
    boolean isAdopted(long packed) {
        return adopted.contains(packed);
    }

    /**
     * Adopts a chunk's saved blocks and puts its saved block entities, entities, post-processing
     * positions and ticks into the grid's chunk.
     */
    public boolean continueSaved(long packed, CompoundTag stored, SeamWrites.Final blocks) {
        // Adopts the blocks first, then reads the saved lists by their NBT tag type: 10 for
        // compound lists, and 9 for the post-processing list of lists. Post-processing lists are
        // indexed by section, so list i fills section i. A tick enters the chunk only when
        // SavedTick.m_210669_ yields one. Always returns true.
        adoptSaved(packed, blocks);
        ProtoChunk chunk = getChunk(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
        ListTag blockEntities = stored.m_128437_("block_entities", 10);
        for (int i = 0; i < blockEntities.size(); i++) chunk.m_5604_(blockEntities.m_128728_(i));
        ListTag entities = stored.m_128437_("entities", 10);
        for (int i = 0; i < entities.size(); i++) chunk.m_63242_(entities.m_128728_(i));
        ListTag postProcessing = stored.m_128437_("PostProcessing", 9);
        for (int i = 0; i < postProcessing.size(); i++) {
            ListTag positions = postProcessing.m_128744_(i);
            for (int j = 0; j < positions.size(); j++) chunk.m_6561_(positions.m_128757_(j), i);
        }
        ListTag blockTicks = stored.m_128437_("block_ticks", 10);
        for (int i = 0; i < blockTicks.size(); i++) {
            SavedTick.m_210669_(blockTicks.m_128728_(i),
                            id -> BuiltInRegistries.f_256975_.m_6612_(ResourceLocation.m_135820_(id)))
                    .ifPresent(tick -> chunk.m_183531_().m_183393_(tick.m_193328_(0L, 0L)));
        }
        ListTag fluidTicks = stored.m_128437_("fluid_ticks", 10);
        for (int i = 0; i < fluidTicks.size(); i++) {
            SavedTick.m_210669_(fluidTicks.m_128728_(i),
                            id -> BuiltInRegistries.f_257020_.m_6612_(ResourceLocation.m_135820_(id)))
                    .ifPresent(tick -> chunk.m_183526_().m_183393_(tick.m_193328_(0L, 0L)));
        }
        return true;
    }

    /**
     * Needed terrain-box chunks, Z outer and X inner.
     */
    public long[] getTerrainPositions() {
        LongArrayList positions = new LongArrayList(
                (terrainMaxX() - terrainMinX() + 1) * (terrainMaxZ() - terrainMinZ() + 1));
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++)
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++)
                if (isTerrain(cx, cz)) positions.add(ChunkPos.m_45589_(cx, cz));
        return positions.toLongArray();
    }

    /**
     * Feature chunks that every feature path leaves out; set by setFeatureSkip and grown by
     * prepareFeatureInputs.
     */
    private LongSet featureSkip = LongSets.EMPTY_SET;

    /**
     * Encodes the given chunks as they are, on the worker pool. Each encode takes its own buffer,
     * owned by exactly one worker task.
     */
    public List<WorldChunkIO.EncodedChunk> encodePartGenerated(LongCollection positions, ExecutorService workerPool) {
        // Submits one encode task per position and joins them in input order, so the result
        // follows the iteration order of positions; a failed encode surfaces as a
        // CompletionException from join. Chunks are encoded at whatever status they have reached.
        RegionFileVersion version = RegionFileVersion.f_63744_;
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(positions.size());
        for (long packed : positions) {
            ProtoChunk chunk = getChunk(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
            futures.add(CompletableFuture.supplyAsync(() -> {
                CompoundTag tag = ChunkSerializer.m_63454_(level, chunk);
                // A fresh buffer per task, so no two tasks share one.
                FramedChunkBuffer framed = new FramedChunkBuffer(version.m_63755_());
                try (DataOutputStream stream = new DataOutputStream(version.m_63762_(framed))) {
                    NbtIo.m_128941_(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(String.format("Failed to encode chunk [%d, %d]",
                            chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_), e);
                }
                return new WorldChunkIO.EncodedChunk(chunk.m_7697_(), framed.frame());
            }, workerPool));
        }
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
            encoded.add(future.join());
        }
        return encoded;
    }

    /** Encodes ring chunks with the light the grid reached them with, if any, and all heightmaps. */
    public List<WorldChunkIO.EncodedChunk> encodeRing(LongCollection positions, ExecutorService workerPool) {
        // Each ring chunk is set to the status the light init step uses, serialized, given the
        // light that reached it from outsideLight or none, and encoded. Results come back in input
        // order.
        RegionFileVersion version = RegionFileVersion.f_63744_;
        Map<Long, GridLight.ChunkLight> reached = outsideLight;
        int bottom = lightEngine.m_164447_();
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(positions.size());
        for (long packed : positions) {
            ProtoChunk chunk = getChunk(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
            // Looked up on the calling thread from the map read once above, so a later swap of
            // outsideLight does not affect this batch.
            GridLight.ChunkLight light = reached.get(packed);
            futures.add(CompletableFuture.supplyAsync(() -> {
                chunk.m_7150_(ChunkStatus.f_279614_);
                CompoundTag tag = ChunkSerializer.m_63454_(level, chunk);
                SeamWrites.putLight(tag, light == null ? null : light.block(), light == null ? null : light.sky(),
                        bottom, false, false);
                CompoundTag heightmaps = tag.m_128469_("Heightmaps");
                for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.m_6890_()) {
                    // Adds each heightmap whose type fails m_64298_, so those types are saved as
                    // well.
                    if (!entry.getKey().m_64298_()) {
                        heightmaps.m_128365_(entry.getKey().m_64294_(), new LongArrayTag(entry.getValue().m_64239_()));
                    }
                }
                tag.m_128365_("Heightmaps", heightmaps);
                FramedChunkBuffer framed = new FramedChunkBuffer(version.m_63755_());
                try (DataOutputStream stream = new DataOutputStream(version.m_63762_(framed))) {
                    NbtIo.m_128941_(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(String.format("Failed to encode chunk [%d, %d]",
                            chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_), e);
                }
                return new WorldChunkIO.EncodedChunk(chunk.m_7697_(), framed.frame());
            }, workerPool));
        }
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
            encoded.add(future.join());
        }
        return encoded;
    }

    /**
     * Copies the blocks of the terrain halo, and of the kept core chunks, so that later writes
     * into them can be found by {@link #collectHaloWrites}.
     */
    public void snapshotHalo(LongSet keptCore) {
        // Skips chunks that need no terrain, and core or ring chunks unless they are listed as
        // kept. The copies hold each section's block states.
        haloSnapshot = new HashMap<>();
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++)
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                boolean kept = keptCore.contains(ChunkPos.m_45589_(cx, cz));
                if (!isTerrain(cx, cz) || ((isCore(cx, cz) || ring.contains(ChunkPos.m_45589_(cx, cz))) && !kept))
                    continue;
                ProtoChunk chunk = getChunk(cx, cz);
                if (chunk == null) continue;
                LevelChunkSection[] sections = chunk.m_7103_();
                PalettedContainer<BlockState>[] copy = new PalettedContainer[sections.length];
                for (int i = 0; i < sections.length; i++) copy[i] = sections[i].m_63019_().m_199931_();
                haloSnapshot.put(ChunkPos.m_45589_(cx, cz), copy);
            }
    }

    /**
     * Diffs every snapshot on the pool and returns only the chunks with changes. The snapshot is
     * dropped afterwards, so a second call returns an empty map.
     */
    public Map<Long, List<SeamWrites.Write>> collectHaloWrites(ExecutorService workerPool) {
        Map<Long, List<SeamWrites.Write>> writes = new ConcurrentHashMap<>();
        // Nothing snapshotted, or already collected.
        if (haloSnapshot == null) return writes;

        List<CompletableFuture<?>> futures = new ArrayList<>(haloSnapshot.size());
        for (Map.Entry<Long, PalettedContainer<BlockState>[]> entry : haloSnapshot.entrySet()) {
            futures.add(CompletableFuture.runAsync(() -> {
                List<SeamWrites.Write> changed = diffHalo(entry.getKey(), entry.getValue());
                // A concurrent map because the tasks insert in parallel.
                if (!changed.isEmpty()) writes.put(entry.getKey(), changed);
            }, workerPool));
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        haloSnapshot = null;
        return writes;
    }

    /**
     * From fastpregen.haloSections and on by default; lets a whole section be skipped when
     * BlockBits finds its contents unchanged.
     */
    private static final boolean HALO_SECTIONS_AT_ONCE =
            Boolean.parseBoolean(System.getProperty("fastpregen.haloSections", "true"));

    /**
     * Walks the sections and, unless BlockBits reports a section unchanged, compares every block
     * in y, z, x order by identity. Each changed block gives a write with world coordinates, the
     * old and new state, and the block entity NBT when the new state has a block entity.
     */
    private List<SeamWrites.Write> diffHalo(
            long packed, PalettedContainer<BlockState>[] before) {
        ProtoChunk chunk = getChunk(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
        int minX = ChunkPos.m_45592_(packed) << 4;
        int minZ = ChunkPos.m_45602_(packed) << 4;

        LevelChunkSection[] sections = chunk.m_7103_();
        List<SeamWrites.Write> writes = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < sections.length; i++) {
            PalettedContainer<BlockState> after = sections[i].m_63019_();
            PalettedContainer<BlockState> was = before[i];
            if (HALO_SECTIONS_AT_ONCE && BlockBits.sameContents(was, after)) continue;
            // World Y of the section's bottom: the section Y from the index, times 16.
            int baseY = chunk.m_151568_(i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState now = after.m_63087_(x, y, z);
                        BlockState then = was.m_63087_(x, y, z);
                        if (now == then) continue;
                        pos.m_122178_(minX + x, baseY + y, minZ + z);
                        CompoundTag nbt = now.m_155947_() ? steps.blockEntityNbt(chunk, pos) : null;
                        writes.add(new SeamWrites.Write(minX + x, baseY + y, minZ + z, then, now, nbt));
                    }
                }
            }
        }
        return writes;
    }

    /**
     * Terrain box bounds are the core plus TERRAIN_HALO. Example: core X 0..3 gives -1..4.
     */
    private int terrainMinX() { return coreMinChunkX - TERRAIN_HALO; }
    private int terrainMaxX() { return coreMinChunkX + coreChunksX - 1 + TERRAIN_HALO; }

    private int terrainMinZ() { return coreMinChunkZ - TERRAIN_HALO; }
    private int terrainMaxZ() { return coreMinChunkZ + coreChunksZ - 1 + TERRAIN_HALO; }

    /**
     * Runs the lighting and features layers. Features first complete missing terrain inputs when a
     * need set is in use, then run in the grouped order, the neighbor-wait order or plain phases.
     * In the phase loop, chunks whose X and Z both differ by multiples of the spacing share a
     * phase, and the phases run one after another.
     */
    public void executePhased(ChunkLayer layer, ExecutorService workerPool, Runnable onChunkDone) {
        int minX = coreMinChunkX;
        int maxX = coreMinChunkX + coreChunksX - 1;
        int minZ = coreMinChunkZ;
        int maxZ = coreMinChunkZ + coreChunksZ - 1;

        if (layer == ChunkLayer.LIGHTING) {
            executeLighting(workerPool, onChunkDone);
            return;
        }
        if (layer == ChunkLayer.FEATURES) prepareFeatureInputs(workerPool);

        // Spacing 3 gives 9 phases for features; spacing 2 gives 4 for other layers.
        int spacing = (layer == ChunkLayer.FEATURES) ? 3 : 2;
        IntBinaryOperator groups = featureGroups;
        if (layer == ChunkLayer.FEATURES && groups != null) {
            executeFeaturesInGroups(groups, workerPool, onChunkDone);
            return;
        }
        if (layer == ChunkLayer.FEATURES && parallelFeatures && featuresByNeighbors) {
            executeFeaturesByNeighbors(workerPool, onChunkDone);
            return;
        }
        // Example with spacing 3: chunk (4, -1) falls in phase 1 + 3 * 2 = 7.
        for (int phase = 0; phase < spacing * spacing; phase++) {
            List<CompletableFuture<?>> phaseFutures = new ArrayList<>();
            for (int cz = minZ; cz <= maxZ; cz++) {
                for (int cx = minX; cx <= maxX; cx++) {
                    if (phaseOf(cx, cz, spacing) != phase) continue;
                    ProtoChunk chunk = getChunk(cx, cz);
                    if (chunk == null) continue;
                    List<ChunkAccess> cache = getNeighborhoodCache(cx, cz,
                            layer == ChunkLayer.FEATURES ? ChunkStatus.f_62322_.m_62488_() : ChunkStatus.f_62323_.m_62488_());

                    if (layer == ChunkLayer.FEATURES) {
                        // Skipped chunks and chunks that place no features add no future to the
                        // phase.
                        if (featureSkip.contains(ChunkPos.m_45589_(cx, cz)) || !placesFeatures(cx, cz)) continue;
                        CompletableFuture<?> f = generateOnPool(ChunkStatus.f_62322_, workerPool, cache, parallelFeatures);
                        if (onChunkDone != null) f = f.thenRun(onChunkDone);
                        phaseFutures.add(f);
                    }
                }
            }
            // The next phase starts only when all of this one has finished.
            CompletableFuture.allOf(phaseFutures.toArray(new CompletableFuture[0])).join();
        }
    }

    /** Chunks whose light the server's engine holds, and those of them the grid lights anyway. */
    public void setLightOwnership(LongSet heldByServer, LongSet replaced) {
        this.lightHeld = heldByServer;
        this.lightReplaced = replaced;
    }

    private boolean inTerrainBox(int chunkX, int chunkZ) {
        return chunkX >= terrainMinX() && chunkX <= terrainMaxX()
                && chunkZ >= terrainMinZ() && chunkZ <= terrainMaxZ();
    }

    /** Whether this chunk needs its terrain written -- the whole box unless a need set was given. */
    private boolean isTerrain(int chunkX, int chunkZ) {
        if (!inTerrainBox(chunkX, chunkZ)) return false;
        LongSet used = needed;
        return used == null || used.contains(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /**
     * Collects the needed terrain chunks, leaving out those whose light the server engine holds
     * unless they are replaced, and splits them into lit and dark by dark(). The lighting flag
     * makes chunkForLighting answer for this grid while light runs. The parallel pass is used only
     * when the server holds none of these chunks and GridLight and WorldgenCompat allow it.
     * Otherwise every chunk gets the light init step, then lit chunks get the light step in four
     * phases.
     */
    private void executeLighting(ExecutorService workerPool, Runnable onChunkDone) {
        List<ProtoChunk> lit = new ArrayList<>();
        List<ProtoChunk> unlit = new ArrayList<>();
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                if (!isTerrain(cx, cz)) continue;
                long pos = ChunkPos.m_45589_(cx, cz);
                if (lightHeld.contains(pos) && !lightReplaced.contains(pos)) continue;
                ProtoChunk chunk = getChunk(cx, cz);
                if (chunk != null) (dark(cx, cz) ? unlit : lit).add(chunk);
            }
        }
        // lightStarted stays set, so dispose later releases this grid's light data.
        lightStarted = true;
        lighting = true;
        try {
            if (lightHeld.isEmpty() && GridLight.enabled && WorldgenCompat.parallelLightAllowed()) {
                lightInParallel(lit, unlit, workerPool, onChunkDone);
                return;
            }
            List<CompletableFuture<?>> initFutures = new ArrayList<>(lit.size() + unlit.size());
            for (ProtoChunk chunk : lit) {
                initFutures.add(steps.generate(ChunkStatus.f_279614_, workerPool, List.of(chunk)));
            }
            for (ProtoChunk chunk : unlit) {
                initFutures.add(steps.generate(ChunkStatus.f_279614_, workerPool, List.of(chunk)));
            }
            awaitLight(initFutures);
            // Chunks that share a phase have the same X and Z parity, so no two are adjacent; dark
            // chunks get only the init step.
            for (int phase = 0; phase < 4; phase++) {
                List<CompletableFuture<?>> phaseFutures = new ArrayList<>();
                for (ProtoChunk chunk : lit) {
                    ChunkPos pos = chunk.m_7697_();
                    if (phaseOf(pos.f_45578_, pos.f_45579_, 2) != phase) continue;
                    CompletableFuture<?> f = steps.generate(ChunkStatus.f_62323_, workerPool,
                            getNeighborhoodCache(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62323_.m_62488_()));
                    // Progress counts core chunks only.
                    if (onChunkDone != null && isCore(pos.f_45578_, pos.f_45579_)) f = f.thenRun(onChunkDone);
                    phaseFutures.add(f);
                }
                awaitLight(phaseFutures);
            }
            // Copies the light that reached outside chunks out of the server engine.
            if (outsideUnlit) {
                outsideLight = lightInServerEngine(lit, unlit);
            }
        } finally {
            lighting = false;
        }
    }

    /** Whether the light that reached this chunk is kept: an outside chunk that is past features. */
    private boolean keepsReachedLight(ProtoChunk chunk) {
        // True for a chunk outside the area and past the feature status, and only while
        // outsideUnlit is on.
        ChunkPos pos = chunk.m_7697_();
        return outsideUnlit && !area.contains(pos.f_45578_, pos.f_45579_)
                && chunk.m_6415_().m_62427_(ChunkStatus.f_62322_);
    }

    /** Copies out of the server's light engine the light of the chunks that keep it. */
    private Map<Long, GridLight.ChunkLight> lightInServerEngine(List<ProtoChunk> lit, List<ProtoChunk> unlit) {
        // For each chunk that keeps light, copies the block and sky layer of every section the
        // engine reports, from the bottom section up. Sections for which the engine has no layer
        // stay null.
        Map<Long, GridLight.ChunkLight> reached = new HashMap<>();
        int bottom = lightEngine.m_164447_();
        int count = lightEngine.m_164446_();
        for (List<ProtoChunk> list : List.of(lit, unlit)) {
            for (ProtoChunk chunk : list) {
                if (!keepsReachedLight(chunk)) continue;
                DataLayer[] block = new DataLayer[count];
                DataLayer[] sky = new DataLayer[count];
                for (int i = 0; i < count; i++) {
                    SectionPos section = SectionPos.m_123196_(chunk.m_7697_(), bottom + i);
                    DataLayer blockLayer = lightEngine.m_75814_(LightLayer.BLOCK).m_8079_(section);
                    DataLayer skyLayer = lightEngine.m_75814_(LightLayer.SKY).m_8079_(section);
                    block[i] = blockLayer == null ? null : blockLayer.m_62569_();
                    sky[i] = skyLayer == null ? null : skyLayer.m_62569_();
                }
                reached.put(chunk.m_7697_().m_45588_(), new GridLight.ChunkLight(chunk, block, sky));
            }
        }
        return reached;
    }

    /**
     * Computes the light of the whole grid in parallel with {@link GridLight}, then hands the lit
     * chunks' light to the server's engine.
     */
    private void lightInParallel(List<ProtoChunk> lit, List<ProtoChunk> unlit, ExecutorService workerPool,
                                 Runnable onChunkDone) {
        // Maps every chunk to light by position, marks the dark ones and records which keep
        // reached light, then adds temporary chunks built from saved blocks for lighting-only
        // outside chunks. GridLight computes over the bounds. Only lit grid chunks' results go
        // back to the server engine: per chunk when it takes whole chunks, section by section
        // otherwise.
        Long2ObjectOpenHashMap<ProtoChunk> byPos = new Long2ObjectOpenHashMap<>(lit.size() + unlit.size());
        LongOpenHashSet dark = new LongOpenHashSet(unlit.size());
        LongOpenHashSet reached = new LongOpenHashSet();
        for (ProtoChunk chunk : lit) {
            byPos.put(chunk.m_7697_().m_45588_(), chunk);
            if (keepsReachedLight(chunk)) reached.add(chunk.m_7697_().m_45588_());
        }
        for (ProtoChunk chunk : unlit) {
            long pos = chunk.m_7697_().m_45588_();
            byPos.put(pos, chunk);
            dark.add(pos);
            if (keepsReachedLight(chunk)) reached.add(pos);
        }
        // Outside chunks that only take part in lighting get a stand-in with their blocks.
        for (Map.Entry<Long, SeamWrites.Final> entry : lightRing.entrySet()) {
            long pos = entry.getKey();
            // A grid chunk at the same position takes precedence over the saved blocks.
            if (byPos.containsKey(pos)) continue;
            ProtoChunk chunk = new ProtoChunk(new ChunkPos(pos), UpgradeData.f_63320_, heights,
                    level.m_9598_().m_175515_(Registries.f_256952_), null);
            LevelChunkSection[] sections = chunk.m_7103_();
            for (int i = 0; i < sections.length; i++) {
                sections[i] = new LevelChunkSection(entry.getValue().states()[i], sections[i].m_187996_());
            }
            chunk.m_284190_();
            byPos.put(pos, chunk);
            // Dark only if listed in lightRingDark.
            if (lightRingDark.contains(pos)) dark.add(pos);
        }
        // Only lit grid chunks are handed to the server engine; dark chunks and the temporary ones
        // are not.
        LongOpenHashSet own = new LongOpenHashSet(lit.size());
        for (ProtoChunk chunk : lit) own.add(chunk.m_7697_().m_45588_());

        // The bounds start at the terrain box and grow to include each relight outside chunk: box
        // -1..4 and an outside chunk at X 6 give -1..6.
        int minX = terrainMinX();
        int minZ = terrainMinZ();
        int maxX = terrainMaxX();
        int maxZ = terrainMaxZ();
        for (long pos : relightOutside) {
            minX = Math.min(minX, ChunkPos.m_45592_(pos));
            minZ = Math.min(minZ, ChunkPos.m_45602_(pos));
            maxX = Math.max(maxX, ChunkPos.m_45592_(pos));
            maxZ = Math.max(maxZ, ChunkPos.m_45602_(pos));
        }
        GridLight.Result result = GridLight.compute(level, byPos, dark, reached, minX, minZ, maxX, maxZ, workerPool);
        // Reached light of outside chunks, replaced as a whole.
        outsideLight = result.reached();
        List<GridLight.ChunkLight> computed = new ArrayList<>(result.lit().size());
        for (GridLight.ChunkLight light : result.lit()) {
            if (own.contains(light.chunk().m_7697_().m_45588_())) computed.add(light);
        }
        // Relight copies are taken from all results, the temporary chunks included, and copied so
        // the stored light shares no layer with what is handed over.
        if (!relight.isEmpty()) {
            Map<Long, GridLight.ChunkLight> again = new HashMap<>();
            for (GridLight.ChunkLight light : result.lit()) {
                long pos = light.chunk().m_7697_().m_45588_();
                if (relight.contains(pos)) again.put(pos, copyOf(light));
            }
            relit = again;
        }

        int bottom = lightEngine.m_164447_();
        // Whole-chunk hand-over is tried only when GridLight.oneTaskPerChunk is set and the engine
        // implements LitChunkTaker.
        LitChunkTaker taker = GridLight.oneTaskPerChunk && lightEngine instanceof LitChunkTaker one ? one : null;
        List<CompletableFuture<?>> futures = new ArrayList<>(computed.size());
        for (GridLight.ChunkLight light : computed) {
            ProtoChunk chunk = light.chunk();
            ChunkPos pos = chunk.m_7697_();
            if (taker != null) {
                chunk.m_63209_(lightEngine);
                CompletableFuture<?> taken = taker.pregen$takeLitChunk(chunk, light.block(), light.sky());
                // A null return means the engine declined this chunk.
                if (taken != null) {
                    CompletableFuture<?> f = taken.thenRun(() -> chunk.m_7150_(ChunkStatus.f_62323_));
                    if (onChunkDone != null && isCore(pos.f_45578_, pos.f_45579_)) f = f.thenRun(onChunkDone);
                    futures.add(f);
                    continue;
                }
                // The engine declined; hand this and every later chunk over section by section.
                taker = null;
            }
            // Section path: queues block layers that are non-null and not m_62575_, and every
            // non-null sky layer, then waits on two engine futures before marking the chunk lit.
            lightEngine.m_6462_(pos, true);
            for (int i = 0; i < light.sky().length; i++) {
                SectionPos section = SectionPos.m_123196_(pos, bottom + i);
                DataLayer block = light.block()[i];
                if (block != null && !block.m_62575_()) {
                    lightEngine.m_284126_(LightLayer.BLOCK, section, block);
                }
                if (light.sky()[i] != null) {
                    lightEngine.m_284126_(LightLayer.SKY, section, light.sky()[i]);
                }
            }
            chunk.m_63209_(lightEngine);
            CompletableFuture<?> f = CompletableFuture.allOf(lightEngine.m_284138_(chunk, true),
                    lightEngine.m_9353_(chunk, true)).thenRun(() -> chunk.m_7150_(ChunkStatus.f_62323_));
            if (onChunkDone != null && isCore(pos.f_45578_, pos.f_45579_)) f = f.thenRun(onChunkDone);
            futures.add(f);
        }
        awaitLight(futures);
    }

    /**
     * Three minutes without any light future finishing counts as a stall.
     */
    private static final long LIGHT_STALL_NANOS = TimeUnit.MINUTES.toNanos(3L);

    /**
     * When set, maps a chunk position to a group id and makes features run group by group; null
     * selects the other orders.
     */
    static volatile IntBinaryOperator featureGroups;

    /** Waits for the light futures, failing once none of them has finished for three minutes. */
    private static void awaitLight(List<CompletableFuture<?>> futures) {
        // Polls every 5 seconds. A timeout with a different finished count resets the stall clock;
        // the first timeout always does, since the count starts at -1. Example: staying at 40 of
        // 50 done for over three minutes throws. A failed future is rethrown as a
        // CompletionException with its cause.
        CompletableFuture<Void> all = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        long done = -1L;
        long progressAt = System.nanoTime();
        while (true) {
            try {
                all.get(5L, TimeUnit.SECONDS);
                return;
            } catch (TimeoutException timeout) {
                long now = 0L;
                for (CompletableFuture<?> future : futures) {
                    if (future.isDone()) now++;
                }
                if (now != done) {
                    done = now;
                    progressAt = System.nanoTime();
                    continue;
                }
                if (System.nanoTime() - progressAt > LIGHT_STALL_NANOS) {
                    throw new IllegalStateException("Lighting stalled: no chunk's light finished for 3 minutes ("
                            + done + " of " + futures.size()
                            + " done). The light engine may have failed; see the errors earlier in the log.");
                }
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag before failing.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while lighting", interrupted);
            } catch (ExecutionException failure) {
                throw new CompletionException(failure.getCause());
            }
        }
    }

    /** Places features group by group, in ascending group order; negative groups are left out. */
    private void executeFeaturesInGroups(IntBinaryOperator groups, ExecutorService workerPool, Runnable onChunkDone) {
        // Group ids are collected in ascending order from all feature positions. Each group runs 9
        // phases of spacing 3, each joined before the next. There is no placesFeatures check here,
        // since feature positions are already the core chunks in the area plus the ring.
        TreeSet<Integer> ids = new TreeSet<>();
        long[] featurePositions = getFeaturePositions();
        for (long packed : featurePositions) {
            ids.add(groups.applyAsInt(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed)));
        }
        for (int id : ids) {
            if (id < 0) continue;
            for (int phase = 0; phase < 9; phase++) {
                List<CompletableFuture<?>> futures = new ArrayList<>();
                for (long packed : featurePositions) {
                    int cx = ChunkPos.m_45592_(packed);
                    int cz = ChunkPos.m_45602_(packed);
                    if (groups.applyAsInt(cx, cz) != id || phaseOf(cx, cz, 3) != phase
                            || featureSkip.contains(packed)) continue;
                    CompletableFuture<?> f = generateOnPool(ChunkStatus.f_62322_, workerPool,
                            getNeighborhoodCache(cx, cz, ChunkStatus.f_62322_.m_62488_()), parallelFeatures);
                    futures.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                }
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            }
        }
    }

    /**
     * Chosen when set and parallel features are on, unless featureGroups is set.
     */
    static volatile boolean featuresByNeighbors = true;

    /**
     * Places core features with each chunk waiting only on the earlier-phase chunks within two
     * chunks of it, instead of on whole phases.
     */
    private void executeFeaturesByNeighbors(ExecutorService workerPool, Runnable onChunkDone) {
        // Walks the phases in order, so the future of every earlier-phase neighbor exists when a
        // chunk is queued. Each chunk waits only on earlier-phase chunks within two in each
        // direction inside the core. Skipped chunks get a completed future so nothing waits on
        // them. Only core positions are visited.
        int spacing = 3;
        long stageStart = System.nanoTime();
        long[][] took = new long[coreChunksX][coreChunksZ];
        CompletableFuture<?>[][] done = new CompletableFuture<?>[coreChunksX][coreChunksZ];
        List<CompletableFuture<?>> all = new ArrayList<>(coreChunksX * coreChunksZ);
        for (int phase = 0; phase < spacing * spacing; phase++) {
            for (int z = 0; z < coreChunksZ; z++) {
                for (int x = 0; x < coreChunksX; x++) {
                    int cx = coreMinChunkX + x;
                    int cz = coreMinChunkZ + z;
                    if (phaseOf(cx, cz, spacing) != phase) continue;
                    ProtoChunk chunk = getChunk(cx, cz);
                    if (chunk == null) continue;
                    if (featureSkip.contains(ChunkPos.m_45589_(cx, cz)) || !placesFeatures(cx, cz)) {
                        done[x][z] = CompletableFuture.completedFuture(null);
                        continue;
                    }
                    List<CompletableFuture<?>> before = new ArrayList<>(16);
                    for (int dz = -2; dz <= 2; dz++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            int nx = x + dx;
                            int nz = z + dz;
                            if (nx >= 0 && nz >= 0 && nx < coreChunksX && nz < coreChunksZ
                                    && phaseOf(cx + dx, cz + dz, spacing) < phase && done[nx][nz] != null) {
                                before.add(done[nx][nz]);
                            }
                        }
                    }
                    List<ChunkAccess> cache = getNeighborhoodCache(cx, cz, ChunkStatus.f_62322_.m_62488_());
                    int ix = x;
                    int iz = z;
                    CompletableFuture<?> f = CompletableFuture.allOf(before.toArray(new CompletableFuture[0]))
                            .thenApplyAsync(ignored -> {
                                long started = System.nanoTime();
                                try {
                                    return placing(ChunkStatus.f_62322_,
                                            () -> steps.generate(ChunkStatus.f_62322_, workerPool, cache));
                                } finally {
                                    took[ix][iz] = System.nanoTime() - started;
                                }
                            }, workerPool).thenCompose(Function.identity());
                    done[x][z] = f;
                    all.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                }
            }
        }
        CompletableFuture.allOf(all.toArray(new CompletableFuture[0])).join();
        // The stats are computed after all chunks finish; took holds 0 for skipped chunks.
        featureDiagnostics = featureStats(took, stageStart, spacing);
    }

    /**
     * Set by executeFeaturesByNeighbors; it stays empty for the other feature orders.
     */
    private volatile String featureDiagnostics = "";

    public String getFeatureDiagnostics() {
        return featureDiagnostics;
    }

    /**
     * Worker busy share, the shortest time the neighbor order allows given each chunk's time, and
     * the slowest chunk.
     */
    private String featureStats(long[][] took, long stageStart, int spacing) {
        // Replays the same neighbor order with the measured times: a chunk starts when its latest
        // earlier-phase neighbor finishes, and the longest finish is the minimum that order
        // allows. Busy share is the total time over wall time times workers: 40 s busy over 10 s
        // with 8 workers is 50%.
        double wall = (System.nanoTime() - stageStart) / 1e9;
        long busy = 0L;
        long slowest = 0L;
        ChunkPos slowestPos = null;
        long[][] finish = new long[coreChunksX][coreChunksZ];
        long longest = 0L;
        for (int phase = 0; phase < spacing * spacing; phase++) {
            for (int z = 0; z < coreChunksZ; z++) {
                for (int x = 0; x < coreChunksX; x++) {
                    int cx = coreMinChunkX + x;
                    int cz = coreMinChunkZ + z;
                    if (phaseOf(cx, cz, spacing) != phase) continue;
                    long start = 0L;
                    for (int dz = -2; dz <= 2; dz++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            int nx = x + dx;
                            int nz = z + dz;
                            if (nx >= 0 && nz >= 0 && nx < coreChunksX && nz < coreChunksZ
                                    && phaseOf(cx + dx, cz + dz, spacing) < phase) {
                                start = Math.max(start, finish[nx][nz]);
                            }
                        }
                    }
                    finish[x][z] = start + took[x][z];
                    longest = Math.max(longest, finish[x][z]);
                    busy += took[x][z];
                    if (took[x][z] > slowest) {
                        slowest = took[x][z];
                        slowestPos = new ChunkPos(cx, cz);
                    }
                }
            }
        }
        // At least one, so the share never divides by zero workers.
        int threads = Math.max(1, workerThreads);
        return String.format(Locale.ROOT,
                "features: busy %.0f%% of %d workers, neighbor-order minimum %.1fs, slowest chunk %.2fs %s",
                busy / 1e9 / (wall * threads) * 100.0, threads,
                longest / 1e9, slowest / 1e9, slowestPos);
    }

    /**
     * Defaults to the processor count; used only for the busy share.
     */
    private int workerThreads = Runtime.getRuntime().availableProcessors();

    public void setWorkerThreads(int threads) {
        workerThreads = threads;
    }

    /**
     * From fastpregen.biomesBeforeSurface and on by default: noise then waits on neighbor biomes
     * even when the step runner does not need them.
     */
    static volatile boolean biomesBeforeSurface =
            Boolean.parseBoolean(System.getProperty("fastpregen.biomesBeforeSurface", "true"));

    /**
     * Blender and structure manager shared between a chunk's biome step and its noise step.
     */
    private record TerrainRegion(Blender blender, StructureManager structureManager) {}

    /**
     * Example: (5, 7) with spacing 2 is 1 + 2 * 1 = 3; floorMod keeps negatives in range, so X -1
     * counts as 1.
     */
    static int phaseOf(int chunkX, int chunkZ, int spacing) {
        return Math.floorMod(chunkX, spacing) + spacing * Math.floorMod(chunkZ, spacing);
    }

    /**
     * One spawn step per core chunk not in skip, called through asGridStep on the calling thread;
     * afterwards, the chunk's entity count is added. Waits for all of them.
     */
    public void executeSpawn(ExecutorService workerPool, LongSet skip, Runnable onChunkDone) {
        List<CompletableFuture<?>> futures = new ArrayList<>(getCoreTotalChunks());
        for (long packed : getCorePositions()) {
            if (skip.contains(packed)) continue;
            ProtoChunk chunk = getChunk(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
            List<ChunkAccess> cache = getNeighborhoodCache(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_,
                    ChunkStatus.f_62324_.m_62488_());
            CompletableFuture<?> f = asGridStep(() -> steps.generate(ChunkStatus.f_62324_, workerPool, cache))
                    .thenRun(() -> spawnedEntities.add(chunk.m_63293_().size()));
            if (onChunkDone != null) f = f.thenRun(onChunkDone);
            futures.add(f);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    public long getSpawnedEntities() {
        return spawnedEntities.sum();
    }

    /** Marks the core chunks as full and encodes them, with all heightmaps and their entities. */
    public List<WorldChunkIO.EncodedChunk> encodeForSaving(ExecutorService workerPool, LongSet skip,
                                                           Runnable onChunkDone) {
        // Marks each kept core chunk full on the calling thread, then encodes on the pool: DUMMY
        // block entity tags first, then the serialized tag with the extra heightmaps and the
        // entity list. The callback runs inside the task after encoding, and results come back in
        // core order.
        RegionFileVersion version = RegionFileVersion.f_63744_;
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(getCoreTotalChunks());
        for (long packed : getCorePositions()) {
            if (skip.contains(packed)) continue;
            ProtoChunk chunk = getChunk(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed));
            chunk.m_7150_(ChunkStatus.f_62326_);
            futures.add(CompletableFuture.supplyAsync(() -> {
                long started = System.nanoTime();
                promoteDummyBlockEntities(chunk);
                CompoundTag tag = ChunkSerializer.m_63454_(level, chunk);
                CompoundTag heightmaps = tag.m_128469_("Heightmaps");
                for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.m_6890_()) {
                    if (!entry.getKey().m_64298_()) {
                        heightmaps.m_128365_(entry.getKey().m_64294_(), new LongArrayTag(entry.getValue().m_64239_()));
                    }
                }
                tag.m_128365_("Heightmaps", heightmaps);
                // An entities list is written only when the chunk has entities.
                if (!chunk.m_63293_().isEmpty()) {
                    ListTag entities = new ListTag();
                    entities.addAll(chunk.m_63293_());
                    tag.m_128365_("entities", entities);
                }
                FramedChunkBuffer framed = new FramedChunkBuffer(version.m_63755_());
                try (DataOutputStream stream = new DataOutputStream(version.m_63762_(framed))) {
                    NbtIo.m_128941_(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(String.format("Failed to encode chunk [%d, %d]",
                            chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_), e);
                }
                encodeNanos.add(System.nanoTime() - started);
                encodedChunks.increment();
                if (onChunkDone != null) onChunkDone.run();
                return new WorldChunkIO.EncodedChunk(chunk.m_7697_(), framed.frame());
            }, workerPool));
        }
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
            encoded.add(future.join());
        }
        return encoded;
    }

    /**
     * Replaces pending "DUMMY" block entity tags with real block entities where the block has one,
     * and drops the rest. Returns how many were replaced.
     */
    static int promoteDummyBlockEntities(ProtoChunk chunk) {
        // Walks a copy of the pending map, because adding or removing block entities changes it.
        // Only entries with id DUMMY are handled, and positions that already have a block entity
        // are left alone. The rest either become a new block entity from their block or are passed
        // to m_8114_.
        int promoted = 0;
        for (Map.Entry<BlockPos, CompoundTag> pending : List.copyOf(chunk.m_63294_().entrySet())) {
            if (!"DUMMY".equals(pending.getValue().m_128461_("id"))) continue;
            BlockPos pos = pending.getKey();
            if (chunk.m_7702_(pos) != null) continue;
            BlockState state = chunk.m_8055_(pos);
            BlockEntity blockEntity = state.m_155947_() && state.m_60734_() instanceof EntityBlock block
                    ? block.m_142194_(pos, state) : null;
            if (blockEntity != null) {
                chunk.m_142169_(blockEntity);
                promoted++;
                continue;
            }
            chunk.m_8114_(pos);
        }
        return promoted;
    }

    /**
     * Milliseconds per encoded chunk, computed as in getTerrainDiagnostics.
     */
    public String getEncodeDiagnostics() {
        long count = encodedChunks.sum();
        if (count == 0) return "Saving: no new chunks to encode.";
        return String.format(Locale.ROOT, "Saving worker time/chunk: serialize+deflate=%.2fms",
                encodeNanos.sum() / (count * 1e6));
    }

    /**
     * On the server thread, tells the light engine to drop the grid's chunks that the chunk map
     * does not hold.
     */
    private void releaseLightData() {
        // Positions are gathered here, but the release is queued on the server executor and runs
        // after this returns. Chunks the chunk map shows as visible or updating are left to it;
        // for the rest the engine's chunk status is updated, then m_9409_ is called on the engine.
        long[] positions = new long[gridChunksX * gridChunksZ];
        int index = 0;
        for (int gx = 0; gx < gridChunksX; gx++) {
            for (int gz = 0; gz < gridChunksZ; gz++) {
                positions[index++] = ChunkPos.m_45589_(gridMinChunkX + gx, gridMinChunkZ + gz);
            }
        }
        ServerLevel target = level;
        ThreadedLevelLightEngine engine = lightEngine;
        ThreadedLevelLightEngineInvoker invoker = (ThreadedLevelLightEngineInvoker) engine;
        target.m_7654_().execute(() -> {
            ChunkMapAccessor map = (ChunkMapAccessor) target.m_7726_().f_8325_;
            for (long packed : positions) {
                if (map.pregen$getVisibleChunk(packed) == null && map.pregen$getUpdatingChunk(packed) == null) {
                    invoker.callUpdateChunkStatus(new ChunkPos(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed)));
                }
            }
            engine.m_9409_();
        });
    }

    /**
     * Order matters: the head is cancelled and waited on first, so no pool task touches chunks
     * while they are cleared. The grid then leaves activeGrids and currentGrid so the static
     * lookups stop finding it. Light data is released only if lighting ran, and it is queued while
     * chunks is still set, before the slots are nulled.
     */
    public void dispose() {
        cancelHead();
        head = null;
        activeGrids.remove(this);
        SharedSurfaceLevels.close(surfaceLevels);
        surfaceLevels = null;
        if (currentGrid == this) currentGrid = null;
        if (chunks != null && lightStarted) releaseLightData();
        fallbackChunks.clear();
        if (chunks != null) {
            for (int gx = 0; gx < gridChunksX; gx++) {
                for (int gz = 0; gz < gridChunksZ; gz++) {
                    chunks[gx][gz] = null;
                }
            }
            chunks = null;
        }
    }
}
