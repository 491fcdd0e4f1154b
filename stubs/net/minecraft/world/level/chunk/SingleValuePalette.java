// Stand-in for Minecraft 1.20.1's SingleValuePalette: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

/**
 * Keeps one value; any other value gives -1, where Minecraft's palette resizes.
 */
public class SingleValuePalette<T> implements Palette<T> {
    private final T value;

    public SingleValuePalette(T value) {
        this.value = value;
    }

    @Override
    public int m_6796_(T value) {
        return value == this.value ? 0 : -1;
    }

    @Override
    public T m_5795_(int id) {
        if (id != 0) throw new IllegalArgumentException("Missing palette entry for id " + id);
        return value;
    }

    @Override
    public int m_62680_() {
        return 1;
    }

    @Override
    public boolean maybeHas(Predicate<T> predicate) {
        return predicate.test(value);
    }

    @Override
    public Palette<T> copy() {
        return this;
    }
}
