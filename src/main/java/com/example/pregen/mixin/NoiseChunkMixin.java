package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.ColumnCachedDensity;
import com.example.pregen.terrain.CornerLevels;
import com.example.pregen.terrain.NoiseChunkCells;
import com.example.pregen.terrain.NoiseChunkWrap;
import com.example.pregen.terrain.OnceInputs;
import com.example.pregen.terrain.SharedCorners;
import com.example.pregen.terrain.SharedSurfaceLevels;
import com.example.pregen.terrain.TerrainGenerationContext;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks into {@link NoiseChunk} for fast-noise-fill.
 */
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkMixin implements NoiseChunkCells {

    /**
     * Both are converted with QuartPos before going to ColumnCachedDensity; nothing else here
     * reads them.
     */
    @Shadow @Final int f_188723_;
    @Shadow @Final int f_188724_;

    @Shadow @Final private int f_188721_; // firstCellX
    @Shadow @Final private int f_188722_; // firstCellZ
    @Shadow @Final int f_209170_;          // cellWidth
    @Shadow @Final private int f_188718_; // cellCountX
    @Shadow @Final int f_209171_;          // cellHeight
    @Shadow @Final private int f_188720_; // firstCellY
    @Shadow @Final List<NoiseChunk.NoiseInterpolator> f_188725_; // interpolators
    @Shadow private int f_209150_; // currentBlockX
    @Shadow private int f_209151_; // currentBlockY
    @Shadow private int f_209152_; // currentBlockZ

    @Shadow private long f_209157_;      // interpolationCounter
    // Bumped by atCornerLevel.
    @Shadow private long f_209156_;       // arrayInterpolationCounter
    @Shadow private int f_209154_;         // arrayIndex
    @Shadow private int f_209158_;        // cornerLevel

    @Shadow private DensityFunction m_209233_(DensityFunction function) { throw new AssertionError(); }

    /**
     * Moves every interpolator to the given cell Y and Z, updates the current block Y and Z to match
     * and bumps {@code interpolationCounter}.
     *
     * @param cellY cell Y
     * @param cellZ cell Z
     */
    @Override
    public void pregen$selectCorners(int cellY, int cellZ) {
        // Every interpolator is moved before the block Y and Z are set, so all of them agree on
        // the selected cell.
        for (NoiseChunk.NoiseInterpolator interpolator : this.f_188725_) {
            ((NoiseInterpolatorAccessor) interpolator).pregen$selectCellYZ(cellY, cellZ);
        }
        // Block Y comes from the absolute cell Y. For example, cellY 2, firstCellY -8 and
        // cellHeight 8 give (2 - 8) * 8 = -48.
        this.f_209151_ = (cellY + this.f_188720_) * this.f_209171_;
        // Block Z is offset by firstCellZ. For example, firstCellZ 4, cellZ 1 and cellWidth 4 give
        // (4 + 1) * 4 = 20.
        this.f_209152_ = (this.f_188722_ + cellZ) * this.f_209170_;
        // The counter changes on every call, so a new position never shares a counter value with
        // the previous one.
        this.f_209157_ += 2L;
    }

    @Unique private SharedCorners pregen$corners;
    @Unique private NoiseChunkWrap.Memo pregen$memo;
    // True when the chunk has no blending and no structure pieces or junctions nearby.
    @Unique private boolean pregen$plain;

    /**
     * Whether the chunk has no blending and no structure pieces or junctions nearby.
     *
     * @return true if the chunk is plain
     */
    @Override
    public boolean pregen$plain() {
        return this.pregen$plain;
    }

    // Number of levels to compute per cell column; null computes all of them.
    @Unique private int[] pregen$exactLevels;

    /**
     * Sets the number of levels to compute per cell column, indexed by
     * (cell X - firstCellX) * (cellCountX + 1) + (cell Z - firstCellZ).
     *
     * @param levels level count per cell column
     */
    @Override
    public void pregen$setExactLevels(int[] levels) {
        this.pregen$exactLevels = levels;
    }

    @Unique private CornerLevels pregen$cornerLevels;
    @Unique private SharedSurfaceLevels pregen$levels;

    /**
     * Positions this chunk at the given corner level.
     *
     * @return this chunk as the function context
     */
    @Override
    public DensityFunction.FunctionContext pregen$atCornerLevel(int level) {
        // Same Y formula as selectCorners, with the level as the cell Y offset from firstCellY.
        this.f_209151_ = (level + this.f_188720_) * this.f_209171_;
        // A new interpolation counter keeps once-cached densities from reusing the previous
        // level's value.
        this.f_209157_ += 1L;
        // A new array counter and a zero array index start this level's fill at slot 0.
        this.f_209156_ += 1L;
        this.f_209154_ = 0;   // arrayIndex
        this.f_209158_ = level;
        return (NoiseChunk) (Object) this;
    }

    /**
     * Fills the lowest count levels of one corner column. A count of 0 leaves the whole column
     * NaN, and a count at or above the length runs the full vanilla fill.
     */
    @Unique
    private void pregen$fillLevels(NoiseChunk.NoiseInterpolator interpolator, double[] column,
                                   DensityFunction.ContextProvider provider, int count) {
        // Only the lowest count levels are computed; the rest are left as NaN.
        if (count >= column.length) {
            interpolator.m_207362_(column, provider);
            return;
        }
        if (count > 0) {
            // Created on first partial fill and reused for the rest of the chunk.
            if (this.pregen$cornerLevels == null) {
                this.pregen$cornerLevels = new CornerLevels(this);
            }
            // The filler writes into a short array of exactly count entries, which is then copied
            // into the bottom of the column.
            double[] lowest = new double[count];
            ((NoiseInterpolatorAccessor) interpolator).pregen$getNoiseFiller()
                    .m_207362_(lowest, this.pregen$cornerLevels.first(count));
            System.arraycopy(lowest, 0, column, 0, count);
        }
        // NaN marks every level that was not computed.
        Arrays.fill(column, count, column.length, Double.NaN);
    }

    // One gate for the NoiseChunk wrap shortcuts (wrap, memoized mapAll).
    @Unique
    private static boolean pregen$shortcuts() {
        // All three must hold. The static flag is checked first because it is the cheapest.
        return NoiseChunkWrap.enabled && TerrainGenerationContext.isActive() && WorldgenCompat.noiseChunkWrapAllowed();
    }

    // One memoizing wrap visitor per chunk while the shortcuts are on.
    @Unique
    private DensityFunction.Visitor pregen$memoized(DensityFunction.Visitor wrap) {
        if (!pregen$shortcuts()) return wrap;
        // The memo is built from the first visitor passed in. Later calls reuse it whatever
        // visitor they pass, until the gate turns off.
        if (this.pregen$memo == null) this.pregen$memo = new NoiseChunkWrap.Memo(wrap);
        return this.pregen$memo;
    }

    /**
     * Detects if the chunk is plain and, for plain single-chunk noise, picks up the shared corners.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$shareCorners(int cellCountXZ, RandomState randomState, int chunkMinBlockX, int chunkMinBlockZ,
                                     NoiseSettings noiseSettings, DensityFunctions.BeardifierOrMarker beardifier,
                                     NoiseGeneratorSettings settings, Aquifer.FluidPicker globalFluidPicker,
                                     Blender blender, CallbackInfo ci) {
        // Checking hasNext and hasPrevious together means the iterator is empty wherever its
        // cursor stands. A beardifier that is not a BeardifierAccessor counts as plain here.
        this.pregen$plain = blender == Blender.m_190153_()
                && (!(beardifier instanceof BeardifierAccessor structures)
                || (!structures.pregen$getPieceIterator().hasNext() && !structures.pregen$getPieceIterator().hasPrevious()
                && !structures.pregen$getJunctionIterator().hasNext() && !structures.pregen$getJunctionIterator().hasPrevious()));

        // Shared corners need the chunk to span exactly 16 blocks, for example 4 cells of width 4.
        // Unlike the plain flag, they also require a BeardifierAccessor.
        if (cellCountXZ * this.f_209170_ == 16 && blender == Blender.m_190153_()
                && TerrainGenerationContext.isActive()
                && beardifier instanceof BeardifierAccessor pieces
                && !pieces.pregen$getPieceIterator().hasNext() && !pieces.pregen$getPieceIterator().hasPrevious()
                && !pieces.pregen$getJunctionIterator().hasNext() && !pieces.pregen$getJunctionIterator().hasPrevious()
                && WorldgenCompat.fastNoiseFillAllowed()) {
            this.pregen$corners = SharedCorners.of(randomState);
        }
    }

    /**
     * Fills a corner column, through the shared corners on the chunk's edges.
     */
    @Redirect(
            method = "fillSlice",
            require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/NoiseChunk$NoiseInterpolator;fillArray([DLnet/minecraft/world/level/levelgen/DensityFunction$ContextProvider;)V")
    )
    private void pregen$fillCornerColumn(NoiseChunk.NoiseInterpolator interpolator, double[] column,
                                         DensityFunction.ContextProvider provider) {
        SharedCorners corners = this.pregen$corners;
        int x = this.f_209150_;
        int z = this.f_209152_;
        // Levels beyond the exact count for this cell column are not computed.
        int[] exact = this.pregen$exactLevels;
        // The index is (cellX - firstCellX) * (cellCountX + 1) + (cellZ - firstCellZ). With
        // cellCountX 4, cell offsets 2 and 3 give 2 * 5 + 3 = 13. The count is capped at the
        // column length.
        int count = exact == null ? column.length
                : Math.min(column.length, exact[(x / this.f_209170_ - this.f_188721_) * (this.f_188718_ + 1)
                + (z / this.f_209170_ - this.f_188722_)]);

        // Edge columns sit at the first cell's block X or Z, or 16 blocks beyond it. Interior
        // columns always compute locally.
        boolean edgeX = x == this.f_188721_ * this.f_209170_
                || x == this.f_188721_ * this.f_209170_ + 16;
        boolean edgeZ = z == this.f_188722_ * this.f_209170_
                || z == this.f_188722_ * this.f_209170_ + 16;
        if (corners != null && (edgeX || edgeZ)) {
            // Interpolators are keyed by their position in the list. A column on two edges passes
            // 4 and one on a single edge passes 2. The lambda computes locally with the same
            // count.
            corners.fill(x, z, this.f_188725_.indexOf(interpolator), this.f_188725_.size(),
                    edgeX && edgeZ ? 4 : 2, column, count, () -> pregen$fillLevels(interpolator, column, provider, count));
            return;
        }
        pregen$fillLevels(interpolator, column, provider, count);
    }

    /**
     * Skips the wrapped-function lookup for functions that {@link NoiseChunkWrap} says need none.
     */
    @Inject(method = "wrap", at = @At("HEAD"), cancellable = true)
    private void pregen$wrapWithoutLookup(DensityFunction function, CallbackInfoReturnable<DensityFunction> cir) {
        // When both hold, the shadowed method's result is returned and the original wrap body does
        // not run.
        if (NoiseChunkWrap.bypassesLookup(function) && pregen$shortcuts()) {
            cir.setReturnValue(m_209233_(function));
        }
    }

    /**
     * Maps a density function with the chunk's memoized wrap visitor.
     *
     * @param function the density function to map
     * @param wrap     the chunk's wrap visitor
     * @return the mapped function
     */
    @Redirect(
            method = {"<init>", "cachedClimateSampler"},
            require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/DensityFunction;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/DensityFunction;")
    )
    private DensityFunction pregen$mapFunction(DensityFunction function, DensityFunction.Visitor wrap) {
        return function.m_207456_(pregen$memoized(wrap));
    }

    // Maps the router with the memoized wrap visitor, optionally through OnceInputs, and sets up the
    // shared surface levels for unblended chunks.
    @Redirect(
            method = "<init>",
            require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/NoiseRouter;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/NoiseRouter;")
    )
    private NoiseRouter pregen$mapRouter(NoiseRouter router, DensityFunction.Visitor wrap) {
        // Surface levels are shared only for the empty blender. Otherwise pregen$levels stays null
        // and both surface-level hooks do nothing.
        if (SharedSurfaceLevels.enabled && ((NoiseChunkAccessor) this).pregen$getBlender() == Blender.m_190153_()) {
            this.pregen$levels = SharedSurfaceLevels.of(router);
        }
        // OnceInputs applies only when its flag and the shortcuts gate both hold; otherwise the
        // router maps unchanged.
        NoiseRouter source = OnceInputs.enabled && pregen$shortcuts() ? OnceInputs.of(router) : router;
        return source.m_224412_(pregen$memoized(wrap));
    }

    // Answers the preliminary surface level from the shared surface levels when it is already known.
    @Inject(method = "computePreliminarySurfaceLevel", require = 0, at = @At("HEAD"), cancellable = true)
    private void pregen$knownSurfaceLevel(long column, CallbackInfoReturnable<Integer> cir) {
        SharedSurfaceLevels levels = this.pregen$levels;
        if (levels == null) {
            return;
        }
        // A null here means the level is not known yet, so the original body computes it.
        Integer known = levels.known(column);
        if (known != null) {
            cir.setReturnValue(known);
        }
    }

    /**
     * Stores the levels the original body computed, so later calls for the same column return at
     * the HEAD check.
     */
    @Inject(method = "computePreliminarySurfaceLevel", require = 0, at = @At("RETURN"))
    private void pregen$rememberSurfaceLevel(long column, CallbackInfoReturnable<Integer> cir) {
        SharedSurfaceLevels levels = this.pregen$levels;
        if (levels != null) {
            levels.remember(column, cir.getReturnValueI());
        }
    }

    // Caches shifted noise that is constant per column.
    @Inject(method = "wrapNew", at = @At("RETURN"), cancellable = true)
    private void pregen$cacheColumnConstant(DensityFunction function, CallbackInfoReturnable<DensityFunction> cir) {
        DensityFunction wrapped = cir.getReturnValue();
        // Only shifted-noise wrappers are considered, and only inside an active terrain context.
        if (wrapped instanceof ShiftedNoiseAccessor && TerrainGenerationContext.isActive()
                && WorldgenCompat.fastNoiseFillAllowed()) {
            DensityFunction cached = ColumnCachedDensity.wrapIfColumnConstant(wrapped,
                    QuartPos.m_175402_(this.f_188723_), QuartPos.m_175402_(this.f_188724_));
            // wrapIfColumnConstant hands back the same instance when it does not apply, so the
            // return value is replaced only on change.
            if (cached != wrapped) {
                cir.setReturnValue(cached);
            }
        }
    }
}
