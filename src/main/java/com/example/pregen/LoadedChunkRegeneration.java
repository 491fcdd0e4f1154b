package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.ProtoChunkTicks;

/**
 * Replaces chunks that the server holds right now with the grid's generated chunks. The work runs in slices on the
 * server thread; a replaced live chunk is sent again to the players watching it.
 */
final class LoadedChunkRegeneration {
    /** How many loaded chunks are replaced per server-thread hop. */
    private static final int SLICE = 16;

    /** Upper bound for any single wait on the server thread. */
    private static final long TIMEOUT_SECONDS = 120;
    /**
     * Resolved once when the class loads. If no matching method exists, class initialization fails
     * with the IllegalStateException from findSend, and every method here becomes unusable.
     */
    private static final MethodHandle SEND = findSend();

    private LoadedChunkRegeneration() {
    }

    /** Replaces every core chunk of the grid. */
    static void apply(ServerLevel level, InMemoryChunkGrid grid) {
        // An empty keep set and no full-chunk exemption mean every core position is replaced.
        apply(level, grid, LongSets.EMPTY_SET, false);
    }

    /**
     * Replaces every core chunk NOT in keep. With keepFull, a held chunk that is already fully generated is left
     * untouched too.
     */
    static void apply(ServerLevel level, InMemoryChunkGrid grid, LongSet keep, boolean keepFull) {
        // Positions in keep are dropped before any server-thread work. If nothing is left, the
        // private apply only makes one hop and two waits that finish at once.
        apply(level, Arrays.stream(grid.getCorePositions())
                .filter(packed -> !keep.contains(packed))
                .toArray(), grid, keepFull);
    }

    /**
     * Replaces the given chunks, so players sitting in them see the generated blocks without rejoining. No
     * full-chunk exemption here.
     */
    static void applyLit(ServerLevel level, InMemoryChunkGrid grid, LongSet replaced) {
        apply(level, replaced.toLongArray(), grid, false);
    }

