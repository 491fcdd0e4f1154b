/*
 * Tests the terrain helpers on small chunks built in memory. SharedCorners and SharedSurfaceLevels
 * are caches counted by open and close per RandomState. OreHeights answers height questions from a
 * region's chunks, SurfaceRulePruning decides biome tests for a whole chunk, and DeepSurface fills
 * runs of a column below the rules that cannot place there. The nested records implement
 * SurfaceRules' protected interfaces together with the pregen accessor interfaces, so the helpers
 * read their parts without real rules being built; their apply methods throw. Rules acts as the
 * rules context, holding a height that DeepSurface moves and the built rules read.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.junit.jupiter.api.Test;

/** Extends SurfaceRules to name its protected rule types. */
class TerrainRulesTest extends SurfaceRules {
    /**
     * Both holders wrap null; the tests tell them apart only by instance, as InBiome compares with
     * ==.
     */
    private static final Holder<Biome> PLAINS = Holder.m_205709_(null);
    private static final Holder<Biome> DESERT = Holder.m_205709_(null);

    /** An all-air chunk at status FEATURES with, everywhere, the biome plains. */
    private static ProtoChunk chunk(int x, int z) {
        // 24 sections of 16 cover the 384 blocks from y -64 that are given to the height accessor
        // below.
        LevelChunkSection[] sections = new LevelChunkSection[24];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(new PalettedContainer<>(Block.f_49791_, Blocks.f_50016_.m_49966_(),
                    PalettedContainer.Strategy.f_188137_), null);
        }
        // Every biome query on this chunk answers PLAINS, whatever the coordinates.
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(x, z), LevelHeightAccessor.m_186487_(-64, 384), sections, null) {
            @Override
            public Holder<Biome> m_203495_(int qx, int qy, int qz) {
                return PLAINS;
            }
        };
        chunk.m_7150_(ChunkStatus.f_62322_);
        return chunk;
    }

    @Test
    void sharedCornersAreComputedOnceAndReleasedPerRandomState() {
        RandomState state = new RandomState(1L);
        SharedCorners.close(state); // a close without an open does nothing
        // Opened twice, so it is the second close, not the first, that drops it.
        SharedCorners.open(state);
        SharedCorners.open(state);
        // Lookup goes by the RandomState instance: another state with the same seed finds nothing.
        assertNull(SharedCorners.of(new RandomState(1L)));
        SharedCorners corners = SharedCorners.of(state);
        // An array so the lambdas can count the computations.
        int[] computed = {0};
        double[] first = new double[4];
        Runnable local = () -> {
            computed[0]++;
            first[0] = 1.5;
            first[1] = 2.5;
            first[2] = first[3] = Double.NaN;
        };
        // The first fill for these arguments runs local and keeps what it wrote.
        corners.fill(0, 16, 0, 1, 2, first, 2, local);
        double[] second = {9, 9, 9, 9};
        // The same arguments copy the kept values over the 9s instead of computing, so the count
        // stays 1.
        corners.fill(0, 16, 0, 1, 2, second, 2, () -> computed[0]++);
        assertEquals(1, computed[0]);
        assertArrayEquals(first, second);
        // Both sharers had it, so the copy is gone; more levels than kept are computed too.
        corners.fill(0, 16, 0, 1, 2, new double[4], 2, () -> computed[0]++);
        corners.fill(0, 16, 0, 1, 2, new double[4], 3, () -> computed[0]++);
        // Both later fills computed, taking the count from 1 to 3.
        assertEquals(3, computed[0]);
        // Undoes only one of the two opens.
        SharedCorners.close(state);
        assertSame(corners, SharedCorners.of(state));
        SharedCorners.close(state);
        assertNull(SharedCorners.of(state));
    }

    @Test
    void sharedSurfaceLevelsAreCountedPerRouterAndCloseTakesNull() {
        SharedSurfaceLevels.close(null);
        RandomState state = new RandomState(2L);
        // Opening the same state again returns the same instance and adds to its count, and of
        // finds it through the value of state.m_224578_().
        SharedSurfaceLevels levels = SharedSurfaceLevels.open(state);
        assertSame(levels, SharedSurfaceLevels.open(state));
        assertSame(levels, SharedSurfaceLevels.of(state.m_224578_()));
        levels.remember(5L, 70);
        assertEquals(70, levels.known(5L));
        assertNull(levels.known(6L));
        // One close per open: the first close leaves the instance registered.
        SharedSurfaceLevels.close(levels);
        assertSame(levels, SharedSurfaceLevels.of(state.m_224578_()));
        SharedSurfaceLevels.close(levels);
        assertNull(SharedSurfaceLevels.of(state.m_224578_()));
    }

    @Test
    void oreHeightsCoverBothEndsOfTheSquare() {
        List<ChunkAccess> cache = new ArrayList<>();
        // Row order, z outer and x inner, puts chunk 0, 0 at index 4, the chunk changed below.
        for (int z = -1; z <= 1; z++) {
            for (int x = -1; x <= 1; x++) {
                ProtoChunk chunk = chunk(x, z);
                chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG); // every column at the floor, -64
                cache.add(chunk);
            }
        }
        // Built over the nine cached chunks, with null as its first argument.
        OreHeights heights = new OreHeights(new WorldGenRegion(null, cache, ChunkStatus.f_62322_, 1));
        // Empty columns have their first free y at -64, so no column reaches -63.
        assertTrue(heights.noneAtOrAbove(0, 0, 8, -63));
        // Ground up to y 9 at the far corner (8, 8): its first free y is 10.
        ((ProtoChunk) cache.get(4)).m_6005_(Heightmap.Types.OCEAN_FLOOR_WG).m_64249_(8, 9, 8, Blocks.f_50069_.m_49966_());
        assertFalse(heights.noneAtOrAbove(0, 0, 8, 10));
        // Lowering the third argument to 7 leaves out column (8, 8), and raising y to 11 puts the
        // bound above that column's free y of 10, so both answers turn to yes.
        assertTrue(heights.noneAtOrAbove(0, 0, 7, 10));
        assertTrue(heights.noneAtOrAbove(0, 0, 8, 11));
        // Columns outside the region are unknown, so the answer is no.
        assertFalse(heights.noneAtOrAbove(40, 0, 8, 100));
    }

    /**
     * A biome condition that SurfaceRulePruning can read through BiomeTest; it matches only its
     * own holder.
     */
    record InBiome(Holder<Biome> biome) implements ConditionSource, SurfaceRulePruning.BiomeTest {
        public boolean pregen$matches(Holder<Biome> holder) { return holder == biome; }
        public Condition apply(Context context) { throw new UnsupportedOperationException(); }
        public KeyDispatchDataCodec<? extends ConditionSource> m_213795_() { throw new UnsupportedOperationException(); }
    }

    /**
     * A negation that SurfaceRulePruning sees through by way of pregen$getNegated.
     */
    record Not(ConditionSource negated) implements ConditionSource, SurfaceRulePruning.Negation {
        public ConditionSource pregen$getNegated() { return negated; }
        public Condition apply(Context context) { throw new UnsupportedOperationException(); }
        public KeyDispatchDataCodec<? extends ConditionSource> m_213795_() { throw new UnsupportedOperationException(); }
    }

    /** A chunk's surface biomes as SurfaceBiomes reads them through a BiomeChunkSource. */
    private static SurfaceBiomes plainsAround(ProtoChunk chunk) {
        // Answers every biome as PLAINS and makes a fresh plains chunk for any neighbour asked for
        // by position.
        class Source implements BiomeManager.NoiseBiomeSource, BiomeChunkSource {
            public Holder<Biome> m_203495_(int x, int y, int z) { return PLAINS; }
            public ChunkAccess pregen$getBiomeChunk(int chunkX, int chunkZ) { return chunk(chunkX, chunkZ); }
        }
        // beginSurface must run first: forContext returns what it recorded for this chunk.
        SurfaceBiomes.beginSurface(new BiomeManager(new Source(), 0L), chunk);
        return SurfaceBiomes.forContext(chunk);
    }

    @Test
    void biomeTestsAreDecidedForTheWholeChunkAndInertRulesPlaceNothing() {
        SurfaceBiomes biomes = plainsAround(chunk(0, 0));
        // 1 means the test holds over the whole chunk and -1 that it fails over all of it; Not
        // turns DESERT's -1 into 1.
        assertEquals(1, SurfaceRulePruning.decide(new InBiome(PLAINS), biomes));
        assertEquals(-1, SurfaceRulePruning.decide(new InBiome(DESERT), biomes));
        assertEquals(1, SurfaceRulePruning.decide(new Not(new InBiome(DESERT)), biomes));
        SurfaceRulePruning.ContextBiomes context = () -> biomes;
        // A test that cannot pass in this chunk leaves a rule whose built form places nothing and
        // answers null.
        Object rule = SurfaceRulePruning.pruneTest(new InBiome(DESERT), m_189390_(Blocks.f_50069_.m_49966_()), context);
        assertNull(((SurfaceRule) rule).m_183550_(0, 0, 0));
        // Without a snapshot nothing is pruned.
        assertNull(SurfaceRulePruning.pruneTest(new InBiome(DESERT), m_189390_(Blocks.f_50069_.m_49966_()),
                (SurfaceRulePruning.ContextBiomes) () -> null));
    }

    /**
     * The component names match GradientSource's accessors, so the record's generated accessors
     * implement them; IfTrue and Sequence do the same for their interfaces.
     */
    record Gradient(VerticalAnchor pregen$trueAtAndBelow, VerticalAnchor pregen$falseAtAndAbove)
            implements ConditionSource, DeepSurface.GradientSource {
        public Condition apply(Context context) { throw new UnsupportedOperationException(); }
    }

    record IfTrue(ConditionSource pregen$ifTrue, RuleSource pregen$thenRun) implements RuleSource, DeepSurface.TestSource {
        public SurfaceRule apply(Context context) { throw new UnsupportedOperationException(); }
        public KeyDispatchDataCodec<? extends RuleSource> m_213795_() { throw new UnsupportedOperationException(); }
    }

    record Sequence(List<RuleSource> pregen$sequence) implements RuleSource, DeepSurface.SequenceSource {
        public SurfaceRule apply(Context context) { throw new UnsupportedOperationException(); }
        public KeyDispatchDataCodec<? extends RuleSource> m_213795_() { throw new UnsupportedOperationException(); }
    }

    /** The part of a rules context DeepSurface reads: height, minimum surface level, chunk and system. */
    static final class Rules implements DeepSurface.RulesContext {
        final ProtoChunk chunk = chunk(0, 0);
        /**
         * Starts at 100 so the test can see that guard puts the height back after moving it.
         */
        int blockY = 100;
        /**
         * Read when each column is filled; the test lowers it to -10 after guard has run, and that
         * change affects only the third column.
         */
        int minSurfaceLevel = 40;
        DeepSurface.Columns columns;

        public int pregen$minSurfaceLevel() { return minSurfaceLevel; }
        public int pregen$blockY() { return blockY; }
        /**
         * The rules from placesAtAndBelow read blockY rather than their y argument, so heights set
         * through here are what they answer for.
         */
        public void pregen$atHeight(int y) { blockY = y; }
        public ChunkAccess pregen$chunk() { return chunk; }
        public WorldGenerationContext pregen$generationContext() { return new WorldGenerationContext(); }
        public SurfaceSystem pregen$system() { return new SurfaceSystem(Blocks.f_50069_.m_49966_()); }
        public void pregen$setDeepColumns(DeepSurface.Columns c) { columns = c; }

        /** A built gradient test: its state at and below y (only the context's height is read). */
        SurfaceRule placesAtAndBelow(int y, BlockState state) {
            return (x, ignored, z) -> blockY <= y ? state : null;
        }

        /**
         * One letter per block for y -64 to 63, which is 128 letters with the bottom first: s for
         * stone, d dirt, g glowstone, a air and ? for anything else.
         */
        String column(int x, int z) {
            StringBuilder column = new StringBuilder();
            for (int y = -64; y < 64; y++) {
                Block block = chunk.m_8055_(new BlockPos(x, y, z)).m_60734_();
                column.append(block == Blocks.f_50069_ ? 's' : block == Blocks.f_50493_ ? 'd' : block == Blocks.f_50141_ ? 'g'
                        : block == Blocks.f_50016_ ? 'a' : '?');
            }
            return column.toString();
        }
    }

    @Test
    void deepSurfaceWritesTheRunsBelowEveryRuleThatCannotPlaceThere() throws Exception {
        BlockState stone = Blocks.f_50069_.m_49966_();
        BlockState dirt = Blocks.f_50493_.m_49966_();
        BlockState bedrock = Blocks.f_50752_.m_49966_();
        ConditionSource above = (ConditionSource) Class.forName(
                "net.minecraft.world.level.levelgen.SurfaceRules$AbovePreliminarySurfaceCondition").getEnumConstants()[0];
        Rules ctx = new Rules();
        ctx.chunk.m_7150_(ChunkStatus.f_62318_); // noise done: the WG heightmaps follow each block
        for (int x = 0; x < 3; x++) {
            // Columns 0 and 2 are stone up to y 63; column 1 stops at -21 and has air above.
            for (int y = -64; y < (x == 1 ? -20 : 64); y++) ctx.chunk.m_6978_(new BlockPos(x, y, 0), stone, false);
        }
        // A glowstone block at y -40 in column 0 that the run must leave in place.
        ctx.chunk.m_6978_(new BlockPos(0, -40, 0), Blocks.f_50141_.m_49966_(), false);
        // The overworld's order: bedrock floor, the surface above the preliminary surface, deepslate.
        List<RuleSource> overworld = List.of(
                new IfTrue(new Gradient(c -> -64, c -> -59), m_189390_(bedrock)),
                new IfTrue(above, m_189390_(Blocks.f_50440_.m_49966_())),
                new IfTrue(new Gradient(c -> 0, c -> 8), m_189390_(dirt)));
        // The built forms of the three rules, in list order: bedrock only at y -64, a rule that
        // places nothing, and dirt at or below y 0.
        SurfaceRule[] built = {ctx.placesAtAndBelow(-64, bedrock), (x, y, z) -> null, ctx.placesAtAndBelow(0, dirt)};
        // begin records the sequence whose list guard must be handed in order to count as the top
        // level.
        DeepSurface.begin(new Sequence(overworld));
        // Only the top-level list gets columns.
        DeepSurface.guard(new ArrayList<>(overworld), built, built[2], ctx);
        // An equal copy of the list gets no columns, so recognition goes by the list instance and
        // not by equals.
        assertNull(DeepSurface.columnsOfThisStep());
        // guard returns the rule it was given as its third argument and sets the columns on the
        // context.
        assertSame(built[2], DeepSurface.guard(overworld, built, built[2], ctx));
        assertSame(ctx.columns, DeepSurface.columnsOfThisStep());
        assertEquals(1, ctx.columns.floor);
        // The heights guard tried are undone: blockY is back at 100.
        assertEquals(100, ctx.blockY);

        ctx.columns.column(0, 0);
        ctx.columns.column(1, 0);
        ctx.minSurfaceLevel = -10;
        ctx.columns.column(2, 0);
        // Bedrock's band and the glowstone stay; the run stops at y 0, two below the top, or below the surface.
        assertEquals("sssss" + "d".repeat(19) + "g" + "d".repeat(40) + "s".repeat(63), ctx.column(0, 0));
        // Column 1: dirt runs -59..-22 under the top stone at -21, then air.
        assertEquals("sssss" + "d".repeat(38) + "s" + "a".repeat(84), ctx.column(1, 0));
        // Column 2: the dirt stops at -11, just below the minimum surface level of -10.
        assertEquals("sssss" + "d".repeat(49) + "s".repeat(74), ctx.column(2, 0));
        DeepSurface.end();
        assertNull(DeepSurface.columnsOfThisStep());

        // A rule before deepslate not known to stay out of the run: no columns.
        List<RuleSource> unknown = List.of(new IfTrue(new InBiome(PLAINS), m_189390_(stone)), overworld.get(2));
        // Calling begin with the new sequence makes its list, not the previous one, the top level.
        DeepSurface.begin(new Sequence(unknown));
        DeepSurface.guard(unknown, new SurfaceRule[] {(x, y, z) -> null, built[2]}, built[2], ctx);
        assertNull(DeepSurface.columnsOfThisStep());
        DeepSurface.end();
    }
}
