/*
 * Tests /ufplink between this JVM's server and two more servers run as child processes on seeds 42
 * and 43, each given its own ufplink.conf with a free port. start launches the children, turns the
 * link on in all three and waits for each child's log to confirm it. The tests then run jobs
 * through the console, poll ufplink status for the result and read chunks back through
 * UltraFastPregenApi, and stop shuts everything down. The tests share the static console and here,
 * and one of them stops and replaces the console.
 */
package io.github.pongsapat3791.ultrafastpregen.link;

import static org.junit.jupiter.api.Assertions.*;

import com.example.pregen.PregenCommandTest;

import io.github.pongsapat3791.ultrafastpregen.api.PregenStatus;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.server.Servers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /ufplink: a separate world here; servers in other JVMs. */
class UfpLinkTest {
    /**
     * Slot 0 is the server on seed 42 and slot 1 the one on 43, with their link ports at the same
     * index in PORTS.
     */
    private static final Process[] OTHERS = new Process[2];
    private static final int[] PORTS = new int[2];
    private static Main.Console console;
    private static Path here;

    // ufplink.conf with a free port
    private static int conf(Path game) throws IOException {
        // Port 0 makes the OS pick a free port; the socket only serves to learn it and closes once
        // the file is written.
        try (ServerSocket free = new ServerSocket(0)) {
            Files.writeString(Files.createDirectories(game.resolve("config")).resolve("ufplink.conf"),
                    "port=" + free.getLocalPort() + "\nsecret=s3cret\n");
            return free.getLocalPort();
        }
    }

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Seeds 42 (as here) and 43, booting meanwhile.
        for (int i = 0; i < 2; i++) {
            Path game = dir.resolve("other" + i);
            PORTS[i] = conf(game);
            // A child JVM on the same class path, with its own game dir, world folder and seed,
            // logging to out.txt for the wait below.
            OTHERS[i] = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), "-Dgame.dir=" + game, "net.minecraft.server.Main",
                    game.resolve("world").toString(), "4" + (2 + i)).redirectErrorStream(true)
                    .redirectOutput(game.resolve("out.txt").toFile()).start();
            // Autoflush sends the command at once, while the child is still booting.
            new PrintStream(OTHERS[i].getOutputStream(), true).println("pregen ufplink on");
        }
        here = dir.resolve("here");
        console = Servers.start(here);
        // Uses the parent of this JVM's config dir, since conf adds config/ itself.
        conf(FMLPaths.CONFIGDIR.get().getParent());
        assertTrue(console.run("pregen ufplink on").contains("Link is now on."));
        // One counter serves both servers: 600 polls of 50 ms, about 30 s in all, and the failure
        // message is the log read so far.
        for (int i = 0, wait = 0; i < 2; i++) {
            Path out = dir.resolve("other" + i + "/out.txt");
            while (!Files.readString(out).contains("Link is now on.")) {
                assertTrue(wait++ < 600, Files.readString(out));
                Thread.sleep(50);
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        try {
            console.run("pregen ufplink off");
            console.stop();
        } finally {
            // In finally, so the children are stopped even if the console fails; each gets 15 s
            // after stop before it is killed.
            for (Process other : OTHERS) {
                if (other == null) continue;
                new PrintStream(other.getOutputStream(), true).println("stop");
                if (!other.waitFor(15, java.util.concurrent.TimeUnit.SECONDS)) other.destroyForcibly().waitFor();
            }
        }
    }

    // the status once the job ended
    private static String job(String arguments) throws InterruptedException {
        console.run("ufplink " + arguments);
        String status = "";
        // Up to 600 polls of 50 ms; the last status read is returned even if no job ended.
        for (int i = 0; i < 600 && !status.contains("Last job: "); i++) {
            Thread.sleep(50);
            status = console.run("ufplink status");
        }
        return status;
    }

    /**
     * The summary a job prints; entities and non-matching chunks are 0 in every test here.
     */
    private static String done(int written, int left) {
        return "Done. " + written + " chunks written (0 with entities), " + left
                + " left as they were (held or already stored), 0 not matching";
    }

    // of chunks from..from + 5 on both axes
    private static long full(int from) throws IOException {
        long[] area = new long[36];
        // x = from + i % 6, z = from + i / 6.
        for (int i = 0; i < 36; i++) area[i] = ChunkPos.m_45589_(from + i % 6, from + i / 6);
        return UltraFastPregenApi.get().orElseThrow().worlds().readChunks("minecraft:overworld", area).stream()
                .filter(chunk -> chunk.fullyGenerated()).count();
    }

    @Test
    void aSeparateWorldFillsTheAreaButNotAHeldChunkAndCloses() throws Exception {
        // Chunks 62..63 stored; 62,62 and 63,63 marked; 62,62 held (a player there).
        assertTrue(job("pregen minecraft:overworld 1008 1008 16").contains(done(4, 0)));
        var cache = console.server.m_129783_().m_7726_();
        var io = cache.f_8325_.m_196982_();
        // Tags the two diagonal chunks in storage so the next job can be seen to leave them alone.
        for (int xz = 62; xz < 64; xz++) {
            var marked = io.m_156587_(new ChunkPos(xz, xz)).join().orElseThrow();
            marked.m_128359_("marker", "kept");
            io.m_63538_(new ChunkPos(xz, xz), marked).join();
        }
        console.server.m_18691_(() -> cache.m_7587_(62, 62, ChunkStatus.f_62326_, true)).join();

        // Radius 24 around block 1008 spans chunks 61..64, 16 chunks: 12 new ones are written and
        // the 4 already stored are left.
        assertTrue(job("pregen minecraft:overworld 1008 1008 24").contains(done(12, 4)));
        assertEquals(16, full(60)); // chunks 61..64, none around them
        for (int xz = 62; xz < 64; xz++) {
            assertEquals("kept", io.m_156587_(new ChunkPos(xz, xz)).join().orElseThrow().m_128461_("marker"));
        }
        assertEquals(List.of("minecraft:overworld", "minecraft:the_nether"),
                UltraFastPregenApi.get().orElseThrow().worlds().dimensions());
    }

    @Test
    void aServerStopEndsTheRunBeforeTheSeparateWorldClosesSoTheNextJobCopiesTheWholeArea() throws Exception {
        // Chunks -272..-240, two tiles a side.
        console.run("pregen set batch_size 512");
        String area = "pregen minecraft:overworld -4088 -4088 264";
        PregenCommandTest.FINISHED.clear();
        UltraFastPregenApi.get().orElseThrow().addListener(PregenCommandTest.LISTENER);
        try {
            console.run("ufplink " + area);
            // 1024 is two batches of 512; the server is stopped there, mid-run.
            for (int i = 0; i < 600 && !console.run("ufplink status").contains("(1024 of 1089 chunks)"); i++) Thread.sleep(50);
            console.stop();
            assertEquals(PregenStatus.State.STOPPED, PregenCommandTest.awaitFinish().state());
        } finally {
            UltraFastPregenApi.get().orElseThrow().removeListener(PregenCommandTest.LISTENER);
            // A fresh console on the same world, so the next job and stop still have a server.
            console = Servers.start(here);
        }
        // All 1089 = 33 × 33 chunks are written and none are left as they were, so the stopped run
        // stored no chunk of the area.
        assertTrue(job(area).contains(done(1089, 0)));
    }

    @Test
    void anotherServerFillsTheAreaOnTheSameSeedAndWithTheSecretOnly() throws Exception {
        String area = " minecraft:overworld 2000 2000 16";
        // Seed 42 matches this world, so chunks 124..125 on both axes come back full.
        assertTrue(job("remote 127.0.0.1:" + PORTS[0] + " s3cret" + area).contains(done(4, 0)));
        assertEquals(4, full(122));
        // The seed 43 server is refused, and the mismatch is named.
        String refused = job("remote 127.0.0.1:" + PORTS[1] + " s3cret" + area);
        assertTrue(refused.contains("do not generate alike: ") && refused.contains("seed (here 42, there 43)"),
                refused);
        assertTrue(job("remote 127.0.0.1:" + PORTS[0] + " wrong" + area).contains(
                "Ended: 127.0.0.1:" + PORTS[0] + " refused: Wrong secret."));
    }
}
