package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.ChunkWrite;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.WriteResult;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.WriteRule;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A chunk store of a level: loads go through its {@link IOWorker}; encoded frames are written straight
 * into the region files of its folder. Without a folder, frames are decoded and stored through the
 * worker.
 */
final class WorldChunkIO {

    /** A chunk's finished region-file frame. */
    record EncodedChunk(ChunkPos pos, byte[] frame) {
    }

    private final IOWorker worker;
    /** The region folder, or null to store through the worker. */
    private final Path folder;
    /** The level whose held chunks writeFrames leaves alone, or null. */
    private final ServerLevel level;

    WorldChunkIO(IOWorker worker) {
        this(worker, null, null);
    }

    private WorldChunkIO(IOWorker worker, Path folder, ServerLevel level) {
        this.worker = worker;
        this.folder = folder;
        this.level = level;
    }

    /** The level's chunk storage: the chunk map's worker and the dimension's region folder. */
    static WorldChunkIO forLevel(ServerLevel level) {
        Path root = level.m_7654_().m_129843_(LevelResource.f_78182_);
        Path regions = DimensionType.m_196975_(level.m_46472_(), root).resolve("region");
        return new WorldChunkIO((IOWorker) level.m_7726_().f_8325_.m_196982_(), regions, level);
    }

    CompletableFuture<Optional<CompoundTag>> load(long chunk) {
        return worker.m_156587_(new ChunkPos(chunk));
    }

    /** The tag as a deflated region-file frame. */
    static byte[] encode(CompoundTag tag) {
        RegionFileVersion version = RegionFileVersion.f_63744_;
        FramedChunkBuffer framed = new FramedChunkBuffer(version.m_63755_());
        try (DataOutputStream stream = new DataOutputStream(version.m_63762_(framed))) {
            NbtIo.m_128941_(tag, stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return framed.frame();
    }

    /** SHA-256 of the tag's uncompressed NBT, in hex. */
    static String hash(CompoundTag tag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream stream = new DataOutputStream(bytes)) {
            NbtIo.m_128941_(tag, stream);
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()));
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isFullyGenerated(CompoundTag tag) {
        return SeamWrites.storedStatus(tag) == ChunkStatus.f_62326_;
    }

    /** Whether a held chunk is full; a level chunk or its imposter reports full. Null is not. */
    static boolean isFull(ChunkAccess chunk) {
        return chunk != null && chunk.m_6415_() == ChunkStatus.f_62326_;
    }

    /** The chunks among {@code chunks} that the server holds, looked up on the server thread. */
    static CompletableFuture<LongArrayList> findHeldByServer(ServerLevel level, LongArrayList chunks) {
        long[] asked = chunks.toLongArray();
        return level.m_7654_().m_18691_(() -> {
            ChunkMapAccessor map = (ChunkMapAccessor) level.m_7726_().f_8325_;
            LongArrayList held = new LongArrayList();
            for (long chunk : asked) {
                if (map.pregen$getUpdatingChunk(chunk) != null || map.pregen$getVisibleChunk(chunk) != null
                        || map.pregen$getPendingUnloads().get(chunk) != null) held.add(chunk);
            }
            return held;
        });
    }

    /** Writes the frames, leaving held chunks alone and, with SKIP_STORED, stored ones. */
    WriteResult writeFrames(List<ChunkWrite> chunks, WriteRule rule, boolean dryRun) throws IOException {
        LongArrayList ids = new LongArrayList(chunks.size());
        for (ChunkWrite write : chunks) ids.add(write.chunk());
        LongOpenHashSet held = level == null ? new LongOpenHashSet()
                : new LongOpenHashSet(PregenWorldsImpl.join(findHeldByServer(level, ids)));
        Map<Long, CompletableFuture<Optional<CompoundTag>>> stored = new LinkedHashMap<>();
        if (rule == WriteRule.SKIP_STORED) for (long id : ids) stored.put(id, load(id));
        Map<Long, String> left = new LinkedHashMap<>();
        List<EncodedChunk> writes = new ArrayList<>();
        for (ChunkWrite write : chunks) {
            if (held.contains(write.chunk())) left.put(write.chunk(), "held by the server");
            else if (stored.containsKey(write.chunk()) && PregenWorldsImpl.join(stored.get(write.chunk())).isPresent())
                left.put(write.chunk(), "already stored");
            else writes.add(new EncodedChunk(new ChunkPos(write.chunk()), write.frame()));
        }
        if (!dryRun) write(writes);
        return new WriteResult(writes.stream().mapToLong(w -> w.pos().m_45588_()).toArray(), left);
    }

    /** Writes the frames, region file by region file, after the worker's pending saves. */
    void write(List<EncodedChunk> chunks) throws IOException {
        if (chunks.isEmpty()) return;
        if (folder == null) {
            for (EncodedChunk chunk : chunks) {
                PregenWorldsImpl.join(worker.m_63538_(chunk.pos(), decode(chunk.frame())));
            }
            return;
        }
        PregenWorldsImpl.join(worker.m_182498_(true));
        Files.createDirectories(folder);
        Map<Long, List<EncodedChunk>> byRegion = new TreeMap<>();
        for (EncodedChunk chunk : chunks) {
            byRegion.computeIfAbsent(ChunkPos.m_45589_(chunk.pos().f_45578_ >> 5, chunk.pos().f_45579_ >> 5),
                    k -> new ArrayList<>()).add(chunk);
        }
        for (Map.Entry<Long, List<EncodedChunk>> region : byRegion.entrySet()) {
            String name = "r." + ChunkPos.m_45592_(region.getKey()) + "." + ChunkPos.m_45602_(region.getKey()) + ".mca";
            try (RegionFile file = LegacyCalls.openRegionFile(folder.resolve(name), folder)) {
                for (EncodedChunk chunk : region.getValue()) file.m_63654_(chunk.pos(), ByteBuffer.wrap(chunk.frame()));
            }
        }
    }

    /** The NBT inside a frame, for storing through the worker. */
    private static CompoundTag decode(byte[] frame) throws IOException {
        InputStream in = new ByteArrayInputStream(frame, 5, frame.length - 5);
        in = frame[4] == 1 ? new GZIPInputStream(in) : frame[4] == 2 ? new InflaterInputStream(in) : in;
        try (DataInputStream data = new DataInputStream(in)) {
            return NbtIo.m_128928_(data);
        }
    }
}
