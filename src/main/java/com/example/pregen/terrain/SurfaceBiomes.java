/*
 * Gives the surface builder a per-chunk biome lookup that avoids calling the BiomeManager for
 * every block. beginSurface records a manager and chunk in a per-thread slot. forContext consumes
 * that slot for the same chunk and reads a 6×6 grid of quart cells per vertical layer from the
 * chunk and its eight neighbours. apply then answers block positions from the grid in one of three
 * ways: a single-biome shortcut, a shortcut when all eight corner cells agree, or a replay of the
 * zoom's distance pick. decide checks a biome test against the distinct biomes seen in the grid.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.BiomeManagerAccessor;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Cached biome function for the surface builder (see {@link SurfaceRulePruning}).
 * Snapshots the quart-resolution biome cells around a chunk (read from the chunk
 * and its eight neighbours) once per chunk and answers block lookups from them,
 * replaying the {@link BiomeManager} zoom. Positions outside the snapshot fall
 * back to the manager.
 */
public final class SurfaceBiomes implements Function<BlockPos, Holder<Biome>> {
    /** Surface-builder pruning master switch; on unless -Dfastpregen.surfaceShortcuts=false. */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.surfaceShortcuts", "true"));

    /**
     * Shared counter of snapshots that read successfully; it is incremented once per successful
     * read.
     */
    public static final LongAdder READ_CHUNKS = new LongAdder();

    private static final class Pending {
        BiomeManager manager;
        ChunkAccess chunk;
    }

    /**
     * Each thread has its own slot, so brackets on different threads do not see each other's
     * manager or chunk.
     */
    private static final ThreadLocal<Pending> PENDING = ThreadLocal.withInitial(Pending::new);

    public static void beginSurface(BiomeManager manager, ChunkAccess chunk) {
        Pending p = PENDING.get();
        p.manager = manager;
        p.chunk = chunk;
    }

    public static void endSurface() {
        Pending p = PENDING.get();
        p.manager = null;
        p.chunk = null;
    }

    /**
     * Snapshots the neighbourhood for a surface build of {@code chunk}, or null
     * when the beginSurface bracket didn't run for this chunk, the noise source
     * isn't a BiomeChunkSource, or a neighbour isn't available — each of which
     * keeps the {@link BiomeManager#m_204214_} path.
     */
    public static SurfaceBiomes forContext(ChunkAccess chunk) {
        Pending p = PENDING.get();
        BiomeManager manager = p.manager;
        // The chunk is compared by identity. A slot left over from another chunk yields null and
        // stays in place.
        if (manager == null || p.chunk != chunk) return null;
        // The slot is cleared before reading, so a second forContext for the same bracket returns
        // null.
        p.manager = null;
        p.chunk = null;
        SurfaceBiomes result = new SurfaceBiomes();
        return result.read(manager, chunk) ? result : null;
    }

    private int originX;
    private int originZ;
    private long zoomSeed;
    private BiomeManager manager;
    private int originY;
    private int layers;
    private Holder<Biome>[] cells;

    private Holder<Biome>[] biomes = new Holder[8];
    private int biomeCount;
    private Holder<Biome> single;

    private SurfaceBiomes() {}

