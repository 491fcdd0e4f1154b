/*
 * Runs one link job at a time: it pregenerates an area in a separate world and copies the fully
 * generated chunks, then their entities, into a real dimension. The chunks come either from a
 * separate world on this server or, over HTTP, from another server running this code. A command or
 * a served request builds a Job, and begin publishes it as the static job and runs its step on a
 * daemon thread. The pregenerator's listener feeds progress into the job and completes its
 * finished future when the run in the separate world ends. end sets the job's stopped flag and
 * wakes whatever the job thread waits on, and the thread tries to close and delete the separate
 * world before marking the job ended. The serving side answers facts, pregen, status, chunks,
 * finish and stop, holding its separate world open until the caller has pulled the chunks.
 */
package io.github.pongsapat3791.ultrafastpregen.link;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.github.pongsapat3791.ultrafastpregen.api.PregenApi;
import io.github.pongsapat3791.ultrafastpregen.api.PregenListener;
import io.github.pongsapat3791.ultrafastpregen.api.PregenRequest;
import io.github.pongsapat3791.ultrafastpregen.api.PregenStatus;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.ChunkWrite;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.StoredChunk;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.Store;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.WriteResult;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.WriteRule;
import io.github.pongsapat3791.ultrafastpregen.api.StartResult;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ultra Fast Pregen Link: pregens an area in a separate world, of this server or of another one, and writes the
 * chunks made there into a dimension of this server. Other servers reach it with JSON over HTTP (ufplink.conf).
 */
public final class UfpLink {
    private static final Logger LOGGER = LoggerFactory.getLogger("ultrafastpregen");
    private static final Gson GSON = new Gson();
    /** Chunks per read, write and request. */
    private static final int PIECE = 256;
    /**
     * Shared argument tail of the pregen and remote usages; area reads the arguments in this
     * order.
     */
    private static final String AREA = " <dimension> <x> <z> <radius> [square|circle]";
    private static final String HELP = "[UFP Link] Commands:\n/ufplink pregen" + AREA + " - pregen in a separate"
            + " world, then write its chunks into the dimension, where chunks already there stay\n/ufplink remote"
            + " <host:port> <secret>" + AREA + " - the same on another server\n/ufplink status\n/ufplink stop";

    /**
     * on follows start and stop; settings is loaded by start and read by listen, serve and status;
     * http is non-null only while the port is open; job is the latest job and is replaced only
     * under the UfpLink.class lock in begin.
     */
    private static volatile boolean on;
    private static volatile Settings settings;
    private static volatile HttpServer http;
    private static volatile Job job;

    /** Where other servers reach this one, and the secret they must send. */
    record Settings(String bind, int port, String secret) {
    }

    /** A chunk on the wire, its frame in Base64; entities have no hash. */
    record Wire(long chunk, String frame, String hash, boolean full) {
        /**
         * Base64 keeps each frame a single JSON string.
         */
        Wire(long chunk, byte[] frame, String hash, boolean full) {
            this(chunk, Base64.getEncoder().encodeToString(frame), hash, full);
        }

        byte[] bytes() {
            return Base64.getDecoder().decode(frame);
        }
    }

    /**
     * One job's work, run on the job's thread by begin; any exception it throws ends the job with
     * a failure message.
     */
    private interface Step {
        void run(Job job) throws Exception;
    }

    /**
     * Reads chunks by ChunkPos longs, from the local separate world or over HTTP; copy calls its
     * entity source once, after every chunk piece.
     */
    private interface Source<T> {
        List<T> read(long[] chunks) throws Exception;
    }

