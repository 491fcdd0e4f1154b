// Stand-in for Minecraft 1.20.1's BitStorage: only what the mod calls.
package net.minecraft.util;

public interface BitStorage {
    int get(int index);

    void set(int index, int value);

    /** The packed longs. */
    long[] m_13513_();

    /** The number of entries. */
    int m_13521_();

    /** Bits per entry. */
    int m_144604_();

    BitStorage copy();
}
