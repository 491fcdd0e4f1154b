/*
 * Checks that Parts.set refuses to turn on the Link part while PreGenMod.mods lists the older
 * "ufplink" mod, that the refusal leaves the saved setting off, and how set and describe word a
 * part that waits for Ultra Fast Pregen.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PartsTest {
    @Test
    void aPartIsRefusedWhileItsOlderModIsInstalledAndWaitsWhileUltraFastPregenIsOff(@TempDir Path dir) throws Exception {
        // These are static and shared, so they are saved here and restored in finally for other
        // tests.
        Path configDirectory = PreGenMod.configDirectory;
        Map<String, String> mods = PreGenMod.mods;
        boolean ufp = Parts.ufpOn(), link = Parts.on(Parts.Part.LINK);
        PreGenMod.configDirectory = dir;
        try {
            PreGenMod.mods = Map.of("ufplink", "2.1");
            Parts.Outcome refused = Parts.set(Parts.Part.LINK, true);
            assertEquals(new Parts.Outcome(false, "The older mod \"ufplink\" (2.1) is installed: remove that jar to use the"
                    + " Ultra Fast Pregen Link built into Ultra Fast Pregen."), refused);
            assertFalse(Parts.on(Parts.Part.LINK) || PreGenConfig.load(dir, 1, msg -> {}).linkOn);
            // Turning off is allowed even while the older mod is listed.
            assertTrue(Parts.set(Parts.Part.LINK, false).done(), "turning a part off is always allowed");

            PreGenMod.mods = Map.of();
            assertEquals("Ultra Fast Pregen is now off.", Parts.set(Parts.Part.UFP, false).message());
            // Link can be switched on while Ultra Fast Pregen is off; it is saved but waits.
            assertEquals("Ultra Fast Pregen Link is now on. It starts when Ultra Fast Pregen is turned on (/pregen ufp on).",
                    Parts.set(Parts.Part.LINK, true).message());
            assertTrue(PreGenConfig.load(dir, 1, msg -> {}).linkOn);
            assertEquals("Ultra Fast Pregen: off | Ultra Fast Pregen Link: on (waits for Ultra Fast Pregen)"
                    + " | Ultra Fast Pregen Manager: off. Change with /pregen ufp|ufplink|ufpmanager on|off.", Parts.describe());
            PreGenMod.mods = Map.of("ufplink", "2.1");
            assertTrue(Parts.describe().contains("Ultra Fast Pregen Link: on (an older mod of it is installed) |"));
        } finally {
            PreGenMod.mods = mods;
            // Parts are restored through set, so the config file in the temporary directory is
            // rewritten too.
            Parts.set(Parts.Part.LINK, link);
            Parts.set(Parts.Part.UFP, ufp);
            PreGenMod.configDirectory = configDirectory;
        }
    }
}
