/*
 * Reads ultrafastpregen.conf from the config folder into one immutable settings object. When
 * needed it renames an older file name, creates the file with a header, and appends a documented
 * section for each setting the file lacks. Each value is parsed on its own: a missing key takes
 * the default, and a bad value or an unreadable file takes the default and reports a warning
 * through the given consumer. set rewrites a single key in place, and calls load first so the file
 * exists with every section. Static helpers estimate a batch's heap from its tile edge and measure
 * free heap from the JVM memory pools, so callers can shrink a batch to fit.
 */
package com.example.pregen;

import java.io.IOException;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

/** Loads, creates and saves the ultrafastpregen.conf file. */
final class PreGenConfig {

    /**
     * Resolved inside the config folder by both load and set.
     */
    static final String FILE_NAME = "ultrafastpregen.conf";

    /** Older file names, in the order to look for them: the first one that exists within the config folder is renamed once. */
    static final List<String> LEGACY_FILE_NAMES = List.of("inmemory-pregen.conf", "inmemory-pregen.properties");
    /**
     * Used when batch_size is missing, not a number, or outside MIN_BATCH_SIZE..MAX_BATCH_SIZE.
     */
    static final int DEFAULT_BATCH_SIZE = 1000;
    /**
     * Lower bound for a value read from the file; automatic fitting may go below it, down to
     * MIN_FITTED_BATCH_SIZE.
     */
    static final int MIN_BATCH_SIZE = 512;
    /** The floor automatic fitting drops to. */
    static final int MIN_FITTED_BATCH_SIZE = 256;
    /** Heap estimate per chunk of a batch's grid (the tile plus a 9-chunk margin on each side). */
    static final long BYTES_PER_GRID_CHUNK = 307200L;
    /**
     * Upper bound for batch_size; it is also written into the batch_size section text.
     */
    static final int MAX_BATCH_SIZE = 10_000;
    /**
     * Caps both an explicit threads count and the core count that threads=max resolves to.
     */
    static final int MAX_THREADS = 128;

    /** Estimated heap one batch holds. */
    static long heapForBatch(int batchSizeBlocks) {
        // Rounds the tile up to whole 16-block chunks and adds 9 chunks on each side; the 18L
        // makes the squaring below run in long. Example: 1000 blocks gives (1015/16)=63, plus 18
        // is 81, so 81*81*307200 = 2,015,539,200 bytes, about 2.0 GB.
        long side = (batchSizeBlocks + 15) / 16 + 18L;
        return side * side * BYTES_PER_GRID_CHUNK;
    }

    /** Whether two batches fit into that heap at once. */
    static boolean overlapFits(int batchSizeBlocks, long freeHeapBytes) {
        // Example: 1000 blocks needs about 4.03 GB free, twice the single-batch estimate.
        return 2L * heapForBatch(batchSizeBlocks) <= freeHeapBytes;
    }

    /** The biggest batch fitting a heap budget, shrinking by a quarter per step down to the fitted floor. */
    static int fitBatchToHeap(int configured, long freeHeapBytes) {
        int fitted = configured;
        // Each step keeps three quarters, using integer division, and never goes below the floor.
        // The loop stops at the floor even when that still does not fit. Example: 1000 with 1.5e9
        // bytes free gives 2.0e9 > 1.5e9, so it tries 750: (765/16)=47+18=65, 65*65*307200 =
        // 1,297,920,000, which fits, so 750 is returned. A configured value that already fits is
        // returned unchanged.
        while (fitted > MIN_FITTED_BATCH_SIZE && heapForBatch(fitted) > freeHeapBytes) {
            fitted = Math.max(MIN_FITTED_BATCH_SIZE, fitted * 3 / 4);
        }
        return fitted;
    }

