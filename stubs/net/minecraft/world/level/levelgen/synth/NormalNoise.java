// Stand-in for Minecraft 1.20.1's NormalNoise: only what the mod calls.
package net.minecraft.world.level.levelgen.synth;

import java.util.ArrayList;
import java.util.List;

public final class NormalNoise {
    private NormalNoise() {}

    /** Octaves from 2^firstOctave upward, one amplitude each. */
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
        public NoiseParameters(int firstOctave, double firstAmplitude, double... amplitudes) {
            this(firstOctave, list(firstAmplitude, amplitudes));
        }

        private static List<Double> list(double first, double[] rest) {
            List<Double> all = new ArrayList<>(List.of(first));
            for (double a : rest) all.add(a);
            return List.copyOf(all);
        }

        /** A smooth stand-in noise: a sum of sine waves, one per octave. */
        public double value(double x, double y, double z) {
            double sum = 0.0;
            for (int i = 0; i < amplitudes.size(); i++) {
                double f = Math.pow(2.0, firstOctave + i);
                sum += amplitudes.get(i) * Math.sin(x * f + 0.7 * i) * Math.cos(z * f - y * f);
            }
            return sum;
        }

        public double maxValue() { return amplitudes.stream().mapToDouble(Math::abs).sum(); }
    }
}
