// Stand-in for Minecraft 1.20.1's DataLayer: 2048 bytes of 4-bit light values.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private byte[] data;
    private final int defaultValue;

    public DataLayer(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public DataLayer(byte[] data) {
        if (data.length != 2048) throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
        this.data = data;
        this.defaultValue = 0;
    }

    /** getData: the bytes, allocated (filled with the default) when there are none yet. */
    public byte[] m_7877_() {
        if (data == null) {
            data = new byte[2048];
            if (defaultValue != 0) java.util.Arrays.fill(data, (byte) (defaultValue | defaultValue << 4));
        }
        return data;
    }

    /** copy */
    public DataLayer m_62569_() {
        if (data == null) return new DataLayer(defaultValue);
        return new DataLayer(data.clone());
    }

    /** isEmpty: no bytes and a default of 0. */
    public boolean m_62575_() {
        return data == null && defaultValue == 0;
    }
}
