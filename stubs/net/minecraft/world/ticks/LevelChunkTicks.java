// Stand-in for Minecraft 1.20.1's LevelChunkTicks: only what the mod calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Ticks of a full chunk: saved ones wait until unpacked at a game time. */
public class LevelChunkTicks<T> implements TickContainerAccess<T> {
    private List<SavedTick<T>> pending;
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();

    public LevelChunkTicks(List<SavedTick<T>> saved) {
        this.pending = new ArrayList<>(saved);
    }

    public void unpack(long gameTime) {
        if (pending == null) return;
        for (SavedTick<T> tick : pending) ticks.add(tick.m_193328_(gameTime, ticks.size()));
        pending = null;
    }

    @Override
    public void m_183393_(ScheduledTick<T> tick) {
        ticks.add(tick);
    }

    public void removeIf(java.util.function.Predicate<ScheduledTick<T>> filter) {
        ticks.removeIf(filter);
        if (pending != null) pending.removeIf(tick -> filter.test(tick.m_193328_(0, 0)));
    }

    /** getAll: the scheduled ticks. */
    public Stream<ScheduledTick<T>> m_193196_() {
        return ticks.stream();
    }

    /** The ticks as saved, with delays counted from gameTime. */
    public List<SavedTick<T>> save(long gameTime) {
        List<SavedTick<T>> saved = pending == null ? new ArrayList<>() : new ArrayList<>(pending);
        for (ScheduledTick<T> tick : ticks) saved.add(new SavedTick<>(tick.type(), tick.pos(), (int) (tick.triggerTick() - gameTime)));
        return saved;
    }
}
