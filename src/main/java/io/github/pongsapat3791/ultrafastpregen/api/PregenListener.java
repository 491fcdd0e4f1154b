package io.github.pongsapat3791.ultrafastpregen.api;

/** Callbacks about the server and runs; each does nothing unless overridden. */
public interface PregenListener {
    default void onServerStarted() {
    }

    default void onServerStopping() {
    }

    default void onStart(PregenStatus status) {
    }

    default void onProgress(PregenStatus status) {
    }

    default void onFinish(PregenStatus status) {
    }

    /** The chunks (ChunkPos longs) of a dimension just written to its region files. */
    default void onChunksSaved(String dimension, long[] chunks) {
    }
}
