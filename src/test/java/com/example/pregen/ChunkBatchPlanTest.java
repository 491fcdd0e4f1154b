/*
 * Checks which chunks ChunkBatchPlan counts as inside a square or a circle, that its tiles cover
 * the area exactly once with no tile left empty, and how DynamicBatchPreGen.formatDuration reads a
 * time span. Each case traces actual block and chunk coordinates.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

class ChunkBatchPlanTest {
    @Test
    void aSquareTakesEveryChunkItTouchesAndACircleOnlyThoseWhoseMiddleIsInside() {
        // 64 blocks around 0, 0: blocks -32..31, chunks -2..1.
        ChunkBatchPlan square = new ChunkBatchPlan(64, ChunkBatchPlan.Shape.SQUARE, 0, 0, 512);
        ChunkBatchPlan circle = new ChunkBatchPlan(64, ChunkBatchPlan.Shape.CIRCLE, 0, 0, 512);
        assertTrue(square.containsChunk(-2, -2) && square.containsChunk(1, 1));
        assertFalse(square.containsChunk(2, 0) || square.containsChunk(-3, 0));
        // Middles (24, 8) and (-24, 8) lie within 32 blocks; (24, 24) does not.
        assertTrue(circle.containsChunk(1, 0) && circle.containsChunk(-2, 0));
        assertFalse(circle.containsChunk(1, 1) || circle.containsChunk(-2, -2) || circle.containsChunk(2, 0));
        // The square is 4 by 4 chunks, 16; the circle loses the four corner chunks, whose middles
        // lie about 33.9 blocks out, leaving 12.
        assertEquals(List.of(16, 12), List.of(square.totalChunks(), circle.totalChunks()));
        // An odd center: 200 blocks around 8 cover blocks -92..107, chunks -6..6.
        ChunkBatchPlan offset = new ChunkBatchPlan(200, ChunkBatchPlan.Shape.SQUARE, 8, 8, 512);
        // Block -92 lies in chunk -6 (blocks -96..-81) and block 107 in chunk 6, so the square
        // must reach both ends but not -7 or 7.
        assertTrue(offset.containsChunk(-6, 6));
        assertFalse(offset.containsChunk(-7, 0) || offset.containsChunk(7, 0));
    }

    @Test
    void tilesCoverACircleOnceAndLeaveOutTilesWithNoChunkOfIt() {
        // 1000 blocks around 37, -5 in tiles of 150 blocks, rounded up to 10 chunks.
        ChunkBatchPlan plan = new ChunkBatchPlan(1000, ChunkBatchPlan.Shape.CIRCLE, 37, -5, 150);
        Set<Long> covered = new HashSet<>();
        Set<Integer> sides = new HashSet<>();
        for (ChunkBatchPlan.Tile tile : plan.tiles()) {
            sides.add(tile.chunksX());
            sides.add(tile.chunksZ());
            int inside = 0;
            for (int x = tile.minChunkX(); x < tile.minChunkX() + tile.chunksX(); x++) {
                for (int z = tile.minChunkZ(); z < tile.minChunkZ() + tile.chunksZ(); z++) {
                    // add returns false for a chunk already seen, so a chunk in two tiles fails
                    // here.
                    assertTrue(covered.add(ChunkPos.m_45589_(x, z)), "covered twice");
                    if (plan.containsChunk(x, z)) inside++;
                }
            }
            // Each tile kept must hold at least one chunk of the circle.
            assertTrue(inside > 0, tile.toString());
        }
        int inArea = 0;
        // This window holds every chunk of the circle, so matching totalChunks shows it counts
        // exactly the contained chunks and that each is covered.
        for (int x = -40; x <= 40; x++) {
            for (int z = -40; z <= 40; z++) {
                if (plan.containsChunk(x, z)) {
                    inArea++;
                    assertTrue(covered.contains(ChunkPos.m_45589_(x, z)));
                }
            }
        }
        assertEquals(inArea, plan.totalChunks());
        // Chunks -29..33 by -32..30: 6 tiles of 10 and one of 3 a side, some corners holding no chunk of the circle.
        assertEquals(Set.of(10, 3), sides);
        // A full 7 by 7 grid would be 49 tiles; fewer shows that empty corner tiles were dropped.
        assertTrue(plan.tiles().size() < 49, "" + plan.tiles().size());
    }

    @Test
    void durationsReadInSecondsMinutesOrHours() {
        // A negative span reads as 0s, 59_999 ms truncates to 59s, and seconds gain a leading zero
        // once minutes appear.
        assertEquals(List.of("0s", "59s", "1m 00s", "2m 05s", "1h 02m 03s"), List.of(DynamicBatchPreGen.formatDuration(-5),
                DynamicBatchPreGen.formatDuration(59_999), DynamicBatchPreGen.formatDuration(60_000),
                DynamicBatchPreGen.formatDuration(125_000), DynamicBatchPreGen.formatDuration(3_723_000)));
    }
}
