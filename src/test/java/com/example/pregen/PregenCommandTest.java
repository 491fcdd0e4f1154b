/*
 * Drives /pregen through a real server console on a temporary world and checks the results both in
 * the replies and in the chunks found in storage. A shared listener queues each run's final status
 * in FINISHED, and awaitFinish blocks on that queue until a run ends. start registers the listener
 * and sets the world, shape, batch size, skipping and depth once for the whole class; tests that
 * change these settings restore them in finally blocks. The helpers count stored chunks at a given
 * status and look for pillars crossing a chunk seam, reading chunks from storage through
 * WorldChunkIO.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.*;

import io.github.pongsapat3791.ultrafastpregen.api.PregenListener;
import io.github.pongsapat3791.ultrafastpregen.api.PregenStatus;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Main;
import net.minecraft.server.Servers;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /pregen at the console, as a new user tries it. */
public class PregenCommandTest {
    /**
     * Filled by the listener from whichever thread ends a run; ServerStartTest uses this queue and
     * LISTENER as well.
     */
    public static final LinkedBlockingQueue<PregenStatus> FINISHED = new LinkedBlockingQueue<>();
    public static final PregenListener LISTENER = new PregenListener() {
        @Override
        public void onFinish(PregenStatus status) {
            FINISHED.add(status);
        }
    };
    /**
     * One server serves every test in the class, so settings and world contents carry over from
     * test to test.
     */
    private static Main.Console console;

