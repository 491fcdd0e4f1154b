/*
 * Extends the surface-rule context with the DeepSurface.RulesContext view, exposing its
 * SurfaceSystem, chunk, generation context, current block Y and the int from m_189583_, and
 * letting callers move the Y. A DeepSurface.Columns table can be attached to each context. Once a
 * table is set, every updateXZ call ends by handing the new block X and Z to that table.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context", priority = 1500)
public abstract class SurfaceRulesContextDeepMixin implements DeepSurface.RulesContext {
    @Shadow @Final private SurfaceSystem f_189535_;
    @Shadow @Final private ChunkAccess f_189540_;
    @Shadow @Final private WorldGenerationContext f_189544_;
    @Shadow private int f_189557_;
    @Shadow private long f_189553_;
    @Shadow protected abstract int m_189583_();

    @Unique
    private DeepSurface.Columns pregen$deepColumns;

    @Override public int pregen$minSurfaceLevel() { return m_189583_(); }
    @Override public int pregen$blockY() { return f_189557_; }
    @Override
    public void pregen$atHeight(int y) {
        // Bumps the long counter by one each time the height is moved, so two successive moves
        // never leave it at the same value; the Y is written afterwards.
        f_189553_ += 1L;
        f_189557_ = y;
    }
    @Override public ChunkAccess pregen$chunk() { return f_189540_; }
    @Override public WorldGenerationContext pregen$generationContext() { return f_189544_; }
    @Override public net.minecraft.world.level.levelgen.SurfaceSystem pregen$system() { return f_189535_; }
    @Override public void pregen$setDeepColumns(DeepSurface.Columns c) { this.pregen$deepColumns = c; }

    /**
     * With require = 0, a missing updateXZ target skips this hook instead of failing. A null table
     * means no columns were attached, and the XZ update stays as it was; the result of column is
     * ignored.
     */
    @Inject(method = "updateXZ", at = @At("TAIL"), require = 0)
    private void pregen$writeKnownRuns(int blockX, int blockZ, CallbackInfo ci) {
        DeepSurface.Columns table = pregen$deepColumns;
        if (table != null) {
            table.column(blockX, blockZ);
        }
    }
}
