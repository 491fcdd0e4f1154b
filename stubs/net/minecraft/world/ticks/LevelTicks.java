// Stand-in for Minecraft 1.20.1's LevelTicks: the ticks of a level's loaded chunks.
package net.minecraft.world.ticks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class LevelTicks<T> {
    private final Map<ChunkPos, LevelChunkTicks<T>> containers = new ConcurrentHashMap<>();

    /** A loaded chunk's ticks join the level. */
    public void addContainer(ChunkPos pos, LevelChunkTicks<T> ticks) {
        containers.put(pos, ticks);
    }

    /** clearArea: drops every tick inside the box. */
    public void m_193234_(BoundingBox box) {
        containers.forEach((pos, ticks) -> {
            if (pos.m_45608_() >= box.m_162395_() && pos.m_45604_() <= box.m_162399_()
                    && pos.m_45609_() >= box.m_162398_() && pos.m_45605_() <= box.m_162401_()) {
                ticks.removeIf(tick -> tick.pos().m_123341_() >= box.m_162395_() && tick.pos().m_123341_() <= box.m_162399_()
                        && tick.pos().m_123342_() >= box.m_162396_() && tick.pos().m_123342_() <= box.m_162400_()
                        && tick.pos().m_123343_() >= box.m_162398_() && tick.pos().m_123343_() <= box.m_162401_());
            }
        });
    }
}
