// Stand-in for Minecraft 1.20.1's Palette: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public interface Palette<T> {
    /** idFor: the value's id, added when there is room; -1 when the palette is full. */
    int m_6796_(T value);

    /** valueFor */
    T m_5795_(int id);

    /** getSize */
    int m_62680_();

    boolean maybeHas(Predicate<T> predicate);

    Palette<T> copy();
}
