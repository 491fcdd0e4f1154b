// Stand-in for Minecraft 1.20.1's ChunkAccess: only what the mod calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.TickContainerAccess;

public abstract class ChunkAccess implements LightChunk {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final ShortList[] postProcessing;
    protected Map<Structure, StructureStart> structureStarts = new HashMap<>();
    protected Map<Structure, LongSet> structuresRefences = new HashMap<>();
    protected BlendingData blendingData;
    protected long inhabitedTime;
    protected volatile boolean unsaved;
    protected volatile boolean isLightCorrect;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heights, LevelChunkSection[] sections, BlendingData blendingData) {
        this.chunkPos = pos;
        this.levelHeightAccessor = heights;
        this.sections = sections;
        this.postProcessing = new ShortList[sections.length];
        this.blendingData = blendingData;
    }

    @Override
    public int m_141928_() {
        return levelHeightAccessor.m_141928_();
    }

    @Override
    public int m_141937_() {
        return levelHeightAccessor.m_141937_();
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return chunkPos;
    }

    /** getSections: the live array. */
    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    /** getSection */
    public LevelChunkSection m_183278_(int index) {
        return sections[index];
    }

    /** getHeightAccessorForGeneration */
    public LevelHeightAccessor m_183618_() {
        return this;
    }

    /** getBlockState; air outside the build height. */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        int index = getSectionIndex(pos.m_123342_());
        if (index < 0 || index >= sections.length) return Blocks.f_50016_.m_49966_();
        return sections[index].m_62982_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
    }

    /** setBlockState: returns the previous state; heightmaps follow. */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        int index = getSectionIndex(pos.m_123342_());
        if (index < 0 || index >= sections.length) return Blocks.f_50016_.m_49966_();
        int x = pos.m_123341_() & 15;
        int z = pos.m_123343_() & 15;
        BlockState old = sections[index].m_62991_(x, pos.m_123342_() & 15, z, state, false);
        // Minecraft's proto-chunks also create and prime any missing heightmap their status calls
        // for; here only heightmaps already present are updated.
        if (old != state) {
            for (Heightmap heightmap : heightmaps.values()) heightmap.m_64249_(x, pos.m_123342_(), z, state);
            unsaved = true;
        }
        return old;
    }

    /** getNoiseBiome, in quart coordinates. */
    public Holder<Biome> m_203495_(int x, int y, int z) {
        int minY = QuartPos.m_175400_(m_141937_());
        int quartY = Math.max(minY, Math.min(y, minY + QuartPos.m_175400_(m_141928_()) - 1));
        int index = getSectionIndex(QuartPos.m_175402_(quartY));
        return sections[index].m_187996_().m_63087_(x & 3, quartY & 3, z & 3);
    }

    /** getHeightmaps */
    public Collection<Map.Entry<Heightmap.Types, Heightmap>> m_6890_() {
        // Returns the live entry set, which callers can change; Minecraft returns an unmodifiable
        // view.
        return heightmaps.entrySet();
    }

    /** setHeightmap */
    public void m_6511_(Heightmap.Types type, long[] data) {
        m_6005_(type).setRawData(type, data);
    }

    /** getOrCreateHeightmapUnprimed */
    public Heightmap m_6005_(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** markPosForPostprocessing */
    public void m_8113_(BlockPos pos) {
        int index = getSectionIndex(pos.m_123342_());
        if (index < 0 || index >= sections.length) return;
        m_6561_((short) ((pos.m_123341_() & 15) | (pos.m_123342_() & 15) << 4 | (pos.m_123343_() & 15) << 8), index);
    }

    /** addPackedPostProcess */
    public void m_6561_(short packed, int sectionIndex) {
        if (postProcessing[sectionIndex] == null) postProcessing[sectionIndex] = new ShortArrayList();
        postProcessing[sectionIndex].add(packed);
    }

    /** getPostProcessing */
    public ShortList[] m_6720_() {
        return postProcessing;
    }

    /** setBlockEntityNbt: kept pending, keyed by its x/y/z. */
    public void m_5604_(CompoundTag tag) {
        pendingBlockEntities.put(new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z")), tag);
    }

    /** setBlockEntity */
    public void m_142169_(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    /** getBlockEntity: realised block entities only. */
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** removeBlockEntity: the block entity and any pending tag. */
    public void m_8114_(BlockPos pos) {
        blockEntities.remove(pos);
        pendingBlockEntities.remove(pos);
    }

    /** getBlockEntitiesPos */
    public Set<BlockPos> m_5928_() {
        Set<BlockPos> positions = new HashSet<>(pendingBlockEntities.keySet());
        positions.addAll(blockEntities.keySet());
        return positions;
    }

    /** getBlockEntityNbtForSaving */
    public CompoundTag m_8051_(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity != null) return blockEntity.save();
        CompoundTag pending = pendingBlockEntities.get(pos);
        return pending == null ? null : pending.m_6426_();
    }

    /** getAllStarts */
    public Map<Structure, StructureStart> m_6633_() {
        // The live map, open to writes; Minecraft returns an unmodifiable view.
        return structureStarts;
    }

    /** setAllStarts */
    public void m_8040_(Map<Structure, StructureStart> starts) {
        structureStarts = new HashMap<>(starts);
        unsaved = true;
    }

    /** getAllReferences */
    public Map<Structure, LongSet> m_62769_() {
        // The live map, open to writes; Minecraft returns an unmodifiable view.
        return structuresRefences;
    }

    /** setAllReferences */
    public void m_62737_(Map<Structure, LongSet> references) {
        structuresRefences = new HashMap<>(references);
        unsaved = true;
    }

    /** setBlendingData */
    public void m_183400_(BlendingData blendingData) {
        this.blendingData = blendingData;
    }

    public long getInhabitedTime() {
        return inhabitedTime;
    }

    /** setInhabitedTime */
    public void m_6141_(long time) {
        this.inhabitedTime = time;
    }

    /** initializeLightSources: nothing to keep, the stand-in's light engine finds the sources when it lights the chunk. */
    public void m_284190_() {
    }

    /** isLightCorrect */
    public boolean m_6332_() {
        return isLightCorrect;
    }

    /** setLightCorrect */
    public void m_8094_(boolean correct) {
        this.isLightCorrect = correct;
        this.unsaved = true;
    }

    /** setUnsaved */
    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    /** getStatus */
    public abstract ChunkStatus m_6415_();

    /** getBlockTicks */
    public abstract TickContainerAccess<Block> m_183531_();

    /** getFluidTicks */
    public abstract TickContainerAccess<Fluid> m_183526_();
}
