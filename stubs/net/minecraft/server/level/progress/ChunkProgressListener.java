// Stand-in for Minecraft 1.20.1's ChunkProgressListener: the type a level's load progress is reported to.
package net.minecraft.server.level.progress;

public interface ChunkProgressListener {
}
