package com.example.pregen.terrain;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * Builds surface rules against the biomes known for the chunk being built:
 * biome tests that fail everywhere become an inert rule, tests that pass
 * everywhere are replaced by their rule, and sequences drop inert operands.
 */
public final class SurfaceRulePruning extends SurfaceRules {
    /**
     * Places nothing. It is compared by identity to recognise inert rules.
     */
    private static final SurfaceRule NEVER = (x, y, z) -> null;

    /** Class of the rule built for a plain block state; such a rule always places. */
    private static volatile Class<?> stateRule;

    public interface ContextBiomes {
        SurfaceBiomes pregen$getSurfaceBiomes();
    }

    public interface BiomeTest {
        boolean pregen$matches(Holder<Biome> biome);
    }

    public interface Negation {
        ConditionSource pregen$getNegated();
    }

    private SurfaceRulePruning() {}

    public static Class<?> contextClass() {
        return SurfaceRules.Context.class;
    }

    private static SurfaceBiomes biomes(Object ctx) {
        return ((ContextBiomes) ctx).pregen$getSurfaceBiomes();
    }

    /**
     * 1 = the condition holds for every biome of the neighbourhood, -1 = for
     * none, 0 = mixed or not a biome condition.
     */
    static int decide(ConditionSource cond, SurfaceBiomes biomes) {
        if (cond instanceof BiomeTest biome) return biomes.decide(biome);
        // Negation flips the verdict; 0 stays 0.
        if (cond instanceof Negation not) return -decide(not.pregen$getNegated(), biomes);
        return 0;
    }

    /** Returns null when no biome snapshot is available or the rule is already built. */
    public static Object pruneTest(ConditionSource cond, RuleSource thenRun, Object ctx) {
        SurfaceBiomes biomes = biomes(ctx);
        if (biomes == null) return null;
        // The Built wrapper marks a rule already built here, so building the wrapped test below
        // falls through to the normal path and does not prune again.
        if (thenRun instanceof BuiltRules.Built) return null;
        int d = decide(cond, biomes);
        // The test fails for every biome, so the whole rule is inert.
        if (d < 0) return NEVER;
        SurfaceRules.Context ruleCtx = (SurfaceRules.Context) ctx;
        SurfaceRule built = thenRun.apply(ruleCtx);
        // The test passes for every biome, so it is dropped; an inert inner rule stays inert
        // either way.
        if (d > 0 || built == NEVER) return built;
        return m_189394_(cond, new BuiltRules.Built(built)).apply(ruleCtx);
    }

    /**
     * Builds a sequence: drops inert rules, folds a singleton and stops after a
     * rule that always places. Returns null when no biome snapshot is available.
     */
    public static Object pruneSequence(List<SurfaceRules.RuleSource> sequence, Object ctx) {
        if (biomes(ctx) == null) return null;
        SurfaceRules.Context ruleCtx = (SurfaceRules.Context) ctx;
        int kept = 0;
        int n = 0;
        boolean alwaysPlaces = false;
        // rules holds the kept rules. all holds every built rule in order, including inert ones;
        // after an early stop its tail stays null.
        SurfaceRule[] rules = new SurfaceRule[sequence.size()];
        SurfaceRule[] all = new SurfaceRule[sequence.size()];
        for (RuleSource source : sequence) {
            SurfaceRule rule = source.apply(ruleCtx);
            all[n++] = rule;
            if (rule == NEVER) continue;
            rules[kept++] = rule;
            // Rules after one that always places can never be reached.
            if (alwaysPlaces(rule, ruleCtx)) {
                alwaysPlaces = true;
                break;
            }
        }
        // Every operand is inert.
        if (kept == 0) return NEVER;
        SurfaceRule r = kept == 1
            ? rules[0]
            : new Sequence(Arrays.copyOf(rules, kept), alwaysPlaces);
        return DeepSurface.guard(sequence, all, r, ruleCtx);
    }

    /** Compared by class with the rule built for a block state, rather than instanceof. */
    private static boolean alwaysPlaces(SurfaceRule rule, SurfaceRules.Context ctx) {
        if (rule instanceof Sequence seq) return seq.alwaysPlaces;
        Class<?> state = stateRule;
        if (state == null) {
            // The reference class is taken from a single rule built for a block state.
            state = SurfaceRules.m_189390_(Blocks.f_50069_.m_49966_()).apply(ctx).getClass();
            stateRule = state;
        }
        // Exact class match: a subclass may not always place.
        return rule.getClass() == state;
    }

    /** Returns the first non-null state of its rules. */
    private static final class Sequence implements SurfaceRule {
        private final SurfaceRule[] rules;
        private final boolean alwaysPlaces;

        Sequence(SurfaceRule[] rules, boolean alwaysPlaces) {
            this.rules = rules;
            this.alwaysPlaces = alwaysPlaces;
        }

        @Override
        public BlockState m_183550_(int x, int y, int z) {
            for (SurfaceRule rule : rules) {
                BlockState r = rule.m_183550_(x, y, z);
                if (r != null) return r;
            }
            return null;
        }
    }
}
