// Stand-in for Minecraft 1.20.1's LevelChunkSection: only what the mod calls.
package net.minecraft.world.level.chunk;

import com.example.pregen.mixin.LevelChunkSectionAccessor;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection implements LevelChunkSectionAccessor {
    private short nonEmptyBlockCount;
    private short tickingBlockCount;
    private final PalettedContainer<BlockState> states;
    private final PalettedContainerRO<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        // Only non-air blocks are counted; Minecraft here also counts randomly ticking blocks and
        // fluids.
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (!states.m_63087_(x, y, z).isAir()) nonEmptyBlockCount++;
                }
            }
        }
    }

    /** An all-air section whose biomes are the registry's first biome. */
    public LevelChunkSection(Registry<Biome> biomeRegistry) {
        this.states = new PalettedContainer<>(Block.f_49791_, Blocks.f_50016_.m_49966_(), PalettedContainer.Strategy.f_188137_);
        // Minecraft fills new sections with plains instead of the first biome.
        this.biomes = new PalettedContainer<>(biomeRegistry.asHolderIdMap(),
                biomeRegistry.holders().stream().findFirst().orElse(null), PalettedContainer.Strategy.SECTION_BIOMES);
    }

    @Override
    public short pregen$getNonEmptyBlockCount() {
        return nonEmptyBlockCount;
    }

    @Override
    public void pregen$setNonEmptyBlockCount(short count) {
        nonEmptyBlockCount = count;
    }

    @Override
    public short pregen$getTickingBlockCount() {
        return tickingBlockCount;
    }

    @Override
    public void pregen$setTickingBlockCount(short count) {
        tickingBlockCount = count;
    }

    /** getBlockState */
    public BlockState m_62982_(int x, int y, int z) {
        return states.m_63087_(x, y, z);
    }

    /** setBlockState: returns the previous state. */
    public BlockState m_62991_(int x, int y, int z, BlockState state, boolean useLocks) {
        // useLocks is ignored and ticking counts never change, unlike Minecraft, which can lock
        // and tracks ticking blocks.
        BlockState old = states.m_63127_(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    /** hasOnlyAir */
    public boolean m_188008_() {
        return nonEmptyBlockCount == 0;
    }

    /** getStates */
    public PalettedContainer<BlockState> m_63019_() {
        return states;
    }

    /** getBiomes */
    public PalettedContainerRO<Holder<Biome>> m_187996_() {
        return biomes;
    }
}
