// Stand-in for Minecraft 1.20.1's ChunkTaskPriorityQueueSorter: only the message type its mailboxes take.
package net.minecraft.server.level;

import java.util.function.IntSupplier;

public final class ChunkTaskPriorityQueueSorter {
    private ChunkTaskPriorityQueueSorter() {
    }

    /** A task for a chunk, ordered by the chunk's queue level. */
    public record Message<T>(T task, long pos, IntSupplier level) {
    }

    /** message(task, pos, level) */
    public static Message<Runnable> m_140624_(Runnable task, long pos, IntSupplier level) {
        return new Message<>(task, pos, level);
    }
}
