// Stand-in for Minecraft 1.20.1's GlobalPalette: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.IdMap;

/** Ids are the registry's own ids. */
public class GlobalPalette<T> implements Palette<T> {
    private final IdMap<T> registry;

    public GlobalPalette(IdMap<T> registry) {
        this.registry = registry;
    }

    @Override
    public int m_6796_(T value) {
        // Registry misses pass through unchanged; Minecraft's GlobalPalette turns -1 into 0.
        return registry.getId(value);
    }

    @Override
    public T m_5795_(int id) {
        T value = registry.byId(id);
        if (value == null) throw new IllegalArgumentException("Missing palette entry for id " + id);
        return value;
    }

    @Override
    public int m_62680_() {
        return registry.size();
    }

    @Override
    public boolean maybeHas(Predicate<T> predicate) {
        return true;
    }

    @Override
    public Palette<T> copy() {
        return this;
    }
}
