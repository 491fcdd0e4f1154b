package com.example.pregen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongPredicate;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Block writes that decoration places across chunk borders, together with the
 * per-run bookkeeping of which chunks are handled, written and generated.
 *
 * <p>Writes addressed to chunks that are generated later are kept in
 * {@link #pending} and applied on the proto chunk when it is generated; writes
 * into chunks already written are merged back into their saves.
 */
final class SeamWrites {

    /** One block written by a decorator that landed outside its own chunk. */
    record Write(int x, int y, int z, BlockState before, BlockState after, CompoundTag blockEntity) {
    }

    /** The block-state codec for chunk sections. */
    static final Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC =
            PalettedContainer.m_238371_(Block.f_49791_, BlockState.f_61039_,
                    PalettedContainer.Strategy.f_188137_, Blocks.f_50016_.m_49966_());

    /** DataResult#result, bound through a method handle. */
    private static final MethodHandle RESULT;

    /** Run switches. */
    static volatile boolean enabled = true;
    static volatile boolean importStoredChunks =
            Boolean.parseBoolean(System.getProperty("fastpregen.importStoredChunks", "true"));
    /** Set with -Dfastpregen.readBackAlways=true. */
    static volatile boolean readBackAlways = Boolean.getBoolean("fastpregen.readBackAlways");
    /** Whether a run may generate onto chunks the server already holds. */
    static volatile boolean joinStoredChunks = true;

    /** DataResult.result(), invoked through the method handle. */
    @SuppressWarnings("unchecked")
    static <T> Optional<T> result(DataResult<T> dataResult) {
        try {
            // Unchecked exceptions pass through unchanged; any other throwable is wrapped below.
            return (Optional<T>) RESULT.invoke(dataResult);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    static {
        try {
            // A failed lookup throws during class initialisation, so the class cannot be used at
            // all.
            RESULT = MethodHandles.publicLookup()
                    .findVirtual(DataResult.class, "result", MethodType.methodType(Optional.class));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes addressed to chunks generated later in this run, keyed by the target chunk. */
    private final Long2ObjectOpenHashMap<List<Write>> pending = new Long2ObjectOpenHashMap<>();

    /**
     * Chunks settled for this run, as per-region 32×32 bitsets, keyed by region.
     * The "written" subset is tracked the same way.
     */
    private final Map<Long, long[]> handled = new HashMap<>();
    private final Map<Long, long[]> written = new HashMap<>();
    /** Chunks this run generated, as opposed to chunks the server keeps. */
    private final Map<Long, long[]> generated = new HashMap<>();

    /** The kept final block states of chunks, so writes merged back can update them. */
    private final Map<Long, Final> finals = new HashMap<>();

    /** A chunk's final block states and heightmaps, and the writes merged into it since. */
    record Final(PalettedContainer<BlockState>[] states, Map<Heightmap.Types, long[]> heightmaps,
                 List<Write> merged) {
    }

    /** Only the chunks this run actually read back, never every candidate. */
    private final LongOpenHashSet storedRead = new LongOpenHashSet();
    private int minSection;
    private long carried;
    private long mergedBack;
    private long joinedExisting;
    private long importedWrites;
    private long borderChunksSaved;
    private long ringChunksSaved;
    private long continuedChunks;
    private long relitChunks;

    /** Forget everything for a new run. */
    synchronized void forgetRun() {
        // Counters and minSection are not reset here, so counters accumulate across runs.
        pending.clear();
        handled.clear();
        written.clear();
        generated.clear();
        finals.clear();
        storedRead.clear();
    }

    /** Remember a chunk's final blocks and heightmaps as writable copies. */
    synchronized void keepFinal(long chunk, ChunkAccess finished) {
        LevelChunkSection[] sections = finished.m_7103_();
        @SuppressWarnings("unchecked")
        PalettedContainer<BlockState>[] copy = new PalettedContainer[sections.length];
        for (int i = 0; i < sections.length; i++) {
            // Each section is copied cell by cell, so later writes into the kept final leave the
            // finished chunk untouched.
            copy[i] = writableCopy(sections[i].m_63019_());
        }
        Map<Heightmap.Types, long[]> maps = new EnumMap<>(Heightmap.Types.class);
        for (Map.Entry<Heightmap.Types, Heightmap> e : finished.m_6890_()) {
            // Heightmap arrays are cloned, so the kept copy does not follow later changes to the
            // chunk.
            maps.put(e.getKey(), e.getValue().m_64239_().clone());
        }
        finals.put(chunk, new Final(copy, maps, new ArrayList<>()));
        // minSection is one field for all chunks; the latest call decides it.
        minSection = finished.m_151560_();
    }

    /** Store an already-built final state. */
    synchronized void keepFinal(long chunk, Final f, int min) {
        finals.put(chunk, f);
        minSection = min;
    }

    /** Whether a saved chunk was written with the current data version. */
    private static boolean currentVersion(CompoundTag tag) {
        return tag.m_128425_("DataVersion", 99)
                && tag.m_128451_("DataVersion") == SharedConstants.m_183709_().m_183476_().m_193006_();
    }

    /**
     * The status a saved chunk was left at, or {@code null} when the chunk is not
     * in the current data version or carries no status.
     */
    static ChunkStatus storedStatus(CompoundTag tag) {
        if (!currentVersion(tag) || !tag.m_128425_("Status", 8)) {
            return null;
        }
        return ChunkStatus.m_62397_(tag.m_128461_("Status"));
    }

    /**
     * Turn a stored chunk's block sections and heightmaps into a {@link Final}, or
     * {@code null} when the chunk's status has not reached {@code from} or a
     * section cannot be decoded.
     */
    static Final finalFromStored(CompoundTag tag, int min, int count) {
        return finalFromStored(tag, min, count, ChunkStatus.f_62326_);
    }

    @SuppressWarnings("unchecked")
    static Final finalFromStored(CompoundTag tag, int min, int count, ChunkStatus from) {
        ChunkStatus status = storedStatus(tag);
        // A chunk from another data version, or one without a status, yields null here and is
        // never used.
        if (status == null || !status.m_62427_(from)) {
            return null;
        }
        PalettedContainer<BlockState>[] states = new PalettedContainer[count];
        ListTag sections = tag.m_128437_("sections", 10);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = sections.m_128728_(i);
            int index = section.m_128445_("Y") - min;
            // Sections outside 0..count-1, or without block states, are skipped. They become air
            // below.
            if (index < 0 || index >= count || !section.m_128425_("block_states", 10)) {
                continue;
            }
            Optional<PalettedContainer<BlockState>> parsed =
                    result(BLOCK_STATE_CODEC.parse(NbtOps.f_128958_, section.m_128469_("block_states")));
            // One undecodable section rejects the whole chunk, rather than leaving a hole in it.
            if (parsed.isEmpty()) {
                return null;
            }
            states[index] = writableCopy(parsed.get());
        }
        // Every slot ends up non-null, so callers can index any section in range.
        for (int i = 0; i < count; i++) {
            if (states[i] == null) {
                states[i] = new PalettedContainer<>(
                        Block.f_49791_, Blocks.f_50016_.m_49966_(), PalettedContainer.Strategy.f_188137_);
            }
        }
        Map<Heightmap.Types, long[]> maps = new EnumMap<>(Heightmap.Types.class);
        CompoundTag stored = tag.m_128469_("Heightmaps");
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (stored.m_128425_(type.m_64294_(), 12)) {
                maps.put(type, stored.m_128467_(type.m_64294_()));
            }
        }
        return new Final(states, maps, new ArrayList<>());
    }

    /**
     * Diff a regenerated chunk against its stored version and return the blocks
     * where they differ, as writes from the regenerated block to the stored one.
     */
    static List<Write> diffStored(CompoundTag stored, ProtoChunk mine) {
        // Compare only against a stored chunk left at the expected status.
        if (storedStatus(stored) != ChunkStatus.f_62320_) {
            return List.of();
        }
        int ox = mine.m_7697_().m_45604_();
        int oz = mine.m_7697_().m_45605_();

        // Index the stored block entities once by position.
        Map<Long, CompoundTag> entities = new HashMap<>();
        ListTag storedEntities = stored.m_128437_("block_entities", 10);
        for (int i = 0; i < storedEntities.size(); i++) {
            CompoundTag e = storedEntities.m_128728_(i);
            // Entities are keyed by packed position. If two share a position, the later one in the
            // list is kept.
            entities.put(BlockPos.m_121882_(e.m_128451_("x"), e.m_128451_("y"), e.m_128451_("z")), e);
        }

        List<Write> writes = new ArrayList<>();
        LevelChunkSection[] sections = mine.m_7103_();
        ListTag sectionTags = stored.m_128437_("sections", 10);
        for (int i = 0; i < sectionTags.size(); i++) {
            CompoundTag tag = sectionTags.m_128728_(i);
            int disk = tag.m_128445_("Y");
            int index = mine.m_151566_(disk);
            if (index < 0 || index >= sections.length || !tag.m_128425_("block_states", 10)) {
                continue;
            }
            Optional<PalettedContainer<BlockState>> parsed =
                    result(BLOCK_STATE_CODEC.parse(NbtOps.f_128958_, tag.m_128469_("block_states")));
            if (parsed.isEmpty()) {
                continue;
            }
            PalettedContainer<BlockState> storedStates = parsed.get();
            PalettedContainer<BlockState> generatedStates = sections[index].m_63019_();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState storedState = storedStates.m_63087_(x, y, z);
                        BlockState fresh = generatedStates.m_63087_(x, y, z);
                        if (storedState == fresh) {
                            continue;
                        }
                        int wx = ox + x;
                        // The section index is in sections, so shifting by four gives its lowest
                        // block. For example, section -4 with y=3 gives -61.
                        int wy = (disk << 4) + y;
                        int wz = oz + z;
                        CompoundTag entity = storedState.m_155947_()
                                ? entities.get(BlockPos.m_121882_(wx, wy, wz))
                                : null;
                        // Writes go from the fresh state to the stored one, so replaying them on
                        // the regenerated chunk reproduces the stored blocks.
                        writes.add(new Write(wx, wy, wz, fresh, storedState, entity));
                    }
                }
            }
        }
        return writes;
    }

    /** A writable section built cell by cell into a fresh container. */
    static PalettedContainer<BlockState> writableCopy(PalettedContainer<BlockState> source) {
        BlockState air = Blocks.f_50016_.m_49966_();
        PalettedContainer<BlockState> copy = new PalettedContainer<>(
                Block.f_49791_, air, PalettedContainer.Strategy.f_188137_);
        // A section holding nothing but air needs no copying.
        if (!source.m_63109_(state -> state != air)) {
            return copy;
        }
        // A fresh container is uniformly air, so only the non-air cells need writing.
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = source.m_63087_(x, y, z);
                    if (state != air) {
                        copy.m_63127_(x, y, z, state);
                    }
                }
            }
        }
        return copy;
    }

    /** The kept final state of a chunk, or null when none is kept. */
    synchronized Final finalOf(long chunkLong) {
        return finals.get(chunkLong);
    }

    /** Whether any of the eight neighbours is generated by the plan but not handled yet. */
    synchronized boolean hasUnhandledNeighbor(long chunkLong, ChunkBatchPlan plan) {
        int x = ChunkPos.m_45592_(chunkLong);
        int z = ChunkPos.m_45602_(chunkLong);
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                // Only neighbours the plan generates count. Chunks outside the plan never hold a
                // chunk back.
                if (plan.generates(x + dx, z + dz) && !isSet(handled, ChunkPos.m_45589_(x + dx, z + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Release final states of settled chunks, and pending writes of chunks outside
     * the plan with no unhandled neighbour.
     */
    synchronized void pruneFinals(ChunkBatchPlan plan) {
        // A chunk outside the plan is settled as soon as its generated neighbours are handled. A
        // target also needs itself handled.
        finals.keySet().removeIf(k -> settled(k, plan));
        pending.keySet().removeIf(k -> {
            int x = ChunkPos.m_45592_(k);
            int z = ChunkPos.m_45602_(k);
            // Pending writes for plan chunks always stay. Others are released once no generated
            // neighbour can still add to them.
            return !plan.generates(x, z) && !hasUnhandledNeighbor(k, plan);
        });
    }

    /** Whether a chunk is settled: a target is handled, and no neighbour is still unhandled. */
    private boolean settled(long chunkLong, ChunkBatchPlan plan) {
        int x = ChunkPos.m_45592_(chunkLong);
        int z = ChunkPos.m_45602_(chunkLong);
        boolean isTarget = plan.generates(x, z);
        return (!isTarget || isSet(handled, chunkLong)) && !hasUnhandledNeighbor(chunkLong, plan);
    }

    synchronized int keptFinals() {
        return finals.size();
    }

    /** Return taken writes that could not be applied, in front of any others, order intact. */
    synchronized void putBack(long chunkLong, List<Write> writes) {
        if (writes.isEmpty()) {
            return;
        }
        // Inserting at the front keeps these writes ahead of any routed in since take. The
        // subtraction undoes take's count, so carried counts only writes actually handed on.
        pending.computeIfAbsent(chunkLong, k -> new ArrayList<>()).addAll(0, writes);
        carried -= writes.size();
    }

    /** Remove and return writes for a chunk we are about to generate, in order. */
    synchronized List<Write> take(long chunkLong) {
        // The list is handed over, not copied, and the chunk no longer holds pending writes.
        // Writes not applied must come back through putBack.
        List<Write> writes = pending.remove(chunkLong);
        if (writes == null) {
            return List.of();
        }
        carried += writes.size();
        return writes;
    }

    /** Mark a chunk handled, and when it was written, also written and generated. */
    synchronized void markHandled(long chunkLong, boolean freshlySeeded) {
        set(handled, chunkLong);
        // Only freshly seeded chunks count as generated. A handled chunk that was not seeded stays
        // unwritten, so later writes into it are dropped by route.
        if (freshlySeeded) {
            set(written, chunkLong);
            set(generated, chunkLong);
        }
    }

    /** Chunks the server keeps are no longer counted as generated by this run. */
    synchronized void keptByServer(Iterable<Long> chunks) {
        for (long c : chunks) {
            // Only generated is cleared. These chunks stay written, so writes into them are still
            // merged back.
            clear(generated, c);
        }
    }

    /** Whether this run generated the chunk itself. */
    synchronized boolean isGenerated(long chunkLong) {
        return isSet(generated, chunkLong);
    }

    /** The writes that apply to chunks this run generated. */
    synchronized Map<Long, List<Write>> intoGenerated(Map<Long, List<Write>> all) {
        Map<Long, List<Write>> ours = new HashMap<>();
        for (Map.Entry<Long, List<Write>> e : all.entrySet()) {
            if (isSet(generated, e.getKey())) {
                ours.put(e.getKey(), e.getValue());
            }
        }
        return ours;
    }

    /** Mark a chunk the server already held as written, and count it. */
    synchronized void markExisting(long chunkLong) {
        set(written, chunkLong);
        joinedExisting++;
    }

    /** Whether a chunk was already handled this run. */
    synchronized boolean isHandled(long chunkLong) {
        return isSet(handled, chunkLong);
    }

    /** Whether a chunk has been written, so writes into it are merged back. */
    synchronized boolean isMergeable(long chunkLong) {
        return isSet(written, chunkLong);
    }

    /** Whether a stored chunk was read back this run. */
    synchronized boolean storedWasRead(long chunkLong) {
        return storedRead.contains(chunkLong);
    }

    synchronized void markStoredRead(long chunkLong) {
        storedRead.add(chunkLong);
    }

    synchronized void countBorderSaved(int chunks) {
        borderChunksSaved += chunks;
    }

    synchronized void countRingSaved(int chunks) {
        ringChunksSaved += chunks;
    }

    synchronized long ringChunksSaved() {
        return ringChunksSaved;
    }

    synchronized void countContinued() {
        continuedChunks++;
    }

    synchronized void countRelit(int chunks) {
        relitChunks += chunks;
    }

    synchronized long relit() {
        return relitChunks;
    }

    synchronized long continued() {
        return continuedChunks;
    }

    /** Queue writes taken from a stored chunk, in front of any already pending for it. */
    synchronized void importStored(long chunkLong, List<Write> carved) {
        if (carved.isEmpty()) {
            return;
        }
        // Imported writes go first, and replay runs in list order, so writes already pending for
        // the same block land after them and win.
        pending.computeIfAbsent(chunkLong, k -> new ArrayList<>()).addAll(0, carved);
        importedWrites += carved.size();
    }

    /** An immutable copy of the writes pending for a chunk. */
    synchronized List<Write> peek(long chunkLong) {
        List<Write> writes = pending.get(chunkLong);
        // The copy keeps callers from changing the pending list outside the lock.
        return writes == null ? List.of() : List.copyOf(writes);
    }

    /** Whether a chunk still holds pending writes. */
    synchronized boolean hasPending(long chunkLong) {
        List<Write> writes = pending.get(chunkLong);
        return writes != null && !writes.isEmpty();
    }

    /**
     * Route decoration writes: writes into already-written chunks are returned to
     * be merged back, the rest are kept pending where they will still be needed.
     *
     * @param writes keyed by the chunk a write LANDED IN
     * @return the writes into already-written chunks, keyed by chunk
     */
    synchronized Map<Long, List<Write>> route(Map<Long, List<Write>> writes, ChunkBatchPlan plan,
                                              LongPredicate heldByServer) {
        Map<Long, List<Write>> forUs = new HashMap<>();
        for (Map.Entry<Long, List<Write>> entry : writes.entrySet()) {
            long c = entry.getKey();
            // Writes into written chunks go to the caller and also update any kept final, so later
            // decoration sees them.
            if (isSet(written, c)) {
                forUs.put(c, entry.getValue());
                mergedBack += entry.getValue().size();
                updateFinal(c, entry.getValue());
                continue;
            }
            // A chunk in the plan keeps its writes until handled; one outside it
            // keeps them unless the server holds it.
            boolean inPlan = plan.generates(ChunkPos.m_45592_(c), ChunkPos.m_45602_(c));
            // In-plan chunks already handled but never written drop the write. Chunks outside the
            // plan that the server holds drop it too. Neither case is returned nor queued.
            if (inPlan ? !isSet(handled, c) : !heldByServer.test(c)) {
                pending.computeIfAbsent(c, k -> new ArrayList<>()).addAll(entry.getValue());
            }
        }
        return forUs;
    }

    /** Remove every block entity stored at this position. */
    private static void removeBlockEntity(ListTag entities, int x, int y, int z) {
        // The list is walked backwards so a removal does not shift entries that are still to be
        // checked.
        for (int i = entities.size() - 1; i >= 0; i--) {
            CompoundTag entity = entities.m_128728_(i);
            if (entity.m_128451_("x") == x && entity.m_128451_("y") == y && entity.m_128451_("z") == z) {
                entities.remove(i);
            }
        }
    }

    private void updateFinal(long chunkLong, List<Write> writes) {
        Final kept = finals.get(chunkLong);
        if (kept == null) {
            return;
        }
        PalettedContainer<BlockState>[] states = kept.states;
        for (Write w : writes) {
            // minSection is shared by every kept chunk and set by the latest keepFinal, so all
            // chunks must share the same lowest section. For example, y=-60 with minSection=-4
            // gives index 0 and local y 4.
            int index = (w.y() >> 4) - minSection;
            if (index < 0 || index >= states.length) {
                continue;
            }
            int x = w.x() & 15;
            int y = w.y() & 15;
            int z = w.z() & 15;
            // A write lands only where the kept cell still holds its before state. A cell changed
            // since keeps its value, and the write is not recorded in merged.
            if (states[index].m_63087_(x, y, z) == w.before()) {
                states[index].m_63127_(x, y, z, w.after());
                kept.merged.add(w);
            }
        }
    }

    /** Replay writes onto a proto chunk being generated. */
    static void applyToGenerating(ProtoChunk chunk, List<Write> writes) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Write w : writes) {
            pos.m_122178_(w.x(), w.y(), w.z());
            chunk.m_6978_(pos, w.after(), false);
            // Replay follows list order, so when two writes hit one position, the later one is
            // what remains.
            if (!w.after().m_60819_().m_76178_()) {
                chunk.m_8113_(pos.m_7949_());
            }
            if (w.blockEntity() != null) {
                chunk.m_5604_(w.blockEntity().m_6426_());
            }
        }
    }

    /**
     * Replay writes into a chunk's saved NBT. Returns whether anything changed, so
     * the caller can avoid rewriting chunks it did not touch.
     *
     * A write is applied only where the stored block still holds {@code before}.
     */
    static boolean applyToSaved(CompoundTag chunk, List<Write> writes) {
        ListTag sectionTags = chunk.m_128437_("sections", 10);
        Map<Integer, CompoundTag> bySection = new HashMap<>();
        for (int i = 0; i < sectionTags.size(); i++) {
            CompoundTag tag = sectionTags.m_128728_(i);
            bySection.put((int) tag.m_128445_("Y"), tag);
        }
        Map<Integer, PalettedContainer<BlockState>> decoded = new HashMap<>();
        ListTag entities = chunk.m_128437_("block_entities", 10);
        boolean changed = false;

        for (Write w : writes) {
            int disk = w.y() >> 4;
            CompoundTag tag = bySection.get(disk);
            // A write into a section the save does not hold, or one without block states, is
            // dropped; no section is created for it.
            if (tag == null || !tag.m_128425_("block_states", 10)) {
                continue;
            }
            // Each section is decoded at most once per call when it parses. Writes applied to the
            // container accumulate, and all of them are encoded back together below.
            PalettedContainer<BlockState> states = decoded.computeIfAbsent(disk, k ->
                    result(BLOCK_STATE_CODEC.parse(NbtOps.f_128958_, tag.m_128469_("block_states")))
                            .orElse(null));
            if (states == null) {
                continue;
            }
            int x = w.x() & 15;
            int y = w.y() & 15;
            int z = w.z() & 15;
            BlockState current = states.m_63087_(x, y, z);
            // States are compared by identity. A block changed since the write was recorded keeps
            // its current value, and the write is skipped.
            if (current != w.before()) {
                continue;
            }
            states.m_63127_(x, y, z, w.after());
            // Any stored entity at the position goes first, so a write with no entity leaves none
            // behind, and a write with one leaves exactly one.
            removeBlockEntity(entities, w.x(), w.y(), w.z());
            if (w.blockEntity() != null) {
                entities.add(w.blockEntity().m_6426_());
            }
            changed = true;
        }

        // When nothing applied, the tag is left exactly as it was, heightmaps and light flag
        // included.
        if (!changed) {
            return false;
        }
        for (Map.Entry<Integer, PalettedContainer<BlockState>> entry : decoded.entrySet()) {
            PalettedContainer<BlockState> states = entry.getValue();
            if (states == null) {
                continue;
            }
            // A section that fails to encode keeps its old block states, while the entity list and
            // heightmaps are still updated.
            result(BLOCK_STATE_CODEC.encodeStart(NbtOps.f_128958_, states)).ifPresent(encoded ->
                    bySection.get(entry.getKey()).m_128365_("block_states", encoded));
        }
        chunk.m_128365_("block_entities", entities);

        // The saved heightmaps describe the old blocks; drop the affected types.
        CompoundTag heightmaps = chunk.m_128469_("Heightmaps");
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (type.m_64298_()) {
                heightmaps.m_128473_(type.m_64294_());
            }
        }
        chunk.m_128365_("Heightmaps", heightmaps);

        // Mark the chunk's light as not computed, since its blocks changed.
        chunk.m_128379_("isLightOn", false);
        return true;
    }

    /**
     * Write computed light layers into a chunk's saved sections, starting at
     * section {@code min}. Unless {@code brighterOnly}, all stored light layers are
     * dropped first; with {@code brighterOnly}, each voxel keeps the brighter of the
     * stored and the computed value. Returns whether anything changed.
     */
    static boolean putLight(CompoundTag chunk, DataLayer[] block, DataLayer[] sky, int min,
                            boolean brighterOnly, boolean emptySky) {
        ListTag sectionTags = chunk.m_128437_("sections", 10);
        Map<Integer, CompoundTag> bySection = new HashMap<>();
        for (int i = 0; i < sectionTags.size(); i++) {
            CompoundTag tag = sectionTags.m_128728_(i);
            bySection.put((int) tag.m_128445_("Y"), tag);
        }
        boolean changed = false;
        // Without brighterOnly, every stored light layer is stripped, even in sections outside the
        // computed range. So this reports a change even when no layers are passed.
        if (!brighterOnly) {
            for (CompoundTag tag : bySection.values()) {
                if (tag.m_128441_("BlockLight")) {
                    tag.m_128473_("BlockLight");
                    changed = true;
                }
                if (tag.m_128441_("SkyLight")) {
                    tag.m_128473_("SkyLight");
                    changed = true;
                }
            }
        }

        // Block and sky arrays are indexed together, so both are expected to cover the same
        // sections when both are given.
        int layers = block != null ? block.length : (sky != null ? sky.length : 0);
        boolean anyAdded = false;
        for (int i = 0; i < layers; i++) {
            int disk = min + i;
            int before = sectionTags.size();
            changed |= putLayer(sectionTags, bySection, disk, "BlockLight",
                    block != null ? block[i] : null, brighterOnly, false);
            changed |= putLayer(sectionTags, bySection, disk, "SkyLight",
                    sky != null ? sky[i] : null, brighterOnly, emptySky);
            // A growing list means putLayer created a section for this index.
            anyAdded |= sectionTags.size() != before;
        }
        // Sections created for light must be put back into the chunk.
        if (anyAdded) {
            chunk.m_128365_("sections", sectionTags);
        }
        return changed;
    }

    /**
     * Write one light layer into its section, creating the section if missing.
     * Empty layers are skipped. With {@code brighterOnly}, a stored layer of the
     * same size is merged voxel by voxel; with {@code keepAbsent} as well, a layer
     * with no stored counterpart is not written.
     */
    private static boolean putLayer(ListTag sectionTags, Map<Integer, CompoundTag> bySection,
                                    int disk, String key, DataLayer layer, boolean brighterOnly, boolean keepAbsent) {
        if (layer == null || layer.m_62575_()) return false;
        byte[] bytes = layer.m_7877_();
        CompoundTag tag = bySection.get(disk);
        byte[] stored = tag == null ? null
                : tag.m_128425_(key, 7) ? tag.m_128463_(key) : null;
        // Merging needs both arrays the same size. A size mismatch falls through and overwrites
        // the stored layer unless keepAbsent applies.
        if (brighterOnly && stored != null && stored.length == bytes.length) {
            byte[] merged = GridLight.brighter(stored, bytes);
            // An unchanged merge leaves the tag alone and reports no change.
            if (Arrays.equals(merged, stored)) return false;
            tag.m_128382_(key, merged);
            return true;
        }
        if (brighterOnly && keepAbsent) return false;
        if (tag == null) {
            tag = new CompoundTag();
            // The section index is stored as a byte, so it must fit in -128..127.
            tag.m_128344_("Y", (byte) disk);
            sectionTags.add(tag);
            bySection.put(disk, tag);
        }
        // The tag gets its own copy, so later changes to the layer do not reach the save.
        tag.m_128382_(key, bytes.clone());
        return true;
    }

    // --- counters ---

    synchronized long carriedForward() { return carried; }
    synchronized long mergedBack() { return mergedBack; }
    synchronized int pendingChunks() { return pending.size(); }
    synchronized long joinedExisting() { return joinedExisting; }
    synchronized long importedWrites() { return importedWrites; }
    synchronized long borderChunksSaved() { return borderChunksSaved; }

    private static void set(Map<Long, long[]> bits, long chunkLong) {
        int cx = ChunkPos.m_45592_(chunkLong);
        int cz = ChunkPos.m_45602_(chunkLong);
        // The slot packs a chunk's position inside its 32×32 region into 0..1023, and 16 longs of
        // 64 bits hold exactly 1024 bits. For example, cx=37, cz=-3 gives (5)*32 + 29 = 189, word
        // 189>>>6 = 2, and bit 189&63 = 61, because a long shift only uses the low six bits.
        int slot = (cx & 31) * 32 + (cz & 31);
        // The region key uses an arithmetic shift, so negative chunks round down: cx=37, cz=-3
        // lands in region (1, -1), not (1, 0).
        bits.computeIfAbsent(ChunkPos.m_45589_(cx >> 5, cz >> 5), k -> new long[16])[slot >>> 6] |= 1L << slot;
    }

    private static void clear(Map<Long, long[]> bits, long chunkLong) {
        int cx = ChunkPos.m_45592_(chunkLong);
        int cz = ChunkPos.m_45602_(chunkLong);
        long[] set = bits.get(ChunkPos.m_45589_(cx >> 5, cz >> 5));
        // Clearing a chunk whose region was never set is a no-op, and it does not create an empty
        // bitset.
        int slot = (cx & 31) * 32 + (cz & 31);
        if (set != null) set[slot >>> 6] &= ~(1L << slot);
    }

    private static boolean isSet(Map<Long, long[]> bits, long chunkLong) {
        int cx = ChunkPos.m_45592_(chunkLong);
        int cz = ChunkPos.m_45602_(chunkLong);
        long[] set = bits.get(ChunkPos.m_45589_(cx >> 5, cz >> 5));
        int slot = (cx & 31) * 32 + (cz & 31);
        return set != null && (set[slot >>> 6] & (1L << slot)) != 0;
    }
}
