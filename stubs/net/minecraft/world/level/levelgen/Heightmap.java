// Stand-in for Minecraft 1.20.1's Heightmap: only what the mod calls.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.BitStorage;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Per column, one above the highest block that matches the type (the floor when none does). */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final BitStorage data;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        this.data = new SimpleBitStorage(Mth.ceillog2(chunk.m_141928_() + 1), 256);
    }

    /** primeHeightmaps: fills the given types from the chunk's blocks. */
    public static void m_64256_(ChunkAccess chunk, Set<Types> types) {
        List<Heightmap> maps = new ArrayList<>();
        for (Types type : types) maps.add(chunk.m_6005_(type));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                List<Heightmap> left = new ArrayList<>(maps);
                for (Heightmap map : maps) map.setHeight(x, z, chunk.m_141937_());
                for (int i = chunk.m_151559_() - 1; i >= 0 && !left.isEmpty(); i--) {
                    if (chunk.m_7103_()[i].m_188008_()) continue;
                    for (int y = (chunk.m_151568_(i) << 4) + 15; y >= chunk.m_151568_(i) << 4 && !left.isEmpty(); y--) {
                        BlockState state = chunk.m_8055_(pos.m_122178_(x, y, z));
                        int top = y + 1;
                        left.removeIf(map -> map.type.opaque.test(state) && map.setHeight(pos.m_123341_(), pos.m_123343_(), top));
                    }
                }
            }
        }
    }

    /** update: after a block change at local x/z; returns whether the height changed. */
    public boolean m_64249_(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) return false;
        if (type.opaque.test(state)) {
            if (y >= first) return setHeight(x, z, y + 1);
        } else if (first - 1 == y) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int below = y - 1; below >= chunk.m_141937_(); below--) {
                if (type.opaque.test(chunk.m_8055_(pos.m_122178_(x, below, z)))) return setHeight(x, z, below + 1);
            }
            return setHeight(x, z, chunk.m_141937_());
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) {
        return data.get(x + z * 16) + chunk.m_141937_();
    }

    private boolean setHeight(int x, int z, int height) {
        data.set(x + z * 16, height - chunk.m_141937_());
        return true;
    }

    /** Takes saved raw data; data of another size primes the map instead. */
    public void setRawData(Types type, long[] raw) {
        long[] own = data.m_13513_();
        if (raw.length == own.length) {
            System.arraycopy(raw, 0, own, 0, raw.length);
        } else {
            // Unlike the game, no warning is logged before the map is primed.
            m_64256_(chunk, java.util.EnumSet.of(type));
        }
    }

    /** getRawData */
    public long[] m_64239_() {
        return data.m_13513_();
    }

    public enum Types {
        WORLD_SURFACE_WG(false, state -> !state.isAir()),
        WORLD_SURFACE(true, state -> !state.isAir()),
        /**
         * The ocean-floor types here count every non-air block without fluid, so plants count too;
         * the game counts only blocks that block motion.
         */
        OCEAN_FLOOR_WG(false, state -> !state.isAir() && state.m_60819_().m_76178_()),
        OCEAN_FLOOR(true, state -> !state.isAir() && state.m_60819_().m_76178_()),
        /**
         * Both motion-blocking types count every non-air block here; the game counts only blocks
         * that block motion or hold fluid, and the no-leaves type also skips leaves.
         */
        MOTION_BLOCKING(true, state -> !state.isAir()),
        MOTION_BLOCKING_NO_LEAVES(true, state -> !state.isAir());

        private final boolean keepAfterWorldgen;
        private final Predicate<BlockState> opaque;

        Types(boolean keepAfterWorldgen, Predicate<BlockState> opaque) {
            this.keepAfterWorldgen = keepAfterWorldgen;
            this.opaque = opaque;
        }

        /** getSerializationKey */
        public String m_64294_() {
            return name();
        }

        /** keepAfterWorldgen: false for the worldgen-only types. */
        public boolean m_64298_() {
            return keepAfterWorldgen;
        }
    }
}
