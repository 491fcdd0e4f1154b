package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** On a grid's worker the full-block test of a shape is answered from the thread's own cache. */
@Mixin(Block.class)
public abstract class FullBlockShapeMixin {
    @Inject(method = "isShapeFullBlock", at = @At("HEAD"), cancellable = true, require = 0)
    private static void pregen$workerCache(VoxelShape shape, CallbackInfoReturnable<Boolean> cir) {
        if (Thread.currentThread() instanceof InMemoryChunkGrid.WorkerThread worker) {
            cir.setReturnValue(worker.isShapeFullBlock(shape));
        }
    }
}
