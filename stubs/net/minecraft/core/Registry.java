// Stand-in for Minecraft 1.20.1's Registry (a plain class here): only what the mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> names = new IdentityHashMap<>();
    private final List<Holder<T>> byId = new ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * A name registered twice replaces its holder here and is appended to the ids again; the real
     * MappedRegistry throws IllegalStateException on a duplicate key.
     */
    public synchronized Holder.Reference<T> register(ResourceLocation name, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.m_135785_(key, name), value);
        holders.put(name, holder);
        names.put(value, name);
        byId.add(holder);
        return holder;
    }

    /** The name of a registered value, or null. */
    public ResourceLocation getKey(T value) {
        return names.get(value);
    }

    public Optional<T> m_6612_(ResourceLocation name) {
        return getHolder(name).map(Holder::m_203334_);
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation name) {
        return name == null ? Optional.empty() : Optional.ofNullable(holders.get(name));
    }

    /** The holders with their registration order as ids. */
    public IdMap<Holder<T>> asHolderIdMap() {
        return new IdMap<>() {
            @Override
            public int getId(Holder<T> holder) {
                return byId.indexOf(holder);
            }

            @Override
            public Holder<T> byId(int id) {
                return id >= 0 && id < byId.size() ? byId.get(id) : null;
            }

            @Override
            public int size() {
                return byId.size();
            }
        };
    }

    /** All holders, in registration order. */
    public Collection<Holder.Reference<T>> holders() {
        // A collection here, while the real Registry.holders() returns a Stream.
        return Collections.unmodifiableCollection(holders.values());
    }
}
