package com.example.pregen;

import com.example.pregen.terrain.NoiseChunkCells;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.ClassInfo;

/**
 * Whether each shortcut may run. The terrain ones follow terrain_pipeline: off for vanilla, on for
 * fused, and for auto on unless a mod asked for Minecraft's own terrain. Every other shortcut, and a
 * terrain one under auto, also goes off while another mod's mixin, not declared compatible, changes a
 * class it relies on. Answers are kept until a setting changes; each reason is logged once.
 */
public final class WorldgenCompat {
    private enum Gate {
        SURFACE(true, "world/level/levelgen/SurfaceSystem", "world/level/levelgen/SurfaceRules$Context",
                "server/level/WorldGenRegion", "world/level/biome/BiomeManager"),
        ORE_HEIGHTS(true, "server/level/WorldGenRegion", "world/level/levelgen/feature/OreFeature"),
        NOISE_WRAP(true, "world/level/levelgen/NoiseChunk"),
        NOISE_FILL(true, "world/level/levelgen/NoiseChunk", "world/level/levelgen/NoiseBasedChunkGenerator"),
        PALETTE(false, "world/level/chunk/PalettedContainer", "world/level/chunk/PalettedContainer$Data"),
        BLOCK_BITS(false, "world/level/chunk/PalettedContainer", "world/level/chunk/LevelChunkSection"),
        LIGHT(false, "server/level/ThreadedLevelLightEngine");

        final boolean terrain;
        final String[] targets;
        volatile Boolean answer;

        Gate(boolean terrain, String... targets) {
            this.terrain = terrain;
            this.targets = targets;
        }
    }

    /** Only where this mod's own mixins were applied can other mods' mixins be looked up. */
    private static final boolean MIXINS_APPLIED = NoiseChunkCells.class.isAssignableFrom(NoiseChunk.class);
    /** Mixin classes whose changes the shortcuts tolerate. */
    private static final Set<String> COMPATIBLE = ConcurrentHashMap.newKeySet();
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();
    private static volatile PreGenConfig.TerrainPipeline pipeline = PreGenConfig.TerrainPipeline.AUTO;
    /** "mod: reason" of the first mod that asked for Minecraft's own terrain; null while none did. */
    private static volatile String minecraftTerrainFor;

    private WorldgenCompat() {
    }

    public static boolean surfaceShortcutsAllowed() { return allowed(Gate.SURFACE); }
    public static boolean oreHeightsAllowed() { return allowed(Gate.ORE_HEIGHTS); }
    public static boolean noiseChunkWrapAllowed() { return allowed(Gate.NOISE_WRAP); }
    public static boolean fastNoiseFillAllowed() { return allowed(Gate.NOISE_FILL); }
    public static boolean paletteGrowthAllowed() { return allowed(Gate.PALETTE); }
    public static boolean blockBitsAllowed() { return allowed(Gate.BLOCK_BITS); }
    public static boolean parallelLightAllowed() { return allowed(Gate.LIGHT); }

    /**
     * Records the pipeline a run was started with and says whether its grids take the fused terrain
     * path: never for vanilla, always for fused, and for auto while the noise shortcuts are allowed.
     */
    static boolean fusedTerrain(PreGenConfig.TerrainPipeline chosen) {
        if (pipeline != chosen) {
            pipeline = chosen;
            forget();
        }
        return chosen != PreGenConfig.TerrainPipeline.VANILLA && fastNoiseFillAllowed();
    }

    public static void declareCompatibleMixin(String mixinClassName, String declaredBy) {
        if (COMPATIBLE.add(mixinClassName)) {
            PreGenMod.LOGGER.info("[PreGen] {} declared the mixin {} compatible with the terrain shortcuts.",
                    declaredBy, mixinClassName);
            forget();
        }
    }

    public static void requireMinecraftTerrain(String modId, String reason) {
        if (minecraftTerrainFor == null) {
            minecraftTerrainFor = modId + ": " + reason;
            forget();
        }
    }

    private static void forget() {
        for (Gate gate : Gate.values()) gate.answer = null;
    }

    private static boolean allowed(Gate gate) {
        Boolean known = gate.answer;
        if (known != null) return known;
        String off = null;
        boolean settled = true;
        // fused keeps the terrain shortcuts whatever other mods do.
        boolean forced = gate.terrain && pipeline == PreGenConfig.TerrainPipeline.FUSED;
        if (gate.terrain && pipeline == PreGenConfig.TerrainPipeline.VANILLA) {
            off = "terrain_pipeline=vanilla";
        } else if (!forced && gate.terrain && minecraftTerrainFor != null) {
            off = "Minecraft's own terrain was asked for by " + minecraftTerrainFor;
        } else if (!forced && MIXINS_APPLIED) {
            for (String target : gate.targets) {
                ClassInfo info = ClassInfo.fromCache("net/minecraft/" + target);
                // A class not loaded yet may still get mixins, so the answer is not kept.
                if (info == null) {
                    settled = false;
                    continue;
                }
                for (IMixinInfo mixin : info.getAppliedMixins()) {
                    String name = mixin.getClassName();
                    if (!name.startsWith("com.example.pregen.") && !COMPATIBLE.contains(name)) {
                        off = "the mixin " + name + " changes " + target;
                    }
                }
            }
        }
        if (off != null && LOGGED.add(off)) {
            PreGenMod.LOGGER.info("[PreGen] Worldgen shortcuts off: {}.", off);
        }
        boolean answer = off == null;
        if (settled || off != null) gate.answer = answer;
        return answer;
    }
}