    /**
     * Must run off the server thread, because every step blocks in await on a hop to it. Positions
     * are packed chunk coordinates, and a position with no held chunk is skipped.
     */
    private static void apply(ServerLevel level, long[] positions,
                              InMemoryChunkGrid grid, boolean keepFull) {
        var server = level.m_7654_();

        // Collect the pending saves of the held chunks on the server thread, then wait for them before replacing.
        var savesDone = await(server.m_18691_(() -> {
            var accessor = (ChunkMapAccessor) level.m_7726_().f_8325_;
            List<CompletableFuture<ChunkAccess>> futures = new ArrayList<>();
            for (long packed : positions) {
                var holder = holder(accessor, packed);
                if (holder != null) {
                    futures.add(holder.m_140090_());
                }
            }
            // allOf over an empty list is already complete, so with no held chunks the second wait
            // returns immediately.
            return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
        }), "server chunk list");
        // The collected futures are awaited here, outside the hop, so the server thread stays free
        // while they finish. This wait has its own 120-second limit.
        await(savesDone, "pending chunk saves");

        // Slices of 16 let the server thread run other tasks between hops. For example, 40
        // positions give hops for 0–15, 16–31 and 32–39.
        for (int from = 0; from < positions.length; from += SLICE) {
            // The remaining slices are dropped once this check fails. Slices already done stay
            // replaced.
            if (!server.m_130010_()) {
                return;
            }
            // These are copies of the bounds, because the lambda can only capture effectively
            // final locals.
            int start = from;
            int end = Math.min(positions.length, from + SLICE);
            await(server.m_18691_(() -> {
                var accessor = (ChunkMapAccessor) level.m_7726_().f_8325_;
                for (int i = start; i < end; i++) {
                    long packed = positions[i];
                    var holder = holder(accessor, packed);
                    ChunkAccess current = holder == null ? null : holder.m_140089_();
                    // keepFull is tested on the chunk as held, before any ImposterProtoChunk is
                    // unwrapped.
                    if (keepFull && WorldChunkIO.isFull(current)) {
                        continue; // keepFull: a fully generated chunk stays as it is
                    }
                    if (current instanceof ImposterProtoChunk imposter) {
                        current = imposter.m_62768_();
                    }
                    if (current == null) {
                        continue; // nothing loaded to replace
                    }
                    // The grid chunk is looked up by the x and z unpacked from the same position.
                    replace(level, current, grid.getChunk(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed)));
                }
                return null;
            }), "loaded chunk replacement");
        }
    }

    /**
     * Applies recorded border writes to the chunks that the server holds now; a chunk that is not held is skipped.
     */
    static void applyWrites(ServerLevel level, Map<Long, List<SeamWrites.Write>> writes) {
        var server = level.m_7654_();
        // The keys are copied once, so the slices walk a fixed order. Each list is then found
        // again with writes.get.
        long[] positions = writes.keySet().stream().mapToLong(Long::longValue).toArray();
        for (int from = 0; from < positions.length; from += SLICE) {
            if (!server.m_130010_()) {
                return;
            }
            int start = from;
            int end = Math.min(positions.length, from + SLICE);
            await(server.m_18691_(() -> {
                var accessor = (ChunkMapAccessor) level.m_7726_().f_8325_;
                for (int i = start; i < end; i++) {
                    var holder = holder(accessor, positions[i]);
                    ChunkAccess current = holder == null ? null : holder.m_140089_();
                    if (current instanceof ImposterProtoChunk imposter) {
                        current = imposter.m_62768_();
                    }
                    if (current != null) {
                        write(level, current, writes.get(positions[i]));
                    }
                }
                return null;
            }), "edge writes into held chunks");
        }
    }

    /**
     * Applies each write whose block in the held chunk still matches the write's before state and skips the rest.
     * A live chunk is changed through the level; any other chunk is changed in place and then marked unsaved, with
     * its light to be redone.
     */
    private static void write(ServerLevel level, ChunkAccess holder, List<SeamWrites.Write> writes) {
        // One mutable position is reused for every write.
        var mutable = new BlockPos.MutableBlockPos();
        boolean applied = false;
        for (SeamWrites.Write write : writes) {
            mutable.m_122178_(write.x(), write.y(), write.z());
            // Block states are compared by identity. A block changed since the write was recorded
            // is left alone, so later edits are not overwritten.
            if (holder.m_8055_(mutable) != write.before()) {
                continue;
            }
            if (holder instanceof LevelChunk) {
                level.m_7731_(mutable, write.after(), 18); // update clients, known shape
            } else {
                holder.m_6978_(mutable, write.after(), false);
                // A block holding fluid is marked for post-processing so the fluid gets its tick.
                if (!write.after().m_60819_().m_76178_()) {
                    holder.m_8113_(mutable.m_7949_());
                }
            }
            // The old block entity at the position is released for both chunk kinds before any new
            // one is added.
            holder.m_8114_(mutable);
            if (write.blockEntity() != null) {
                holder.m_5604_(write.blockEntity().m_6426_());
            }
            applied = true;
        }
        // Only a non-live chunk that took at least one write is marked. A chunk where every write
        // was skipped keeps its state.
        if (applied && !(holder instanceof LevelChunk)) {
            holder.m_8094_(false);
            holder.m_8092_(true);
        }
    }

    /**
     * Blocks for a hop's result. Must never run ON the server thread: the hop could not execute and the wait would
     * run into the timeout.
     */
    private static <T> T await(CompletableFuture<T> future, String what) {
        // A timeout, interrupt or failure in the hop becomes an IllegalStateException, which ends
        // the whole run at that slice.
        try {
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new IllegalStateException("Timed out waiting for " + what + " (is the server thread busy?)", e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + what, e);
        } catch (ExecutionException e) {
            // The cause is unwrapped so the hop's own exception is reported.
            throw new IllegalStateException(what + " failed", e.getCause());
        }
    }

    /** Server thread only; null when the chunk is not held. */
    private static ChunkHolder holder(ChunkMapAccessor accessor, long packed) {
        // The lookup order is updating, then visible, then pending unloads. A chunk queued for
        // unload still counts as held.
        var holder = accessor.pregen$getUpdatingChunk(packed);
        if (holder == null) {
            holder = accessor.pregen$getVisibleChunk(packed);
        }
        if (holder == null) {
            holder = accessor.pregen$getPendingUnloads().get(packed);
        }
        return holder;
    }

    /**
     * True only when all eight surrounding chunks are present. The centre chunk itself is not
     * checked.
     */
    private static boolean neighborsLoaded(ServerLevel level, ChunkPos corePos) {
        var source = level.m_7726_();
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if ((dx != 0 || dz != 0) && source.m_7131_(corePos.f_45578_ + dx, corePos.f_45579_ + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void replace(ServerLevel level, ChunkAccess holder, ProtoChunk source) {
        // live is set only for a LevelChunk, and it chooses the branch below.
        LevelChunk live = holder instanceof LevelChunk chunk ? chunk : null;

        // release the held chunk's block entities
        for (BlockPos pos : List.copyOf(holder.m_5928_())) {
            holder.m_8114_(pos);
        }
        if (live != null) {
            live.m_187957_();
        }

        // adopt the generated sections
        System.arraycopy(source.m_7103_(), 0, holder.m_7103_(), 0, holder.m_7103_().length);

        // a live chunk only takes the heightmap types of a full chunk
        for (var type : source.m_6890_()) {
            // A proto chunk takes every heightmap type.
            if (live == null || ChunkStatus.f_62326_.m_62500_().contains(type.getKey())) {
                holder.m_6511_(type.getKey(), type.getValue().m_64239_());
            }
        }

        // take over the rest of the generated chunk's state
        holder.m_8040_(source.m_6633_());
        holder.m_62737_(source.m_62769_());
        holder.m_183400_(null);
        holder.m_6141_(0L);
        System.arraycopy(source.m_6720_(), 0, holder.m_6720_(), 0, holder.m_6720_().length);
        holder.m_284190_();
        holder.m_8094_(source.m_6332_());

        if (live != null) {
            // A level chunk built from the generated one supplies block entities and ticks for the live chunk.
            LevelChunk freshChunk = new LevelChunk(level, source, null);
            freshChunk.m_187985_(level.m_46467_());
            live.m_187985_(level.m_46467_());
            ChunkPos pos = live.m_7697_();

            // drop the level's scheduled ticks inside the chunk before the generated ones move in
            BoundingBox bounds = new BoundingBox(pos.m_45604_(), level.m_141937_(), pos.m_45605_(), pos.m_45608_(),
                    level.m_151558_() - 1, pos.m_45609_());
            level.m_183326_().m_193234_(bounds);
            level.m_183324_().m_193234_(bounds);

            freshChunk.m_62954_().values().forEach(live::m_142169_);
            source.m_63294_().values().forEach(live::m_5604_);
            ((LevelChunkTicks<Block>) freshChunk.m_183531_()).m_193196_().forEach(live.m_183531_()::m_183393_);
            ((LevelChunkTicks<Fluid>) freshChunk.m_183526_()).m_193196_().forEach(live.m_183526_()::m_183393_);
            live.m_156369_();

            // points of interest follow the new blocks
            for (int section = 0; section < live.m_7103_().length; section++) {
                // Every section is passed, so points of interest are redone for the full column.
                level.m_8904_().m_280570_(SectionPos.m_123196_(pos, live.m_151568_(section)),
                        live.m_7103_()[section]);
            }
            // m_62812_ runs only when all eight neighbours are present.
            if (neighborsLoaded(level, pos)) {
                live.m_62812_();
            }

            // send the new chunk to every player watching it
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(live,
                    level.m_7726_().m_7827_(), null, null);
            // One packet is built and shared by all players watching the chunk.
            level.m_7726_().f_8325_.m_183262_(pos, false).forEach(player -> send(player, packet));
        } else {
            source.m_63292_().values().forEach(holder::m_142169_);
            source.m_63294_().values().forEach(holder::m_5604_);

            // the generated ticks are saved ticks; they move over unpacked
            ((ProtoChunkTicks<Block>) source.m_183531_()).m_193306_()
                    .forEach(tick -> holder.m_183531_().m_183393_(tick.m_193328_(0L, 0L)));
            ((ProtoChunkTicks<Fluid>) source.m_183526_()).m_193306_()
                    .forEach(tick -> holder.m_183526_().m_183393_(tick.m_193328_(0L, 0L)));
            ((ProtoChunk) holder).m_63293_().clear();
            // Entities are added only when the generated chunk has any. The held chunk's own list
            // was cleared just above.
            if (!source.m_63293_().isEmpty()) {
                level.m_143327_(EntityType.m_147045_(source.m_63293_(), level));
            }

            ((ProtoChunk) holder).m_63209_(level.m_7726_().m_7827_());
            ((ProtoChunk) holder).m_7150_(ChunkStatus.f_62326_);
        }
        // Both branches end by marking the chunk unsaved, so the new content gets written out.
        holder.m_8092_(true);
    }

    private static void send(ServerPlayer player, Packet<?> packet) {
        try {
            // Runtime exceptions and errors pass through unchanged. Any other Throwable from
            // invoke is wrapped.
            SEND.invoke((ServerPlayerConnection) player.f_8906_, packet);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** Finds the connection's send(Packet) method by its shape. */
    private static MethodHandle findSend() {
        // getMethods lists public methods, inherited ones included. The first void method taking
        // exactly one Packet is used.
        for (Method method : ServerPlayerConnection.class.getMethods()) {
            if (method.getReturnType() == void.class
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[]{ Packet.class })) {
                try {
                    // publicLookup is enough, since only public methods are searched.
                    return MethodHandles.publicLookup().unreflect(method);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("ServerPlayerConnection has no send(Packet)");
    }
}
