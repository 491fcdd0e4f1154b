// Stand-in for Minecraft 1.20.1's MinecraftServer: the levels, the world's data and storage, and the server thread's task queue.
package net.minecraft.server;

import com.example.pregen.mixin.MinecraftServerAccessor;
import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer implements MinecraftServerAccessor, Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Executor executor = ForkJoinPool.commonPool();
    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final WorldData worldData;
    private final RegistryAccess registries;
    private final PackRepository packs;
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile Thread thread;
    private volatile boolean running = true;
    private volatile long tickCount;

    public MinecraftServer(Path worldFolder, WorldData worldData, RegistryAccess registries, PackRepository packs) {
        this.storageSource = new LevelStorageSource.LevelStorageAccess(worldFolder);
        this.worldData = worldData;
        this.registries = registries;
        this.packs = packs;
    }

    /**
     * Starts the server thread: it runs {@code started}, then queued tasks (a tick every 50 ms) until
     * {@link #halt}, then {@code stopping}, and saves and closes every level.
     */
    public void start(Runnable started, Runnable stopping) {
        thread = new Thread(() -> {
            started.run();
            long nextTick = System.nanoTime();
            while (running) {
                runTask(Math.max(0, nextTick - System.nanoTime()));
                if (System.nanoTime() >= nextTick) {
                    tickCount++;
                    nextTick += 50_000_000L;
                }
            }
            stopping.run();
            for (ServerLevel level : List.copyOf(levels.values())) {
                try {
                    level.m_8643_(null, true, false);
                    level.close();
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
        }, "Server thread");
        thread.start();
    }

    /** Asks the server thread to stop and waits until it has saved and closed the levels. */
    public void halt() throws InterruptedException {
        running = false;
        thread.join();
    }

    private void runTask(long waitNanos) {
        try {
            Runnable task = tasks.poll(waitNanos, TimeUnit.NANOSECONDS);
            if (task != null) {
                task.run();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            running = false;
        }
    }

    public long tickCount() {
        return tickCount;
    }

    /** Queues the task for the server thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** submit */
    public <V> CompletableFuture<V> m_18691_(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, this);
    }

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == thread;
    }

    /** managedBlock: on the server thread, runs queued tasks until the condition holds. */
    public void m_18701_(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            runTask(TimeUnit.MILLISECONDS.toNanos(10));
        }
    }

    /** isRunning */
    public boolean m_130010_() {
        return running;
    }

    /** isStopped: true from the moment the server starts stopping. */
    public boolean m_129918_() {
        return !running;
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return storageSource.m_78283_(resource);
    }

    /** getServerDirectory: the working directory. */
    public File m_6237_() {
        return new File(".");
    }

    /** getLevel */
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    /** getWorldData */
    public WorldData m_129910_() {
        return worldData;
    }

    /** getPackRepository */
    public PackRepository m_129891_() {
        return packs;
    }

    /** registryAccess */
    public RegistryAccess m_206579_() {
        return registries;
    }

    /** isSingleplayerOwner: a dedicated server has no owner. */
    public boolean m_7779_(GameProfile profile) {
        return false;
    }

    @Override
    public Executor pregen$getExecutor() {
        return executor;
    }

    @Override
    public LevelStorageSource.LevelStorageAccess pregen$getStorageSource() {
        return storageSource;
    }

    @Override
    public Map<ResourceKey<Level>, ServerLevel> pregen$getLevels() {
        return levels;
    }
}
