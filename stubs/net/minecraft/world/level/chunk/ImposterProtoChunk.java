// Stand-in for Minecraft 1.20.1's ImposterProtoChunk: a full chunk seen as a proto chunk.
package net.minecraft.world.level.chunk;

public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;

    /** Shares the wrapped chunk's sections (the stand-in itself makes none). */
    public ImposterProtoChunk(LevelChunk wrapped) {
        super(wrapped.m_7697_(), wrapped, wrapped.m_7103_(), null);
        this.wrapped = wrapped;
    }

    /** getWrapped */
    public LevelChunk m_62768_() {
        return wrapped;
    }
}
