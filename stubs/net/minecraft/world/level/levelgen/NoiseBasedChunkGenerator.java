// Stand-in for Minecraft 1.20.1's NoiseBasedChunkGenerator: only what the mod calls.
package net.minecraft.world.level.levelgen;

import com.example.pregen.mixin.NoiseBasedChunkGeneratorInvoker;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Rolling terrain: each column's height comes from the seed and x/z. Noise fills stone with bedrock at
 * the bottom and water up to the sea, surface lays dirt and grass, features put up a stone pillar on
 * some chunks whose cap reaches into the east neighbour.
 */
public final class NoiseBasedChunkGenerator extends ChunkGenerator implements NoiseBasedChunkGeneratorInvoker {
    /**
     * Fixed here; the game takes the sea level from the generator settings.
     */
    private static final int SEA_LEVEL = 63;
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(FixedBiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    /** generatorSettings */
    public Holder<NoiseGeneratorSettings> m_224341_() { return settings; }

    /** The top solid y of the column at x, z. */
    static int height(long seed, NoiseSettings noise, int x, int z) {
        // Heights come from two hashed value-noise lattices with 64- and 16-block cells, not from
        // the settings' density functions as in the game.
        int h = SEA_LEVEL + 1 + (int) Math.floor(lattice(seed, x, z, 64) * 24 + lattice(seed + 1, x, z, 16) * 6);
        return Math.max(noise.f_158688_() + 1, Math.min(noise.f_158688_() + noise.f_64508_() - 4, h));
    }

    private static double lattice(long seed, int x, int z, int cell) {
        int cx = Math.floorDiv(x, cell), cz = Math.floorDiv(z, cell);
        double fx = smooth((x - cx * cell) / (double) cell), fz = smooth((z - cz * cell) / (double) cell);
        double north = lerp(fx, corner(seed, cx, cz), corner(seed, cx + 1, cz));
        double south = lerp(fx, corner(seed, cx, cz + 1), corner(seed, cx + 1, cz + 1));
        return lerp(fz, north, south);
    }

    private static double smooth(double t) { return t * t * (3 - 2 * t); }

    private static double lerp(double t, double a, double b) { return a + t * (b - a); }

    /** A value in [-1, 1) fixed by the seed and the lattice point. */
    private static double corner(long seed, int x, int z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 29)) * 0x94D049BB133111EBL;
        return ((h ^ (h >>> 32)) >>> 11) * 0x1.0p-52 - 1.0;
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int h = height(random.seed, settings.m_203334_().f_64439_(), x, z);
        // Water counts for every type but the ocean floor ones.
        return (type == Heightmap.Types.OCEAN_FLOOR_WG || type == Heightmap.Types.OCEAN_FLOOR ? h : Math.max(h, SEA_LEVEL - 1)) + 1;
    }

    /** doCreateBiomes: every quart of every section gets its biome from the biome source. */
    @SuppressWarnings("unchecked")
    public void callDoCreateBiomes(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int i = 0; i < sections.length; i++) {
            PalettedContainer<Holder<Biome>> biomes = (PalettedContainer<Holder<Biome>>) sections[i].m_187996_();
            int minQuartY = (chunk.m_141937_() >> 2) + i * 4;
            for (int q = 0; q < 64; q++) {
                int x = q & 3, y = q >> 4, z = q >> 2 & 3;
                biomes.m_63127_(x, y, z, biomeSource.m_203407_((pos.f_45578_ << 2) + x, minQuartY + y, (pos.f_45579_ << 2) + z, random.m_224579_()));
            }
        }
    }

    /** doFill: the cells minCellY to minCellY + cellCountY - 1 (8 blocks high), straight into the sections. */
    public ChunkAccess callDoFill(Blender blender, StructureManager structures, RandomState random, ChunkAccess chunk, int minCellY, int cellCountY) {
        NoiseSettings noise = settings.m_203334_().f_64439_();
        ChunkPos pos = chunk.m_7697_();
        NoiseChunk columns = new NoiseChunk(random, noise, pos.f_45578_ << 4, pos.f_45579_ << 4);
        BlockState stone = Blocks.f_50069_.m_49966_(), water = Blocks.f_49990_.m_49966_(), bedrock = Blocks.f_50752_.m_49966_();
        Heightmap oceanFloor = chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG), surface = chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG);
        int minY = minCellY * noise.m_189212_(), maxY = minY + cellCountY * noise.m_189212_() - 1;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                for (int y = minY; y <= maxY; y++) {
                    int h = columns.at((pos.f_45578_ << 4) + x, y, (pos.f_45579_ << 4) + z);
                    // One bedrock layer at the noise floor and a flat sea up to y 62; the game's
                    // fill places no bedrock, which its surface rules add later, and takes its
                    // water from aquifers.
                    BlockState state = y == noise.f_158688_() ? bedrock : y <= h ? stone : y < SEA_LEVEL ? water : null;
                    if (state == null) break;
                    chunk.m_183278_((y - chunk.m_141937_()) >> 4).m_62991_(x, y & 15, z, state, false);
                    oceanFloor.m_64249_(x, y, z, state);
                    surface.m_64249_(x, y, z, state);
                }
            }
        }
        return chunk;
    }

    @Override
    public void generateStep(ChunkStatus status, WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
        if (status == ChunkStatus.f_62317_) {
            callDoCreateBiomes(Blender.m_190202_(region), random, structures, chunk);
        } else if (status == ChunkStatus.f_62318_) {
            NoiseSettings noise = settings.m_203334_().f_64439_().m_224530_(chunk.m_183618_());
            callDoFill(Blender.m_190202_(region), structures, random, chunk,
                    Mth.m_14042_(noise.f_158688_(), noise.m_189212_()), Mth.m_14042_(noise.f_64508_(), noise.m_189212_()));
        } else if (status == ChunkStatus.f_62319_) {
            // Hard-coded grass and dirt take the place of the game's surface rules.
            buildSurface(random, chunk);
        } else if (status == ChunkStatus.f_62322_) {
            Heightmap.m_64256_(chunk, ChunkStatus.f_62322_.m_62500_());
            // One fixed pillar takes the place of the biome features that the game places at this
            // step.
            placePillar(region, random, chunk);
        }
    }

    /** Grass on the top stone of land columns, dirt on those under water, and dirt below both. */
    private void buildSurface(RandomState random, ChunkAccess chunk) {
        NoiseSettings noise = settings.m_203334_().f_64439_();
        ChunkPos pos = chunk.m_7697_();
        BlockState stone = Blocks.f_50069_.m_49966_(), dirt = Blocks.f_50493_.m_49966_(), grass = Blocks.f_50440_.m_49966_();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int h = height(random.seed, noise, (pos.f_45578_ << 4) + x, (pos.f_45579_ << 4) + z);
                for (int y = h; y > h - 4 && y > chunk.m_141937_(); y--) {
                    LevelChunkSection section = chunk.m_183278_((y - chunk.m_141937_()) >> 4);
                    if (section.m_62982_(x, y & 15, z) != stone) break;
                    section.m_62991_(x, y & 15, z, y == h && h >= SEA_LEVEL - 1 ? grass : dirt, false);
                }
            }
        }
    }

    /** On one chunk in four, on land: a three-block stone pillar on the east edge, its cap one block into the next chunk. */
    private void placePillar(WorldGenRegion region, RandomState random, ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        long pick = Double.doubleToLongBits(corner(random.seed + 2, pos.f_45578_, pos.f_45579_));
        int x = (pos.f_45578_ << 4) + 15, z = (pos.f_45579_ << 4) + (int) (pick >>> 8 & 15);
        int y = height(random.seed, settings.m_203334_().f_64439_(), x, z) + 1;
        if ((pick & 3) != 0 || y < SEA_LEVEL || y + 3 > chunk.m_141937_() + chunk.m_141928_()) return;
        BlockState stone = Blocks.f_50069_.m_49966_();
        for (int i = 0; i < 3; i++) region.m_7731_(new BlockPos(x, y + i, z), stone, 2);
        region.m_7731_(new BlockPos(x + 1, y + 2, z), stone, 2);
    }

    @Override
    protected <T> T encode(DynamicOps<T> ops) {
        // Only min_y, height and a fixed biome source are written; the game writes the whole
        // settings or their registry key.
        NoiseSettings noise = settings.m_203334_().f_64439_();
        Map<String, T> noiseMap = new LinkedHashMap<>();
        noiseMap.put("min_y", ops.createNumeric(noise.f_158688_()));
        noiseMap.put("height", ops.createNumeric(noise.f_64508_()));
        Map<String, T> source = new LinkedHashMap<>();
        source.put("type", ops.createString("minecraft:fixed"));
        source.put("biome", ops.createString(((FixedBiomeSource) biomeSource).biome().m_203543_()
                .map(key -> key.m_135782_().toString()).orElse("direct")));
        Map<String, T> generator = new LinkedHashMap<>();
        generator.put("type", ops.createString("minecraft:noise"));
        generator.put("biome_source", ops.createMap(source));
        generator.put("settings", ops.createMap(Map.of("noise", ops.createMap(noiseMap))));
        return ops.createMap(generator);
    }
}
