package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Parallel lighting: split the requested area into square tiles and light each tile concurrently on
 * its own [LevelLightEngine], which sees the tile plus a one-chunk margin of neighbors. The light is
 * returned per chunk rather than written into the chunks. */
final class GridLight {
    /// Parallel lighting; `-Dfastpregen.parallelLight=`.
    static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.parallelLight", "true"));

    /// One completed lighting task per chunk instead of per tile; `-Dfastpregen.lightPerChunk=`.
    static volatile boolean oneTaskPerChunk = Boolean.parseBoolean(System.getProperty("fastpregen.lightPerChunk", "true"));

    /// Tile edge in chunks, at least two. Each tile loads a one chunk margin of neighbors, so smaller tiles redo more.
    /// `-Dfastpregen.lightTile=`.
    private static final int TILE = Math.max(2, Integer.getInteger("fastpregen.lightTile", 8));

    /// One chunk's finished light: its proto-chunk and a [DataLayer] per light section, from the engine's
    /// lowest light section up
    record ChunkLight(ProtoChunk chunk, DataLayer[] block, DataLayer[] sky) {}

    /// The lit target chunks, plus the light computed for chunks in `reached`, merged per chunk by the
    /// brighter value.
    record Result(List<ChunkLight> lit, Map<Long, ChunkLight> reached) {}

    private GridLight() {}

    /** An overload of [#compute] for callers that only need the target chunks, with no dark or reached chunks. */
    static List<ChunkLight> compute(final ServerLevel level, final Long2ObjectMap<ProtoChunk> chunks, final int minChunkX, final int minChunkZ, final int maxChunkX, final int maxChunkZ, final ExecutorService lightPool) {
        // Nothing is dark and nothing is reached, so the reached map is always empty and is
        // dropped.
        return compute(level, chunks, LongSets.EMPTY_SET, LongSets.EMPTY_SET, minChunkX, minChunkZ, maxChunkX, maxChunkZ, lightPool).lit();
    }

    /** Light the chunks in `chunks` within the inclusive chunk bounds, tile by tile on `pool`. Chunks in
     * `dark` are neither light sources nor returned as lit; chunks in `reached` have their computed light
     * returned as well, merged across tiles by the brighter value. */
    static Result compute(final ServerLevel level, final Long2ObjectMap<ProtoChunk> chunks, final LongSet dark, final LongSet reached, final int minChunkX, final int minChunkZ, final int maxChunkX, final int maxChunkZ, final ExecutorService pool) {
        // Tiles are clipped at the upper bounds, so edge tiles can be smaller. For example, x from
        // 0 to 20 with a tile of 8 gives 0–7, 8–15 and 16–20.
        final var tiles = new ArrayList<int[]>(); // {x0, z0, x1, z1}
        for (int z = minChunkZ; z <= maxChunkZ; z += TILE)
            for (int x = minChunkX; x <= maxChunkX; x += TILE)
                tiles.add(new int[] {x, z, Math.min(x + TILE - 1, maxChunkX), Math.min(z + TILE - 1, maxChunkZ)});

        // Initialize every chunk's light sources first; lighting starts only once all tiles have finished,
        // since each tile's engine also reads the chunks in its margin.
        final var sources = new ArrayList<CompletableFuture<?>>(tiles.size());
        // Tiles do not overlap and use no margin here, so each chunk present is visited exactly
        // once.
        for (final int[] t : tiles) sources.add(CompletableFuture.runAsync(() -> GridLight.forEach(chunks, t, 0, ChunkAccess::m_284190_), pool));
        // `join` rethrows any tile's failure, wrapped in a `CompletionException`, before any
        // lighting starts.
        CompletableFuture.allOf(sources.toArray(new CompletableFuture[0])).join();

        // Light each tile that has a chunk outside `dark`
        final var tasks = new ArrayList<CompletableFuture<TileLight>>(tiles.size());
        for (final int[] t : tiles) {
            final boolean[] pending = new boolean[] {false};
            // A tile whose present chunks are all dark, or that has no chunks at all, gets no task
            // and contributes nothing.
            GridLight.forEach(chunks, t, 0, chunk -> pending[0] |= !dark.contains(chunk.m_7697_().m_45588_()));
            if (pending[0]) tasks.add(CompletableFuture.supplyAsync(() -> GridLight.lightTile(level, chunks, t, dark, reached), pool)); // lit light is returned, not written back
        }
        final var light = new ArrayList<ChunkLight>(chunks.size());
        final var into = new HashMap<Long, ChunkLight>();
        // Tasks are joined in tile order, so `lit` follows row-by-row tile order whatever order
        // the tasks finish in.
        for (final var task : tasks) {
            final TileLight result = task.join();
            light.addAll(result.lit());
            // A reached chunk can lie in the margin of several tiles. Merging keeps the brighter
            // value for each block.
            for (final ChunkLight one : result.reached()) into.merge(one.chunk().m_7697_().m_45588_(), one, GridLight::brighter);
        }
        return new Result(light, into);
    }

    private record TileLight(List<ChunkLight> lit, List<ChunkLight> reached) {}

    /** Visit the chunks of `t` grown by `ring` that are present in `chunks`. */
    private static void forEach(final Long2ObjectMap<ProtoChunk> chunks, final int[] t, final int ring, final Consumer<ProtoChunk> action) {
        for (int z = t[1] - ring; z <= t[3] + ring; ++z)
            for (int x = t[0] - ring; x <= t[2] + ring; ++x) {
                // Chunks absent from the map are skipped, so edges and gaps in the area are simply
                // not visited.
                final ProtoChunk chunk = chunks.get(ChunkPos.m_45589_(x, z));
                if (chunk != null) action.accept(chunk);
            }
    }

