// Stand-in for Forge's FMLPaths: the game's folders, under the working directory (or the system property game.dir).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String folder;

    FMLPaths(String folder) {
        this.folder = folder;
    }

    public Path get() {
        return Path.of(System.getProperty("game.dir", "")).resolve(folder).toAbsolutePath();
    }
}
