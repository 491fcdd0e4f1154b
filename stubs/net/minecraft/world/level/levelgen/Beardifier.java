// Stand-in for Minecraft 1.20.1's Beardifier: only what the mod calls.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/** Raises the density near structure pieces and junctions; nothing within 12 blocks gives exactly 0. */
public class Beardifier implements DensityFunctions.BeardifierOrMarker {
    private static final int REACH = 12;
    private final ObjectListIterator<Rigid> pieces;
    private final ObjectListIterator<JigsawJunction> junctions;

    public Beardifier(ObjectListIterator<Rigid> pieces, ObjectListIterator<JigsawJunction> junctions) {
        this.pieces = pieces;
        this.junctions = junctions;
    }

    public record Rigid(BoundingBox f_223944_, TerrainAdjustment f_223945_, int f_223946_) {}

    /**
     * Sums a linear falloff within 12 blocks, where Minecraft uses bury and beard kernels chosen
     * by each piece's terrain adjustment.
     */
    public double m_207386_(DensityFunction.FunctionContext c) {
        int x = c.m_207115_(), y = c.m_207114_(), z = c.m_207113_();
        double sum = 0.0;
        while (pieces.hasNext()) {
            Rigid rigid = pieces.next();
            if (rigid.f_223945_() == TerrainAdjustment.NONE) continue;
            BoundingBox box = rigid.f_223944_();
            sum += near(Math.max(0, Math.max(box.m_162395_() - x, x - box.m_162399_())),
                    Math.max(0, Math.max(box.m_162396_() + rigid.f_223946_() - y, y - box.m_162400_())),
                    Math.max(0, Math.max(box.m_162398_() - z, z - box.m_162401_())));
        }
        pieces.back(Integer.MAX_VALUE);
        while (junctions.hasNext()) {
            JigsawJunction j = junctions.next();
            sum += 0.4 * near(x - j.m_210252_(), y - j.m_210257_(), z - j.m_210258_());
        }
        junctions.back(Integer.MAX_VALUE);
        return sum;
    }

    private static double near(int dx, int dy, int dz) {
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return d >= REACH ? 0.0 : 1.0 - d / REACH;
    }

    /**
     * The lower bound is 0 here, where Minecraft's is negative infinity.
     */
    public double m_207402_() { return 0.0; }
    public double m_207401_() { return Double.POSITIVE_INFINITY; }
    public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return new KeyDispatchDataCodec<>("beardifier"); }
}
