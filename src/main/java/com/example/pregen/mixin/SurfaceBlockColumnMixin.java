/*
 * Redirects the chunk reads and writes of the anonymous block column in SurfaceSystem and answers
 * DeepSurface floor queries for it. Each instance lazily builds one SurfaceColumnCache, or the OFF
 * cache when the shortcuts are off. Reads go through that cache. Writes note whether the position
 * was empty, write through FastBlockWrites or the chunk, then update the cache.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.FastBlockWrites;
import com.example.pregen.terrain.SurfaceColumnCache;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Adds a column read cache, a fast write path and the deep-surface floor to SurfaceSystem$1's block column. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceSystem$1")
public abstract class SurfaceBlockColumnMixin implements DeepSurface.FloorColumn {
    // Column cache, created on first use.
    @Unique
    private SurfaceColumnCache pregen$column;

    /**
     * This may stay null after the lookup, which is why a separate flag records that the lookup
     * already ran.
     */
    @Unique private DeepSurface.Columns pregen$deep;
    @Unique private boolean pregen$deepAsked;

    /**
     * Integer.MIN_VALUE stands for no floor when this step has no deep columns.
     */
    @Override
    public int pregen$floor() {
        if (!this.pregen$deepAsked) {
            this.pregen$deepAsked = true; // ask only once
            this.pregen$deep = DeepSurface.columnsOfThisStep();
        }
        DeepSurface.Columns deep = this.pregen$deep;
        return deep == null ? Integer.MIN_VALUE : deep.floor;
    }

    /**
     * The cache is fixed by the chunk seen on the first call; later calls reuse it whatever chunk
     * they pass.
     */
    @Unique
    private SurfaceColumnCache pregen$column(ChunkAccess chunk) {
        SurfaceColumnCache column = this.pregen$column;
        if (column == null) {
            column = SurfaceColumnCache.enabled && TerrainGenerationContext.isActive()
                    && WorldgenCompat.surfaceShortcutsAllowed() ? SurfaceColumnCache.create(chunk) : SurfaceColumnCache.OFF;
            this.pregen$column = column;
        }
        return column;
    }

    // Reads go through the column cache.
    @Redirect(
            method = "getBlock",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;")
    )
    private BlockState pregen$readColumn(ChunkAccess chunk, BlockPos pos) {
        return this.pregen$column(chunk).get(chunk, pos);
    }

    // Writes take the fast path for proto chunks where possible and keep the column cache up to date.
    @Redirect(
            method = "setBlock",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkAccess;setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;")
    )
    private BlockState pregen$setUnlocked(ChunkAccess chunk, BlockPos pos, BlockState state, boolean moved) {
        SurfaceColumnCache column = this.pregen$column(chunk);
        // This must be read before the write, because afterwards the position holds the new state.
        boolean wasEmpty = column.emptyBefore(pos);
        BlockState previous = null;
        // Falls back to the vanilla write when the fast path returns null.
        if (FastBlockWrites.enabled && chunk instanceof ProtoChunk proto && TerrainGenerationContext.isActive()) {
            previous = FastBlockWrites.setBeforeLight(proto, pos, state);
        }
        // Also covers the cases where the fast path is off, the chunk is not a ProtoChunk or no
        // terrain context is active.
        if (previous == null) {
            previous = chunk.m_6978_(pos, state, moved);
        }
        // The cache is told about every write, whichever path wrote it, using the emptiness seen
        // before the write.
        column.written(pos, wasEmpty);
        return previous;
    }
}
