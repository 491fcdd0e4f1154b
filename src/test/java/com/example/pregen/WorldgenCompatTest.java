/*
 * Checks WorldgenCompat's static gates: each fusedTerrain call sets the pipeline that the later
 * gate queries read, and requireMinecraftTerrain changes what AUTO yields, so every assert depends
 * on the calls made before it. The state lasts for the whole JVM, so the test ends by clearing the
 * private minecraftTerrainFor field through reflection.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class WorldgenCompatTest {
    @Test
    void terrainGatesFollowThePipelineAndModsThatAskForMinecraftTerrain() throws ReflectiveOperationException {
        assertTrue(WorldgenCompat.fusedTerrain(PreGenConfig.TerrainPipeline.AUTO));
        assertTrue(WorldgenCompat.surfaceShortcutsAllowed() && WorldgenCompat.fastNoiseFillAllowed());

        assertFalse(WorldgenCompat.fusedTerrain(PreGenConfig.TerrainPipeline.VANILLA));
        assertFalse(WorldgenCompat.surfaceShortcutsAllowed() || WorldgenCompat.oreHeightsAllowed()
                || WorldgenCompat.noiseChunkWrapAllowed() || WorldgenCompat.fastNoiseFillAllowed());
        // Storage and light shortcuts are not terrain: the pipeline leaves them on.
        assertTrue(WorldgenCompat.paletteGrowthAllowed() && WorldgenCompat.blockBitsAllowed()
                && WorldgenCompat.parallelLightAllowed());

        // Called only to switch the pipeline back to AUTO; its result is not checked here.
        WorldgenCompat.fusedTerrain(PreGenConfig.TerrainPipeline.AUTO);
        WorldgenCompat.requireMinecraftTerrain("othermod", "it changes the noise");
        assertFalse(WorldgenCompat.noiseChunkWrapAllowed());
        assertFalse(WorldgenCompat.fusedTerrain(PreGenConfig.TerrainPipeline.AUTO));
        // fused keeps the fast path whatever mods ask.
        assertTrue(WorldgenCompat.fusedTerrain(PreGenConfig.TerrainPipeline.FUSED));
        assertTrue(WorldgenCompat.surfaceShortcutsAllowed());

        // Other tests in this JVM expect no mod to have asked.
        Field asked = WorldgenCompat.class.getDeclaredField("minecraftTerrainFor");
        asked.setAccessible(true);
        // Setting the static field to null withdraws the mod's request, as the AUTO check after it
        // shows.
        asked.set(null, null);
        assertTrue(WorldgenCompat.fusedTerrain(PreGenConfig.TerrainPipeline.AUTO));
    }
}
