// Stand-in for Minecraft 1.20.1's LevelStorageSource: access to one world folder.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public final class LevelStorageSource {
    private LevelStorageSource() {
    }

    public static final class LevelStorageAccess {
        private final Path folder;

        public LevelStorageAccess(Path folder) {
            this.folder = folder;
        }

        /** getLevelPath */
        public Path m_78283_(LevelResource resource) {
            return folder.resolve(resource.m_78187_()).normalize();
        }
    }
}
