/*
 * Tests SeamWrites, which handles block writes aimed at other chunks: routing them, holding them,
 * replaying them into saved chunk NBT, and merging light. The first test routes writes against a
 * plan, using an in-memory SeamWrites. The second builds a real chunk on a started server,
 * serialises it, and replays writes into the tag. The third passes hand-made light layers to
 * putLight.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.*;

import com.example.pregen.SeamWrites.Write;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.Main;
import net.minecraft.server.Servers;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeamWritesTest {
    static final BlockState AIR = Blocks.f_50016_.m_49966_();
    static final BlockState STONE = Blocks.f_50069_.m_49966_();
    static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    static final BlockState GLOW = Blocks.f_50141_.m_49966_();

    @Test
    void writesGoBackIntoWrittenChunksWaitForLaterOnesAndAreDroppedWhereNothingTakesThem() {
        // 64 blocks around 0, 0: chunks -2..1.
        ChunkBatchPlan plan = new ChunkBatchPlan(64, ChunkBatchPlan.Shape.SQUARE, 0, 0, 16);
        SeamWrites seams = new SeamWrites();
        long written = ChunkPos.m_45589_(0, 0), handled = ChunkPos.m_45589_(1, 0), later = ChunkPos.m_45589_(-1, -1);
        long outside = ChunkPos.m_45589_(5, 5), held = ChunkPos.m_45589_(6, 6);
        // written is marked with true and handled with false; below, writes routed to written are
        // returned, while those routed to handled are dropped.
        seams.markHandled(written, true);
        seams.markHandled(handled, false);
        PalettedContainer<BlockState> kept = new PalettedContainer<>(Block.f_49791_, AIR, PalettedContainer.Strategy.f_188137_);
        @SuppressWarnings("unchecked")
        PalettedContainer<BlockState>[] states = new PalettedContainer[] { kept };
        // written keeps its final states, one section of air at index 0, so writes routed to it
        // are applied to that copy.
        seams.keepFinal(written, new SeamWrites.Final(states, Map.of(), new ArrayList<>()), 0);
        // A Write holds x, y, z, the expected state, the replacement and a block entity: lands
        // expects the AIR it finds, while stale expects DIRT where there is AIR.
        Write lands = new Write(1, 5, 2, AIR, STONE, null);
        Write stale = new Write(3, 5, 4, DIRT, STONE, null);

        // written gets both writes back and handled drops its write; later, inside the plan, and
        // outside, beyond it, both keep theirs pending; held is dropped because the predicate
        // accepts it.
        Map<Long, List<Write>> back = seams.route(Map.of(written, List.of(lands, stale), handled, List.of(lands),
                later, List.of(lands), outside, List.of(stale), held, List.of(stale)), plan, chunk -> chunk == held);
        assertEquals(Map.of(written, List.of(lands, stale)), back);
        assertEquals(List.of(lands), seams.peek(later));
        assertEquals(List.of(stale), seams.peek(outside));
        assertFalse(seams.hasPending(handled) || seams.hasPending(held));
        // The kept final takes only the write whose block is still as it was.
        assertEquals(List.of(STONE, AIR), List.of(kept.m_63087_(1, 5, 2), kept.m_63087_(3, 5, 4)));
        // merged lists only the writes that were actually applied to the kept final.
        assertEquals(List.of(lands), seams.finalOf(written).merged());

        // Writes taken but not applied go back in front of any routed in since.
        List<Write> taken = seams.take(later);
        assertFalse(seams.hasPending(later));
        // stale is routed in after the take, and putBack then places the taken lands in front of
        // it.
        seams.route(Map.of(later, List.of(stale)), plan, chunk -> false);
        seams.putBack(later, taken);
        assertEquals(List.of(lands, stale), seams.peek(later));
    }

    @Test
    void writesReplayIntoASavedChunkOnlyWhereItsBlockIsUnchanged(@TempDir Path world) throws Exception {
        Main.Console console = Servers.start(world);
        try {
            ServerLevel level = console.server.m_129783_();
            ChunkPos pos = new ChunkPos(2, 3);
            ProtoChunk chunk = new ProtoChunk(pos, UpgradeData.f_63320_, level,
                    level.m_9598_().m_175515_(Registries.f_256952_), null);
            // Two neighbouring blocks are set to STONE, and a block entity "old" is placed at a.
            BlockPos a = new BlockPos(33, 64, 50), b = new BlockPos(34, 64, 50);
            chunk.m_6978_(a, STONE, false);
            chunk.m_6978_(b, STONE, false);
            chunk.m_5604_(entity(a, "old"));
            chunk.m_7150_(ChunkStatus.f_62326_);
            chunk.m_8094_(true);
            // Every heightmap type gets an array, so the serialised tag carries each one and the
            // check at the end can show which ones the replay drops.
            for (Heightmap.Types type : Heightmap.Types.values()) chunk.m_6511_(type, new long[37]);
            CompoundTag tag = ChunkSerializer.m_63454_(level, chunk);
            CompoundTag before = tag.m_6426_();
            assertTrue(tag.m_128471_("isLightOn") && tag.m_128469_("Heightmaps").m_128441_("WORLD_SURFACE"));

            Write stale = new Write(34, 64, 50, DIRT, GLOW, null);
            Write noSection = new Write(33, 4000, 50, AIR, GLOW, null);
            assertFalse(SeamWrites.applyToSaved(tag, List.of(stale, noSection)));
            assertEquals(before, tag);

            // The matching write turns a into GLOW and replaces its block entity, while stale
            // still leaves b as STONE.
            assertTrue(SeamWrites.applyToSaved(tag, List.of(new Write(33, 64, 50, STONE, GLOW, entity(a, "new")), stale)));
            ProtoChunk read = ChunkSerializer.read(level, pos, tag);
            assertEquals(List.of(GLOW, STONE), List.of(read.m_8055_(a), read.m_8055_(b)));
            ListTag entities = tag.m_128437_("block_entities", 10);
            assertEquals(1, entities.size());
            assertEquals("new", entities.m_128728_(0).m_128461_("id"));
            // A changed tag has its light flag cleared, and every heightmap type for which
            // m_64298_ holds is removed.
            assertFalse(tag.m_128471_("isLightOn"));
            for (Heightmap.Types type : Heightmap.Types.values()) {
                assertFalse(type.m_64298_() && tag.m_128469_("Heightmaps").m_128441_(type.m_64294_()), type.name());
            }
        } finally {
            console.stop();
        }
    }

    /**
     * A minimal block entity tag holding an id and the position's three coordinates.
     */
    static CompoundTag entity(BlockPos pos, String id) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", id);
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        return tag;
    }

    /**
     * 2048 bytes, each set to value.
     */
    static byte[] filled(int value) {
        byte[] bytes = new byte[2048];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    @Test
    void lightMergedBrighterOnlyKeepsTheBrighterValueAndOtherwiseReplacesEveryStoredLayer() {
        // A chunk with a single section, Y 0, whose block and sky light are 0x22 in every byte.
        CompoundTag chunk = new CompoundTag();
        ListTag sections = new ListTag();
        CompoundTag bottom = new CompoundTag();
        bottom.m_128344_("Y", (byte) 0);
        bottom.m_128382_("BlockLight", filled(0x22));
        bottom.m_128382_("SkyLight", filled(0x22));
        sections.add(bottom);
        chunk.m_128365_("sections", sections);
        byte[] bright = filled(0x11);
        bright[0] = 0x1F;
        // Block light for sections 0 and 1; the first layer is 0x11 except byte 0, which is 0x1F.
        DataLayer[] block = { new DataLayer(bright), new DataLayer(filled(0x11)) };

        // Merging brighter keeps the larger value in each nibble: 0x22 against 0x11 stays 0x22,
        // and 0x22 against 0x1F gives 0x2F, since F beats 2 in the low nibble and 2 beats 1 in the
        // high one.
        assertTrue(SeamWrites.putLight(chunk, block, null, 0, true, false));
        byte[] merged = filled(0x22);
        merged[0] = 0x2F;
        assertArrayEquals(merged, bottom.m_128463_("BlockLight"));
        // The save has no section 1, so a new section with Y 1 is added, holding the layer as
        // given.
        CompoundTag added = chunk.m_128437_("sections", 10).m_128728_(1);
        assertEquals(1, added.m_128445_("Y"));
        assertArrayEquals(filled(0x11), added.m_128463_("BlockLight"));
        // Repeating the same merge changes nothing and returns false.
        assertFalse(SeamWrites.putLight(chunk, block, null, 0, true, false));
        // An empty sky keeps the sky the save lacks.
        assertFalse(SeamWrites.putLight(chunk, null, new DataLayer[] { null, new DataLayer(filled(0x33)) }, 0, true, true));

        // Without the brighter merge, the given layer replaces the stored one and every other
        // stored layer is removed: section 0's sky light and section 1's block light.
        assertTrue(SeamWrites.putLight(chunk, new DataLayer[] { new DataLayer(filled(0x11)) }, null, 0, false, false));
        assertArrayEquals(filled(0x11), bottom.m_128463_("BlockLight"));
        assertFalse(bottom.m_128441_("SkyLight") || added.m_128441_("BlockLight"));
    }
}
