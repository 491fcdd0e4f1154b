/*
 * Checks that the per-world progress file keeps done and early-saved chunks, the last run's
 * settings and its counters across a save and a reload, and only for the seed it was written with.
 * The first test writes through markDone, markEarly, setLastRun, setLastStopped and
 * countAutoResume, then reloads. The second builds an older NBT layout by hand and checks how load
 * reads it. The third checks that forget clears only the chunks a plan covers.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreGenSaveFileTest {
    /**
     * Lists every chunk from..to on both axes, inclusive, with x outer and z inner; square(-3, 3)
     * gives 7 × 7 = 49 positions.
     */
    static List<ChunkPos> square(int from, int to) {
        List<ChunkPos> chunks = new ArrayList<>();
        for (int x = from; x <= to; x++) for (int z = from; z <= to; z++) chunks.add(new ChunkPos(x, z));
        return chunks;
    }

    @Test
    void progressAndTheLastRunSurviveASaveUnderTheSameSeedOnly(@TempDir Path dir) throws Exception {
        // The file lies in a data folder that does not exist yet, so the reload further down only
        // passes if save writes into a folder that was missing.
        Path file = dir.resolve("data").resolve(PreGenSaveFile.FILE_NAME);
        PreGenSaveFile save = PreGenSaveFile.load(file, 42);
        assertFalse(save.seedChanged() || save.hasLastRun());
        List<ChunkPos> fullRegion = new ArrayList<>();
        // 32 × 32 = 1024 chunks, x 32..63 and z 0..31, a block aligned to multiples of 32.
        for (int x = 32; x < 64; x++) for (int z = 0; z < 32; z++) fullRegion.add(new ChunkPos(x, z));
        save.markDone(fullRegion);
        // (-1, -1), (33, -1) and (0, 0) lie outside the 1024 just marked, so the done count
        // becomes 1024 + 3 = 1027.
        save.markDone(List.of(new ChunkPos(-1, -1), new ChunkPos(33, -1), new ChunkPos(0, 0)));
        save.markEarly(List.of(new ChunkPos(5, 5)));
        save.setLastRun(1500, 10, -20, ChunkBatchPlan.Shape.CIRCLE, false);
        save.setLastStopped(true);
        save.countAutoResume();
        save.countAutoResume();
        save.save();

        PreGenSaveFile read = PreGenSaveFile.load(file, 42);
        assertEquals(1027, read.doneChunks());
        assertTrue(read.isDone(-1, -1) && read.isDone(33, -1) && read.isDone(0, 0) && read.isDone(63, 31));
        // Neighbours of marked chunks stay unset, and (5, 5) was only marked early, which neither
        // makes it done nor adds to the count.
        assertFalse(read.isDone(-1, 0) || read.isDone(0, -1) || read.isDone(64, 0) || read.isDone(5, 5));
        assertTrue(read.savedEarly(5, 5));
        assertFalse(read.savedEarly(0, 0));
        // In order: size, center x, center z, shape, completed, stopped, and 2 from the two
        // countAutoResume calls.
        assertEquals(List.of(1500, 10, -20, ChunkBatchPlan.Shape.CIRCLE, false, true, 2), List.of(read.lastSizeBlocks(),
                read.lastCenterX(), read.lastCenterZ(), read.lastShape(), read.lastCompleted(), read.lastStopped(),
                read.autoResumes()));
        // Two of the three keys are found done; (1, 1) was never marked.
        assertEquals(2, read.doneAmong(new long[] { 0L, ChunkPos.m_45589_(-1, -1), ChunkPos.m_45589_(1, 1) }).size());

        // The same file loaded with seed 43 flags the change and starts with no last run and no
        // done chunks.
        PreGenSaveFile otherSeed = PreGenSaveFile.load(file, 43);
        assertTrue(otherSeed.seedChanged());
        assertFalse(otherSeed.hasLastRun() || otherSeed.isDone(0, 0));
    }

    @Test
    void anOlderFileGivesItsSizeInThousandsAndSkipsMalformedRegions(@TempDir Path dir) throws Exception {
        // Builds a file by hand in an older layout: a seed, a partial list of regions, each with a
        // region key and a chunk bitset, and a last_run tag holding world_k and an unknown shape.
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("seed", 7);
        ListTag partial = new ListTag();
        // Two regions, each with bit 0 set: a 16-long bitset at key 0 and a 3-long one at the key
        // of (1, 1); only the 16-long one is read, so one chunk is done.
        for (long[] bits : new long[][] { new long[16], new long[3] }) {
            bits[0] = 1;
            CompoundTag region = new CompoundTag();
            region.m_128356_("region", bits.length == 16 ? 0 : ChunkPos.m_45589_(1, 1));
            region.m_128365_("chunks", new LongArrayTag(bits));
            partial.add(region);
        }
        tag.m_128365_("partial", partial);
        CompoundTag last = new CompoundTag();
        // world_k gives the size in thousands of blocks, so 2 is read back as 2000.
        last.m_128405_("world_k", 2);
        // An unknown shape name falls back to SQUARE.
        last.m_128359_("shape", "triangle");
        tag.m_128365_("last_run", last);
        Path file = dir.resolve(PreGenSaveFile.FILE_NAME);
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.m_128947_(tag, out);
        }

        PreGenSaveFile read = PreGenSaveFile.load(file, 7);
        assertEquals(1, read.doneChunks());
        assertTrue(read.isDone(0, 0));
        assertEquals(2000, read.lastSizeBlocks());
        assertEquals(ChunkBatchPlan.Shape.SQUARE, read.lastShape());
    }

    @Test
    void forgettingAPlanClearsOnlyItsChunksInBothMarkers(@TempDir Path dir) throws Exception {
        PreGenSaveFile save = PreGenSaveFile.load(dir.resolve(PreGenSaveFile.FILE_NAME), 1);
        save.markDone(square(-3, 3));
        save.markDone(List.of(new ChunkPos(40, 40)));
        save.markEarly(List.of(new ChunkPos(-1, 0), new ChunkPos(2, 2)));
        // 64 blocks around 0, 0: chunks -2..1 on both axes, across four regions.
        save.forget(new ChunkBatchPlan(64, ChunkBatchPlan.Shape.SQUARE, 0, 0, 512));

        // The 49 done chunks, minus the 16 the plan covers, plus (40, 40) outside it, give 34.
        assertEquals(49 - 16 + 1, save.doneChunks());
        for (ChunkPos pos : square(-3, 3)) {
            // A chunk is in the plan when both of its coordinates lie in -2..1; those must be
            // cleared and every other chunk kept.
            boolean inPlan = pos.f_45578_ >= -2 && pos.f_45578_ <= 1 && pos.f_45579_ >= -2 && pos.f_45579_ <= 1;
            assertEquals(!inPlan, save.isDone(pos.f_45578_, pos.f_45579_), pos.toString());
        }
        // The early mark at (2, 2) lies outside the plan and survives; the one at (-1, 0) lies
        // inside and is cleared.
        assertTrue(save.isDone(40, 40) && save.savedEarly(2, 2));
        assertFalse(save.savedEarly(-1, 0));
    }
}