    @BeforeAll
    static void start(@TempDir Path world) throws Exception {
        console = Servers.start(world);
        PregenApiImpl.INSTANCE.addListener(LISTENER);
        // Cleared after registering, so a status left by another class is not taken for the end of
        // this class's first run.
        FINISHED.clear();
        for (String command : List.of("world minecraft:overworld", "shape square", "set batch_size 512",
                "set skip_existing_chunks true", "set depth full")) {
            console.run("pregen " + command);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        PregenApiImpl.INSTANCE.removeListener(LISTENER);
        console.stop();
    }

    /** Runs the start command and returns the run's last status. */
    static PregenStatus run(Main.Console console, String command, String reply) throws InterruptedException {
        // Fails, naming the command, if the reply lacks the expected text, then blocks until the
        // run ends.
        assertTrue(console.run(command).contains(reply), command);
        return awaitFinish();
    }

    /** Starts a run and returns its status once the first tile is under way. */
    static String startFirstTile(Main.Console console, String reply) throws InterruptedException {
        assertTrue(console.run("pregen start").contains(reply));
        String status = console.run("pregen status");
        // Polls up to 200 times, 20 ms apart (about 4 seconds), for tile 1 to show, and returns
        // the last status even if it never shows.
        for (int i = 0; i < 200 && !status.contains("Current Tile: 1 "); i++) {
            Thread.sleep(20);
            status = console.run("pregen status");
        }
        return status;
    }

    public static PregenStatus awaitFinish() throws InterruptedException {
        // Waits at most 90 seconds; a null here means no run ended in that time.
        PregenStatus status = FINISHED.poll(90, TimeUnit.SECONDS);
        assertNotNull(status, "the run did not end");
        return status;
    }

    /** How many chunks from..to on both axes are stored at that status. */
    static int stored(Main.Console console, int from, int to, ChunkStatus status) {
        WorldChunkIO io = WorldChunkIO.forLevel(console.server.m_129783_());
        int count = 0;
        for (int x = from; x <= to; x++) {
            for (int z = from; z <= to; z++) {
                // A chunk missing from storage loads as null and is not counted.
                CompoundTag tag = io.load(ChunkPos.m_45589_(x, z)).join().orElse(null);
                if (tag != null && SeamWrites.storedStatus(tag) == status) count++;
            }
        }
        return count;
    }

    /** The stand-in's pillars on the east edge of chunks x = column, z from..to, and the caps they have in x + 1. */
    private static int[] pillarsAndCaps(Main.Console console, int column, int from, int to) {
        ServerLevel level = console.server.m_129783_();
        WorldChunkIO io = WorldChunkIO.forLevel(level);
        // Both level values are shifted right by 4 into section units, which finalFromStored and
        // at() index by.
        int min = level.m_141937_() >> 4, count = level.m_141928_() >> 4;
        BlockState grass = Blocks.f_50440_.m_49966_(), stone = Blocks.f_50069_.m_49966_();
        int[] found = new int[2];
        for (int z = from; z <= to; z++) {
            SeamWrites.Final west = SeamWrites.finalFromStored(io.load(ChunkPos.m_45589_(column, z)).join().orElseThrow(), min, count);
            SeamWrites.Final east = SeamWrites.finalFromStored(io.load(ChunkPos.m_45589_(column + 1, z)).join().orElseThrow(), min, count);
            // Starts one above the bottom, so y - 1 exists, and stops early enough that y + 2
            // stays inside the top section.
            for (int y = (min << 4) + 1; y < (min + count << 4) - 2; y++) {
                for (int local = 0; local < 16; local++) {
                    // A pillar is grass with three stone blocks above it in the west chunk's last
                    // column, local x 15.
                    if (at(west, min, 15, y - 1, local) == grass && at(west, min, 15, y, local) == stone
                            && at(west, min, 15, y + 1, local) == stone && at(west, min, 15, y + 2, local) == stone) {
                        found[0]++;
                        // Its cap counts when the east chunk has stone at local x 0, level with
                        // the pillar's top.
                        if (at(east, min, 0, y + 2, local) == stone) found[1]++;
                    }
                }
            }
        }
        return found;
    }

    private static BlockState at(SeamWrites.Final chunk, int min, int x, int y, int z) {
        // The section index is y >> 4 less the bottom section, and y & 15 is the height within
        // that section.
        return chunk.states()[(y >> 4) - min].m_63087_(x, y & 15, z);
    }

    @Test
    void aStartStoresItsSquareStopAndResumeFinishItWithTheWritesAcrossTheStopAndStoredChunksAreKept() throws Exception {
        console.run("pregen center 8 8");
        // 514 blocks around 8, 8: chunks -16..16, one tile of 32 chunks a side and three edge strips.
        assertTrue(console.run("pregen radius 257").contains("Next /pregen start generates a 514×514-block square."));
        String status = startFirstTile(console, "Started a 514×514-block square in minecraft:overworld"
                + " around [8, 8]: 4 tiles of 512 blocks, depth full.");
        // 33 × 33 = 1089 chunks make up the whole square.
        assertTrue(status.contains("Completed Tiles: 0 / 4") && status.contains(" / 1089 "), status);
        assertTrue(console.run("pregen start").contains("A pre-generation task is already running in minecraft:overworld."));
        assertTrue(console.run("pregen stop").contains("Task will stop after finishing current batch."));
        PregenStatus stopped = awaitFinish();
        assertEquals(PregenStatus.State.STOPPED, stopped.state());
        // A stop lets the current batch finish, so at least the first tile of 32 × 32 = 1024
        // chunks is done, but not the whole square.
        assertTrue(stopped.doneChunks() >= 1024 && stopped.doneChunks() < 1089, "" + stopped.doneChunks());
        // Every chunk the stopped status counts as done must be found in storage at the counted
        // status.
        assertEquals(stopped.doneChunks(), stored(console, -16, 16, ChunkStatus.f_62326_));
        assertTrue(console.run("pregen status").contains("Status: Idle"));

        PregenStatus resumed = run(console, "pregen resume", "Resumed a 514×514-block square");
        assertEquals(PregenStatus.State.COMPLETED, resumed.state());
        // Every chunk of the square is stored full, and none around it.
        assertEquals(1089, stored(console, -17, 17, ChunkStatus.f_62326_));
        // The caps the first tile's features put past its east edge outlive the stop.
        int[] pillars = pillarsAndCaps(console, 15, -16, 15);
        // At least one pillar must be found for the cap check to mean anything, and every pillar
        // needs its cap.
        assertTrue(pillars[0] > 0);
        assertEquals(pillars[0], pillars[1], "caps of " + pillars[0] + " pillars");

        // A chunk changed since is kept by a second start, and again once the save file is forgotten,
        // by a larger square whose later tiles hold stored chunks next to the first.
        WorldChunkIO io = WorldChunkIO.forLevel(console.server.m_129783_());
        // Loads the chunk at key 0, adds a marker and writes it back over the stored copy.
        CompoundTag marked = io.load(0).join().orElseThrow();
        marked.m_128359_("marker", "kept");
        io.writeFrames(List.of(new PregenWorlds.ChunkWrite(0, WorldChunkIO.encode(marked))),
                PregenWorlds.WriteRule.REPLACE_STORED, false);
        // A second start over the same square reports all 1089 chunks as done.
        assertEquals(1089, run(console, "pregen start", "Started").doneChunks());
        assertTrue(console.run("pregen reset").contains("Forgot Ultra Fast Pregen's progress in minecraft:overworld"));
        // reset deletes the save file, so a second reset finds none.
        assertFalse(Files.exists(PreGenSaveFile.fileFor(console.server.m_129783_())));
        assertTrue(console.run("pregen reset").contains("minecraft:overworld has no Ultra Fast Pregen save file."));
        // Radius 273 gives 546 blocks, chunks -17..17, 35 × 35 = 1225; the 1089 chunks already
        // stored count as kept.
        console.run("pregen radius 273");
        PregenStatus larger = run(console, "pregen start", "Started");
        assertEquals(1089, larger.keptChunks());
        assertEquals(1225, larger.doneChunks());
        // The marker survives the larger run, so the stored chunk was not written again.
        assertEquals("kept", io.load(0).join().orElseThrow().m_128461_("marker"));
    }

    @Test
    void aFullRunContinuesAFeaturesRunWithWhatAnEarlierTileWroteIntoIt() throws Exception {
        try {
            // Chunks x -184..-180, z -200..-196 at features, then a full square of chunks -216..-184
            // whose second tile continues column -184 next to the first tile's fresh column -185.
            console.run("pregen set depth features");
            console.run("pregen center -2904 -3160");
            console.run("pregen radius 40");
            // The features run covers 5 × 5 = 25 chunks.
            assertEquals(25, run(console, "pregen start", "Started").doneChunks());
            console.run("pregen set depth full");
            console.run("pregen center -3192 -3192");
            console.run("pregen radius 257");
            assertEquals(1089, run(console, "pregen start", "Started").doneChunks());
            // Pillars on the east edge of column -185 across z -200..-196 must have their caps in
            // column -184, which the full run continued from the features run.
            int[] pillars = pillarsAndCaps(console, -185, -200, -196);
            assertTrue(pillars[0] > 0);
            assertEquals(pillars[0], pillars[1], "caps of " + pillars[0] + " pillars");
        } finally {
            // Restores the depth that the rest of the class expects.
            console.run("pregen set depth full");
        }
    }

    @Test
    void aCircleAtDepthTerrainStoresCarvedChunksAndUfpOffRefusesAStart() throws Exception {
        console.run("pregen center 3000 3000");
        console.run("pregen radius 16");
        try {
            console.run("pregen shape circle");
            console.run("pregen set depth terrain");
            // Of chunks 186..188, the five whose middles lie within 16 blocks of the center.
            assertEquals(5, run(console, "pregen start", "a circle 32 blocks across").doneChunks());
            // All five are stored at the counted status, and no chunk in the ring around 186..188
            // is.
            assertEquals(5, stored(console, 185, 189, ChunkStatus.f_62320_));
            // With the switch off, start is refused with a hint on how to turn it back on.
            assertTrue(console.run("pregen ufp off").contains("Ultra Fast Pregen is now off."));
            assertTrue(console.run("pregen start").contains(
                    "Ultra Fast Pregen is off, so no run starts. Turn it on with /pregen ufp on."));
        } finally {
            // Restores the shape, depth and switch shared by the class.
            console.run("pregen shape square");
            console.run("pregen set depth full");
            console.run("pregen ufp on");
        }
    }
}
