// Stand-in for Minecraft 1.20.1's LinearPalette: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

/** Up to 2^bits values, looked up by scanning. */
public class LinearPalette<T> implements Palette<T> {
    private final Object[] values;
    private int size;

    public LinearPalette(int bits) {
        this.values = new Object[1 << bits];
    }

    @Override
    public int m_6796_(T value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) return i;
        }
        // When full this gives -1, where Minecraft asks its resize handler and returns the id from
        // the grown palette.
        if (size == values.length) return -1;
        values[size] = value;
        return size++;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T m_5795_(int id) {
        if (id < 0 || id >= size) throw new IllegalArgumentException("Missing palette entry for id " + id);
        return (T) values[id];
    }

    @Override
    public int m_62680_() {
        return size;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> predicate) {
        for (int i = 0; i < size; i++) {
            if (predicate.test((T) values[i])) return true;
        }
        return false;
    }

    @Override
    public Palette<T> copy() {
        LinearPalette<T> copy = new LinearPalette<>(Integer.numberOfTrailingZeros(values.length));
        System.arraycopy(values, 0, copy.values, 0, size);
        copy.size = size;
        return copy;
    }

    @Override
    public String toString() {
        return Arrays.toString(Arrays.copyOf(values, size));
    }
}
