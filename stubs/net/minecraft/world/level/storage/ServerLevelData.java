// Stand-in for Minecraft 1.20.1's ServerLevelData: a level's spawn point and world border.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.border.WorldBorder;

public interface ServerLevelData {
    BlockPos spawn();

    WorldBorder border();
}
