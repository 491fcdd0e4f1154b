// Stand-in for Minecraft 1.20.1's ChunkStatus: only what the mod calls.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Either;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** The generation steps in order. Each runs on the centre chunk of the square it is given. */
public class ChunkStatus {
    private static final Map<String, ChunkStatus> BY_NAME = new LinkedHashMap<>();
    private static final EnumSet<Heightmap.Types> PRE_FEATURES = EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);
    private static final EnumSet<Heightmap.Types> POST_FEATURES = EnumSet.of(Heightmap.Types.OCEAN_FLOOR,
            Heightmap.Types.WORLD_SURFACE, Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);

    public static final ChunkStatus f_62314_ = new ChunkStatus("empty", 0, PRE_FEATURES);
    public static final ChunkStatus f_62315_ = new ChunkStatus("structure_starts", 0, PRE_FEATURES);
    public static final ChunkStatus f_62316_ = new ChunkStatus("structure_references", 8, PRE_FEATURES);
    public static final ChunkStatus f_62317_ = new ChunkStatus("biomes", 8, PRE_FEATURES);
    public static final ChunkStatus f_62318_ = new ChunkStatus("noise", 8, PRE_FEATURES);
    public static final ChunkStatus f_62319_ = new ChunkStatus("surface", 8, PRE_FEATURES);
    public static final ChunkStatus f_62320_ = new ChunkStatus("carvers", 8, PRE_FEATURES);
    public static final ChunkStatus f_62322_ = new ChunkStatus("features", 8, POST_FEATURES);
    public static final ChunkStatus f_279614_ = new ChunkStatus("initialize_light", 0, POST_FEATURES);
    public static final ChunkStatus f_62323_ = new ChunkStatus("light", 1, POST_FEATURES);
    public static final ChunkStatus f_62324_ = new ChunkStatus("spawn", 0, POST_FEATURES);
    public static final ChunkStatus f_62326_ = new ChunkStatus("full", 0, POST_FEATURES);

    private final String name;
    private final int index;
    private final int range;
    private final EnumSet<Heightmap.Types> heightmapsAfter;

    private ChunkStatus(String name, int range, EnumSet<Heightmap.Types> heightmapsAfter) {
        this.name = name;
        this.index = BY_NAME.size();
        this.range = range;
        this.heightmapsAfter = heightmapsAfter;
        BY_NAME.put(name, this);
    }

    /** byName, with or without the "minecraft:" namespace; EMPTY for an unknown name. */
    public static ChunkStatus m_62397_(String name) {
        return BY_NAME.getOrDefault(name.startsWith("minecraft:") ? name.substring(10) : name, f_62314_);
    }

    /** isOrAfter */
    public boolean m_62427_(ChunkStatus other) { return index >= other.index; }

    /** getRange: how many chunks around the centre the step reads. */
    public int m_62488_() { return range; }

    /** heightmapsAfter */
    public EnumSet<Heightmap.Types> m_62500_() { return heightmapsAfter; }

    /**
     * generate: does this step's part on chunks.get(size / 2), then raises that chunk's status to this one.
     * Structures, carvers and spawning have nothing to do in the stand-in; FULL hands the chunk to toFull.
     */
    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_280308_(Executor executor, ServerLevel level,
            ChunkGenerator generator, StructureTemplateManager templates, ThreadedLevelLightEngine light,
            Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> toFull, List<ChunkAccess> chunks) {
        // The executor and the template manager go unused, so every step except the light ones
        // finishes on the calling thread before this returns; Minecraft fills noise on the
        // executor and builds structure starts with the templates.
        ChunkAccess chunk = chunks.get(chunks.size() / 2);
        CompletableFuture<ChunkAccess> done = CompletableFuture.completedFuture(chunk);
        if (this == f_62326_) {
            return toFull.apply(chunk);
        } else if (this == f_279614_) {
            chunk.m_284190_();
            ((ProtoChunk) chunk).m_63209_(light);
            done = light.m_284138_(chunk, chunk.m_6415_().m_62427_(f_62323_));
        } else if (this == f_62323_) {
            done = light.m_9353_(chunk, chunk.m_6415_().m_62427_(f_62323_));
        } else if (this.index >= f_62317_.index && this.index <= f_62322_.index) {
            WorldGenRegion region = new WorldGenRegion(level, chunks, this, this == f_62322_ ? 1 : 0);
            generator.generateStep(this, region, level.m_215010_().m_220468_(region), level.m_7726_().m_214994_(), chunk);
        }
        return done.thenApply(c -> {
            if (c instanceof ProtoChunk proto && !proto.m_6415_().m_62427_(this)) proto.m_7150_(this);
            return Either.left(c);
        });
    }

    @Override
    public String toString() { return "minecraft:" + name; }
}
