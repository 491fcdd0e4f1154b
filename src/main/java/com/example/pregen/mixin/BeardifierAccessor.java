/*
 * Exposes the two iterators a Beardifier keeps, one over its rigid structure pieces and one over
 * its jigsaw junctions.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The beardifier's structure pieces and junctions. */
@Mixin(Beardifier.class)
public interface BeardifierAccessor {
    /**
     * Hands back the stored iterator itself, so advancing it moves the same cursor the beardifier
     * reads.
     */
    @Accessor("f_158065_") ObjectListIterator<Beardifier.Rigid> pregen$getPieceIterator();
    @Accessor("f_158066_") ObjectListIterator<JigsawJunction> pregen$getJunctionIterator();
}
