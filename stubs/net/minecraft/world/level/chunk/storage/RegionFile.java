// Stand-in for Minecraft 1.20.1's RegionFile: the Anvil .mca layout, only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.BitSet;

import net.minecraft.world.level.ChunkPos;

/**
 * A 4 KiB table of chunk locations (sector offset << 8 | sector count) and a 4 KiB table of
 * timestamps, then 4 KiB sectors holding frames: int length (payload + 1), compression id, payload.
 * A frame too large for 255 sectors goes to c.X.Z.mcc beside it, flagged by id | 128.
 */
public class RegionFile implements AutoCloseable {
    private static final int SECTOR = 4096;

    private final FileChannel file;
    private final Path externalDir;
    private final ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
    private final BitSet used = new BitSet();

    public RegionFile(Path path, Path externalDir, boolean sync) throws IOException {
        this.externalDir = externalDir;
        this.file = sync
                ? FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.DSYNC)
                : FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        if (file.size() < 2 * SECTOR) file.write(ByteBuffer.allocate(2 * SECTOR), 0);
    }

    /** Reads the tables again, so writes through another handle on the same file are seen. */
    private void load() throws IOException {
        header.clear();
        file.read(header, 0);
        used.clear();
        used.set(0, 2);
        for (int i = 0; i < 1024; i++) {
            int location = header.getInt(i * 4);
            if (location != 0) used.set(location >>> 8, (location >>> 8) + (location & 255));
        }
    }

    private static int index(ChunkPos pos) {
        return (pos.f_45578_ & 31) + (pos.f_45579_ & 31) * 32;
    }

    private Path external(ChunkPos pos) {
        return externalDir.resolve("c." + pos.f_45578_ + "." + pos.f_45579_ + ".mcc");
    }

    /** The chunk's NBT stream, or null when the chunk is not stored. */
    public synchronized DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
        load();
        int location = header.getInt(index(pos) * 4);
        if (location == 0) return null;
        ByteBuffer sectors = ByteBuffer.allocate((location & 255) * SECTOR);
        file.read(sectors, (long) (location >>> 8) * SECTOR);
        sectors.flip();
        if (sectors.remaining() < 5) return null;
        int length = sectors.getInt();
        byte id = sectors.get();
        if (length <= 0 || length - 1 > sectors.remaining()) return null;
        RegionFileVersion version = RegionFileVersion.fromId(id & 127);
        if (version == null) throw new IOException("Unknown compression " + (id & 127) + " for chunk " + pos);
        InputStream payload = (id & 128) != 0
                ? Files.newInputStream(external(pos))
                : new ByteArrayInputStream(sectors.array(), 5, length - 1);
        return new DataInputStream(version.wrap(payload));
    }

    /** write: stores one frame for the chunk, in a new place, then frees the old one. */
    public synchronized void m_63654_(ChunkPos pos, ByteBuffer frame) throws IOException {
        load();
        int index = index(pos);
        int size = frame.remaining();
        int count = (size + SECTOR - 1) / SECTOR;
        ByteBuffer data = frame;
        if (count >= 256) {
            byte id = frame.get(frame.position() + 4);
            ByteBuffer payload = frame.duplicate().position(frame.position() + 5);
            Files.write(external(pos), java.util.Arrays.copyOfRange(payload.array(), payload.arrayOffset() + payload.position(),
                    payload.arrayOffset() + payload.limit()));
            data = ByteBuffer.allocate(5).putInt(1).put((byte) (id | 128)).flip();
            count = 1;
        } else {
            Files.deleteIfExists(external(pos));
        }
        int start = 2;
        while (used.nextSetBit(start) >= 0 && used.nextSetBit(start) < start + count) start = used.nextClearBit(used.nextSetBit(start));
        ByteBuffer padded = ByteBuffer.allocate(count * SECTOR).put(data).flip().limit(count * SECTOR);
        file.write(padded, (long) start * SECTOR);
        int old = header.getInt(index * 4);
        header.putInt(index * 4, start << 8 | count);
        header.putInt(SECTOR + index * 4, (int) (System.currentTimeMillis() / 1000));
        file.write(ByteBuffer.wrap(header.array(), index * 4, 4), index * 4L);
        file.write(ByteBuffer.wrap(header.array(), SECTOR + index * 4, 4), SECTOR + index * 4L);
        used.set(start, start + count);
        if (old != 0) used.clear(old >>> 8, (old >>> 8) + (old & 255));
    }

    public synchronized void flush() throws IOException {
        file.force(true);
    }

    @Override
    public synchronized void close() throws IOException {
        try {
            file.force(true);
        } finally {
            file.close();
        }
    }
}
