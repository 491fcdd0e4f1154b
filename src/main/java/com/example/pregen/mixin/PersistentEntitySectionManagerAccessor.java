/*
 * Reads the entity manager's permanent storage field, the store its entity chunks are saved to.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The storage the entity manager saves entity chunks to. */
@Mixin(PersistentEntitySectionManager.class)
public interface PersistentEntitySectionManagerAccessor {
    /**
     * Typed with a wildcard, so callers get no element type and must cast to use one.
     */
    @Accessor("f_157493_") EntityPersistentStorage<?> pregen$getPermanentStorage();
}
