// Stand-in for Minecraft 1.20.1's ServerPlayerConnection: sends packets to one player.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

public interface ServerPlayerConnection {
    /** send */
    void m_9829_(Packet<?> packet);
}
