// Stand-in for Minecraft 1.20.1's DimensionType: sky light (f_223549_), build floor and height.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(boolean f_223549_, int minY, int height) {
    /** getStorageFolder: the overworld is the world folder, the nether DIM-1, the end DIM1, others dimensions/ns/path. */
    public static Path m_196975_(ResourceKey<Level> key, Path root) {
        String id = key.m_135782_().toString();
        return switch (id) {
            case "minecraft:overworld" -> root;
            case "minecraft:the_nether" -> root.resolve("DIM-1");
            case "minecraft:the_end" -> root.resolve("DIM1");
            default -> root.resolve("dimensions").resolve(id.substring(0, id.indexOf(':'))).resolve(id.substring(id.indexOf(':') + 1));
        };
    }
}
