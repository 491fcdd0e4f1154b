package com.example.pregen.terrain;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/**
 * The deep-floor shortcut of one buildSurface step. When a top-level rule is a vertical gradient
 * test that places one fixed state (the overworld's deepslate), every default block at and
 * below the gradient's certain height is known to take that state, as long as each rule before it
 * places nothing there: a gradient test above its false height, or an above-preliminary-surface test
 * below the column's minimum surface level. Those runs are written per column in bulk as the context
 * reaches it, so the block loop finds them already replaced and no longer evaluates the rules there.
 */
public final class DeepSurface extends SurfaceRules {
    /** The class of a rule source that places one block state. */
    private static final Class<?> STATE_SOURCE = SurfaceRules.m_189390_(Blocks.f_50016_.m_49966_()).getClass();

    public interface SequenceSource {
        List<SurfaceRules.RuleSource> pregen$sequence();
    }

    public interface TestSource {
        SurfaceRules.ConditionSource pregen$ifTrue();

        SurfaceRules.RuleSource pregen$thenRun();
    }

    public interface GradientSource {
        VerticalAnchor pregen$trueAtAndBelow();

        VerticalAnchor pregen$falseAtAndAbove();
    }

    public interface FloorColumn {
        int pregen$floor();
    }

    public interface RulesContext {
        int pregen$minSurfaceLevel();

        int pregen$blockY();

        void pregen$atHeight(int y);

        ChunkAccess pregen$chunk();

        WorldGenerationContext pregen$generationContext();

        SurfaceSystem pregen$system();

        void pregen$setDeepColumns(Columns columns);
    }

    /** The known runs of a chunk's columns, below {@link #floor} (Integer.MIN_VALUE: none). */
    public static final class Columns {
        public final int floor;
        private final RulesContext context;
        private final ChunkAccess chunk;
        private final BlockState from;
        private final BlockState to;
        private final int lowest;
        private final boolean belowSurface;
        private final long[] oceanFloor;

        Columns(int floor, RulesContext context, BlockState from, BlockState to, int lowest, boolean belowSurface,
                long[] oceanFloor) {
            this.floor = floor;
            this.context = context;
            this.chunk = context.pregen$chunk();
            this.from = from;
            this.to = to;
            this.lowest = Math.max(lowest, chunk.m_141937_());
            this.belowSurface = belowSurface;
            this.oceanFloor = oceanFloor;
        }

        /**
         * Called as the context reaches each column, before the block loop: replaces the default block
         * of the known run. The run stays two below the ocean floor height so no heightmap changes. A
         * section whose bulk write is refused is left to the rules, which place the same state; so is
         * a block the eroded-badlands extension already read through the column cache, which then
         * still shows the default block to the loop.
         */
        public void column(int blockX, int blockZ) {
            int top = floor - 1;
            if (belowSurface) top = Math.min(top, context.pregen$minSurfaceLevel() - 1);
            top = Math.min(top, OreHeights.firstAvailable(chunk, oceanFloor, blockX, blockZ) - 2);
            int minY = chunk.m_141937_();
            for (int y = lowest; y <= top; ) {
                int index = (y - minY) >> 4;
                int bottom = minY + (index << 4);
                int end = Math.min(top, bottom + 15);
                LevelChunkSection section = chunk.m_183278_(index);
                if (!section.m_188008_()) {
                    BlockBits.replaceColumn(section, blockX & 15, blockZ & 15, y - bottom, end - bottom, from, to);
                }
                y = end + 1;
            }
        }
    }

    /** The top-level rule list of this thread's step and the columns built for it. */
    private static final class Step {
        final List<SurfaceRules.RuleSource> sequence;
        Columns columns;

        Step(List<SurfaceRules.RuleSource> sequence) {
            this.sequence = sequence;
        }
    }

    private static final ThreadLocal<Step> STEP = new ThreadLocal<>();

    /** Null when the class is not found; then no rule is read as an above-surface test. */
    private static final Class<?> ABOVE_SURFACE = aboveSurfaceClass();

    /** Null when SurfaceSystem has no single default block field; then no floor is set. */
    private static final MethodHandle DEFAULT_BLOCK = defaultBlockGetter();

