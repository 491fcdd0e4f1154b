package net.minecraft.server;

import java.nio.file.Files;
import java.nio.file.Path;

/** Starts the stand-in server as the console does; config/ goes to one temporary game folder for the whole JVM. */
public final class Servers {
    private Servers() {
    }

    public static synchronized Main.Console start(Path world) throws Exception {
        if (System.getProperty("game.dir") == null) {
            System.setProperty("game.dir", Files.createTempDirectory("pregen-game").toString());
        }
        return Main.start(world, "42");
    }
}
