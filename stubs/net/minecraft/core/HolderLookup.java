// Stand-in for Minecraft 1.20.1's HolderLookup: only what the mod calls.
package net.minecraft.core;

public interface HolderLookup {
    /** Gives access to the registries; the server's RegistryAccess is one. */
    interface Provider {
    }
}
