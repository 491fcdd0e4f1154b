/*
 * Implements the PregenWorlds API against the server stored in PregenRuns. It reports server and
 * per-dimension facts, and opens or closes extra worlds that reuse an existing dimension's
 * generator. It also reads and writes stored chunk or entity data through WorldChunkIO, and
 * registers command handlers added from outside. Opening and closing worlds run through onServer,
 * and failures from that path come back to the caller as exceptions. The `separate` set ties open,
 * close and facts together: worlds opened here are tracked by id and left out of facts. Handlers
 * reach a dispatcher only if addCommand ran before registerCommands.
 */
package com.example.pregen;

import com.example.pregen.mixin.MinecraftServerAccessor;
import com.example.pregen.mixin.PersistentEntitySectionManagerAccessor;
import com.example.pregen.mixin.ServerLevelAccessor;
import com.google.gson.JsonElement;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.JsonOps;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

/** The single implementation behind {@link PregenWorlds}, construction-gated to this package. */
final class PregenWorldsImpl implements PregenWorlds {

    /**
     * The constructor is private, so this is the only instance, and package code such as command
     * registration reaches the implementation through it.
     */
    static final PregenWorldsImpl INSTANCE = new PregenWorldsImpl();

    /** A no-op progress listener for worlds the integration opens itself. */
    private static final ChunkProgressListener NO_PROGRESS = (ChunkProgressListener) Proxy.newProxyInstance(
            ChunkProgressListener.class.getClassLoader(),
            new Class<?>[] { ChunkProgressListener.class },
            (proxy, method, args) -> null);

    /**
     * Handlers keyed by command name; adding a name again replaces the earlier handler, and
     * registerCommands only sees entries present when it runs.
     */
    private final Map<String, CommandHandler> commands = new ConcurrentHashMap<>();
    /**
     * Ids of worlds opened by openSeparateWorld, stored as the key's string form; facts skips
     * these and closeSeparateWorld removes them.
     */
    private final Set<String> separate = ConcurrentHashMap.newKeySet();

    private PregenWorldsImpl() {
    }

    private static MinecraftServer server() {
        MinecraftServer server = PregenRuns.server;
        // Methods that need the server fail here with IllegalStateException instead of a null
        // pointer deeper in the call.
        if (server == null) {
            throw new IllegalStateException("No server is running.");
        }
        return server;
    }

    private static ServerLevel level(String dimension) {
        ServerLevel level = PregenRuns.level(server(), dimension);
        // An id that names no loaded level becomes IllegalArgumentException, so callers see the
        // dimension name in the message.
        if (level == null) {
            throw new IllegalArgumentException("Dimension " + dimension + " is not loaded.");
        }
        return level;
    }

    /** Runs {@code action} on the tick thread and returns its result. */
    private static <T> T onServer(Supplier<T> action) {
        MinecraftServer server = server();
        // When the first check passes, the action runs directly on the calling thread; otherwise
        // it is handed to the server and join blocks the caller until the result is ready.
        return server.m_18695_() ? action.get() : server.m_18691_(action).join();
    }

    // -- Server ------------------------------------------------------------------

    @Override
    public boolean serverRunning() {
        MinecraftServer server = PregenRuns.server;
        // Unlike server(), this never throws: a missing server simply reads as false.
        return server != null && server.m_130010_();
    }

    @Override
    public Path worldFolder() {
        // The path is absolute and normalized so callers can compare it with other resolved paths.
        return server().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
    }

    @Override
    public Path serverFolder() {
        return server().m_6237_().toPath().toAbsolutePath().normalize();
    }

    // -- Worlds ------------------------------------------------------------------

    @Override
    public List<String> dimensions() {
        // Ids come back in the order PregenRuns.levels yields the loaded levels.
        List<String> ids = new ArrayList<>();
        for (ServerLevel level : PregenRuns.levels(server())) {
            ids.add(level.m_46472_().m_135782_().toString());
        }
        return ids;
    }

