/*
 * Checks PreGenConfig in four ways: carrying an older settings file over, falling back to defaults
 * with warnings on bad values, rewriting one key with set, and sizing the batch to the heap. load
 * takes the directory, a core count and a warning sink. The core count is the fallback for threads
 * and the value of threads=max, capped at 128, so tests pass fixed numbers rather than the
 * machine's.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreGenConfigTest {
    /**
     * After a carry-over, each of these keys must appear exactly once in the file.
     */
    static final List<String> KEYS = List.of("ufp", "ufplink", "ufpmanager", "batch_size", "threads",
            "resume_after_restart", "parallel_steps", "parallel_features", "release_memory_each_batch",
            "skip_existing_chunks", "depth", "terrain_pipeline");

    @Test
    void anOlderFileIsCarriedOverKeepingItsValuesAndGainsTheMissingSections(@TempDir Path dir) throws Exception {
        // With both older names present, only the .conf file is carried over.
        Files.writeString(dir.resolve("inmemory-pregen.conf"), "# mine\nbatch_size=2000\nthreads=3\n");
        Files.writeString(dir.resolve("inmemory-pregen.properties"), "batch_size=700\n");
        List<String> warnings = new ArrayList<>();
        PreGenConfig config = PreGenConfig.load(dir, 500, warnings::add);

        // An explicit threads=3 is kept and is not marked as coming from the core count.
        assertEquals(List.of(2000, 3, false), List.of(config.batchSizeBlocks, config.threads, config.threadsFromCpuCount));
        assertEquals(List.of(), warnings);
        assertFalse(Files.exists(dir.resolve("inmemory-pregen.conf")));
        assertTrue(Files.exists(dir.resolve("inmemory-pregen.properties")), "only the first older file moves");
        String text = Files.readString(dir.resolve(PreGenConfig.FILE_NAME));
        assertTrue(text.startsWith("# mine\nbatch_size=2000\nthreads=3\n"), text);
        for (String key : KEYS) {
            // Splitting on newline + key + '=' with limit -1 counts the lines starting with that
            // key; the first line, "# mine", is never one of them.
            int lines = text.split("\n" + key + "=", -1).length - 1;
            assertEquals(1, lines, key);
        }
        // A second load appends nothing, and threads=max follows the cores up to 128.
        Files.writeString(dir.resolve(PreGenConfig.FILE_NAME), text.replace("threads=3", "threads=max"));
        config = PreGenConfig.load(dir, 500, warnings::add);
        // 500 cores are capped at 128 threads.
        assertEquals(List.of(128, true), List.of(config.threads, config.threadsFromCpuCount));
        // The second load leaves the file exactly as written.
        assertEquals(text.replace("threads=3", "threads=max"), Files.readString(dir.resolve(PreGenConfig.FILE_NAME)));
    }

    @Test
    void everyValueThatDoesNotParseFallsBackToItsDefaultWithAWarning(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve(PreGenConfig.FILE_NAME), String.join("\n", "batch_size=abc", "threads=0",
                "resume_after_restart=yes", "parallel_features=sometimes", "terrain_pipeline=fast", "depth=deep",
                "ufplink=maybe", "skip_existing_chunks=FALSE", "ufp= OFF ", ""));
        List<String> warnings = new ArrayList<>();
        PreGenConfig config = PreGenConfig.load(dir, 6, warnings::add);

        assertEquals(7, warnings.size(), warnings.toString());
        // threads=0 is refused and falls back to the 6 cores passed in.
        assertEquals(List.of(1000, 6, true, true), List.of(config.batchSizeBlocks, config.threads,
                config.threadsFromCpuCount, config.resumeAfterRestart));
        assertFalse(config.alwaysParallelFeatures || config.linkOn || config.skipExistingChunks || config.ufpOn);
        assertEquals(PreGenConfig.TerrainPipeline.AUTO, config.terrainPipeline);
        assertEquals(PreGenConfig.Depth.FULL, config.depth);

        // 511 is one below the 512 floor, so it is refused and the default 1000 is used.
        Files.writeString(dir.resolve(PreGenConfig.FILE_NAME), "batch_size=511\n");
        warnings.clear();
        assertEquals(1000, PreGenConfig.load(dir, 6, warnings::add).batchSizeBlocks);
        assertTrue(warnings.get(0).contains("outside 512..10000"), warnings.toString());
    }

    @Test
    void setRewritesEveryLineOfOneKeyAndLeavesTheRestAsWritten(@TempDir Path dir) throws Exception {
        Path file = dir.resolve(PreGenConfig.FILE_NAME);
        PreGenConfig.load(dir, 4, msg -> {});
        // The edits use a colon separator, spaces around the separator, mixed-case values and a
        // '!' comment line, all of which Properties syntax allows.
        String text = Files.readString(file).replace("depth=full", "  depth : features")
                .replace("terrain_pipeline=auto", "terrain_pipeline = Vanilla\nbatch_size=600\n! batch_size=700")
                .replace("parallel_features=auto", "parallel_features=ALWAYS");
        Files.writeString(file, text);
        PreGenConfig config = PreGenConfig.load(dir, 4, msg -> {});
        assertEquals(PreGenConfig.Depth.FEATURES, config.depth);
        assertEquals(PreGenConfig.TerrainPipeline.VANILLA, config.terrainPipeline);
        assertTrue(config.alwaysParallelFeatures);
        // The default file's batch_size=1000 comes earlier, so, as in Properties, the later
        // batch_size=600 wins.
        assertEquals(600, config.batchSizeBlocks);

        PreGenConfig.set(dir, "depth", "terrain");
        PreGenConfig.set(dir, "batch_size", "2000");
        // set rewrites each line of the key as plain key=value, including both batch_size lines,
        // and leaves the '!' comment and everything else as written.
        String expected = text.replace("  depth : features", "depth=terrain").replace("batch_size=1000", "batch_size=2000")
                .replace("batch_size=600", "batch_size=2000");
        assertEquals(expected, Files.readString(file));
        config = PreGenConfig.load(dir, 4, msg -> {});
        assertEquals(List.of(PreGenConfig.Depth.TERRAIN, 2000), List.of(config.depth, config.batchSizeBlocks));
    }

    @Test
    void theBatchShrinksByQuartersToFitTheHeapButNotBelowTheFloor() {
        long batch1000 = PreGenConfig.heapForBatch(1000);
        // When the heap equals exactly what a batch needs it is kept; one byte less steps down a
        // quarter, 1000 to 750, and 750 steps to 562 (562.5 truncated).
        assertEquals(81L * 81 * 307200, batch1000);
        assertEquals(1000, PreGenConfig.fitBatchToHeap(1000, batch1000));
        assertEquals(750, PreGenConfig.fitBatchToHeap(1000, batch1000 - 1));
        assertEquals(562, PreGenConfig.fitBatchToHeap(1000, PreGenConfig.heapForBatch(562)));
        // With no heap at all the batch stops at the 256 floor, and a batch already below it, 200,
        // stays as is.
        assertEquals(256, PreGenConfig.fitBatchToHeap(1000, 0));
        assertEquals(200, PreGenConfig.fitBatchToHeap(200, 0));
        // Overlap needs room for two batches: exactly twice the single-batch heap fits, one byte
        // less does not.
        assertTrue(PreGenConfig.overlapFits(1000, 2 * batch1000));
        assertFalse(PreGenConfig.overlapFits(1000, 2 * batch1000 - 1));
    }
}
