// Stand-in for Minecraft 1.20.1's Holder: only what the mod calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T m_203334_();

    Optional<ResourceKey<T>> m_203543_();

    /** is: whether the holder's key matches. */
    default boolean m_203425_(Predicate<ResourceKey<T>> predicate) {
        return m_203543_().map(predicate::test).orElse(false);
    }

    /** A holder of a value that is in no registry. */
    static <T> Holder<T> m_205709_(T value) {
        return new Reference<>(null, value);
    }

    /** A registered value and its key (key null for a direct holder). */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.ofNullable(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
