// Stand-in for Minecraft 1.20.1's IdMap: only what the mod calls.
package net.minecraft.core;

public interface IdMap<T> {
    /** The id of the value, or -1. */
    int getId(T value);

    T byId(int id);

    int size();
}
