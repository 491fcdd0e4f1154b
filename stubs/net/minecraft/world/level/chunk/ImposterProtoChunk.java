// Stand-in for Minecraft 1.20.1's ImposterProtoChunk: a full chunk seen as a proto chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;
    private final boolean allowWrites;

    /** Shares the wrapped chunk's sections; writes reach it only when allowed. */
    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.m_7697_(), wrapped, wrapped.m_7103_(), null);
        this.wrapped = wrapped;
        this.allowWrites = allowWrites;
        m_7150_(ChunkStatus.f_62326_);
    }

    /** getWrapped */
    public LevelChunk m_62768_() {
        return wrapped;
    }

    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        return allowWrites ? wrapped.m_6978_(pos, state, moved) : null;
    }
}
