// Stand-in for Minecraft 1.20.1's dedicated server main: a console server on a world folder with the mods on the classpath.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.forgespi.language.IModInfo;

/** Args: world folder [seed]. Reads commands from standard input as the console; `stop` or end of input stops. */
public final class Main {
    private static final String MOD_MARKER = "Lnet/minecraftforge/fml/common/Mod;";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path world = Path.of(args.length > 0 ? args[0] : "world");
        Console console = start(world, args.length > 1 ? args[1] : null);
        System.out.println("Done: world " + world + ", seed " + console.server.m_129910_().m_246337_().m_245499_()
                + ". Type commands; stop ends.");

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String command = line.strip().replaceFirst("^/", "");
            if (command.equals("stop")) {
                break;
            }
            if (!command.isEmpty()) {
                console.run(command);
            }
        }
        System.out.println("Stopping the server");
        console.stop();
        System.exit(0);
    }

    /** A started server and its console (operator level 4); every reply is printed, § codes stripped. */
    public static final class Console {
        public final MinecraftServer server;
        private final CommandDispatcher<CommandSourceStack> dispatcher;
        private final CommandSourceStack source;
        private final List<String> printed = new CopyOnWriteArrayList<>();

        private Console(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher) {
            this.server = server;
            this.dispatcher = dispatcher;
            this.source = new CommandSourceStack(server, server.m_129783_(), "Server", 4,
                    message -> print(message.getString().replaceAll("§.", "")));
        }

        private void print(String text) {
            printed.add(text);
            System.out.println(text);
        }

        /** Runs the command on the server thread, as the console's commands run there; returns what it printed. */
        public String run(String command) {
            int from = printed.size();
            server.m_18691_(() -> execute(command)).join();
            // Replies the command queued on the server thread come before this empty task.
            server.m_18691_(() -> 0).join();
            return String.join("\n", printed.subList(from, printed.size()));
        }

        private int execute(String command) {
            try {
                return dispatcher.execute(command, source);
            } catch (CommandSyntaxException e) {
                print(e.getMessage());
            } catch (RuntimeException e) {
                print("An unexpected error occurred trying to execute that command: " + e);
                e.printStackTrace();
            }
            return 0;
        }

        /** Stops the server: the stopping event, then every level saved and closed. */
        public void stop() throws InterruptedException {
            server.halt();
        }
    }

    /** Builds the server on the world folder (seed as in {@link #seed}), loads the mods once, starts it. */
    public static Console start(Path world, String seedText) throws Exception {
        long seed = seed(world, seedText);
        DimensionType overworld = new DimensionType(true, -64, 384);
        // The spawn point is on the overworld's surface at 0, 0.
        int spawnY = generator(overworld).m_214096_(0, 0, Heightmap.Types.WORLD_SURFACE_WG,
                LevelHeightAccessor.m_186487_(overworld.minY(), overworld.height()), new RandomState(seed));
        WorldData data = new WorldData(new WorldOptions(seed), new BlockPos(0, spawnY, 0), new WorldBorder(0, 0, 59_999_968));
        List<IModInfo> mods = loadMods();
        List<String> packs = new ArrayList<>(List.of("vanilla"));
        mods.forEach(mod -> packs.add("mod:" + mod.getModId()));
        MinecraftServer server = new MinecraftServer(world, data, RegistryAccess.stand_in(), new PackRepository(packs));
        addLevel(server, data, Level.f_46428_, overworld);
        addLevel(server, data, Level.f_46429_, new DimensionType(false, 0, 256));

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, Commands.CommandSelection.DEDICATED,
                new CommandBuildContext() { }));
        server.start(() -> MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server)),
                () -> MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server)));
        // Started once the started event has run: the server thread takes queued tasks only after it.
        server.m_18691_(() -> 0).join();
        return new Console(server, dispatcher);
    }

    private static List<IModInfo> mods;

    /** The loader's part, once a JVM as Forge does it: the mod list, then each @Mod class constructed. */
    private static synchronized List<IModInfo> loadMods() throws Exception {
        if (mods == null) {
            mods = findMods();
            ModList.of(mods);
            for (Class<?> type : modClasses()) {
                type.getConstructor().newInstance();
            }
        }
        return mods;
    }

    /** The given seed (a number, or text hashed), else the one the world folder keeps, else a new one; kept in seed.txt. */
    private static long seed(Path world, String given) throws IOException {
        Path file = world.resolve("seed.txt");
        String text = given != null ? given
                : Files.exists(file) ? Files.readString(file).strip() : Long.toString(new Random().nextLong());
        long seed;
        try {
            seed = Long.parseLong(text);
        } catch (NumberFormatException e) {
            seed = text.hashCode();
        }
        Files.createDirectories(world);
        Files.writeString(file, Long.toString(seed));
        return seed;
    }

    private static void addLevel(MinecraftServer server, WorldData data, ResourceKey<Level> key, DimensionType type) {
        long seed = data.m_246337_().m_245499_();
        ServerLevel level = new ServerLevel(server, server.pregen$getExecutor(), server.pregen$getStorageSource(),
                key == Level.f_46428_ ? data : new DerivedLevelData(data, data), key,
                new LevelStem(Holder.m_205709_(type), generator(type)), new ChunkProgressListener() { }, false,
                BiomeManager.m_47877_(seed), List.of(), true, new RandomSequences(seed));
        server.pregen$getLevels().put(key, level);
    }

    /** The stand-in generator: one biome, terrain over the dimension's height. */
    private static ChunkGenerator generator(DimensionType type) {
        return new NoiseBasedChunkGenerator(new FixedBiomeSource(RegistryAccess.PLAINS),
                Holder.m_205709_(new NoiseGeneratorSettings(new NoiseSettings(type.minY(), type.height()))));
    }

    /** Each classpath root with a META-INF/mods.toml is a mod file; its mods are read from it. */
    private static List<IModInfo> findMods() throws IOException {
        List<IModInfo> mods = new ArrayList<>(List.of(new IModInfo("minecraft", "1.20.1"), new IModInfo("forge", "47.2.0")));
        Pattern entry = Pattern.compile("(?m)^\\s*(modId|version)\\s*=\\s*\"([^\"]*)\"");
        for (URL url : modFiles()) {
            try (var in = url.openStream()) {
                Matcher found = entry.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                String id = null;
                while (found.find()) {
                    if (found.group(1).equals("modId")) {
                        id = found.group(2);
                    } else if (id != null) {
                        mods.add(new IModInfo(id, found.group(2)));
                        id = null;
                    }
                }
            }
        }
        return mods;
    }

    private static List<URL> modFiles() throws IOException {
        return java.util.Collections.list(Thread.currentThread().getContextClassLoader().getResources("META-INF/mods.toml"));
    }

    /** The classes of the mod files whose bytes name the @Mod annotation and carry it, as Forge's scan finds them. */
    private static List<Class<?>> modClasses() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> found = new ArrayList<>();
        for (URL url : modFiles()) {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException open) {
                    // Already open from an earlier scan.
                }
            }
            Path root = Path.of(uri).getParent().getParent();
            List<Path> classes;
            try (Stream<Path> files = Files.walk(root)) {
                classes = files.filter(file -> file.toString().endsWith(".class")).toList();
            }
            for (Path file : classes) {
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MOD_MARKER)) {
                    continue;
                }
                String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                if (type.isAnnotationPresent(Mod.class)) {
                    found.add(type);
                }
            }
        }
        return found;
    }
}
