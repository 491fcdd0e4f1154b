package com.example.pregen;

import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pregenerates Minecraft terrain batch by batch in RAM. Loader-independent: the loader-specific code calls in here.
 */
public final class PreGenMod {
    public static final String MOD_ID = "ultrafastpregen";
    public static final String NAME = "Ultra Fast Pregen";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Relative to the working directory until init sets it. volatile so that a value set on one
     * thread is seen by the others.
     */
    static volatile Path configDirectory = Path.of("config");
    /** The loader's name and the loaded mods, as reported by the platform. */
    static volatile String loader = "unknown";
    /**
     * Empty until platform runs.
     */
    static volatile Map<String, String> mods = Map.of();
    /**
     * Null until setRuntimeNames is called.
     */
    static volatile RuntimeNames runtimeNames;

    private PreGenMod() {
    }

    public interface RuntimeNames {
        String className(String internalName);
        String methodName(String owner, String name, String descriptor);
    }

    public static void setRuntimeNames(RuntimeNames names) {
        runtimeNames = names;
    }

    public static void init(Path configDirectory) {
        // The version is recorded as "unknown".
        init(configDirectory, "unknown");
    }

    public static void init(Path configDirectory, String version) {
        // The folder is set first, so every load() from here on uses it.
        PreGenMod.configDirectory = configDirectory;
        PregenApiImpl.install(version);
        LOGGER.info("{} loaded.", NAME);
    }

    /** Records the loader's name and the loaded mods, then starts the parts of the mod. */
    public static void platform(String loader, Map<String, String> mods) {
        PreGenMod.loader = loader;
        // Map.copyOf takes an unmodifiable snapshot: later changes to the caller's map do not
        // show, and null keys or values throw NullPointerException.
        PreGenMod.mods = Map.copyOf(mods);
        // The parts start only after the loader and mods are recorded.
        Parts.start();
    }

    public static void declareCompatibleMixin(String mixinClass, String declaredBy) {
        WorldgenCompat.declareCompatibleMixin(mixinClass, declaredBy);
    }

    public static void requireMinecraftTerrain(String modId, String reason) {
        WorldgenCompat.requireMinecraftTerrain(modId, reason);
    }
}
