package com.example.pregen.terrain;

import java.util.List;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/**
 * The deep-floor shortcut of one buildSurface step: below a floor the top-level surface rule is
 * answered from runs known for the whole chunk. A floor is only set where every top-level rule up
 * to the known runs is one that places nothing at those heights; as yet no rule is recognised as
 * such, so the built rule is kept and no floor is set.
 */
public final class DeepSurface extends SurfaceRules {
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

        Columns(int floor) {
            this.floor = floor;
        }

        /** Called as the context reaches each column; the runs are answered by the rule itself. */
        public void column(int blockX, int blockZ) {
        }
    }

    private DeepSurface() {
    }

    /** Starts a step: no floor is known for any rule yet, so there is nothing to keep. */
    public static void begin(SurfaceRules.RuleSource rules) {
    }

    public static void end() {
    }

    /** Null when this step has no deep floor, as yet always. */
    public static Columns columnsOfThisStep() {
        return null;
    }

    /** The rule to use for a built sequence: the built one, as no floor is set. */
    public static Object guard(List<SurfaceRules.RuleSource> sequence, SurfaceRule[] all, SurfaceRule built,
                               SurfaceRules.Context ctx) {
        return built;
    }
}
