// Stand-in for Minecraft 1.20.1's ProcessorHandle: only what the mod calls.
package net.minecraft.util.thread;

public interface ProcessorHandle<Msg> {
    /** Hands a message to the processor. */
    void m_6937_(Msg message);
}