    private boolean read(BiomeManager manager, ChunkAccess chunk) {
        BiomeManagerAccessor accessor = (BiomeManagerAccessor) manager;
        if (!(accessor.pregen$getNoiseBiomeSource() instanceof BiomeChunkSource noise)) return false;
        ChunkPos cp = chunk.m_7697_();
        int minBlockY = chunk.m_141937_();
        int maxBlockY = minBlockY + chunk.m_141928_() - 1;
        // The grid starts one cell before the chunk's first quart cell. For chunk x=3, cells
        // 12..15 belong to the chunk, and the grid spans cells 11..16.
        originX = (cp.f_45578_ << 2) - 1;
        originZ = (cp.f_45579_ << 2) - 1;
        // Uses the same minus-2-then-shift mapping as apply. With minBlockY=-64 and height 384,
        // originY=-17 and layers=79+2+17=98, which adds one layer above the highest base cell.
        originY = (minBlockY - 2) >> 2;
        layers = ((maxBlockY - 2) >> 2) + 2 - originY;
        ChunkAccess[] neighbours = new ChunkAccess[9];
        try {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    ChunkAccess neighbour = noise.pregen$getBiomeChunk(cp.f_45578_ + dx, cp.f_45579_ + dz);
                    if (neighbour == null) return false;
                    neighbours[(dz + 1) * 3 + (dx + 1)] = neighbour;
                }
            }
            // The layout is y, then z, then x, at index (y*6+z)*6+x. apply's +1, +6 and +36
            // offsets step one cell along x, z and y.
            Holder<Biome>[] captured = new Holder[6 * 6 * layers];
            cells = captured;
            Holder<Biome> last = null;
            int idx = 0;
            for (int y = 0; y < layers; y++) {
                int cellY = originY + y;
                for (int z = 0; z < 6; z++) {
                    int cellZ = originZ + z;
                    int chunkRow = (z == 0 ? 0 : z == 5 ? 2 : 1) * 3;
                    for (int x = 0; x < 6; x++) {
                        ChunkAccess source = neighbours[chunkRow + (x == 0 ? 0 : x == 5 ? 2 : 1)];
                        Holder<Biome> biome = source.m_203495_(originX + x, cellY, cellZ);
                        captured[idx++] = biome;
                        // Skips the linear scan in addBiome while consecutive cells repeat the
                        // same holder.
                        if (biome != last) {
                            addBiome(biome);
                            last = biome;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure while reading drops the snapshot, and callers keep the manager
            // path.
            return false;
        }
        this.manager = manager;
        this.zoomSeed = accessor.pregen$getBiomeZoomSeed();
        // single is set only when exactly one distinct holder was seen. apply then returns it
        // without any arithmetic.
        this.single = biomeCount == 1 ? biomes[0] : null;
        READ_CHUNKS.increment();
        return true;
    }

    private void addBiome(Holder<Biome> b) {
        for (int i = 0; i < biomeCount; i++) {
            if (biomes[i] == b) return;
        }
        // The distinct-biome list doubles in size when it is full.
        if (biomeCount == biomes.length) biomes = Arrays.copyOf(biomes, biomeCount * 2);
        biomes[biomeCount++] = b;
    }

    /**
     * 1 = the biome test passes for every biome in the neighbourhood, -1 = it
     * fails for every one, 0 = mixed.
     */
    public int decide(SurfaceRulePruning.BiomeTest test) {
        boolean any = false;
        boolean all = true;
        for (int i = 0; i < biomeCount; i++) {
            if (test.pregen$matches(biomes[i])) any = true;
            else all = false;
        }
        // Returns 1 only if every distinct biome matched, 0 if some matched, and -1 if none did.
        return all ? 1 : any ? 0 : -1;
    }

    @Override
    public Holder<Biome> apply(BlockPos pos) {
        Holder<Biome> only = single;
        if (only != null) return only;
        // Shifting by 2 is a floor division, so negative positions work. Block x=1 gives rx=-1,
        // cellX=-1 and fracX=0.75.
        int rx = pos.m_123341_() - 2;
        int ry = pos.m_123342_() - 2;
        int rz = pos.m_123343_() - 2;
        int cellX = rx >> 2;
        int cellY = ry >> 2;
        int cellZ = rz >> 2;
        int bx = cellX - originX;
        int by = cellY - originY;
        int bz = cellZ - originZ;
        // The base cell needs its +1 neighbour on every axis inside the grid. That is why bx and
        // bz stop at 4 and by stops at layers-2.
        if (bx < 0 || bx >= 5 || bz < 0 || bz >= 5 || by < 0 || by >= layers - 1) {
            return manager.m_204214_(pos);
        }
        Holder<Biome>[] cells = this.cells;
        int i = (by * 6 + bz) * 6 + bx;
        Holder<Biome> that = cells[i];
        // all eight candidate cells agree: the zoom pick cannot change the result
        if (that == cells[i + 1] && that == cells[i + 6] && that == cells[i + 6 + 1]
            && that == cells[i + 36] && that == cells[i + 36 + 1] && that == cells[i + 36 + 6] && that == cells[i + 36 + 6 + 1]) {
            return that;
        }
        double fracX = (rx & 3) / 4.0;
        double fracY = (ry & 3) / 4.0;
        double fracZ = (rz & 3) / 4.0;
        int closest = 0;
        double minDist = Double.POSITIVE_INFINITY;
        // Bit 4 selects x+1, bit 2 selects y+1 and bit 1 selects z+1. The strict comparison keeps
        // the lowest index when distances tie.
        for (int l = 0; l < 8; l++) {
            boolean lowX = (l & 4) == 0;
            boolean lowY = (l & 2) == 0;
            boolean lowZ = (l & 1) == 0;
            double dist = BiomeManagerAccessor.pregen$fiddledDistance(zoomSeed, lowX ? cellX : cellX + 1, lowY ? cellY : cellY + 1, lowZ ? cellZ : cellZ + 1, lowX ? fracX : fracX - 1.0, lowY ? fracY : fracY - 1.0, lowZ ? fracZ : fracZ - 1.0);
            if (minDist > dist) {
                closest = l;
                minDist = dist;
            }
        }
        // Turns the chosen corner's bits back into the grid offsets: x adds 1, y adds 36 and z
        // adds 6.
        int off = (((closest & 4) == 0 ? 0 : 1) + ((closest & 2) == 0 ? 0 : 36) + ((closest & 1) == 0 ? 0 : 6));
        return cells[i + off];
    }
}
