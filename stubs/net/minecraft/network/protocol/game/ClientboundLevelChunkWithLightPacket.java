// Stand-in for Minecraft 1.20.1's ClientboundLevelChunkWithLightPacket: a chunk's blocks and light for a client.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<Void> {
    private final LevelChunk chunk;
    private final LevelLightEngine light;

    /** The chunk and engine are read when the packet is written to a connection; null sets mean all sections. */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this.chunk = chunk;
        this.light = light;
    }
}
