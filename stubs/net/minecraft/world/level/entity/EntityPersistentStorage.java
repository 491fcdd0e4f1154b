// Stand-in for Minecraft 1.20.1's EntityPersistentStorage: where a level's entity chunks are saved.
package net.minecraft.world.level.entity;

import java.io.IOException;

public interface EntityPersistentStorage<T> extends AutoCloseable {
    @Override
    void close() throws IOException;
}
