/*
 * Adapts the world-generation region to chunks held in an InMemoryChunkGrid. Each hook first
 * resolves the grid owning this level and chunk list, and falls back to vanilla behaviour when
 * there is none. For a region centred inside the grid, chunk and difficulty lookups outside the
 * region are answered from the grid. The old-chunk blending scan can be skipped. At status
 * f_62322_ the region may also swap in FeatureBiomes and build an OreHeights, which later callers
 * read through the interfaces it implements.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;
import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.BiomeChunkSource;
import com.example.pregen.terrain.FeatureBiomes;
import com.example.pregen.terrain.OreHeights;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenRegion.class)
public abstract class WorldGenRegionMixin implements BiomeChunkSource, OreHeights.Region {
    @Shadow @Final private ServerLevel f_9479_;
    @Shadow @Final private List<ChunkAccess> f_9475_;
    @Shadow @Mutable @Final private BiomeManager f_9486_;
    @Shadow @Final private ChunkStatus f_143480_;
    @Shadow public abstract boolean m_7232_(int chunkX, int chunkZ);
    @Shadow public abstract ChunkPos m_143488_();

    @Unique
    private OreHeights pregen$oreHeights;

    @Inject(method = "isOldChunkAround", at = @At("HEAD"), cancellable = true)
    private void pregen$skipDiskScanForFreshGrid(ChunkPos chunkPos, int searchRange, CallbackInfoReturnable<Boolean> cir) {
        // The grid is consulted only when the queried position is the region's own center; any
        // other position keeps the vanilla scan.
        InMemoryChunkGrid grid = chunkPos.equals(m_143488_())
                ? InMemoryChunkGrid.owning(this.f_9479_, this.f_9475_)
                : null;
        if (grid != null && grid.canSkipBlendingScan(this.f_9475_, chunkPos, searchRange)) {
            // Returning false reports no old chunks nearby, so the vanilla search over the
            // surrounding range is not run.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;",
            at = @At("HEAD"), cancellable = true)
    private void onGetChunk(int x, int z, ChunkStatus status, boolean load, CallbackInfoReturnable<ChunkAccess> cir) {
        // Chunks inside the region always go through the vanilla lookup; only outside chunks reach
        // the grid.
        if (m_7232_(x, z)) {
            return;
        }
        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(this.f_9479_, this.f_9475_);
        if (grid != null) {
            ChunkPos center = m_143488_();
            if (grid.isInsideGrid(center.f_45578_, center.f_45579_)) {
                // The requested status and load flag are not passed on; the grid decides which
                // chunk, or fallback, to return.
                cir.setReturnValue(grid.getChunkOrFallback(x, z));
            }
        }
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$featureBiomes(CallbackInfo ci) {
        // The exact-class check accepts only a plain BiomeManager, so a subclass or an already
        // replaced manager is left alone and never wrapped twice. The remaining checks are the
        // feature flag, the status, the grid center and the compatibility gate.
        if (FeatureBiomes.enabled && this.f_143480_ == ChunkStatus.f_62322_
                && this.f_9486_.getClass() == BiomeManager.class && pregen$insideGrid()
                && WorldgenCompat.surfaceShortcutsAllowed()) {
            // The cast goes through Object because the accessor interface is applied to
            // BiomeManager only at runtime.
            BiomeManagerAccessor accessor = (BiomeManagerAccessor) (Object) this.f_9486_;
            this.f_9486_ = new FeatureBiomes(accessor.pregen$getNoiseBiomeSource(), accessor.pregen$getBiomeZoomSeed());
        }
    }

    @Unique
    private boolean pregen$insideGrid() {
        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(this.f_9479_, this.f_9475_);
        ChunkPos center = m_143488_();
        return grid != null && grid.isInsideGrid(center.f_45578_, center.f_45579_);
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$oreHeights(CallbackInfo ci) {
        // Uses the same status and grid checks as FeatureBiomes but its own compatibility gate.
        // When any check fails the field stays null, and pregen$oreHeights returns null.
        if (OreHeights.enabled && this.f_143480_ == ChunkStatus.f_62322_ && pregen$insideGrid()
                && WorldgenCompat.oreHeightsAllowed()) {
            this.pregen$oreHeights = new OreHeights((WorldGenRegion) (Object) this);
        }
    }

    @Override public OreHeights pregen$oreHeights() { return pregen$oreHeights; }

    @Override
    public ChunkAccess pregen$getBiomeChunk(int chunkX, int chunkZ) {
        // The cast through Object reaches the region's LevelReader view. The chunk is requested at
        // status f_62317_ with loading disabled.
        return ((net.minecraft.world.level.LevelReader) (Object) this)
                .m_6522_(chunkX, chunkZ, ChunkStatus.f_62317_, false);
    }

    @Inject(method = "getCurrentDifficultyAt(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/DifficultyInstance;",
            at = @At("HEAD"), cancellable = true)
    private void onGetCurrentDifficultyAt(BlockPos pos, CallbackInfoReturnable<DifficultyInstance> cir) {
        // Converts the block position to chunk coordinates so the region check below works on
        // chunks.
        int chunkX = SectionPos.m_123171_(pos.m_123341_());
        int chunkZ = SectionPos.m_123171_(pos.m_123343_());
        if (m_7232_(chunkX, chunkZ)) {
            return;
        }
        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(this.f_9479_, this.f_9475_);
        if (grid != null) {
            ChunkPos center = m_143488_();
            if (grid.isInsideGrid(center.f_45578_, center.f_45579_)) {
                // For outside chunks the difficulty is built from the level's own values. The
                // third argument is fixed at 0L rather than read from a chunk, since that chunk is
                // not part of the region.
                cir.setReturnValue(new DifficultyInstance(
                        this.f_9479_.m_46791_(),
                        this.f_9479_.m_46468_(),
                        0L,
                        this.f_9479_.m_46940_()
                ));
            }
        }
    }
}
