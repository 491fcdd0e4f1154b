/*
 * Checks the frame format and hash that WorldChunkIO produces, and how writeFrames treats chunks
 * that are already stored. Frames from encode are written to a temporary folder through an
 * IOWorker and read back with load.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.*;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldChunkIOTest {
    /**
     * A small tag whose marker is the only thing that sets otherwise equal tags apart.
     */
    static CompoundTag tag(String marker) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("marker", marker);
        tag.m_128405_("xPos", 3);
        return tag;
    }

    @Test
    void aFrameIsItsLengthADeflateByteAndTheTagAndEqualTagsHashAlike() throws Exception {
        byte[] frame = WorldChunkIO.encode(tag("a"));
        // The first four bytes hold the length of everything after them.
        assertEquals(frame.length - 4, ByteBuffer.wrap(frame).getInt());
        // Byte 4 holds the value 2, and the bytes after it inflate back to the tag.
        assertEquals(2, frame[4]);
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(
                new ByteArrayInputStream(frame, 5, frame.length - 5)))) {
            assertEquals(tag("a"), NbtIo.m_128928_(in));
        }
        assertEquals(WorldChunkIO.hash(tag("a")), WorldChunkIO.hash(tag("a")));
        assertNotEquals(WorldChunkIO.hash(tag("a")), WorldChunkIO.hash(tag("b")));
        // The hash is 64 characters long, the same for equal tags and different for tags that
        // differ.
        assertEquals(64, WorldChunkIO.hash(tag("a")).length());
    }

    @Test
    void framesStoredThroughAWorkerAreDecodedAndSkipStoredLeavesStoredOnes(@TempDir Path folder) throws Exception {
        try (IOWorker worker = new IOWorker(folder, false, "test")) {
            WorldChunkIO io = new WorldChunkIO(worker);
            long stored = ChunkPos.m_45589_(-1, 40), fresh = ChunkPos.m_45589_(2, 2);
            // stored is written through the worker before any frames are.
            worker.m_63538_(new ChunkPos(stored), tag("old")).join();
            List<PregenWorlds.ChunkWrite> writes = List.of(new PregenWorlds.ChunkWrite(stored, WorldChunkIO.encode(tag("new"))),
                    new PregenWorlds.ChunkWrite(fresh, WorldChunkIO.encode(tag("fresh"))));

            // SKIP_STORED writes only fresh, reports stored as left with the reason "already
            // stored", and leaves the old tag in place.
            PregenWorlds.WriteResult skip = io.writeFrames(writes, PregenWorlds.WriteRule.SKIP_STORED, false);
            assertArrayEquals(new long[] { fresh }, skip.written());
            assertEquals(Map.of(stored, "already stored"), skip.left());
            assertEquals(tag("fresh"), io.load(fresh).join().orElseThrow());
            assertEquals(tag("old"), io.load(stored).join().orElseThrow());

            // REPLACE_STORED writes both frames, so old is replaced by new.
            assertEquals(2, io.writeFrames(writes, PregenWorlds.WriteRule.REPLACE_STORED, false).written().length);
            assertEquals(tag("new"), io.load(stored).join().orElseThrow());
        }
    }
}
