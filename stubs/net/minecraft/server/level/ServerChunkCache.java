// Stand-in for Minecraft 1.20.1's ServerChunkCache: a level's generator, random state, light engine and chunk map.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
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

    /** getChunk: the held chunk; with load, a stored one is loaded as a full chunk and held (the stand-in generates none here). */
    public ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        ChunkAccess held = held(chunkX, chunkZ);
        if (held != null || !load) return held;
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        CompoundTag tag = f_8325_.m_196982_().m_156587_(pos).join().orElse(null);
        if (tag == null) return null;
        LevelChunk chunk = new LevelChunk(level, ChunkSerializer.read(level, pos, tag), null);
        f_8325_.hold(chunk);
        // Its ticks join the level's, as a loaded chunk's do.
        level.m_183326_().addContainer(pos, chunk.m_183531_());
        level.m_183324_().addContainer(pos, chunk.m_183526_());
        return chunk;
    }

    private ChunkAccess held(int chunkX, int chunkZ) {
        ChunkHolder holder = f_8325_.pregen$getVisibleChunk(ChunkPos.m_45589_(chunkX, chunkZ));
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
