// Stand-in for Minecraft 1.20.1's DensityFunctions: only what the mod calls.
package net.minecraft.world.level.levelgen;

import com.example.pregen.mixin.ShiftedNoiseAccessor;

import java.util.Arrays;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class DensityFunctions {
    private DensityFunctions() {}

    /** zero */
    public static DensityFunction m_208263_() { return m_208264_(0.0); }

    /** constant */
    public static DensityFunction m_208264_(double value) { return new Constant(value); }

    /** shiftedNoise2d: no y shift and no y scale. */
    public static DensityFunction m_208296_(DensityFunction shiftX, DensityFunction shiftZ, double xzScale, Holder<NormalNoise.NoiseParameters> noise) {
        return new ShiftedNoise(shiftX, m_208263_(), shiftZ, xzScale, 0.0, noise);
    }

    /** What a NoiseChunk takes for structure terrain: the Beardifier. */
    public interface BeardifierOrMarker extends DensityFunction {}

    /** The interpolation and cache markers a NoiseChunk replaces; the stand-in's routers hold none. */
    public interface Marker extends DensityFunction {}

    record Constant(double value) implements DensityFunction {
        public double m_207386_(FunctionContext context) { return value; }
        public void m_207362_(double[] values, ContextProvider provider) { Arrays.fill(values, value); }
        public double m_207402_() { return value; }
        public double m_207401_() { return value; }
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return new KeyDispatchDataCodec<>("constant"); }
    }

    record ShiftedNoise(DensityFunction shiftX, DensityFunction shiftY, DensityFunction shiftZ, double xzScale, double yScale,
                        Holder<NormalNoise.NoiseParameters> noise) implements DensityFunction, ShiftedNoiseAccessor {
        public double m_207386_(FunctionContext c) {
            double x = c.m_207115_() * xzScale + shiftX.m_207386_(c);
            double y = c.m_207114_() * yScale + shiftY.m_207386_(c);
            double z = c.m_207113_() * xzScale + shiftZ.m_207386_(c);
            return noise.m_203334_().value(x, y, z);
        }
        public DensityFunction m_207456_(Visitor visitor) {
            // The noise holder passes through unchanged; the game's ShiftedNoise also hands its
            // noise to the visitor.
            return visitor.m_214017_(new ShiftedNoise(shiftX.m_207456_(visitor), shiftY.m_207456_(visitor), shiftZ.m_207456_(visitor), xzScale, yScale, noise));
        }
        public double m_207402_() { return -noise.m_203334_().maxValue(); }
        public double m_207401_() { return noise.m_203334_().maxValue(); }
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return new KeyDispatchDataCodec<>("shifted_noise"); }
        public double pregen$getYScale() { return yScale; }
        public DensityFunction pregen$getShiftX() { return shiftX; }
        public DensityFunction pregen$getShiftY() { return shiftY; }
        public DensityFunction pregen$getShiftZ() { return shiftZ; }
    }
}
