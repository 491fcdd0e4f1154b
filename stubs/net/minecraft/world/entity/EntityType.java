// Stand-in for Minecraft 1.20.1's EntityType: only what the mod calls.
package net.minecraft.world.entity;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** loadEntitiesRecursive: one entity per saved tag. */
    public static Stream<Entity> m_147045_(List<? extends CompoundTag> tags, Level level) {
        return tags.stream().map(tag -> new Entity(tag.m_6426_()));
    }
}
