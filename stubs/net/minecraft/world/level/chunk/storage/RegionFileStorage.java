// Stand-in for Minecraft 1.20.1's RegionFileStorage: a folder of region files.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

public class RegionFileStorage implements AutoCloseable {
    private final Path folder;
    private final boolean sync;
    /**
     * Region files stay open until close here, where Minecraft keeps at most 256 open and closes
     * the oldest.
     */
    private final Map<Long, RegionFile> regions = new HashMap<>();

    public RegionFileStorage(Path folder, boolean sync) {
        this.folder = folder;
        this.sync = sync;
    }

    public synchronized RegionFile getRegionFile(ChunkPos pos) throws IOException {
        long key = ChunkPos.m_45589_(pos.f_45578_ >> 5, pos.f_45579_ >> 5);
        RegionFile region = regions.get(key);
        if (region == null) {
            Files.createDirectories(folder);
            region = new RegionFile(folder.resolve("r." + (pos.f_45578_ >> 5) + "." + (pos.f_45579_ >> 5) + ".mca"), folder, sync);
            regions.put(key, region);
        }
        return region;
    }

    public CompoundTag read(ChunkPos pos) throws IOException {
        try (DataInputStream in = getRegionFile(pos).getChunkDataInputStream(pos)) {
            return in == null ? null : NbtIo.m_128928_(in);
        }
    }

    /** Writes the chunk as a deflate frame. */
    public void write(ChunkPos pos, CompoundTag tag) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(RegionFileVersion.f_63744_.m_63762_(payload))) {
            NbtIo.m_128941_(tag, out);
        }
        ByteBuffer frame = ByteBuffer.allocate(payload.size() + 5).putInt(payload.size() + 1)
                .put((byte) RegionFileVersion.f_63744_.m_63755_()).put(payload.toByteArray()).flip();
        getRegionFile(pos).m_63654_(pos, frame);
    }

    public synchronized void flush() throws IOException {
        for (RegionFile region : regions.values()) region.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        for (RegionFile region : regions.values()) region.close();
        regions.clear();
    }
}
