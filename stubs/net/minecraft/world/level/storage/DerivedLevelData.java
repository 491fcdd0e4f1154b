// Stand-in for Minecraft 1.20.1's DerivedLevelData: a level's data taken from the overworld's.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.border.WorldBorder;

public final class DerivedLevelData implements ServerLevelData {
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData world, ServerLevelData wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public BlockPos spawn() {
        return wrapped.spawn();
    }

    @Override
    public WorldBorder border() {
        return wrapped.border();
    }
}
