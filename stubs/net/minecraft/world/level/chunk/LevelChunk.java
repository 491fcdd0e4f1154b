// Stand-in for Minecraft 1.20.1's LevelChunk: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;

public class LevelChunk extends ChunkAccess {
    private final LevelChunkTicks<Block> blockTicks;
    private final LevelChunkTicks<Fluid> fluidTicks;

    /** A full chunk made from a generated one: its sections, kept heightmaps, block entities and ticks. */
    public LevelChunk(ServerLevel level, ProtoChunk proto, PostLoadProcessor postLoad) {
        super(proto.m_7697_(), level, proto.m_7103_().clone(), proto.blendingData);
        for (Map.Entry<Heightmap.Types, Heightmap> entry : proto.m_6890_()) {
            if (entry.getKey().m_64298_()) m_6511_(entry.getKey(), entry.getValue().m_64239_());
        }
        proto.m_63292_().values().forEach(this::m_142169_);
        pendingBlockEntities.putAll(proto.m_63294_());
        System.arraycopy(proto.m_6720_(), 0, postProcessing, 0, postProcessing.length);
        structureStarts.putAll(proto.m_6633_());
        structuresRefences.putAll(proto.m_62769_());
        inhabitedTime = proto.getInhabitedTime();
        isLightCorrect = proto.m_6332_();
        blockTicks = new LevelChunkTicks<>(proto.m_183531_().m_193306_());
        fluidTicks = new LevelChunkTicks<>(proto.m_183526_().m_193306_());
        if (postLoad != null) postLoad.run(this);
        unsaved = true;
    }

    @Override
    public ChunkStatus m_6415_() {
        return ChunkStatus.f_62326_;
    }

    /** getBlockEntities */
    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }

    /** clearAllBlockEntities */
    public void m_187957_() {
        blockEntities.clear();
    }

    /** unpackTicks: saved ticks become scheduled relative to gameTime. */
    public void m_187985_(long gameTime) {
        blockTicks.unpack(gameTime);
        fluidTicks.unpack(gameTime);
    }

    /** registerAllBlockEntitiesAfterLevelLoad: turns pending block entity tags into block entities. */
    public void m_156369_() {
        for (BlockPos pos : List.copyOf(pendingBlockEntities.keySet())) {
            CompoundTag tag = pendingBlockEntities.remove(pos);
            BlockState state = m_8055_(pos);
            // The stand-in keeps no data in block entities, so a fresh one stands for the tag.
            if (state.m_60734_() instanceof EntityBlock block && !blockEntities.containsKey(pos)) {
                BlockEntity blockEntity = block.m_142194_(pos, state);
                if (blockEntity != null) m_142169_(blockEntity);
            }
        }
    }

    /** postProcessGeneration: settles marked positions (no shapes to update here) and pending block entities. */
    public void m_62812_() {
        for (int i = 0; i < postProcessing.length; i++) postProcessing[i] = null;
        m_156369_();
    }

    @Override
    public LevelChunkTicks<Block> m_183531_() {
        return blockTicks;
    }

    @Override
    public LevelChunkTicks<Fluid> m_183526_() {
        return fluidTicks;
    }

    /** Runs on a chunk once it is built from a proto chunk. */
    @FunctionalInterface
    public interface PostLoadProcessor {
        void run(LevelChunk chunk);
    }
}
