/*
 * Uses the pregen API from outside its package, on one server shared by both tests. The listener
 * records every start, progress and saved chunk and queues each finished status; run starts a
 * request and blocks on that queue until the run ends. The first test checks the order of events
 * and the refusal of an unknown dimension. The second opens a separate world and fills it, copies
 * its stored chunks into the overworld with dry and real writes, and shows that held and already
 * stored chunks are left. stop removes the listener and checks that starting after the server
 * stops is refused.
 */
package othermod;

import static org.junit.jupiter.api.Assertions.*;

import io.github.pongsapat3791.ultrafastpregen.api.PregenApi;
import io.github.pongsapat3791.ultrafastpregen.api.PregenListener;
import io.github.pongsapat3791.ultrafastpregen.api.PregenRequest;
import io.github.pongsapat3791.ultrafastpregen.api.PregenStatus;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.StartResult;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.Main;
import net.minecraft.server.Servers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Another mod, written against the API package alone, on the stand-in server. */
class PregenApiUseTest {
    /**
     * Written by the listener and read by the tests, hence the concurrent collections.
     */
    private static final List<String> HEARD = new CopyOnWriteArrayList<>();
    private static final Set<Long> SAVED = ConcurrentHashMap.newKeySet();
    private static final BlockingQueue<PregenStatus> FINISHED = new LinkedBlockingQueue<>();
    private static final PregenListener LISTENER = new PregenListener() {
        @Override
        public void onStart(PregenStatus status) {
            // Matched word for word against the first test's expected list.
            HEARD.add("start " + status.state() + " " + status.request().dimension() + " " + status.totalChunks());
        }

        @Override
        public void onProgress(PregenStatus status) {
            HEARD.add("progress " + status.doneChunks());
        }

        @Override
        public void onChunksSaved(String dimension, long[] chunks) {
            // A set, so a chunk reported twice counts once.
            for (long chunk : chunks) SAVED.add(chunk);
        }

        @Override
        public void onFinish(PregenStatus status) {
            // Queued for run, which takes one status per run.
            FINISHED.add(status);
        }
    };
    private static Main.Console console;
    private static PregenApi api;

    @BeforeAll
    static void start(@TempDir Path world) throws Exception {
        console = Servers.start(world);
        api = UltraFastPregenApi.get().orElseThrow();
        api.addListener(LISTENER);
    }

    @AfterAll
    static void stop() throws Exception {
        api.removeListener(LISTENER);
        console.stop();
        // With the server stopped, the API still answers and refuses with a message.
        assertEquals("No server is running.", api.start(PregenRequest.square("minecraft:overworld", 0, 0, 16)).message());
    }

    /** Starts the run and returns its last status. */
    private static PregenStatus run(PregenRequest request) throws InterruptedException {
        StartResult result = api.start(request);
        assertTrue(result.started(), result.message());
        // Blocks for up to 90 s; null means no end was heard.
        PregenStatus status = FINISHED.poll(90, TimeUnit.SECONDS);
        assertNotNull(status, "the run did not end");
        return status;
    }

    private static long[] chunks(int from, int to) {
        // Every chunk from..to inclusive on both axes, x outer and z inner: chunks(62, 63) gives
        // 62,62, 62,63, 63,62 and then 63,63.
        return java.util.stream.IntStream.rangeClosed(from, to).boxed()
                .flatMapToLong(x -> java.util.stream.IntStream.rangeClosed(from, to).mapToLong(z -> ChunkPos.m_45589_(x, z)))
                .toArray();
    }

    /** The message of the failure, as thrown or as the cause the server thread's future wraps. */
    private static String failure(Class<? extends RuntimeException> type, Executable call) {
        Throwable thrown = assertThrows(RuntimeException.class, call);
        // Only one level of CompletionException is unwrapped.
        thrown = thrown instanceof CompletionException ? thrown.getCause() : thrown;
        assertInstanceOf(type, thrown);
        return thrown.getMessage();
    }

    @Test
    void aRunStartedThroughTheApiIsHeardAndAnUnknownDimensionIsRefused() throws Exception {
        assertEquals(2, api.apiVersion());
        assertEquals("1.0.0", api.modVersion());
        HEARD.clear();
        SAVED.clear();
        // 32 blocks around 0, 0 in tiles of one chunk: chunks -1..0, four tiles.
        PregenStatus end = run(new PregenRequest("minecraft:overworld", PregenRequest.Shape.SQUARE, 0, 0, 16, 16, false));
        // One progress event per tile: four tiles give 1 to 4 after the start.
        assertEquals(List.of("start RUNNING minecraft:overworld 4", "progress 1", "progress 2", "progress 3", "progress 4"), HEARD);
        assertEquals(Set.of(ChunkPos.m_45589_(-1, -1), ChunkPos.m_45589_(-1, 0), ChunkPos.m_45589_(0, -1), 0L), SAVED);
        assertEquals(PregenStatus.State.COMPLETED, end.state());
        // Once complete, progress is 1.0 and remainingMillis is -1.
        assertEquals(List.of(16, 4, 4, 1.0, -1L), List.of(end.request().radius(), end.totalChunks(), end.doneChunks(),
                end.progress(), end.remainingMillis()));

        StartResult refused = api.start(PregenRequest.square("minecraft:nowhere", 0, 0, 16));
        assertFalse(refused.started());
        assertEquals("Dimension minecraft:nowhere is not loaded.", refused.message());
    }

