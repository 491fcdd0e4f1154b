// Stand-in for Minecraft 1.20.1's Entity: an entity is kept as its saved tag.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;

public class Entity {
    private final CompoundTag tag;

    public Entity(CompoundTag tag) {
        this.tag = tag;
    }
}
