// Stand-in for Minecraft 1.20.1's SurfaceRules: only what the mod calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Function;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.state.BlockState;

public class SurfaceRules {
    /** state: a rule that always places the state. */
    public static RuleSource m_189390_(BlockState state) { return new StateRuleSource(state); }

    /** ifTrue */
    public static RuleSource m_189394_(ConditionSource ifTrue, RuleSource thenRun) { return new TestRuleSource(ifTrue, thenRun); }

    public interface RuleSource extends Function<Context, SurfaceRule> {
        /** codec */
        KeyDispatchDataCodec<? extends RuleSource> m_213795_();
    }

    public interface ConditionSource extends Function<Context, Condition> {
    }

    protected interface Condition {
        /** test */
        boolean m_183478_();
    }

    protected interface SurfaceRule {
        /** tryApply: the state to place at x, y, z, or null. */
        BlockState m_183550_(int x, int y, int z);
    }

    /** What the rules of one chunk are built against. */
    protected static final class Context {
    }

    record StateRuleSource(BlockState state) implements RuleSource {
        public SurfaceRule apply(Context context) { return new StateRule(state); }
        public KeyDispatchDataCodec<? extends RuleSource> m_213795_() { return new KeyDispatchDataCodec<>("block"); }
    }

    record StateRule(BlockState state) implements SurfaceRule {
        public BlockState m_183550_(int x, int y, int z) { return state; }
    }

    /** Holds at and above the column's minimum surface level; the stand-in's Context cannot test it. */
    enum AbovePreliminarySurfaceCondition implements ConditionSource {
        INSTANCE;

        public Condition apply(Context context) { throw new UnsupportedOperationException("needs the game's Context"); }
    }

    record TestRuleSource(ConditionSource ifTrue, RuleSource thenRun) implements RuleSource {
        public SurfaceRule apply(Context context) {
            Condition condition = ifTrue.apply(context);
            SurfaceRule rule = thenRun.apply(context);
            return (x, y, z) -> condition.m_183478_() ? rule.m_183550_(x, y, z) : null;
        }
        public KeyDispatchDataCodec<? extends RuleSource> m_213795_() { return new KeyDispatchDataCodec<>("condition"); }
    }
}
