// Stand-in for Minecraft 1.20.1's WorldVersion: name (m_132493_) and data version (m_183476_).
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public record WorldVersion(String m_132493_, DataVersion m_183476_) {
}
