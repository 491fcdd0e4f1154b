/*
 * Starts the server through Forge three times on one world folder to check how runs behave across
 * restarts. The first start checks the API's mod version, the three switch replies and the keys in
 * the config file, then begins a run with resume_after_restart on and stops the server during the
 * first tile. The second start must finish that run by itself. A run ended with /pregen stop
 * before a restart must instead stay idle, with its done chunks still in storage. The listener and
 * queue come from PregenCommandTest, so every run end is awaited the same way.
 */
package com.example.pregen;

import static com.example.pregen.PregenCommandTest.awaitFinish;
import static com.example.pregen.PregenCommandTest.startFirstTile;
import static com.example.pregen.PregenCommandTest.stored;
import static org.junit.jupiter.api.Assertions.*;

import io.github.pongsapat3791.ultrafastpregen.api.PregenStatus;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.server.Servers;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod as Forge starts it, and runs across server restarts on one world folder. */
class ServerStartTest {
    /**
     * Static, so every server start in the test reuses the same world folder.
     */
    @TempDir
    static Path world;

    @Test
    void theModStartsThroughForgeAndOnlyARunCutShortByAServerStopResumesByItself() throws Exception {
        PregenApiImpl.INSTANCE.addListener(PregenCommandTest.LISTENER);
        // Drops any status another class may have left in the shared queue.
        PregenCommandTest.FINISHED.clear();
        Main.Console console = Servers.start(world);
        try {
            assertEquals("1.0.0", UltraFastPregenApi.get().orElseThrow().modVersion());
            assertTrue(console.run("pregen").contains(
                    "Ultra Fast Pregen: on | Ultra Fast Pregen Link: off | Ultra Fast Pregen Manager: off."));
            assertTrue(console.run("ufplink").contains("Ultra Fast Pregen Link is off. Turn it on with /pregen ufplink on."));
            assertTrue(console.run("ufpmanager").contains("Ultra Fast Pregen Manager is off."));
            // Each key must start a line of the config file, followed by =.
            String config = Files.readString(FMLPaths.CONFIGDIR.get().resolve("ultrafastpregen.conf"));
            for (String key : List.of("ufp", "ufplink", "ufpmanager", "batch_size", "threads", "resume_after_restart",
                    "parallel_steps", "parallel_features", "release_memory_each_batch", "skip_existing_chunks", "depth",
                    "terrain_pipeline")) {
                assertTrue(config.contains("\n" + key + "="), key);
            }

            for (String command : List.of("world minecraft:overworld", "shape square", "set batch_size 512",
                    "set depth full", "set resume_after_restart true", "center 8 8", "radius 257")) {
                console.run("pregen " + command);
            }
            startFirstTile(console, "Started");
        } finally {
            console.stop();
        }
        // Stopping the server cuts the run short, and it reports STOPPED.
        assertEquals(PregenStatus.State.STOPPED, awaitFinish().state());
        console = Servers.start(world);
        try {
            // No command is sent: the run resumes on start and must end COMPLETED.
            PregenStatus resumed = awaitFinish();
            assertEquals(PregenStatus.State.COMPLETED, resumed.state());
            assertEquals(1089, stored(console, -17, 17, ChunkStatus.f_62326_));

            // A square of the same size around 3016, 3016 covers chunks 172..204, which are
            // checked below with one chunk of margin.
            console.run("pregen center 3016 3016");
            startFirstTile(console, "Started");
            console.run("pregen stop");
        } finally {
            console.stop();
        }
        // Stopped mid-run, it has fewer than the 1089 chunks of the square.
        PregenStatus stopped = awaitFinish();
        assertTrue(stopped.doneChunks() < 1089);
        console = Servers.start(world);
        try {
            // A run stopped by command does not resume on the next start.
            assertTrue(console.run("pregen status").contains("Status: Idle"));
            assertEquals(stopped.doneChunks(), stored(console, 171, 205, ChunkStatus.f_62326_));
        } finally {
            console.stop();
            PregenApiImpl.INSTANCE.removeListener(PregenCommandTest.LISTENER);
        }
    }
}
