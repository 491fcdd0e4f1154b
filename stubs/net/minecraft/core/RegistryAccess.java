// Stand-in for Minecraft 1.20.1's RegistryAccess: only what the mod calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public class RegistryAccess implements HolderLookup.Provider {
    private static final Registry<Biome> BIOMES = new Registry<>(Registries.f_256952_);
    /** The stand-in world's one biome. */
    public static final Holder<Biome> PLAINS = BIOMES.register(new ResourceLocation("plains"), new Biome());

    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    /** The stand-in server's registries: the biomes. */
    public static RegistryAccess stand_in() {
        RegistryAccess access = new RegistryAccess();
        // Only biomes are held, so m_175515_ throws for any other key; the real server's access
        // holds every registry.
        access.registries.put(Registries.f_256952_, BIOMES);
        return access;
    }

    /** registryOrThrow */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<E> registry = (Registry<E>) registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return registry;
    }
}
