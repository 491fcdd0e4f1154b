// Stand-in for Minecraft 1.20.1's SavedTick: only what the mod calls.
package net.minecraft.world.ticks;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** A tick as saved: the delay counts from the time it is unpacked. */
public record SavedTick<T>(T type, BlockPos pos, int delay) {
    /** loadTick: {i: id, x, y, z, t: delay}; empty when the id is unknown. */
    public static <T> Optional<SavedTick<T>> m_210669_(CompoundTag tag, Function<String, Optional<T>> idToType) {
        return idToType.apply(tag.m_128461_("i")).map(type -> new SavedTick<>(type,
                new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z")), tag.m_128451_("t")));
    }

    /** unpack */
    public ScheduledTick<T> m_193328_(long gameTime, long subTickOrder) {
        return new ScheduledTick<>(type, pos, gameTime + delay, subTickOrder);
    }

    public CompoundTag save(Function<T, String> typeToId) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("i", typeToId.apply(type));
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        tag.m_128405_("t", delay);
        tag.m_128405_("p", 0);
        return tag;
    }
}