    private DeepSurface() {
    }

    private static Class<?> aboveSurfaceClass() {
        try {
            return Class.forName("net.minecraft.world.level.levelgen.SurfaceRules$AbovePreliminarySurfaceCondition");
        } catch (Throwable unavailable) {
            return null;
        }
    }

    /** The one non-static BlockState field of SurfaceSystem: the block the rules replace. */
    private static MethodHandle defaultBlockGetter() {
        try {
            MethodHandle found = null;
            for (Field field : SurfaceSystem.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() == BlockState.class) {
                    if (found != null) return null;
                    field.setAccessible(true);
                    found = MethodHandles.lookup().unreflectGetter(field)
                            .asType(MethodType.methodType(BlockState.class, SurfaceSystem.class));
                }
            }
            return found;
        } catch (Throwable unavailable) {
            return null;
        }
    }

    /** Starts a step with the rules it builds; any state a throwing step left behind is dropped. */
    public static void begin(SurfaceRules.RuleSource rules) {
        STEP.set(new Step(rules instanceof SequenceSource sequence ? sequence.pregen$sequence() : null));
    }

    public static void end() {
        STEP.remove();
    }

    /** Null when this step has no deep floor. */
    public static Columns columnsOfThisStep() {
        Step step = STEP.get();
        return step == null ? null : step.columns;
    }

    /**
     * The rule to use for a built sequence: always the built one. For the step's top-level list,
     * it also hands the context the columns whose known runs it writes, when those are proven.
     */
    public static Object guard(List<SurfaceRules.RuleSource> sequence, SurfaceRule[] all, SurfaceRule built,
                               Object ctx) {
        Step step = STEP.get();
        if (step == null || step.sequence != sequence || step.columns != null) return built;
        RulesContext context = (RulesContext) ctx;
        Columns columns = columns(sequence, all, context);
        if (columns != null) {
            step.columns = columns;
            context.pregen$setDeepColumns(columns);
        }
        return built;
    }

    /**
     * The columns of the last gradient test in the list that places a fixed state, among the rules
     * read so far; reading stops at the first rule not known to place nothing below some height.
     */
    private static Columns columns(List<SurfaceRules.RuleSource> sequence, SurfaceRule[] all, RulesContext ctx) {
        long[] oceanFloor = OreHeights.oceanFloor(ctx.pregen$chunk());
        BlockState from;
        try {
            from = DEFAULT_BLOCK == null ? null : (BlockState) DEFAULT_BLOCK.invokeExact(ctx.pregen$system());
        } catch (Throwable unavailable) {
            return null;
        }
        if (from == null || oceanFloor == null) return null;
        WorldGenerationContext heights = ctx.pregen$generationContext();
        Columns found = null;
        int lowest = Integer.MIN_VALUE;
        boolean belowSurface = false;
        for (int i = 0; i < sequence.size() && all[i] != null; i++) {
            if (!(sequence.get(i) instanceof TestSource test)) break;
            SurfaceRules.ConditionSource condition = test.pregen$ifTrue();
            if (condition.getClass() == ABOVE_SURFACE) {
                // Places nothing below the column's minimum surface level.
                belowSurface = true;
                continue;
            }
            if (!(condition instanceof GradientSource gradient)) break;
            if (test.pregen$thenRun().getClass() == STATE_SOURCE) {
                int certain = gradient.pregen$trueAtAndBelow().m_142322_(heights);
                BlockState to = certain < lowest ? null : stateAt(ctx, all[i], certain);
                if (to != null) found = new Columns(certain + 1, ctx, from, to, lowest, belowSurface, oceanFloor);
            }
            // A gradient test places nothing from its false height up.
            lowest = Math.max(lowest, gradient.pregen$falseAtAndAbove().m_142322_(heights));
        }
        return found;
    }

    /** What a built state rule places at height y, with the context moved there and back. */
    private static BlockState stateAt(RulesContext ctx, SurfaceRule rule, int y) {
        int was = ctx.pregen$blockY();
        ctx.pregen$atHeight(y);
        try {
            return rule.m_183550_(0, y, 0);
        } finally {
            ctx.pregen$atHeight(was);
        }
    }
}