    /** Free heap a run may use: the JVM ceiling (-Xmx) minus the live heap after the last collection; the current heap use stands in where the pools report nothing. */
    static long freeHeapBytes() {
        long live = 0L;
        // Records whether any heap pool reported its usage after collection; if none did, the
        // fallback below is used.
        boolean measured = false;

        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() != MemoryType.HEAP) continue;
            // Collection usage is the pool's occupancy after its most recent garbage collection,
            // or null when the pool does not support it. Summing it across heap pools leaves out
            // garbage allocated since then.
            MemoryUsage usage = pool.getCollectionUsage();
            if (usage != null) {
                live += usage.getUsed();
                measured = true;
            }
        }

        Runtime runtime = Runtime.getRuntime();
        // Current use still includes uncollected garbage, so this fallback reports less free heap
        // than the pool figures would.
        if (!measured) live = runtime.totalMemory() - runtime.freeMemory();

        // Clamped at zero so a heap already above the ceiling estimate never yields a negative
        // budget.
        return Math.max(0L, runtime.maxMemory() - live);
    }

    /**
     * load uppercases the file's word and matches it against these names with valueOf, so renaming
     * a constant changes which words the file accepts; the same holds for TerrainPipeline.
     */
    enum Depth { FULL, FEATURES, TERRAIN }

    enum TerrainPipeline { AUTO, FUSED, VANILLA }

    /** Header line written into a freshly created config file. */
    private static final String HEADER = "# Ultra Fast Pregen settings (key=value). Re-read on every /pregen start.\n";

    /**
     * One documented entry per setting, keyed by name: an upgrade appends only the settings the file lacks, under their description, so every
     * setting is discoverable without overwriting the user's values. Bounds are interpolated from the constants above.
     */
    private static final Map<String, String> SECTIONS = new LinkedHashMap<>();

    static {
        // Insertion order is the order in which missing sections are appended. Most sections start
        // with a blank line, but ufplink and ufpmanager continue the ufp comment block. Each map
        // key must be the exact key that load reads, because a section is appended only when props
        // lacks that key.
        SECTIONS.put("ufp", """

                # ufp, ufplink, ufpmanager: the parts of the mod, each on or off. Also set, at once and
                #   without a restart, by /pregen ufp|ufplink|ufpmanager on|off.
                #   ufp        - Ultra Fast Pregen itself. Off: no run starts or continues, and the two
                #                parts below wait for it. Default: on.
                ufp=on
                """);
        SECTIONS.put("ufplink", """
                #   ufplink    - Ultra Fast Pregen Link: pregen in a separate world of this server or on
                #                other servers (/ufplink). Default: off.
                ufplink=off
                """);
        SECTIONS.put("ufpmanager", """
                #   ufpmanager - Ultra Fast Pregen Manager: a web page to run pregens (/ufpmanager; its
                #                own settings are in ufpmanager.conf). Default: off.
                ufpmanager=off
                """);
        // The four %d fill in order: the minimum, the maximum, the default in the text, and the
        // default value line.
        SECTIONS.put("batch_size", """

                # batch_size: edge of one tile in blocks; one tile at a time is generated in RAM.
                #   Memory grows with the square of this value. Measured peak of live heap:
                #   750 about 1.0 GB, 1000 about 1.4 GB, 1500 about 2.4 GB (the heap also needs room
                #   for garbage: give the server at least twice that). Larger is only slightly faster.
                #   Allowed: %d..%d. Default: %d.
                batch_size=%d
                """.formatted(MIN_BATCH_SIZE, MAX_BATCH_SIZE, DEFAULT_BATCH_SIZE, DEFAULT_BATCH_SIZE));
        SECTIONS.put("threads", """

                # threads: generation worker threads. "max" uses every CPU core the JVM can see
                #   (on hosting panels, the plan's CPU limit). Or a number 1..%d. Default: max.
                threads=max
                """.formatted(MAX_THREADS));
        SECTIONS.put("resume_after_restart", """

                # resume_after_restart: when a run was cut short by a server stop or crash (not by /pregen stop),
                #   continue it once the server has started again. After 3 restarts in a row without a
                #   saved batch it stops trying (/pregen resume still works). Default: true.
                resume_after_restart=true
                """);
        SECTIONS.put("parallel_steps", """

                # parallel_steps: run structure starts/references, caves (carvers) and features on all
                #   threads. Minecraft itself runs these steps one chunk at a time; set false if a
                #   world-generation mod crashes in Stage 1, 3 or 4 (slower but always safe). Default: true.
                parallel_steps=true
                """);
        SECTIONS.put("parallel_features", """

                # parallel_features: whether features (trees, ores, structure pieces) run on all threads.
                #   auto   - yes, except when another mod keeps state in feature placement (BCLib and
                #            the mods built on it): then one chunk at a time, so their features land
                #            where Minecraft puts them generating chunk by chunk (default)
                #   always - on all threads anyway: much faster in such packs, but the world is no longer the
                #            one the pack makes by itself: those mods' features land in other places, and
                #            some kinds come out far rarer (measured in Prominence II). Not for a world
                #            that should look as the pack's own
                parallel_features=auto
                """);
        SECTIONS.put("release_memory_each_batch", """

                # release_memory_each_batch: run a garbage collection after every batch so the finished
                #   tile's memory is returned. The server pauses briefly during it (longer with a bigger
                #   heap); set false if online players notice the stutter. Default: true.
                release_memory_each_batch=true
                """);
        SECTIONS.put("skip_existing_chunks", """

                # skip_existing_chunks: keep every chunk that already exists, on disk or loaded by the
                #   server (player builds, chunks from other generators, older runs), and generate only
                #   missing ones. A batch whose chunks all exist is skipped without generating it.
                #   false regenerates and overwrites every chunk in the area. Default: true.
                skip_existing_chunks=true
                """);
        SECTIONS.put("depth", """

                # depth: how far a run generates each chunk.
                #   full     - all the way: terrain, features, light and mobs, so chunks load at
                #              once when players come (default)
                #   features - terrain and features (trees, ores, structures); Minecraft adds
                #              light and mobs when a chunk is first loaded. Faster.
                #   terrain  - terrain and caves only; Minecraft adds features, light and mobs
                #              when a chunk is first loaded. The fastest, and the most work left.
                #   A run that stops early leaves alone every chunk stored that far or further,
                #   whatever skip_existing_chunks says. Runs other mods start (Link) are always full.
                depth=full
                """);
        SECTIONS.put("terrain_pipeline", """

                # terrain_pipeline: how Stage 2 (biomes, noise, surface) runs.
                #   auto    - fast fused path for the vanilla noise generator; Minecraft's own
                #             per-status path when another mod changes the generator (default)
                #   fused   - always the fast path (only if you know your mods are compatible)
                #   vanilla - always Minecraft's own path (slower, most compatible)
                terrain_pipeline=auto
                """);
    }

    /**
     * Always within MIN_BATCH_SIZE..MAX_BATCH_SIZE, because load replaces any other value with the
     * default.
     */
    final int batchSizeBlocks;

    /**
     * Always within 1..MAX_THREADS, whether it comes from the file or from the core count.
     */
    final int threads;

    /** True when threads=max resolved through availableProcessors(). */
    final boolean threadsFromCpuCount;

    final boolean resumeAfterRestart;

    final boolean parallelSteps;

    /** When true, features run on all threads even where another mod keeps placement state (parallel_features=always). */
    final boolean alwaysParallelFeatures;

    final boolean releaseMemoryEachBatch;

    final boolean skipExistingChunks;

    final TerrainPipeline terrainPipeline;

    final Depth depth;

    /** On/off switches per part of the mod. */
    final boolean ufpOn, linkOn, managerOn;

    /**
     * Private, so instances come only from load, after every value has been validated or replaced
     * by its default.
     */
    private PreGenConfig(int batchSizeBlocks, int threads, boolean threadsFromCpuCount, boolean resumeAfterRestart, boolean parallelSteps,
                         boolean alwaysParallelFeatures, boolean releaseMemoryEachBatch, boolean skipExistingChunks,
                         TerrainPipeline terrainPipeline, Depth depth, boolean ufpOn, boolean linkOn, boolean managerOn) {
        this.batchSizeBlocks = batchSizeBlocks;
        this.threads = threads;
        this.threadsFromCpuCount = threadsFromCpuCount;
        this.resumeAfterRestart = resumeAfterRestart;
        this.parallelSteps = parallelSteps;
        this.alwaysParallelFeatures = alwaysParallelFeatures;
        this.releaseMemoryEachBatch = releaseMemoryEachBatch;
        this.skipExistingChunks = skipExistingChunks;
        this.terrainPipeline = terrainPipeline;
        this.depth = depth;
        this.ufpOn = ufpOn;
        this.linkOn = linkOn;
        this.managerOn = managerOn;
    }

    /**
     * Re-reads the file on each call and returns a new object. Warnings go to the mod's logger,
     * and the thread default follows the cores the JVM reports.
     */
    static PreGenConfig load() {
        return load(PreGenMod.configDirectory, Runtime.getRuntime().availableProcessors(), msg -> PreGenMod.LOGGER.warn("[PreGen] {}", msg));
    }

    /**
     * The folder and processor count are parameters, so set and other callers can run the same
     * steps on any folder.
     */
    static PreGenConfig load(Path dir, int availableProcessors, Consumer<String> warn) {
        Path file = dir.resolve(FILE_NAME);
        Properties props = new Properties();
        try {
            // The folder must exist before a move or write into it can succeed.
            Files.createDirectories(dir);
            // Carry settings over from an older file name once, instead of silently replacing them with defaults.
            for (String legacy : LEGACY_FILE_NAMES) {
                Path old = dir.resolve(legacy);
                // Because notExists(file) is checked on each pass, only the first existing legacy
                // file is moved; any later ones stay where they are.
                if (Files.notExists(file) && Files.exists(old)) Files.move(old, file);
            }
            if (Files.notExists(file)) {
                // Only the header is written here; the missing-sections step below then appends
                // every documented setting with its default.
                Files.writeString(file, HEADER, StandardCharsets.UTF_8);
            }
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Properties accepts key=value, key:value and key value lines, and treats lines
                // starting with # or ! as comments.
                props.load(in);
            }
            StringBuilder missing = new StringBuilder();
            for (Map.Entry<String, String> section : SECTIONS.entrySet()) {
                if (!props.containsKey(section.getKey())) missing.append(section.getValue());
            }
            if (!missing.isEmpty()) {
                // Appending keeps every user line and value as it was. The appended defaults are
                // not in props, but the getProperty fallbacks below yield the same defaults.
                Files.writeString(file, missing, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            // If the failure comes after props.load, for example during the append, props still
            // holds the file's values and they are used. Otherwise every key falls back to its
            // default.
            warn.accept("Could not read or update " + file + "; using defaults (" + e + ")");
        }

        int batch = DEFAULT_BATCH_SIZE;
        String batchRaw = props.getProperty("batch_size", Integer.toString(DEFAULT_BATCH_SIZE)).trim();
        try {
            // When parsing throws, batch keeps the default set above. Example: "1,000" is not a
            // number, so the result is 1000 with a warning; 20000 is out of range, so the result
            // is also 1000.
            batch = Integer.parseInt(batchRaw);
            if (batch < MIN_BATCH_SIZE || batch > MAX_BATCH_SIZE) {
                warn.accept("batch_size=" + batch + " in " + file + " is outside " + MIN_BATCH_SIZE + ".." + MAX_BATCH_SIZE + "; using " + DEFAULT_BATCH_SIZE);
                batch = DEFAULT_BATCH_SIZE;
            }
        } catch (NumberFormatException e) {
            warn.accept("batch_size='" + batchRaw + "' in " + file + " is not a number; using " + DEFAULT_BATCH_SIZE);
        }

        // "max" follows the cores the JVM is allowed to use; a fixed count overrides it.
        int threads = Math.max(1, Math.min(MAX_THREADS, availableProcessors));
        // Example: 200 visible cores resolve to 128 and 0 resolve to 1; the flag stays true unless
        // a valid explicit count replaces the value.
        boolean threadsFromCpuCount = true;
        String threadsRaw = props.getProperty("threads", "max").trim();
        // The match ignores case, so MAX also works. An out-of-range or non-numeric value keeps
        // the core count and leaves threadsFromCpuCount true.
        if (!threadsRaw.equalsIgnoreCase("max")) {
            try {
                int configured = Integer.parseInt(threadsRaw);
                if (configured >= 1 && configured <= MAX_THREADS) {
                    threads = configured;
                    threadsFromCpuCount = false;
                } else {
                    warn.accept("threads=" + configured + " in " + file + " is outside 1.." + MAX_THREADS + "; using max (" + threads + ")");
                }
            } catch (NumberFormatException e) {
                warn.accept("threads='" + threadsRaw + "' in " + file + " is not max or a number; using max (" + threads + ")");
            }
        }

        boolean resumeAfterRestart = readBoolean(props, "resume_after_restart", true, file, warn);
        boolean parallelSteps = readBoolean(props, "parallel_steps", true, file, warn);
        String featuresRaw = props.getProperty("parallel_features", "auto").trim().toLowerCase(Locale.ROOT);
        // Any word other than always, including an invalid one after its warning, leaves this
        // false and so behaves as auto.
        boolean alwaysParallelFeatures = featuresRaw.equals("always");
        if (!alwaysParallelFeatures && !featuresRaw.equals("auto")) {
            warn.accept("parallel_features='" + featuresRaw + "' in " + file + " is not auto or always; using auto");
        }
        boolean releaseMemoryEachBatch = readBoolean(props, "release_memory_each_batch", true, file, warn);
        boolean skipExistingChunks = readBoolean(props, "skip_existing_chunks", true, file, warn);
        // Uppercased so valueOf matches the constant names; the warning shows the uppercased text.
        String pipelineRaw = props.getProperty("terrain_pipeline", "auto").trim().toUpperCase(Locale.ROOT);
        TerrainPipeline terrainPipeline;
        try {
            terrainPipeline = TerrainPipeline.valueOf(pipelineRaw);
        } catch (IllegalArgumentException e) {
            warn.accept("Unknown terrain_pipeline '" + pipelineRaw + "' in " + file + "; using auto");
            terrainPipeline = TerrainPipeline.AUTO;
        }
        // Same pattern as terrain_pipeline: valueOf throws IllegalArgumentException for an unknown
        // name, and FULL is used instead.
        String depthRaw = props.getProperty("depth", "full").trim().toUpperCase(Locale.ROOT);
        Depth depth;
        try {
            depth = Depth.valueOf(depthRaw);
        } catch (IllegalArgumentException e) {
            warn.accept("Unknown depth '" + depthRaw + "' in " + file + "; using full");
            depth = Depth.FULL;
        }

        // The three switches are read last, in constructor order: ufp defaults on, while ufplink
        // and ufpmanager default off.
        return new PreGenConfig(batch, threads, threadsFromCpuCount, resumeAfterRestart, parallelSteps, alwaysParallelFeatures,
                releaseMemoryEachBatch, skipExistingChunks, terrainPipeline, depth,
                readSwitch(props, "ufp", true, file, warn),
                readSwitch(props, "ufplink", false, file, warn),
                readSwitch(props, "ufpmanager", false, file, warn));
    }

    /** Sets one key in the file and leaves every other line untouched; the key is appended when no line sets it yet. */
    static void set(Path dir, String key, String value) throws IOException {
        // Creates the folder and file, moves a legacy file and appends missing sections. Warnings
        // are discarded, and the processor count does not matter because the result is unused.
        load(dir, 1, msg -> {}); // make sure the file exists, carrying older names over
        Path file = dir.resolve(FILE_NAME);
        // Copied into an ArrayList because the lines are replaced and appended in place.
        List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            // Skips blank lines and both Properties comment styles, so commented-out examples of
            // the key are left unchanged.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("!")) continue;
            int cut = line.length();
            // The key ends at the earliest of =, :, space or tab. Example: "batch_size : 750"
            // yields the key batch_size.
            for (char separator : new char[] {'=', ':', ' ', '\t'}) {
                int at = line.indexOf(separator);
                if (at >= 0 && at < cut) cut = at;
            }
            if (line.substring(0, cut).equals(key)) {
                // Every line setting the key is replaced, not only the first. The new line is
                // always written as key=value with no indentation.
                lines.set(i, key + "=" + value);
                found = true;
            }
        }
        if (!found) lines.add(key + "=" + value);
        // Rewrites the whole file with the edited lines; lines that were not matched keep their
        // text.
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    /** Reads an on/off switch; anything else falls back to the default with a warning. */
    private static boolean readSwitch(Properties props, String key, boolean fallback, Path file,
                                      Consumer<String> warn) {
        // The default is passed as "on" or "off" text, so a missing key goes through the same
        // parse as a written one. The raw value is trimmed only in the warning.
        String raw = props.getProperty(key, fallback ? "on" : "off");
        Boolean value = Parts.parse(raw);
        // A null result from Parts.parse marks the value as invalid.
        if (value != null) return value;
        warn.accept(key + "='" + raw.trim() + "' in " + file + " is not on or off; using " + (fallback ? "on" : "off"));
        return fallback;
    }

    /** Reads a strict boolean; anything but true/false keeps the default and says so. */
    private static boolean readBoolean(Properties properties, String key, boolean fallback, Path file,
                                       Consumer<String> warn) {
        String raw = properties.getProperty(key, Boolean.toString(fallback)).trim();
        // Case is ignored, so TRUE and False are accepted, while words such as yes or on take the
        // fallback.
        if (raw.equalsIgnoreCase("true")) return true;
        if (raw.equalsIgnoreCase("false")) return false;
        warn.accept(key + "='" + raw + "' in " + file + " is not true or false; using " + fallback);
        return fallback;
    }
}
