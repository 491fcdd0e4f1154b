// Stand-in for Minecraft 1.20.1's IOWorker: one thread that reads and writes a folder of region files.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** Stores wait in pending until written, so a load always sees the latest store. */
public class IOWorker implements AutoCloseable {
    private final RegionFileStorage storage;
    private final Map<ChunkPos, CompoundTag> pending = new HashMap<>();
    private final ExecutorService thread;

    public IOWorker(Path folder, boolean sync, String name) {
        this.storage = new RegionFileStorage(folder, sync);
        // Runs tasks on its own daemon thread here, where Minecraft's worker queues them onto the
        // shared IO pool.
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread worker = new Thread(task, "IOWorker-" + name);
            worker.setDaemon(true);
            return worker;
        });
    }

    /** loadAsync */
    public CompletableFuture<Optional<CompoundTag>> m_156587_(ChunkPos pos) {
        synchronized (pending) {
            CompoundTag stored = pending.get(pos);
            if (stored != null) return CompletableFuture.completedFuture(Optional.of(stored.m_6426_()));
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                return Optional.ofNullable(storage.read(pos));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, thread);
    }

    /** store */
    public CompletableFuture<Void> m_63538_(ChunkPos pos, CompoundTag tag) {
        synchronized (pending) {
            pending.put(pos, tag);
        }
        return CompletableFuture.runAsync(() -> {
            CompoundTag next;
            synchronized (pending) {
                next = pending.remove(pos);
            }
            if (next == null) return;
            try {
                storage.write(pos, next);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, thread);
    }

    /** synchronize: completes once every earlier store is written (and flushed when asked). */
    public CompletableFuture<Void> m_182498_(boolean flush) {
        return CompletableFuture.runAsync(() -> {
            try {
                if (flush) storage.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, thread);
    }

    @Override
    public void close() throws IOException {
        m_182498_(true).join();
        thread.shutdown();
        try {
            thread.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        storage.close();
    }
}