    /** Opens the port when the server starts, and ends it with the job when the server stops. */
    private static final PregenListener LISTENER = new PregenListener() {
        @Override
        public void onServerStarted() {
            listen();
        }

        @Override
        public void onServerStopping() {
            close();
            // As with /ufplink stop: a run of ours ends after its tile, and only then is the world closed.
            end(job);
        }

        @Override
        public void onProgress(PregenStatus status) {
            // Progress of runs in other worlds is ignored, and report throttles these messages to
            // one per 5 seconds.
            Job current = ours(status);
            if (current != null) {
                current.report(String.format(Locale.ROOT, "Generating in %s: %.1f%% (%d of %d chunks)",
                        current.world, status.progress() * 100, status.doneChunks(), status.totalChunks()), false);
            }
        }

        @Override
        public void onFinish(PregenStatus status) {
            Job current = ours(status);
            if (current != null) {
                // Wakes generate, which waits on finished; this also fires for a stopped or failed
                // run, whose state generate turns into an error.
                current.finished.complete(status);
            }
        }
    };

    /** The one job at a time: a command's, or one served for another server (reply null). */
    private static final class Job {
        final String title, dimension, world;
        final PregenRequest asked, request;
        final long[] area;
        final PregenWorlds.CommandReply reply;
        final CompletableFuture<PregenStatus> finished = new CompletableFuture<>();
        /** Served: the other server has pulled the chunks, or gave up. */
        final CompletableFuture<Void> release = new CompletableFuture<>();
        /**
         * phase is the last reported text; failure is set only when the step threw; stopped asks
         * each loop to cancel; ready means, for a served job, that its chunks may be pulled, and
         * for a remote job, that the other server has finished; ended is set last, after the
         * separate world is closed.
         */
        volatile String phase = "starting", failure;
        volatile boolean stopped, ready, ended;
        /**
         * Counters that copy adds to per piece; told is when the last message went to reply.
         */
        volatile long written, left, wrong, entityChunks, told;

        Job(String title, PregenRequest asked, PregenWorlds.CommandReply reply) {
            this.title = title;
            this.asked = asked;
            this.reply = reply;
            dimension = asked.dimension();
            // Every character outside a-z, 0-9, underscore, dot and hyphen is replaced, so
            // minecraft:overworld becomes ufplink:minecraft_overworld.
            world = "ufplink:" + dimension.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
            // The run in the separate world always uses the config's batch size (0) and keeps
            // existing chunks, whatever the asker passed.
            request = new PregenRequest(world, asked.shape(), asked.centerX(), asked.centerZ(), asked.radius(), 0, true);
            // The chunks of the blocks from center - radius to center + radius - 1; a circle lies inside.
            int minX = (asked.centerX() - asked.radius()) >> 4, maxX = (asked.centerX() + asked.radius() - 1) >> 4;
            int minZ = (asked.centerZ() - asked.radius()) >> 4, maxZ = (asked.centerZ() + asked.radius() - 1) >> 4;
            // Example: center 0 and radius 100 give blocks -100 to 99, so chunks -7 to 6 (the
            // shift rounds toward negative infinity), 14 by 14 = 196 entries.
            area = new long[(maxX - minX + 1) * (maxZ - minZ + 1)];
            for (int i = 0; i < area.length; i++) {
                // Row-major: index i is column i mod width and row i / width, so the chunks come
                // out row by row along z.
                int x = minX + i % (maxX - minX + 1), z = minZ + i / (maxX - minX + 1);
                // Packs x into the low 32 bits and z into the high 32, the ChunkPos long layout;
                // closeAndReadEntities unpacks the same way.
                area[i] = x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
            }
        }

        /** Records the phase and tells it, at most every 5 seconds unless always. */
        void report(String text, boolean always) {
            phase = text;
            long now = System.currentTimeMillis();
            // A served job has no reply, so only always-messages reach the log; told only moves
            // when a message is sent, so a throttled message does not push back the next one.
            if (reply != null && (always || now - told >= 5000)) {
                told = now;
                reply.tell("[UFP Link] " + text, false);
            } else if (reply == null && always) {
                LOGGER.info("[UFP Link] {}", text);
            }
        }

        String counts() {
            return written + " chunks written (" + entityChunks + " with entities), " + left
                    + " left as they were (held or already stored), " + wrong + " not matching their hash";
        }
    }

    private UfpLink() {
    }

    /**
     * True between start and stop.
     */
    public static boolean running() {
        return on;
    }

