// Stand-in for Minecraft 1.20.1's ProtoChunk: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;

public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.f_62314_;
    private final List<CompoundTag> entities = new ArrayList<>();
    private final ProtoChunkTicks<Block> blockTicks = new ProtoChunkTicks<>();
    private final ProtoChunkTicks<Fluid> fluidTicks = new ProtoChunkTicks<>();
    private volatile LevelLightEngine lightEngine;

    /** A chunk of all-air sections, at status EMPTY. */
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heights, Registry<Biome> biomes,
                      BlendingData blendingData) {
        // upgradeData is dropped, whereas Minecraft keeps it on the chunk for later upgrading.
        this(pos, heights, emptySections(heights, biomes), blendingData);
    }

    protected ProtoChunk(ChunkPos pos, LevelHeightAccessor heights, LevelChunkSection[] sections, BlendingData blendingData) {
        super(pos, heights, sections, blendingData);
    }

    private static LevelChunkSection[] emptySections(LevelHeightAccessor heights, Registry<Biome> biomes) {
        LevelChunkSection[] sections = new LevelChunkSection[heights.m_151559_()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(biomes);
        return sections;
    }

    /** setBlockState: also primes the heightmaps this status keeps, when missing. */
    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        EnumSet<Heightmap.Types> missing = EnumSet.noneOf(Heightmap.Types.class);
        for (Heightmap.Types type : status.m_62500_()) {
            if (!heightmaps.containsKey(type)) missing.add(type);
        }
        if (!missing.isEmpty()) Heightmap.m_64256_(this, missing);
        BlockState old = super.m_6978_(pos, state, moved);
        // Past decoration a change is lit again by the chunk's light engine.
        if (old != state && lightEngine != null && status.m_62427_(ChunkStatus.f_62322_)) lightEngine.m_142519_(chunkPos);
        return old;
    }

    @Override
    public ChunkStatus m_6415_() {
        return status;
    }

    /** setStatus */
    public void m_7150_(ChunkStatus status) {
        this.status = status;
        this.unsaved = true;
    }

    /** getBlockEntities */
    public Map<BlockPos, BlockEntity> m_63292_() {
        return blockEntities;
    }

    /** getBlockEntityNbts */
    public Map<BlockPos, CompoundTag> m_63294_() {
        return pendingBlockEntities;
    }

    /** addEntity */
    public void m_63242_(CompoundTag tag) {
        entities.add(tag);
    }

    /** getEntities */
    public List<CompoundTag> m_63293_() {
        return entities;
    }

    /** setLightEngine */
    public void m_63209_(LevelLightEngine engine) {
        this.lightEngine = engine;
    }

    @Override
    public ProtoChunkTicks<Block> m_183531_() {
        return blockTicks;
    }

    @Override
    public ProtoChunkTicks<Fluid> m_183526_() {
        return fluidTicks;
    }
}
