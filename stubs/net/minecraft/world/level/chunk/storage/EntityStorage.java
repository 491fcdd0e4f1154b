// Stand-in for Minecraft 1.20.1's EntityStorage: the level's entity chunks, kept through an IO worker.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityPersistentStorage;

public class EntityStorage implements EntityPersistentStorage<Entity> {
    private final IOWorker worker;

    public EntityStorage(Path folder) {
        this.worker = new IOWorker(folder, true, "entities");
    }

    @Override
    public void close() throws IOException {
        worker.close();
    }
}
