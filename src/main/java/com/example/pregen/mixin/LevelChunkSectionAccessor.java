/*
 * Exposes a section's non-empty and ticking block counters for reading and writing, so code that
 * fills block storage directly can keep those counters consistent.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The section's block counts, kept in step by raw writes. */
@Mixin(LevelChunkSection.class)
public interface LevelChunkSectionAccessor {
    /**
     * Counts are shorts, like the section's own fields; a 16x16x16 section holds at most 4096
     * blocks.
     */
    @Accessor("nonEmptyBlockCount") short pregen$getNonEmptyBlockCount();
    @Accessor("nonEmptyBlockCount") void pregen$setNonEmptyBlockCount(short count);
    @Accessor("tickingBlockCount") short pregen$getTickingBlockCount();
    @Accessor("tickingBlockCount") void pregen$setTickingBlockCount(short count);
}