    @Test
    void chunksPregeneratedInASeparateWorldAreCopiedIntoTheOverworldButNotOverAHeldChunk() throws Exception {
        PregenWorlds worlds = api.worlds();
        assertEquals(List.of("minecraft:overworld", "minecraft:the_nether"), worlds.dimensions());
        // The overworld lives in the world folder itself, and the nether lives in DIM-1 under it.
        assertEquals(worlds.worldFolder(), worlds.dimensionFolder("minecraft:overworld"));
        assertEquals(worlds.worldFolder().resolve("DIM-1"), worlds.dimensionFolder("minecraft:the_nether"));
        // facts gives equal values on each call.
        assertEquals(worlds.facts(), worlds.facts());

        // Returns the new world's dimension id, which every later call on it uses.
        String copy = worlds.openSeparateWorld("minecraft:overworld", "othermod:copy");
        assertTrue(worlds.dimensions().contains(copy));
        assertEquals(worlds.worldFolder().resolve("dimensions/othermod/copy"), worlds.separateWorldFolder("minecraft:overworld", copy));
        assertEquals("The world othermod:copy is open.",
                failure(IllegalStateException.class, () -> worlds.openSeparateWorld("minecraft:overworld", copy)));
        assertEquals("Dimension minecraft:nowhere is not loaded.",
                failure(IllegalArgumentException.class, () -> worlds.readChunks("minecraft:nowhere", new long[] { 0 })));

        // Chunks 62..63 on both axes.
        assertEquals(4, run(PregenRequest.square(copy, 1008, 1008, 16)).doneChunks());
        // Blocks 1008 ± 16 are chunks 62..63.
        long[] area = chunks(62, 63);
        List<PregenWorlds.StoredChunk> made = worlds.readChunks(copy, area);
        assertEquals(4, made.size());
        assertTrue(made.stream().allMatch(PregenWorlds.StoredChunk::fullyGenerated));
        // Each stored chunk becomes a write of its chunk and frame.
        List<PregenWorlds.ChunkWrite> writes = made.stream().map(c -> new PregenWorlds.ChunkWrite(c.chunk(), c.frame())).toList();

        String overworld = "minecraft:overworld";
        // Dry run (last argument true): four writes are reported, yet the overworld stays empty,
        // as the read after it shows.
        PregenWorlds.WriteResult dry = worlds.writeChunks(overworld, PregenWorlds.Store.CHUNKS, writes, PregenWorlds.WriteRule.SKIP_STORED, true);
        assertEquals(4, dry.written().length);
        assertEquals(List.of(), worlds.readChunks(overworld, area));
        assertEquals(4, worlds.writeChunks(overworld, PregenWorlds.Store.CHUNKS, writes, PregenWorlds.WriteRule.SKIP_STORED, false).written().length);
        // The same hashes in the same area order: the copies match what the separate world made.
        assertEquals(made.stream().map(PregenWorlds.StoredChunk::hash).toList(),
                worlds.readChunks(overworld, area).stream().map(PregenWorlds.StoredChunk::hash).toList());

        // A player comes: the server holds chunk 62, 62.
        console.server.m_18691_(() -> console.server.m_129783_().m_7726_().m_7587_(62, 62, ChunkStatus.f_62326_, true)).join();
        long held = ChunkPos.m_45589_(62, 62);
        // Of the four area chunks, only 62, 62 is held.
        assertArrayEquals(new long[] { held }, worlds.heldChunks(overworld, area));
        // Even REPLACE_STORED leaves the held chunk, giving its reason in left, and writes the
        // other three.
        PregenWorlds.WriteResult replaced = worlds.writeChunks(overworld, PregenWorlds.Store.CHUNKS, writes, PregenWorlds.WriteRule.REPLACE_STORED, false);
        assertEquals(Map.of(held, "held by the server"), replaced.left());
        assertEquals(3, replaced.written().length);
        // area[3] is chunk 63, 63, written above, so SKIP_STORED leaves it as already stored.
        assertEquals("already stored", worlds.writeChunks(overworld, PregenWorlds.Store.CHUNKS, writes,
                PregenWorlds.WriteRule.SKIP_STORED, true).left().get(area[3]));

        worlds.closeSeparateWorld(copy);
        // Closing removes the world from the dimension list.
        assertFalse(worlds.dimensions().contains(copy));
    }
}
