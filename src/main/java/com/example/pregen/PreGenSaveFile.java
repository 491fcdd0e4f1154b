/*
 * Records which chunks of one dimension have been pregenerated and which were saved early, plus
 * the settings and outcome of the last run, and persists them in a per-dimension file. Chunks are
 * tracked per 32×32 region as a 1024-bit set of sixteen longs, and the done and early maps are
 * kept apart. `load` builds a record from disk, falling back to an empty one when the file is
 * absent or was written for another seed. Callers then mark, query or forget chunks and call
 * `save`, which writes a temporary file and moves it over the real one. All state-touching
 * instance methods synchronize on the record.
 */
package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

final class PreGenSaveFile {
    static final String FILE_NAME = "ultrafastpregen.dat";
    /** Pre-rename file name. {@link #load} moves it to {@link #FILE_NAME} if only it exists. */
    static final String LEGACY_FILE_NAME = "fastpregen.dat";
    private static final int VERSION = 1;
    /**
     * Sixteen 64-bit words give exactly 1024 bits, one per chunk of a 32×32 region.
     */
    private static final int REGION_WORDS = 16;

    private final Path file;
    private final long seed;
    /**
     * Keyed by the region coordinates (chunk coordinates shifted right by 5) packed into a long;
     * each value is a bit set indexed by `bitIndex`.
     */
    private final Long2ObjectMap<long[]> regions = new Long2ObjectOpenHashMap<>();
    // Chunks that were saved early, kept apart from the done markers.
    private final Long2ObjectMap<long[]> early = new Long2ObjectOpenHashMap<>();
    /**
     * True only when a file existed but its stored seed differed from the world seed, in which
     * case nothing from the file was loaded.
     */
    private final boolean seedChanged;
    /** Parameters of the most recent run. */
    private boolean hasLastRun;
    private int lastSizeBlocks;
    private ChunkBatchPlan.Shape lastShape = ChunkBatchPlan.Shape.SQUARE;
    /** Whether the last run was stopped. */
    private boolean lastStopped;
    /** Auto-resumes counted since the last clear. */
    private int autoResumes;
    /** Center of the most recent run. */
    private int lastCenterX;
    private int lastCenterZ;
    private boolean lastCompleted;

    private PreGenSaveFile(Path file, long seed, boolean seedChanged) {
        this.file = file;
        this.seed = seed;
        this.seedChanged = seedChanged;
    }

    static Path fileFor(ServerLevel level) {
        // The file lives in a data folder beneath the directory that `DimensionType.m_196975_`
        // returns for this level's key and the world root, so each level gets its own path.
        Path root = level.m_7654_().m_129843_(LevelResource.f_78182_);
        return DimensionType.m_196975_(level.m_46472_(), root)
                .resolve("data").resolve(FILE_NAME).normalize();
    }

    /** Opens the pregen file, first moving a legacy-named file into place if needed. */
    static PreGenSaveFile load(ServerLevel level) throws IOException {
        Path file = fileFor(level);
        Path legacy = file.resolveSibling(LEGACY_FILE_NAME);
        // The legacy file is moved only when the new name is missing, so an existing new-name file
        // is never overwritten by old data.
        if (Files.notExists(file) && Files.exists(legacy)) {
            Files.move(legacy, file);
        }
        return load(file, level.m_7328_());
    }

    static PreGenSaveFile load(Path file, long seed) throws IOException {
        // A missing file yields an empty record with `seedChanged` false.
        if (!Files.exists(file)) return new PreGenSaveFile(file, seed, false);

        CompoundTag tag;
        try (InputStream raw = Files.newInputStream(file);
             DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            tag = NbtIo.m_128928_(in);
        }

        // On a seed mismatch the returned record is empty, including its last-run data, so a later
        // `save` replaces the old file with that empty state.
        if (tag.m_128454_("seed") != seed) return new PreGenSaveFile(file, seed, true);

        PreGenSaveFile record = new PreGenSaveFile(file, seed, false);
        // Regions saved as fully done carry only their key; they are rebuilt here as sixteen words
        // of all ones, which is 1024 done chunks.
        for (long region : tag.m_128467_("full")) {
            long[] bits = new long[REGION_WORDS];
            Arrays.fill(bits, -1L);
            record.regions.put(region, bits);
        }
        ListTag partial = tag.m_128437_("partial", 10);
        for (int i = 0; i < partial.size(); i++) {
            CompoundTag entry = partial.m_128728_(i);
            long[] bits = entry.m_128467_("chunks");
            // Entries whose array is not exactly sixteen words are skipped rather than loaded as a
            // malformed bit set.
            if (bits.length == REGION_WORDS) record.regions.put(entry.m_128454_("region"), bits);
        }
        ListTag earlyRegions = tag.m_128437_("early", 10);
        for (int i = 0; i < earlyRegions.size(); i++) {
            CompoundTag entry = earlyRegions.m_128728_(i);
            long[] bits = entry.m_128467_("chunks");
            if (bits.length == REGION_WORDS) record.early.put(entry.m_128454_("region"), bits);
        }
        // The last-run block is read only when present as a compound; with the fallback, a stored
        // `world_k` of 2 restores a size of 2000 blocks.
        if (tag.m_128425_("last_run", 10)) {
            CompoundTag last = tag.m_128469_("last_run");
            record.hasLastRun = true;
            // Files without size_blocks only have world_k, in thousands of blocks.
            record.lastSizeBlocks = last.m_128425_("size_blocks", 3)
                    ? last.m_128451_("size_blocks") : last.m_128451_("world_k") * 1000;
            record.lastCenterX = last.m_128451_("center_x");
            record.lastCenterZ = last.m_128451_("center_z");
            record.lastCompleted = last.m_128471_("completed");
            // Any shape string other than "circle", including a missing one, loads as SQUARE.
            record.lastShape = "circle".equals(last.m_128461_("shape"))
                    ? ChunkBatchPlan.Shape.CIRCLE : ChunkBatchPlan.Shape.SQUARE;
            record.lastStopped = last.m_128471_("stopped");
            record.autoResumes = last.m_128451_("auto_resumes");
        }
        return record;
    }