    @Override
    public Path dimensionFolder(String dimension) {
        // The folder is derived from the key alone, without checking that the dimension is loaded;
        // a malformed id throws while the ResourceLocation is built.
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimension));
        return DimensionType.m_196975_(key, worldFolder()).toAbsolutePath().normalize();
    }

    @Override
    public ServerFacts facts() {
        MinecraftServer server = server();

        // A TreeMap keeps dimensions sorted by id, so the facts do not depend on load order.
        Map<String, DimensionFacts> dimensions = new TreeMap<>();
        // Encoding with registry-aware ops lets the generator codec write references to registry
        // entries.
        RegistryOps<JsonElement> ops = RegistryOps.m_255058_(JsonOps.INSTANCE, server.m_206579_());
        for (ServerLevel level : PregenRuns.levels(server)) {
            String id = level.m_46472_().m_135782_().toString();
            // Separate worlds are skipped, since they reuse a generator from a world that is
            // already listed.
            if (separate.contains(id)) {
                continue;
            }
            ChunkGenerator generator = level.m_7726_().m_8481_();
            // When the codec gives no result, the class name stands in, so the hash still changes
            // with the generator type.
            String settings = SeamWrites.result(ChunkGenerator.f_62136_.encodeStart(ops, generator))
                    .map(JsonElement::toString)
                    .orElse("not encodable: " + generator.getClass().getName());
            dimensions.put(id, new DimensionFacts(sha256(settings), probe(level)));
        }

        // The mod map and the list from the server are copied into new collections, so the record
        // does not share them.
        return new ServerFacts(
                SharedConstants.m_183709_().m_132493_(),
                SharedConstants.m_183709_().m_183476_().m_193006_(),
                server.m_129910_().m_246337_().m_245499_(),
                PreGenMod.loader,
                new TreeMap<>(PreGenMod.mods),
                new ArrayList<>(server.m_129891_().m_10523_()),
                dimensions);
    }

    @Override
    public int dataVersion() {
        // The same value facts reports as its data version.
        return SharedConstants.m_183709_().m_183476_().m_193006_();
    }

    /** Samples the worldgen on a fixed grid: heights, with each column's biome. */
    private static String probe(ServerLevel level) {
        StringBuilder out = new StringBuilder();
        try {
            ChunkGenerator generator = level.m_7726_().m_8481_();
            RandomState random = level.m_7726_().m_214994_();
            // An 8 by 8 grid gives 64 samples; for example x runs from (0-4)*4099+13 = -16383 at
            // i=0 to 3*4099+13 = 12310 at i=7, and z from -16389 to 12304.
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    int x = (i - 4) * 4099 + 13;
                    int z = (j - 4) * 4099 + 7;
                    int height = generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                    // Only the biome lookup uses the clamped y; the raw height is what gets
                    // appended, so a height past either level bound is still recorded as
                    // generated.
                    int y = Math.max(level.m_141937_(), Math.min(height, level.m_151558_() - 1));
                    // Block coordinates are converted with QuartPos before the biome source is
                    // queried at that column and height.
                    Holder<Biome> biome = generator.m_62218_().m_203407_(
                            QuartPos.m_175400_(x), QuartPos.m_175400_(y), QuartPos.m_175400_(z), random.m_224579_());
                    out.append(x).append(',').append(z)
                            .append('=').append(height)
                            .append(' ').append(biome.m_203543_()
                                    .map(key -> key.m_135782_().toString()).orElse("?"))
                            .append(';');
                }
            }
        } catch (RuntimeException failure) {
            // A failing generator leaves the samples so far plus the exception class, so facts
            // still gets a digest instead of an error.
            out.append("failed: ").append(failure.getClass().getName());
        }
        return sha256(out.toString());
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters.
     */
    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Java platforms are required to provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    @Override
    public int neighborChunks() {
        // Reports the padding InMemoryChunkGrid uses, unchanged.
        return InMemoryChunkGrid.PADDING;
    }

    // -- Separate worlds -----------------------------------------------------------

    @Override
    public Path separateWorldFolder(String like, String id) {
        // Resolved from id alone, in the same way as any dimension folder.
        return dimensionFolder(id);
    }

    @Override
    public String openSeparateWorld(String like, String id) {
        return onServer(() -> {
            MinecraftServer server = server();
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(id));
            // A key that the server already resolves to a level is refused, including a second
            // open of the same id.
            if (server.m_129880_(key) != null) {
                throw new IllegalStateException("The world " + id + " is open.");
            }
            // The template must be loaded; otherwise level() throws before anything is built.
            ServerLevel template = level(like);

            MinecraftServerAccessor access = (MinecraftServerAccessor) server;
            WorldData data = server.m_129910_();
            // The new stem reuses the template's dimension type holder and its very generator
            // object.
            LevelStem stem = new LevelStem(template.m_204156_(), template.m_7726_().m_8481_());
            // Built from the server's executor and storage source, level data derived from the
            // main world data, the no-op progress listener and an empty list.
            ServerLevel level = new ServerLevel(
                    server,
                    access.pregen$getExecutor(),
                    access.pregen$getStorageSource(),
                    new DerivedLevelData(data, data.m_5996_()),
                    key,
                    stem,
                    NO_PROGRESS,
                    data.m_7513_(),
                    BiomeManager.m_47877_(data.m_246337_().m_245499_()),
                    List.of(),
                    false,
                    server.m_129783_().m_288231_());
            // Putting the level into the server's level map is what makes the open check above
            // fail for the same id later.
            access.pregen$getLevels().put(key, level);
            // Stored as the key's string form, which is what facts compares level ids against.
            separate.add(key.m_135782_().toString());
            PreGenMod.LOGGER.info("[PreGen] Opened the separate world {} for {}", id, like);
            return id;
        });
    }

    @Override
    public void closeSeparateWorld(String id) throws IOException {
        // An IOException cannot leave the Supplier, so it is returned as the value and rethrown
        // below on the caller's thread.
        IOException failed = onServer(() -> {
            try {
                ServerLevel level = PregenRuns.level(server(), id);
                if (level != null) {
                    ((MinecraftServerAccessor) server()).pregen$getLevels().remove(level.m_46472_());
                    level.m_8643_(null, true, false);
                    level.close();
                    PreGenMod.LOGGER.info("[PreGen] Closed the separate world {}", id);
                }
                return null;
            } catch (IOException e) {
                return e;
            } finally {
                // Runs even when no level was found or closing failed, so the id never stays
                // marked as separate.
                separate.remove(String.valueOf(ResourceLocation.m_135820_(id)));
            }
        });
        if (failed != null) {
            throw failed;
        }
    }

    // -- Storage ---------------------------------------------------------------------

    @Override
    public List<StoredChunk> readChunks(String dimension, long[] chunks) throws IOException {
        // The dimension is resolved first, so an unknown one fails before any load starts.
        WorldChunkIO chunkIo = WorldChunkIO.forLevel(level(dimension));

        // Issue every load before waiting on any: these cross to other threads.
        Map<Long, CompletableFuture<Optional<CompoundTag>>> loads = new LinkedHashMap<>();
        for (long chunk : chunks) {
            // Repeated positions in the input collapse into one map entry, and the LinkedHashMap
            // keeps the results in request order.
            loads.put(chunk, chunkIo.load(chunk));
        }

        List<StoredChunk> stored = new ArrayList<>();
        for (Map.Entry<Long, CompletableFuture<Optional<CompoundTag>>> load : loads.entrySet()) {
            // The first failing load is rethrown as IOException, and results from the other loads
            // are dropped.
            Optional<CompoundTag> tag = join(load.getValue());
            // Chunks with no stored data are omitted, so the result can be shorter than the input.
            if (tag.isEmpty()) {
                continue;
            }
            // Each entry carries the encoded tag, its hash and whether the tag counts as fully
            // generated.
            stored.add(new StoredChunk(load.getKey(),
                    WorldChunkIO.encode(tag.get()), WorldChunkIO.hash(tag.get()),
                    WorldChunkIO.isFullyGenerated(tag.get())));
        }
        return stored;
    }

    @Override
    public long[] heldChunks(String dimension, long[] chunks) {
        // Blocks the calling thread until the server reports which of the given positions it
        // holds.
        return WorldChunkIO.findHeldByServer(level(dimension), new LongArrayList(chunks))
                .join().toLongArray();
    }

    @Override
    public WriteResult writeChunks(String dimension, Store store,
                                   List<ChunkWrite> chunks, WriteRule rule, boolean dryRun) throws IOException {
        // The store picks chunk or entity storage; the rule and dryRun flag pass straight to
        // writeFrames.
        return io(level(dimension), store).writeFrames(chunks, rule, dryRun);
    }

    private static WorldChunkIO io(ServerLevel level, Store store) throws IOException {
        // Any store other than CHUNKS is handled as entity storage.
        if (store == Store.CHUNKS) {
            return WorldChunkIO.forLevel(level);
        }
        Object manager = ((ServerLevelAccessor) level).pregen$getEntityManager();
        EntityPersistentStorage<?> storage =
                ((PersistentEntitySectionManagerAccessor) manager).pregen$getPermanentStorage();
        // Only a storage that is an EntityStorage can be searched for its worker; any other type
        // ends in IOException.
        if (storage instanceof EntityStorage entities) {
            return new WorldChunkIO(entityWorker(entities));
        }
        throw new IOException("Another mod replaced the entities storage of "
                + level.m_46472_().m_135782_() + ".");
    }

    /** Finds an entities storage's IO worker, held directly or one field deep. */
    private static IOWorker entityWorker(EntityStorage storage) throws IOException {
        try {
            // The storage's own fields are searched first; only if none yields a worker are the
            // objects in its fields searched.
            IOWorker direct = workerIn(storage);
            if (direct != null) {
                return direct;
            }
            for (Field field : EntityStorage.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                Object inner = field.get(storage);
                // Null fields and objects whose class is in a java. package are not searched.
                IOWorker worker = inner == null || inner.getClass().getName().startsWith("java.")
                        ? null : workerIn(inner);
                if (worker != null) {
                    return worker;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Reflection errors and runtime errors, such as a field that cannot be made
            // accessible, reach callers as IOException.
            throw new IOException("Could not reach the entities storage: " + failure);
        }
        // Reached when no field, direct or one level deep, holds a worker.
        throw new IOException("The entities storage has no IO worker on this version.");
    }

    private static IOWorker workerIn(Object holder) throws ReflectiveOperationException {
        // Only fields declared on the runtime class itself are checked, not inherited ones, and
        // the type must be exactly IOWorker; the first match is returned even if its value is
        // null.
        for (Field field : holder.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == IOWorker.class) {
                field.setAccessible(true);
                return (IOWorker) field.get(holder);
            }
        }
        return null;
    }

    static <T> T join(CompletableFuture<T> future) throws IOException {
        try {
            return future.join();
        } catch (CompletionException failure) {
            // The completion wrapper is stripped: an IOException cause is rethrown as it is, and
            // any other cause is wrapped with its message kept.
            Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
            if (cause instanceof IOException io) {
                throw io;
            }
            throw new IOException(cause.getMessage(), cause);
        }
    }

    // -- Commands --------------------------------------------------------------------

    @Override
    public void addCommand(String name, CommandHandler handler) {
        commands.put(name, handler);
    }

    /** Registers everything added so far into the server's dispatcher. */
    void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each name becomes a literal open to permission level 2 or the singleplayer owner; the
        // bare name runs the handler with an empty string, and any text after it arrives as one
        // greedy string.
        commands.forEach((name, handler) -> dispatcher.register(Commands.m_82127_(name)
                .requires(source -> source.m_6761_(2) || PreGenCommand.isSingleplayerOwner(source))
                .executes(context -> run(handler, "", context.getSource()))
                .then(Commands.m_82129_("arguments", StringArgumentType.greedyString())
                        .executes(context -> run(handler,
                                StringArgumentType.getString(context, "arguments"),
                                context.getSource())))));
    }

    private static int run(CommandHandler handler, String arguments, CommandSourceStack source) {
        // A true result maps to a command result of 1 and false to 0.
        return handler.run(arguments, new Reply(source)) ? 1 : 0;
    }

    /** Replies to a command source, sending its messages from the server thread. */
    private record Reply(CommandSourceStack source) implements CommandReply {

        @Override
        public void tell(String message, boolean toOperators) {
            // The message is wrapped as a literal component and queued on the source's server
            // executor, so a handler can reply from any thread.
            source.m_81377_().execute(() -> source.m_288197_(() -> Component.m_237113_(message), toOperators));
        }

        @Override
        public void fail(String message) {
            source.m_81377_().execute(() -> source.m_81352_(Component.m_237113_(message)));
        }

        @Override
        public boolean hasPermission(int level) {
            // Uses the same rule as the command's requirement, at the requested level.
            return source.m_6761_(level) || PreGenCommand.isSingleplayerOwner(source);
        }

        @Override
        public String name() {
            // Returns the source's name as given by the command source.
            return source.m_81368_();
        }
    }
}
