// Stand-in for Minecraft 1.20.1's TickContainerAccess: only what the mod calls.
package net.minecraft.world.ticks;

public interface TickContainerAccess<T> {
    /** schedule */
    void m_183393_(ScheduledTick<T> tick);
}
