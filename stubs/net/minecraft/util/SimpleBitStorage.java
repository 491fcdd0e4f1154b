// Stand-in for Minecraft 1.20.1's SimpleBitStorage: only what the mod calls.
package net.minecraft.util;

/** Entries of a fixed bit width; no entry spans two longs. */
public class SimpleBitStorage implements BitStorage {
    private final long[] data;
    private final int bits;
    private final int size;
    private final long mask;
    private final int perLong;

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, null);
    }

    public SimpleBitStorage(int bits, int size, long[] data) {
        this.bits = bits;
        this.size = size;
        this.mask = (1L << bits) - 1;
        this.perLong = 64 / bits;
        int length = (size + perLong - 1) / perLong;
        if (data != null && data.length != length) {
            throw new IllegalArgumentException("Invalid length given for storage, got: " + data.length + " but expected: " + length);
        }
        this.data = data != null ? data : new long[length];
    }

    @Override
    public int get(int index) {
        int shift = (index % perLong) * bits;
        return (int) ((data[index / perLong] >>> shift) & mask);
    }

    /**
     * Minecraft rejects an out-of-range index or value; this stub checks neither and keeps the
     * value's low bits, so 5 at 2 bits stores 1.
     */
    @Override
    public void set(int index, int value) {
        int shift = (index % perLong) * bits;
        int at = index / perLong;
        data[at] = (data[at] & ~(mask << shift)) | ((value & mask) << shift);
    }

    @Override
    public long[] m_13513_() {
        return data;
    }

    @Override
    public int m_13521_() {
        return size;
    }

    @Override
    public int m_144604_() {
        return bits;
    }

    @Override
    public BitStorage copy() {
        return new SimpleBitStorage(bits, size, data.clone());
    }
}
