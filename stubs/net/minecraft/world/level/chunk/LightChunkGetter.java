// Stand-in for Minecraft 1.20.1's LightChunkGetter: where a light engine finds chunks and the level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunkGetter {
    /** getChunkForLighting: null when the chunk is not available. */
    LightChunk m_6196_(int chunkX, int chunkZ);

    /** getLevel */
    BlockGetter m_7653_();
}
