// Stand-in for Minecraft 1.20.1's LevelLightEngine: a plain sky and block light engine over DataLayers.
package net.minecraft.world.level.lighting;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;

/**
 * Sky light is 15 down each column until the first block, then each block takes off what it absorbs (at
 * least one); block light spreads from emitting blocks the same way, one less per step at least, across
 * chunk borders as far as the getter gives chunks. Light only rises; dropped chunks start again.
 */
public class LevelLightEngine {
    protected final LevelHeightAccessor f_164445_;
    private final LightChunkGetter chunks;
    private final boolean blockLight;
    private final boolean skyLight;
    private final Map<Long, DataLayer> block = new ConcurrentHashMap<>();
    private final Map<Long, DataLayer> sky = new ConcurrentHashMap<>();
    private final Set<Long> retained = ConcurrentHashMap.newKeySet();
    /** Chunks whose light sources wait for runLightUpdates. */
    private final Set<Long> pending = ConcurrentHashMap.newKeySet();

    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        this.f_164445_ = chunks.m_7653_();
        this.chunks = chunks;
        this.blockLight = blockLight;
        this.skyLight = skyLight;
    }

    /** getMinLightSection: one section below the build floor. */
    public int m_164447_() {
        return Math.floorDiv(f_164445_.m_141937_(), 16) - 1;
    }

    /** getLightSectionCount: the block sections plus one below and one above. */
    public int m_164446_() {
        return f_164445_.m_141928_() / 16 + 2;
    }

    /** getLayerListener */
    public LayerLightEventListener m_75814_(LightLayer layer) {
        boolean on = layer == LightLayer.SKY ? skyLight : blockLight;
        Map<Long, DataLayer> data = layer == LightLayer.SKY ? sky : block;
        return section -> on ? data.get(key(section.x(), section.y(), section.z())) : null;
    }

    /** queueSectionData: takes the given light for a section; null removes it. */
    public void m_284126_(LightLayer layer, SectionPos section, DataLayer data) {
        Map<Long, DataLayer> into = layer == LightLayer.SKY ? sky : block;
        long key = key(section.x(), section.y(), section.z());
        if (data == null) {
            into.remove(key);
        } else {
            into.put(key, data);
        }
    }

    /** retainData: a retained chunk keeps its light while its light is off. */
    public void m_6462_(ChunkPos pos, boolean retain) {
        if (retain) {
            retained.add(pos.m_45588_());
        } else {
            retained.remove(pos.m_45588_());
        }
    }

    /** setLightEnabled: turning it off drops the light of a chunk that is not retained. */
    public void m_9335_(ChunkPos pos, boolean enabled) {
        if (!enabled && !retained.contains(pos.m_45588_())) {
            drop(pos);
        }
    }

    /** updateSectionStatus: a section that gains or loses blocks relights its chunk if that has light. */
    public void m_6191_(SectionPos section, boolean empty) {
        long key = key(section.x(), section.y(), section.z());
        if (block.containsKey(key) || sky.containsKey(key)) {
            pending.add(ChunkPos.m_45589_(section.x(), section.z()));
        }
    }

    /** propagateLightSources: the chunk's sky and emitting blocks light it at the next update. */
    public void m_142519_(ChunkPos pos) {
        pending.add(pos.m_45588_());
    }

    /** hasLightWork */
    public boolean m_75808_() {
        return !pending.isEmpty();
    }

    /** runLightUpdates: lights every waiting chunk; returns how many. */
    public int m_9323_() {
        Map<Long, LightChunk> seen = new HashMap<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        int done = 0;
        for (Long packed : Set.copyOf(pending)) {
            pending.remove(packed);
            int chunkX = ChunkPos.m_45592_(packed);
            int chunkZ = ChunkPos.m_45602_(packed);
            LightChunk chunk = chunk(seen, chunkX, chunkZ);
            if (chunk != null) {
                lightColumns(chunk, chunkX, chunkZ, queue);
                done++;
            }
        }
        // Block light spreads outward from the emitters found above.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = f_164445_.m_141937_();
        int maxY = minY + f_164445_.m_141928_();
        int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (!queue.isEmpty()) {
            int[] at = queue.poll();
            for (int[] step : steps) {
                int x = at[0] + step[0];
                int y = at[1] + step[1];
                int z = at[2] + step[2];
                LightChunk chunk = y < minY || y >= maxY ? null : chunk(seen, x >> 4, z >> 4);
                int level = chunk == null ? 0 : at[3] - Math.max(1, chunk.m_8055_(pos.m_122178_(x, y, z)).lightBlock());
                if (level <= 0 || get(block, x, y, z) >= level) {
                    continue;
                }
                set(block, x, y, z, level);
                if (level > 1) {
                    queue.add(new int[] {x, y, z, level});
                }
            }
        }
        return done;
    }

    /** Sky light down each column, and the chunk's emitters as block light seeds. */
    private void lightColumns(LightChunk chunk, int chunkX, int chunkZ, ArrayDeque<int[]> queue) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = f_164445_.m_141937_();
        int maxY = minY + f_164445_.m_141928_();
        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                int x = (chunkX << 4) + dx;
                int z = (chunkZ << 4) + dz;
                int level = 15;
                for (int y = maxY - 1; y >= minY; y--) {
                    BlockState state = chunk.m_8055_(pos.m_122178_(x, y, z));
                    if (!state.isAir()) {
                        level = Math.max(0, level - Math.max(1, state.lightBlock()));
                    }
                    if (skyLight && level > 0) {
                        set(sky, x, y, z, level);
                    }
                    int emitted = state.lightEmission();
                    if (blockLight && emitted > 0 && get(block, x, y, z) < emitted) {
                        set(block, x, y, z, emitted);
                        queue.add(new int[] {x, y, z, emitted});
                    }
                }
            }
        }
    }

    private LightChunk chunk(Map<Long, LightChunk> seen, int chunkX, int chunkZ) {
        return seen.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), packed -> chunks.m_6196_(chunkX, chunkZ));
    }

    private void drop(ChunkPos pos) {
        int bottom = m_164447_();
        for (int y = bottom; y < bottom + m_164446_(); y++) {
            long key = key(pos.f_45578_, y, pos.f_45579_);
            block.remove(key);
            sky.remove(key);
        }
    }

    private static long key(int sectionX, int sectionY, int sectionZ) {
        return ((long) sectionX & 0x3FFFFF) << 42 | ((long) sectionZ & 0x3FFFFF) << 20 | (sectionY & 0xFFFFF);
    }

    private static int get(Map<Long, DataLayer> layers, int x, int y, int z) {
        DataLayer layer = layers.get(key(x >> 4, y >> 4, z >> 4));
        if (layer == null) {
            return 0;
        }
        int index = (y & 15) << 8 | (z & 15) << 4 | (x & 15);
        return layer.m_7877_()[index >> 1] >> ((index & 1) * 4) & 15;
    }

    private static void set(Map<Long, DataLayer> layers, int x, int y, int z, int level) {
        byte[] data = layers.computeIfAbsent(key(x >> 4, y >> 4, z >> 4), k -> new DataLayer(new byte[2048])).m_7877_();
        int index = (y & 15) << 8 | (z & 15) << 4 | (x & 15);
        int shift = (index & 1) * 4;
        data[index >> 1] = (byte) (data[index >> 1] & ~(15 << shift) | level << shift);
    }
}
