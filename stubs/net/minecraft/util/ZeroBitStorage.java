// Stand-in for Minecraft 1.20.1's ZeroBitStorage: only what the mod calls.
package net.minecraft.util;

/** Storage of zero-bit entries: every entry is 0. */
public class ZeroBitStorage implements BitStorage {
    private final int size;

    public ZeroBitStorage(int size) {
        this.size = size;
    }

    @Override
    public int get(int index) {
        return 0;
    }

    @Override
    public void set(int index, int value) {
        if (value != 0) throw new IllegalArgumentException("ZeroBitStorage holds only 0");
    }

    @Override
    public long[] m_13513_() {
        return new long[0];
    }

    @Override
    public int m_13521_() {
        return size;
    }

    @Override
    public int m_144604_() {
        return 0;
    }

    @Override
    public BitStorage copy() {
        return this;
    }
}
