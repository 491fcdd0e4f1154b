// Stand-in for Minecraft 1.20.1's DataVersion: the number (m_193006_) stamped into saved chunks.
package net.minecraft.world.level.storage;

public record DataVersion(int m_193006_) {
}