    /** Light one tile on its own engine, which sees only the tile and its one-chunk margin. Returns the
     * light of the tile's chunks outside `dark`, and of the chunks of tile and margin that are in `reached`. */
    private static TileLight lightTile(final ServerLevel level, final Long2ObjectMap<ProtoChunk> chunks, final int[] t, final LongSet dark, final LongSet reached) {
        // The tile bounds grown by the one-chunk margin. Every chunk lookup below is limited to
        // this box.
        final int inMinChunkX = t[0] - 1, inMinChunkZ = t[1] - 1, inMaxChunkX = t[2] + 1, inMaxChunkZ = t[3] + 1;
        final var engine = new LevelLightEngine(new LightChunkGetter() {
            // Returns null outside the box, so each engine reads only its tile and margin, and
            // tiles beyond that cannot affect it.
            public LightChunk m_6196_(final int x, final int z) { return x < inMinChunkX || x > inMaxChunkX || z < inMinChunkZ || z > inMaxChunkZ ? null : chunks.get(ChunkPos.m_45589_(x, z)); }
            public BlockGetter m_7653_() { return level; }
        }, true, level.m_6042_().f_223549_());

        // Mark every section of tile and margin that is not only air as present
        final List<ProtoChunk> area = new ArrayList<>();
        forEach(chunks, t, 1, area::add);
        for (final ProtoChunk chunk : area) {
            final LevelChunkSection[] sections = chunk.m_7103_();
            for (int i = 0; i < chunk.m_151559_(); ++i)
                if (!sections[i].m_188008_()) engine.m_6191_(SectionPos.m_123196_(chunk.m_7697_(), level.m_151568_(i)), false);
        }
        // Section presence is flushed before any light is enabled below.
        runUpdates(engine);

        // Enable light for the whole area, then propagate the sources of every chunk outside `dark`
        for (final ProtoChunk chunk : area) {
            engine.m_9335_(chunk.m_7697_(), false);
            engine.m_6462_(chunk.m_7697_(), false);
        }
        for (final ProtoChunk chunk : area) if (!dark.contains(chunk.m_7697_().m_45588_())) engine.m_142519_(chunk.m_7697_()); // chunks in `dark` are not sources
        runUpdates(engine);

        final var result = new ArrayList<ChunkLight>();
        forEach(chunks, t, 0, chunk -> { if (!dark.contains(chunk.m_7697_().m_45588_())) result.add(lightOf(engine, chunk)); });
        final var into = new ArrayList<ChunkLight>();
        // Skips the scan over the margin when nothing is reached.
        if (!reached.isEmpty())
            for (final ProtoChunk chunk : area)
                if (reached.contains(chunk.m_7697_().m_45588_())) into.add(lightOf(engine, chunk));
        return new TileLight(result, into);
    }

    private static ChunkLight lightOf(final LevelLightEngine engine, final ProtoChunk chunk) {
        // Index `i` of both arrays is the light section `bottom + i`. The count comes from the
        // engine, not the chunk.
        final int bottom = engine.m_164447_();
        final int count = engine.m_164446_();
        final DataLayer[] block = new DataLayer[count], sky = new DataLayer[count];
        for (int i = 0; i < count; ++i) {
            final SectionPos section = SectionPos.m_123196_(chunk.m_7697_(), bottom + i);
            // Entries can be null. `brighter` treats null like an empty layer.
            block[i] = engine.m_75814_(LightLayer.BLOCK).m_8079_(section);
            sky[i] = engine.m_75814_(LightLayer.SKY).m_8079_(section);
        }
        return new ChunkLight(chunk, block, sky);
    }

    /** Per-block maximum of two chunks' light. */
    static ChunkLight brighter(final ChunkLight a, final ChunkLight b) {
        // The merged result keeps `a`'s chunk. When called from `merge`, both inputs share the
        // same chunk position.
        final DataLayer[] block = new DataLayer[a.block().length], sky = new DataLayer[a.sky().length];
        for (int i = 0; i < block.length; ++i) {
            block[i] = brighter(a.block()[i], b.block()[i]);
            sky[i] = brighter(a.sky()[i], b.sky()[i]);
        }
        return new ChunkLight(a.chunk(), block, sky);
    }

    static DataLayer brighter(final DataLayer a, final DataLayer b) {
        if (a == null || a.m_62575_()) return b; // an empty layer carries no light to preserve
        if (b == null || b.m_62575_()) return a;
        // Builds a new layer, so neither input is modified.
        return new DataLayer(brighter(a.m_7877_(), b.m_7877_()));
    }

    static byte[] brighter(final byte[] a, final byte[] b) {
        final byte[] out = new byte[a.length];
        for (int i = 0; i < out.length; ++i) {
            // Each byte packs two 4-bit values, so each half is compared on its own. For 0x1F and
            // 0x2A, the low half gives max(15, 10) = 15 and the high half gives max(0x10, 0x20) =
            // 0x20, so the result is 0x2F.
            final int low = Math.max(a[i] & 0xF, b[i] & 0xF);
            // Masking with 0xF0 keeps the high half in place and drops the sign bits that
            // byte-to-int promotion would add, so no shift is needed.
            final int high = Math.max(a[i] & 0xF0, b[i] & 0xF0);
            out[i] = (byte) (high | low);
        }
        return out;
    }

    /** Flood until the lighting engine has nothing queued. */
    private static void runUpdates(final LevelLightEngine engine) {
        // One pass always runs, even when nothing is queued.
        do {
            engine.m_9323_();
        } while (engine.m_75808_());
    }
}
