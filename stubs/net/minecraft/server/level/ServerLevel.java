// Stand-in for Minecraft 1.20.1's ServerLevel: one dimension of the server with its chunk source, storage and data.
package net.minecraft.server.level;

import com.example.pregen.mixin.ServerLevelAccessor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.Difficulty;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.ticks.LevelTicks;

/**
 * Keeps one dimension's chunk source, region and entity folders, and values taken from the server,
 * and reads or writes blocks only through chunks its chunk map already holds.
 */
public class ServerLevel extends Level implements ServerLevelAccessor, AutoCloseable {
    private final MinecraftServer server;
    private final ServerLevelData data;
    private final Holder<DimensionType> type;
    private final long seed;
    private final RandomSequences randomSequences;
    private final ServerChunkCache chunkSource;
    private final PersistentEntitySectionManager<Entity> entityManager;
    /** Entities that generation spawned into held chunks. */
    private final List<Entity> entities = new ArrayList<>();
    private final StructureManager structureManager = new StructureManager();
    private final StructureTemplateManager templates = new StructureTemplateManager();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
    private final PoiManager poiManager = new PoiManager();

    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storage,
                       ServerLevelData data, ResourceKey<Level> dimension, LevelStem stem,
                       ChunkProgressListener progress, boolean debug, long biomeZoomSeed, List<?> customSpawners,
                       boolean tickTime, RandomSequences randomSequences) {
        super(dimension, stem.f_63975_().m_203334_());
        this.server = server;
        this.data = data;
        this.type = stem.f_63975_();
        this.seed = server.m_129910_().m_246337_().m_245499_();
        this.randomSequences = randomSequences;
        Path folder = DimensionType.m_196975_(dimension, storage.m_78283_(LevelResource.f_78182_));
        this.chunkSource = new ServerChunkCache(this, folder, stem.f_63976_(), seed, m_6042_().f_223549_());
        this.entityManager = new PersistentEntitySectionManager<>(new EntityStorage(folder.resolve("entities")));
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** dimensionTypeRegistration */
    public Holder<DimensionType> m_204156_() {
        return type;
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return server.m_206579_();
    }

    /** getSeed */
    public long m_7328_() {
        return seed;
    }

    /** getRandomSequences */
    public RandomSequences m_288231_() {
        return randomSequences;
    }

    /** structureManager */
    public StructureManager m_215010_() {
        return structureManager;
    }

    /** getStructureManager: the structure templates. */
    public StructureTemplateManager m_215082_() {
        return templates;
    }

    /** getWorldBorder */
    public WorldBorder m_6857_() {
        return data.border();
    }

    /** getSharedSpawnPos */
    public BlockPos m_220360_() {
        return data.spawn();
    }

    /** getGameTime: the server's ticks. */
    public long m_46467_() {
        return server.tickCount();
    }

    /** getDayTime */
    public long m_46468_() {
        // Day time and game time are both the server's tick count in this stub; Minecraft reads
        // each from the level data.
        return server.tickCount();
    }

    /** getDifficulty */
    public Difficulty m_46791_() {
        // A fixed value in this stub; Minecraft takes the difficulty from the level data.
        return Difficulty.NORMAL;
    }

    /** getMoonBrightness: full moon on day 0, new moon on day 4. */
    public float m_46940_() {
        return Math.abs(4 - (int) (m_46468_() / 24000L % 8L)) / 4f;
    }

    /** getBlockTicks */
    public LevelTicks<Block> m_183326_() {
        return blockTicks;
    }

    /** getFluidTicks */
    public LevelTicks<Fluid> m_183324_() {
        return fluidTicks;
    }

    /** getPoiManager */
    public PoiManager m_8904_() {
        return poiManager;
    }

    /** addWorldGenChunkEntities */
    public void m_143327_(Stream<Entity> added) {
        added.forEach(entities::add);
    }

    @Override
    public PersistentEntitySectionManager<Entity> pregen$getEntityManager() {
        return entityManager;
    }

    /** getBlockState: from the held chunk; air where no chunk is held. */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Where no chunk is held, this stub gives air without loading one; Minecraft loads the
        // chunk and gives void air outside the build height.
        ChunkAccess chunk = held(pos);
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    /** setBlock: into the held chunk; false where no chunk is held. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        ChunkAccess chunk = held(pos);
        // The flags are ignored here, so there are no neighbour updates as in Minecraft.
        return chunk != null && chunk.m_6978_(pos, state, false) != null;
    }

    private ChunkAccess held(BlockPos pos) {
        ChunkHolder holder = chunkSource.f_8325_.pregen$getVisibleChunk(
                ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        return holder == null ? null : holder.m_140089_();
    }

    /** save: writes the held chunks unless told to skip. */
    public void m_8643_(Object progress, boolean flush, boolean skipSave) {
        // Only chunks are written and progress is ignored; Minecraft also saves the level's
        // entities.
        if (!skipSave) {
            chunkSource.save(flush);
        }
    }

    @Override
    public void close() throws IOException {
        chunkSource.close();
        entityManager.close();
    }
}
