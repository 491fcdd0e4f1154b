// Stand-in for Minecraft 1.20.1's SharedConstants: the game version and world data version.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion("1.20.1", new DataVersion(3465));

    private SharedConstants() {
    }

    /** getCurrentVersion */
    public static WorldVersion m_183709_() {
        return CURRENT;
    }
}
