// Stand-in for Minecraft 1.20.1's ServerChunkCache: a level's generator, random state, light engine and chunk map.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache implements LightChunkGetter {
    /** chunkMap */
    public final ChunkMap f_8325_;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ThreadedLevelLightEngine lightEngine;

    ServerChunkCache(ServerLevel level, Path folder, ChunkGenerator generator, long seed, boolean skyLight) {
        this.level = level;
        this.generator = generator;
        this.randomState = new RandomState(seed);
        this.f_8325_ = new ChunkMap(level, folder.resolve("region"));
        this.lightEngine = new ThreadedLevelLightEngine(this, level.m_46472_().m_135782_().toString(), skyLight);
    }

    /** getGenerator */
    public ChunkGenerator m_8481_() {
        return generator;
    }

    /** randomState: the same instance on every call. */
    public RandomState m_214994_() {
        return randomState;
    }

    /** getLightEngine */
    public ThreadedLevelLightEngine m_7827_() {
        return lightEngine;
    }

    /** getChunkNow: a held full chunk, or null. */
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return held(chunkX, chunkZ) instanceof LevelChunk chunk ? chunk : null;
    }

    /** getChunkForLighting: a held chunk, or null. */
    @Override
    public LightChunk m_6196_(int chunkX, int chunkZ) {
        return held(chunkX, chunkZ);
    }

    /** getLevel */
    @Override
    public BlockGetter m_7653_() {
        return level;
    }

    private ChunkAccess held(int chunkX, int chunkZ) {
        ChunkHolder holder = f_8325_.pregen$getVisibleChunk(net.minecraft.world.level.ChunkPos.m_45589_(chunkX, chunkZ));
        return holder == null ? null : holder.m_140089_();
    }

    void save(boolean flush) {
        f_8325_.saveAll(flush);
    }

    void close() throws IOException {
        lightEngine.close();
        f_8325_.close();
    }
}
