/*
 * Exposes a server level's persistent entity manager, which tracks and saves its entities.
 */
package com.example.pregen.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The level's entity manager. */
@Mixin(ServerLevel.class)
public interface ServerLevelAccessor {
    /**
     * Typed to Entity, the element type ServerLevel's manager holds.
     */
    @Accessor("f_143244_") PersistentEntitySectionManager<Entity> pregen$getEntityManager();
}