    /** Deletes the pregen data file and any legacy-named twin. */
    static boolean delete(ServerLevel level) throws IOException {
        Path file = fileFor(level);
        // The legacy file is deleted first and the new file on the next line; the
        // non-short-circuit `|` reports true if either delete removed something.
        boolean legacy = Files.deleteIfExists(file.resolveSibling(LEGACY_FILE_NAME));
        return Files.deleteIfExists(file) | legacy;
    }

    Path file() {
        return file;
    }

    boolean seedChanged() {
        return seedChanged;
    }

    synchronized boolean isDone(int chunkX, int chunkZ) {
        // Example: chunk (33, -1) looks up region (1, -1), because `-1 >> 5` floors to -1, and
        // tests bit 63 of word 0. A region with no entry means not done.
        long[] bits = regions.get(ChunkPos.m_45589_(chunkX >> 5, chunkZ >> 5));
        int bit = bitIndex(chunkX, chunkZ);
        return bits != null && (bits[bit >>> 6] & (1L << bit)) != 0L;
    }

    /** Returns the packed positions among {@code positions} that are already done. */
    synchronized LongSet doneAmong(long[] positions) {
        LongSet done = new LongOpenHashSet();
        for (long packed : positions) {
            // Each packed position is split back into x and z and tested through the reentrant
            // `isDone`.
            if (isDone(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed))) done.add(packed);
        }
        return done;
    }

    /** Marks the chunks as done. */
    synchronized void markDone(Iterable<ChunkPos> positions) {
        for (ChunkPos pos : positions) {
            // A region's bit set is created on first use, and setting a bit that is already set
            // leaves it unchanged.
            long[] bits = regions.computeIfAbsent(ChunkPos.m_45589_(pos.f_45578_ >> 5, pos.f_45579_ >> 5), ignored -> new long[REGION_WORDS]);
            int bit = bitIndex(pos.f_45578_, pos.f_45579_);
            bits[bit >>> 6] |= 1L << bit;
        }
    }

    /** Marks the chunks as saved early. */
    synchronized void markEarly(Iterable<ChunkPos> positions) {
        for (ChunkPos pos : positions) {
            long[] bits = early.computeIfAbsent(ChunkPos.m_45589_(pos.f_45578_ >> 5, pos.f_45579_ >> 5), ignored -> new long[REGION_WORDS]);
            int bit = bitIndex(pos.f_45578_, pos.f_45579_);
            bits[bit >>> 6] |= 1L << bit;
        }
    }

    synchronized boolean savedEarly(int chunkX, int chunkZ) {
        long[] bits = early.get(ChunkPos.m_45589_(chunkX >> 5, chunkZ >> 5));
        int bit = bitIndex(chunkX, chunkZ);
        return bits != null && (bits[bit >>> 6] & (1L << bit)) != 0L;
    }

    /** Drops the plan's chunks from both the done and the early markers. */
    synchronized void forget(ChunkBatchPlan plan) {
        forget(regions, plan);
        forget(early, plan);
    }

    /**
     * For every stored region, every one of its 1024 chunks is tested against the plan and cleared
     * if the plan contains it.
     */
    private static void forget(Long2ObjectMap<long[]> map, ChunkBatchPlan plan) {
        ObjectIterator<Long2ObjectMap.Entry<long[]>> entries = map.long2ObjectEntrySet().iterator();
        while (entries.hasNext()) {
            Long2ObjectMap.Entry<long[]> entry = entries.next();
            int regionX = ChunkPos.m_45592_(entry.getLongKey());
            int regionZ = ChunkPos.m_45602_(entry.getLongKey());
            long[] bits = entry.getValue();
            for (int x = 0; x < 32; x++) {
                for (int z = 0; z < 32; z++) {
                    // `regionX << 5` has zero low bits, so OR-ing the local offset rebuilds the
                    // absolute chunk coordinate, also for negatives: region -1 with x = 3 gives
                    // chunk -29.
                    if (plan.containsChunk((regionX << 5) | x, (regionZ << 5) | z)) {
                        int bit = bitIndex(x, z);
                        bits[bit >>> 6] &= ~(1L << bit);
                    }
                }
            }
            // Regions left with no set bits are removed through the iterator, so empty sets are
            // neither kept in memory nor saved.
            if (Arrays.stream(bits).allMatch(word -> word == 0)) entries.remove();
        }
    }

    synchronized long doneChunks() {
        long count = 0;
        // Sums the set bits across all done regions; each full region contributes 1024.
        for (long[] bits : regions.values()) for (long word : bits) count += Long.bitCount(word);
        return count;
    }

    /** Records the size/shape/center/result of the run. */
    synchronized void setLastRun(int sizeBlocks, int centerX, int centerZ,
            ChunkBatchPlan.Shape shape, boolean completed) {
        // Only the size, shape, center and completion fields are replaced; the stopped flag and
        // auto-resume count keep their values.
        hasLastRun = true;
        lastSizeBlocks = sizeBlocks;
        lastShape = shape;
        lastCenterX = centerX;
        lastCenterZ = centerZ;
        lastCompleted = completed;
    }

    synchronized boolean hasLastRun() {
        return hasLastRun;
    }

    synchronized int lastSizeBlocks() {
        return lastSizeBlocks;
    }

    synchronized ChunkBatchPlan.Shape lastShape() {
        return lastShape;
    }

    synchronized boolean lastStopped() {
        return lastStopped;
    }

    synchronized void setLastStopped(boolean stopped) {
        lastStopped = stopped;
    }

    /** Auto-resumes counted since the last clear. */
    synchronized int autoResumes() {
        return autoResumes;
    }

    synchronized void countAutoResume() {
        autoResumes++;
    }

    /** Resets the auto-resume count. */
    synchronized void clearAutoResumes() {
        autoResumes = 0;
    }

    synchronized int lastCenterX() {
        return lastCenterX;
    }

    synchronized int lastCenterZ() {
        return lastCenterZ;
    }

    synchronized boolean lastCompleted() {
        return lastCompleted;
    }

    synchronized void save() throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("version", VERSION);
        tag.m_128356_("seed", seed);

        LongOpenHashSet full = new LongOpenHashSet();
        ListTag partial = new ListTag();
        ObjectIterator<Long2ObjectMap.Entry<long[]>> regionEntries = regions.long2ObjectEntrySet().iterator();
        while (regionEntries.hasNext()) {
            Long2ObjectMap.Entry<long[]> entry = regionEntries.next();
            long[] bits = entry.getValue();
            // Fully set regions are written as bare keys in the "full" array; all others keep
            // their sixteen words under "partial".
            if (Arrays.stream(bits).allMatch(word -> word == -1L)) {
                full.add(entry.getLongKey());
            } else {
                CompoundTag region = new CompoundTag();
                region.m_128356_("region", entry.getLongKey());
                // The tag gets its own copy of the bit set, not the live array held in the map.
                region.m_128365_("chunks", new LongArrayTag(bits.clone()));
                partial.add(region);
            }
        }

        tag.m_128365_("full", new LongArrayTag(full.toLongArray()));
        tag.m_128365_("partial", partial);
        ListTag earlyRegions = new ListTag();
        ObjectIterator<Long2ObjectMap.Entry<long[]>> earlyEntries = early.long2ObjectEntrySet().iterator();
        while (earlyEntries.hasNext()) {
            Long2ObjectMap.Entry<long[]> entry = earlyEntries.next();
            CompoundTag region = new CompoundTag();
            region.m_128356_("region", entry.getLongKey());
            region.m_128365_("chunks", new LongArrayTag(entry.getValue().clone()));
            earlyRegions.add(region);
        }
        tag.m_128365_("early", earlyRegions);
        if (hasLastRun) {
            CompoundTag last = new CompoundTag();
            last.m_128405_("size_blocks", lastSizeBlocks);
            // Example: a size of 1500 blocks stores 2 here, while loading prefers `size_blocks`
            // whenever it is present.
            last.m_128405_("world_k", (lastSizeBlocks + 999) / 1000); // derived, rounded up to thousands
            last.m_128405_("center_x", lastCenterX);
            last.m_128405_("center_z", lastCenterZ);
            last.m_128379_("completed", lastCompleted);
            last.m_128359_("shape", lastShape == ChunkBatchPlan.Shape.CIRCLE ? "circle" : "square");
            last.m_128379_("stopped", lastStopped);
            last.m_128405_("auto_resumes", autoResumes);
            tag.m_128365_("last_run", last);
        }

        // The data is written to a ".tmp" sibling first and only then moved over the real file, so
        // an interrupted write leaves the previous file in place.
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(FILE_NAME + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            NbtIo.m_128947_(tag, out);
        }
        try {
            // An atomic replace is tried first; if the filesystem rejects atomic moves, a plain
            // replacing move is used instead.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static int bitIndex(int chunkX, int chunkZ) {
        // Uses the low five bits of each coordinate, x in the high half and z in the low half,
        // giving 0 to 1023. For example, (1, 31) gives 63, and (32, 0) gives 0 because it falls in
        // the next region.
        return ((chunkX & 31) << 5) | (chunkZ & 31);
    }
}
