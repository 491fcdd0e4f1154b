// Stand-in for Minecraft 1.20.1's WorldData: the world's generation options, spawn point and world border.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.WorldOptions;

/**
 * Here isDebugWorld (m_7513_) always returns false, while Minecraft returns true for a world made
 * in debug mode.
 */
public final class WorldData implements ServerLevelData {
    private final WorldOptions options;
    private final BlockPos spawn;
    private final WorldBorder border;

    public WorldData(WorldOptions options, BlockPos spawn, WorldBorder border) {
        this.options = options;
        this.spawn = spawn;
        this.border = border;
    }

    /** worldGenOptions */
    public WorldOptions m_246337_() {
        return options;
    }

    /** overworldData */
    public ServerLevelData m_5996_() {
        return this;
    }

    /** isDebugWorld */
    public boolean m_7513_() {
        return false;
    }

    @Override
    public BlockPos spawn() {
        return spawn;
    }

    @Override
    public WorldBorder border() {
        return border;
    }
}
