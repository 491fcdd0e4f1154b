// Stand-in for Minecraft 1.20.1's ClientboundLevelChunkWithLightPacket: a chunk's blocks and light for a client.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The stand-in has no client connections, so nothing ever writes the packet out. */
public class ClientboundLevelChunkWithLightPacket implements Packet<Void> {
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
    }
}
