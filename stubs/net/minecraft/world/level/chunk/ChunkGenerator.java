// Stand-in for Minecraft 1.20.1's ChunkGenerator: only what the mod calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    /** CODEC: writes a generator's type and settings; the stand-in reads none back. */
    public static final Codec<ChunkGenerator> f_62136_ = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ChunkGenerator generator) { return DataResult.success(generator.encode(ops)); }

        public <T> DataResult<ChunkGenerator> parse(DynamicOps<T> ops, T input) { return DataResult.error(() -> "The stand-in reads no generator settings"); }
    };

    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) { this.biomeSource = biomeSource; }

    /** getBiomeSource */
    public BiomeSource m_62218_() { return biomeSource; }

    /** getBaseHeight: the first y above the column's blocks that the heightmap type counts. */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    /** The stand-in's part of a generation step, on the region's centre chunk (ChunkStatus calls it). */
    public abstract void generateStep(ChunkStatus status, WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk);

    /** The generator's type and settings, as ops values. */
    protected abstract <T> T encode(DynamicOps<T> ops);
}
