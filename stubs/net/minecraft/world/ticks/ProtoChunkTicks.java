// Stand-in for Minecraft 1.20.1's ProtoChunkTicks: only what the mod calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

/** Ticks of a generating chunk, kept as saved ticks (delay = trigger tick). */
public class ProtoChunkTicks<T> implements TickContainerAccess<T> {
    private final List<SavedTick<T>> ticks = new ArrayList<>();

    @Override
    public void m_183393_(ScheduledTick<T> tick) {
        ticks.add(new SavedTick<>(tick.type(), tick.pos(), (int) tick.triggerTick()));
    }

    /** scheduledTicks */
    public List<SavedTick<T>> m_193306_() {
        return ticks;
    }
}
