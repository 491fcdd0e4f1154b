package io.github.pongsapat3791.ultrafastpregen.api;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * The server's worlds and their stored chunks. Every method but serverRunning throws IllegalStateException
 * without a server; those taking a dimension throw IllegalArgumentException for one that is not loaded.
 */
public interface PregenWorlds {
    boolean serverRunning();

    Path worldFolder();

    Path serverFolder();

    List<String> dimensions();

    Path dimensionFolder(String dimension);

    /** What decides the terrain: alike on two servers that generate the same worlds. */
    ServerFacts facts();

    int dataVersion();

    /** The margin of chunks that generating an area touches around it. */
    int neighborChunks();

    Path separateWorldFolder(String like, String id);

    /** Opens a world that generates like the dimension {@code like}, in a folder of its own; returns its id. */
    String openSeparateWorld(String like, String id);

    void closeSeparateWorld(String id) throws IOException;

    /** The chunks that are stored, in request order. */
    List<StoredChunk> readChunks(String dimension, long[] chunks) throws IOException;

    /** The chunks the server holds now. */
    long[] heldChunks(String dimension, long[] chunks);

    WriteResult writeChunks(String dimension, Store store, List<ChunkWrite> chunks, WriteRule rule,
                            boolean dryRun) throws IOException;

    /** Adds the command /name; it takes effect at the next command registration. */
    void addCommand(String name, CommandHandler handler);

    interface CommandReply {
        void tell(String message, boolean toOperators);

        void fail(String message);

        boolean hasPermission(int level);

        String name();
    }

    @FunctionalInterface
    interface CommandHandler {
        /** Gets "" or the rest of the command line; true counts as a success. */
        boolean run(String arguments, CommandReply reply);
    }

    record ServerFacts(String minecraftVersion, int dataVersion, long seed, String loader,
                       Map<String, String> mods, List<String> dataPacks, Map<String, DimensionFacts> dimensions) {
    }

    record DimensionFacts(String generatorHash, String probeHash) {
    }

    /** A stored chunk as its region-file frame, with the hash of its data. */
    record StoredChunk(long chunk, byte[] frame, String hash, boolean fullyGenerated) {
    }

    enum Store { CHUNKS, ENTITIES }

    /** A region-file frame to store as the chunk. */
    record ChunkWrite(long chunk, byte[] frame) {
    }

    /** Chunks the server holds are always left alone in the chunk store; SKIP_STORED also leaves stored ones. */
    enum WriteRule { SKIP_STORED, REPLACE_STORED }

    /** The chunks written (or that would be, on a dry run), and those left with the reason. */
    record WriteResult(long[] written, Map<Long, String> left) {
    }
}
