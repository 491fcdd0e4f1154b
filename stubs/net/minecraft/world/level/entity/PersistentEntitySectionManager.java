// Stand-in for Minecraft 1.20.1's PersistentEntitySectionManager: holds the level's entity storage.
package net.minecraft.world.level.entity;

import com.example.pregen.mixin.PersistentEntitySectionManagerAccessor;

import java.io.IOException;

public class PersistentEntitySectionManager<T> implements PersistentEntitySectionManagerAccessor, AutoCloseable {
    private final EntityPersistentStorage<T> permanentStorage;

    public PersistentEntitySectionManager(EntityPersistentStorage<T> permanentStorage) {
        this.permanentStorage = permanentStorage;
    }

    @Override
    public EntityPersistentStorage<?> pregen$getPermanentStorage() {
        return permanentStorage;
    }

    @Override
    public void close() throws IOException {
        // Only closes the storage here, where Minecraft's manager first saves every loaded entity.
        permanentStorage.close();
    }
}
