// Stand-in for Minecraft 1.20.1's Mth: only what the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** ceil */
    public static int m_14167_(float value) {
        return (int) Math.ceil(value);
    }

    /** floorDiv */
    public static int m_14042_(int a, int b) {
        return Math.floorDiv(a, b);
    }

    /** Bits needed for values 0..n-1 (0 for n <= 1). */
    public static int ceillog2(int n) {
        return n <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(n - 1);
    }
}