    /** Whether no job is under way: none began, or the last one has closed its separate world. */
    public static boolean idle() {
        // Reads the field once, so the null check and the ended check see the same job.
        Job current = job;
        return current == null || current.ended;
    }

    /**
     * Settings load before the listener is added, so listen never reads them as null; with the
     * server not yet running, the port waits for onServerStarted. Throws IllegalStateException
     * without the pregenerator and UncheckedIOException when ufplink.conf cannot be read or
     * written.
     */
    public static synchronized void start(Path configDirectory, boolean serverRunning) {
        PregenApi api = api();
        try {
            settings = load(configDirectory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        api.addListener(LISTENER);
        on = true;
        if (serverRunning) {
            listen();
        }
    }

    public static synchronized void stop() {
        on = false;
        // Uses get rather than api(), so stopping does not throw when the pregenerator is absent.
        UltraFastPregenApi.get().ifPresent(api -> api.removeListener(LISTENER));
        close();
        end(job);
    }

    public static boolean command(String arguments, PregenWorlds.CommandReply reply) {
        // An empty argument string splits to a single empty string, which selects the help.
        String[] args = arguments.trim().split("\\s+");
        try {
            switch (args[0]) {
                case "" -> {
                    reply.tell(HELP, false);
                    return true;
                }
                case "pregen" -> {
                    // Local pregen: generate waits for the run, then copy reads chunks from the
                    // still open separate world and, only after every piece, closes it to read the
                    // entities.
                    return begin(new Job("Pregen of " + args[1], area(args, 1), reply), next -> {
                        generate(next);
                        copy(next, piece -> api().worlds().readChunks(next.world, piece), a -> closeAndReadEntities(next));
                    });
                }
                case "remote" -> {
                    // args[1] is host:port and args[2] the other server's secret, so the area
                    // starts at args[3].
                    Remote remote = new Remote(HttpClient.newHttpClient(), args[1], args[2]);
                    return begin(new Job("Pregen of " + args[3] + " on " + args[1], area(args, 3), reply),
                            next -> remote(next, remote));
                }
                case "status" -> {
                    Job current = job;
                    // Counts are shown only for this server's own jobs; a served job only
                    // generates and never writes here.
                    reply.tell("[UFP Link] " + (current == null ? "No job yet." : (current.ended ? "Last job: "
                            : "Job: ") + current.title + ": " + current.phase
                            + (current.reply == null ? "" : " " + current.counts() + "."))
                            + (http == null ? " Not answering other servers now." : " Answers other servers on "
                            + settings.bind() + ":" + settings.port() + "."), false);
                    return true;
                }
                case "stop" -> {
                    // end returns false when there is no job or the last one has ended.
                    if (end(job)) {
                        reply.tell("[UFP Link] Stopping the job.", true);
                        return true;
                    }
                    reply.fail("[UFP Link] No job is running.");
                    return false;
                }
                default -> {
                }
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            // a missing or malformed argument: the help below says what is expected
        }
        // Reached for an unknown subcommand and for any missing or malformed argument: an index
        // out of range, a bad number, an unknown shape or a radius below 1.
        reply.fail(HELP);
        return false;
    }

    /** The area from args[at..]: dimension, x, z, radius and an optional shape. */
    private static PregenRequest area(String[] args, int at) {
        // A radius below 1 is refused, which keeps maxX at least minX and so the area holds at
        // least one chunk.
        int radius = Integer.parseInt(args[at + 3]);
        if (radius < 1) {
            throw new IllegalArgumentException();
        }
        // The shape is case-insensitive and defaults to square; an unknown one makes valueOf
        // throw.
        String shape = args.length > at + 4 ? args[at + 4] : "square";
        return new PregenRequest(args[at], PregenRequest.Shape.valueOf(shape.toUpperCase(Locale.ROOT)),
                Integer.parseInt(args[at + 1]), Integer.parseInt(args[at + 2]), radius, 0, true);
    }

    /** Starts the job on a thread of its own, unless another job runs. */
    private static boolean begin(Job next, Step step) {
        // Check and publish happen under one lock, so two commands or requests cannot both start a
        // job; a refused served request has no reply and is answered by its caller.
        synchronized (UfpLink.class) {
            Job current = job;
            if (current != null && !current.ended) {
                if (next.reply != null) {
                    next.reply.fail("[UFP Link] A job runs: " + current.title + ": " + current.phase
                            + " Stop it with /ufplink stop.");
                }
                return false;
            }
            job = next;
        }
        next.report(next.title + ": starting.", true);
        Thread thread = new Thread(() -> {
            try {
                step.run(next);
            } catch (Exception | LinkageError e) {
                // A stop surfaces as an exception from the step, a cancellation or a failed wait,
                // and the stopped flag turns any of them into Stopped.
                next.failure = next.stopped ? "Stopped." : message(e);
                next.phase = "Ended: " + next.failure;
                if (next.reply != null) {
                    next.reply.fail("[UFP Link] " + next.title + " ended: " + next.failure + " " + next.counts() + ".");
                } else {
                    LOGGER.info("[UFP Link] {} ended: {}", next.title, next.failure);
                }
            } finally {
                try {
                    // The separate world is closed and its folder deleted whether the step
                    // finished, failed or was stopped; a failure here is only logged.
                    closeWorld(next);
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("[UFP Link] Could not close the separate world {}", next.world, e);
                }
                // Set only after cleanup, so begin and idle treat the job as busy until its world
                // is gone.
                next.ended = true;
            }
        }, "UFP Link job");
        // A daemon thread does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** Asks the job to end; its run stops after the current batch. */
    private static boolean end(Job current) {
        if (current == null || current.ended) {
            return false;
        }
        // generate, copy and remote check this flag between their steps.
        current.stopped = true;
        PregenApi api = UltraFastPregenApi.get().orElse(null);
        // A run counts as ours only while it has not ended and works on the job's separate world.
        boolean running = api != null && api.status().filter(status -> !status.state().ended()
                && status.request().dimension().equals(current.world)).isPresent();
        // Without a run of ours to finish, nothing else would wake the job.
        if (!running || !api.stop()) {
            // generate's wait on finished then throws, and message reads the cancellation as
            // Stopped.
            current.finished.completeExceptionally(new CancellationException());
        }
        // Wakes a served job that waits for the other server to pull its chunks.
        current.release.complete(null);
        return true;
    }

    private static Job ours(PregenStatus status) {
        // Matches a listener event to the job only while that job is live and the run is in its
        // separate world.
        Job current = job;
        return current != null && current.failure == null && !current.ended
                && status.request().dimension().equals(current.world) ? current : null;
    }

    // -- Jobs -----------------------------------------------------------------------------

    /** Another server pregens the area in a separate world; this one pulls the chunks and writes them. */
    private static void remote(Job job, Remote remote) throws Exception {
        // Both servers' facts are compared as JSON trees first; any difference fails the job
        // before anything is pulled.
        JsonObject theirs = remote.call("facts", new JsonObject()).getAsJsonObject("facts");
        List<String> differ = differences(GSON.toJsonTree(api().worlds().facts()).getAsJsonObject(), theirs);
        if (!differ.isEmpty()) {
            throw new IOException("The two servers do not generate alike: " + String.join(", ", differ) + " differ.");
        }
        try {
            JsonObject ask = new JsonObject();
            ask.add("request", GSON.toJsonTree(job.asked));
            // The other server gets the area as asked here, dimension name included, and derives
            // its own separate world from it.
            remote.call("pregen", ask);
            JsonObject state;
            // Polls once a second until the other side reports ready, ending on its reported
            // failure or on a local stop.
            while (!(state = remote.call("status", new JsonObject())).get("ready").getAsBoolean()) {
                if (state.has("failure")) {
                    throw new IOException(remote.address() + ": " + state.get("failure").getAsString());
                }
                if (job.stopped) {
                    throw new CancellationException();
                }
                job.report(remote.address() + ": " + state.get("phase").getAsString(), false);
                Thread.sleep(1000);
            }
            // Pieces are pulled over HTTP and pass the same hash check as a local copy.
            copy(job, piece -> {
                JsonObject read = new JsonObject();
                read.add("chunks", GSON.toJsonTree(piece));
                return Arrays.stream(GSON.fromJson(remote.call("chunks", read).get("chunks"), Wire[].class))
                        .map(w -> new StoredChunk(w.chunk(), w.bytes(), w.hash(), w.full())).toList();
            }, a -> {
                // finish makes the other server close its separate world, return the area's entity
                // frames and end its job.
                List<ChunkWrite> entities = Arrays.stream(GSON.fromJson(remote.call("finish", new JsonObject())
                        .get("entities"), Wire[].class)).map(w -> new ChunkWrite(w.chunk(), w.bytes())).toList();
                job.ready = true; // here: the other server has let its separate world go
                return entities;
            });
        } finally {
            try {
                // Unless finish succeeded, the other server is told to stop, so its served job
                // stops waiting on release.
                if (!job.ready) {
                    remote.call("stop", new JsonObject());
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("[UFP Link] Could not stop the job on {}: {}", remote.address(), e.toString());
            }
        }
    }

    /** Opens the separate world and waits for a full run of the area there. */
    private static void generate(Job job) throws Exception {
        PregenApi api = api();
        job.report("Opening the separate world " + job.world + ".", false);
        // The world is opened to generate like job.dimension; a stop during the opening is caught
        // right after.
        api.worlds().openSeparateWorld(job.dimension, job.world);
        if (job.stopped) {
            throw new CancellationException();
        }
        StartResult result = api.start(job.request);
        if (!result.started()) {
            throw new IOException("The run did not start: " + result.message());
        }
        job.report("Generating in " + job.world + ": " + result.message(), true);
        // Blocks until onFinish or end completes the future; a future completed exceptionally by
        // end makes get throw.
        PregenStatus end = job.finished.get();
        // A stopped or failed run fails the job, so copy never runs on a partial area.
        if (end.state() != PregenStatus.State.COMPLETED) {
            throw new IOException("The run in " + job.world + " " + end.state().name().toLowerCase(Locale.ROOT) + ".");
        }
    }

    /** Writes the fully generated chunks into the dimension, leaving held and stored ones, then their entities. */
    private static void copy(Job job, Source<StoredChunk> chunks, Source<ChunkWrite> entities) throws Exception {
        PregenWorlds worlds = api().worlds();
        // Chunks written and read back with a matching hash; only these get entities, and each is
        // counted once.
        Set<Long> copied = new HashSet<>();
        for (int from = 0; from < job.area.length; from += PIECE) {
            if (job.stopped) {
                throw new CancellationException();
            }
            // Pieces of PIECE chunks, the last one shorter: 600 chunks are read as 256, 256 and
            // 88.
            int to = Math.min(job.area.length, from + PIECE);
            Map<Long, String> hashes = new HashMap<>();
            List<ChunkWrite> writes = new ArrayList<>();
            for (StoredChunk chunk : chunks.read(Arrays.copyOfRange(job.area, from, to))) {
                // Chunks not fully generated are neither written nor counted.
                if (chunk.fullyGenerated()) {
                    hashes.put(chunk.chunk(), chunk.hash());
                    writes.add(new ChunkWrite(chunk.chunk(), chunk.frame()));
                }
            }
            // SKIP_STORED leaves chunks the dimension already stores or the server holds; those
            // come back in left with a reason.
            WriteResult result = worlds.writeChunks(job.dimension, Store.CHUNKS, writes, WriteRule.SKIP_STORED, false);
            // What was written is read back: it must have the hash the source sent.
            int matching = 0;
            for (StoredChunk back : worlds.readChunks(job.dimension, result.written())) {
                if (back.hash().equals(hashes.get(back.chunk())) && copied.add(back.chunk())) {
                    matching++;
                }
            }
            // Example: 200 full chunks sent, 50 left and 150 written, 149 of them read back with
            // their hash: left grows by 50, written by 149, wrong by 1.
            job.left += result.left().size();
            job.written += matching;
            job.wrong += result.written().length - matching;
            job.report("Writing into " + job.dimension + ": " + to + " of " + job.area.length + " chunks looked at; "
                    + job.counts() + ".", false);
        }
        // For a local pregen this closes the separate world, so no chunk read may follow it.
        List<ChunkWrite> found = new ArrayList<>(entities.read(job.area));
        // Entities of left or mismatched chunks stay behind, so none land beside a chunk that was
        // not copied.
        found.removeIf(write -> !copied.contains(write.chunk()));
        if (!found.isEmpty()) {
            job.entityChunks = worlds.writeChunks(job.dimension, Store.ENTITIES, found, WriteRule.SKIP_STORED, false)
                    .written().length;
        }
        job.report(job.title + " done: " + job.counts() + ".", true);
        job.phase = "Done.";
    }

    /** Closes the separate world, which saves it, and reads the area's entities from its region files. */
    private static List<ChunkWrite> closeAndReadEntities(Job job) throws IOException {
        PregenWorlds worlds = api().worlds();
        Path folder = worlds.separateWorldFolder(job.dimension, job.world).resolve("entities");
        worlds.closeSeparateWorld(job.world);
        Map<Path, ByteBuffer> files = new HashMap<>();
        List<ChunkWrite> frames = new ArrayList<>();
        for (long chunk : job.area) {
            // Unpacks the ChunkPos long: low half x, high half z.
            int x = (int) chunk, z = (int) (chunk >> 32);
            // Each region file covers 32 by 32 chunks; chunk x = -7 lies in region -1 at local
            // index 25.
            Path file = folder.resolve("r." + (x >> 5) + "." + (z >> 5) + ".mca");
            if (!files.containsKey(file)) {
                // Each region file is read at most once; a missing one is cached as null and gives
                // no entities.
                files.put(file, Files.exists(file) ? ByteBuffer.wrap(Files.readAllBytes(file)) : null);
            }
            // The header gives each chunk 3 bytes of sector offset and 1 of sector count; the frame is there.
            ByteBuffer region = files.get(file);
            // A location of 0 means no entity data is stored for the chunk.
            int location = region == null ? 0 : region.getInt(4 * ((x & 31) + (z & 31) * 32));
            if (location != 0) {
                // The upper three bytes count 4096-byte sectors from the file start; the frame
                // copied is its 4-byte length plus that many bytes.
                int at = (location >>> 8) * 4096;
                frames.add(new ChunkWrite(chunk, Arrays.copyOfRange(region.array(), at, at + 4 + region.getInt(at))));
            }
        }
        return frames;
    }

    /** Closes the separate world and deletes its folder: its chunks are copied or not wanted. */
    private static void closeWorld(Job job) throws IOException {
        PregenWorlds worlds = api().worlds();
        Path folder = worlds.separateWorldFolder(job.dimension, job.world);
        worlds.closeSeparateWorld(job.world);
        if (Files.exists(folder)) {
            try (Stream<Path> paths = Files.walk(folder)) {
                // Reverse order lists a directory's contents before the directory, so each
                // directory is empty when deleted.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }

    // -- Other servers ------------------------------------------------------------------

    /** What differs between two servers' facts, by name. */
    static List<String> differences(JsonObject mine, JsonObject theirs) {
        List<String> names = new ArrayList<>();
        // Keys of both sides, sorted, so a key present on only one side also counts as a
        // difference.
        Set<String> keys = new TreeSet<>(mine.keySet());
        keys.addAll(theirs.keySet());
        for (String key : keys) {
            JsonElement here = mine.get(key), there = theirs.get(key);
            // The dimensions object is compared entry by entry and reported per dimension name;
            // split drops any here/there detail from a nested name.
            if (key.equals("dimensions") && here != null && there != null) {
                differences(here.getAsJsonObject(), there.getAsJsonObject())
                        .forEach(name -> names.add("dimension " + name.split(" ")[0]));
            } else if (!String.valueOf(here).equals(String.valueOf(there))) {
                names.add(here != null && there != null && here.isJsonPrimitive()
                        ? key + " (here " + here + ", there " + there + ")" : key);
            }
        }
        return names;
    }

    private record Remote(HttpClient client, String address, String secret) {
        JsonObject call(String op, JsonObject ask) throws IOException {
            // Adds op and secret to the caller's ask; every op is a POST of JSON to /ufplink on
            // the address.
            ask.addProperty("op", op);
            ask.addProperty("secret", secret);
            try {
                JsonObject answer = JsonParser.parseString(client.send(HttpRequest.newBuilder(
                                URI.create("http://" + address + "/ufplink"))
                        .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(ask))).build(),
                        HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
                // serve always answers with status 200, so a refusal arrives only as an error
                // field.
                if (answer.has("error")) {
                    throw new IOException(address + " refused: " + answer.get("error").getAsString());
                }
                return answer;
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted.");
            } catch (ConnectException e) {
                throw new IOException("Cannot reach " + address + ".");
            }
        }
    }

    /**
     * Does nothing while the port is open; a bind failure is logged and leaves http null, which
     * status then reports.
     */
    private static synchronized void listen() {
        try {
            if (http == null) {
                // Backlog 0 takes the system default; with no executor set, the HttpServer's own
                // thread runs serve, one request at a time.
                http = HttpServer.create(new InetSocketAddress(settings.bind(), settings.port()), 0);
                http.createContext("/ufplink", UfpLink::serve);
                http.start();
            }
        } catch (IOException e) {
            LOGGER.warn("[UFP Link] Cannot answer other servers on {}:{}: {}", settings.bind(), settings.port(), e.toString());
        }
    }

    private static synchronized void close() {
        if (http != null) {
            // Stops at once, without waiting for exchanges in progress.
            http.stop(0);
            http = null;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        JsonObject out = new JsonObject();
        try {
            JsonObject ask = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            // A request without a secret is compared as an empty one.
            String given = ask.has("secret") ? ask.get("secret").getAsString() : "";
            // MessageDigest.isEqual takes time independent of where the bytes first differ.
            if (MessageDigest.isEqual(settings.secret().getBytes(StandardCharsets.UTF_8),
                    given.getBytes(StandardCharsets.UTF_8))) {
                answer(ask.get("op").getAsString(), ask, out);
            } else {
                LOGGER.warn("[UFP Link] Refused a request from {}: wrong secret.", exchange.getRemoteAddress());
                out.addProperty("error", "Wrong secret.");
            }
        } catch (Exception e) {
            // Any failure, including a malformed body or a missing op, replaces partial output
            // with just the error.
            out = new JsonObject();
            out.addProperty("error", message(e));
        }
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        // Errors travel in the body, never as an HTTP status.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    /** One request of another server: facts, pregen, then status until ready, chunks, finish (or stop). */
    private static void answer(String op, JsonObject ask, JsonObject out) throws Exception {
        if (op.equals("facts")) {
            out.add("facts", GSON.toJsonTree(api().worlds().facts()));
            return;
        }
        if (op.equals("pregen")) {
            PregenRequest asked = GSON.fromJson(ask.get("request"), PregenRequest.class);
            // The separate world stays open while the other server pulls the chunks.
            if (!begin(new Job("Pregen of " + asked.dimension() + " for another server", asked, null), next -> {
                generate(next);
                next.ready = true;
                next.report("Generated; the other server pulls the chunks.", false);
                next.release.get();
                next.report(next.title + (next.stopped ? ": stopped." : ": done."), true);
                next.phase = next.stopped ? "Stopped." : "Done.";
            })) {
                // begin tells a served job nothing, so the refusal is raised here, naming the job
                // that holds the server.
                throw new IOException("This server is busy: " + job.title + ": " + job.phase);
            }
            return;
        }
        Job served = job;
        // Only a served job, one without a reply, answers the other ops; a command job counts as
        // no job here.
        if (served == null || served.reply != null) {
            throw new IOException("No job for another server is here.");
        }
        // Chunks can be pulled only after generation and before the job ends.
        if ((op.equals("chunks") || op.equals("finish")) && (!served.ready || served.ended)) {
            throw new IOException("The chunks are not ready.");
        }
        switch (op) {
            case "status" -> {
                out.addProperty("phase", served.phase);
                // ready turns false once the job ends, so a caller does not pull from a closed
                // world.
                out.addProperty("ready", served.ready && !served.ended);
                if (served.failure != null) {
                    out.addProperty("failure", served.failure);
                }
            }
            case "chunks" -> out.add("chunks", GSON.toJsonTree(api().worlds().readChunks(served.world,
                            GSON.fromJson(ask.get("chunks"), long[].class)).stream()
                    .map(c -> new Wire(c.chunk(), c.frame(), c.hash(), c.fullyGenerated())).toList()));
            case "finish" -> {
                out.add("entities", GSON.toJsonTree(closeAndReadEntities(served).stream()
                        .map(w -> new Wire(w.chunk(), w.frame(), null, true)).toList()));
                // Completing release lets the job thread finish; its cleanup deletes the separate
                // world after the entities were read.
                served.release.complete(null);
            }
            // stop ends the served job whether its run is still generating or waiting to be
            // pulled.
            case "stop" -> end(served);
            default -> throw new IOException("Unknown request " + op + ".");
        }
    }

    // -- Settings and helpers -------------------------------------------------------------

    /** Reads ufplink.conf, creating it, or adding settings it lacks, with comments and defaults. */
    static Settings load(Path dir) throws IOException {
        // A new 16-byte random secret is made on each load but written only when the file lacks
        // one; formatHex turns it into 32 hex characters.
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        // TreeMap keeps the sections in key order, so missing ones are appended as bind, port,
        // secret.
        Map<String, String> sections = new TreeMap<>(Map.of("bind", """

                # bind: the address other servers reach this one on while the link is on. 127.0.0.1 lets
                #   only servers on this machine in. Default: 127.0.0.1.
                bind=127.0.0.1
                """, "port", """

                # port: the port other servers reach this one on; two servers on one machine need two
                #   ports. Default: 25590.
                port=25590
                """, "secret", """

                # secret: what another server must send to use this one (/ufplink remote <host:port>
                #   <secret> ...). Made at random when this line was written.
                secret=%s
                """.formatted(HexFormat.of().formatHex(random))));
        Path file = dir.resolve("ufplink.conf");
        Files.createDirectories(dir);
        if (Files.notExists(file)) {
            Files.writeString(file, "# Ultra Fast Pregen Link settings (key=value). Read when the link starts.\n");
        }
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(in);
        }
        StringBuilder missing = new StringBuilder();
        for (Map.Entry<String, String> section : sections.entrySet()) {
            if (!props.containsKey(section.getKey())) {
                missing.append(section.getValue());
                // Defaults are loaded into props too, so the settings returned on this load
                // include them.
                props.load(new StringReader(section.getValue()));
            }
        }
        if (!missing.isEmpty()) {
            Files.writeString(file, missing, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        }
        // Values are trimmed; a port that is not a number makes load throw NumberFormatException.
        return new Settings(props.getProperty("bind").trim(), Integer.parseInt(props.getProperty("port").trim()),
                props.getProperty("secret").trim());
    }

    private static PregenApi api() {
        return UltraFastPregenApi.get().orElseThrow(() -> new IllegalStateException("Ultra Fast Pregen is not loaded."));
    }

    private static String message(Throwable e) {
        // Unwraps future wrappers down to their cause; a cancellation left after unwrapping reads
        // as Stopped.
        while ((e instanceof ExecutionException || e instanceof CompletionException) && e.getCause() != null) {
            e = e.getCause();
        }
        return e instanceof CancellationException ? "Stopped." : e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
