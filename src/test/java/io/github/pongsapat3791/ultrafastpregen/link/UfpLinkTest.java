package io.github.pongsapat3791.ultrafastpregen.link;

import com.google.gson.JsonParser;
import io.github.pongsapat3791.ultrafastpregen.api.PregenApi;
import io.github.pongsapat3791.ultrafastpregen.api.PregenListener;
import io.github.pongsapat3791.ultrafastpregen.api.PregenRequest;
import io.github.pongsapat3791.ultrafastpregen.api.PregenStatus;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.StartResult;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class UfpLinkTest {
    @TempDir
    static Path config;

    /** Chunks are a byte; chunk 0,0 is held by the server; a run fills its area at once. */
    private static final Map<String, Map<Long, byte[]>> STORED = new ConcurrentHashMap<>();
    private static final List<PregenListener> LISTENERS = new CopyOnWriteArrayList<>();

    private static <T> T fake(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
                switch (method.getName()) {
                    case "addListener" -> LISTENERS.add((PregenListener) args[0]);
                    case "removeListener" -> LISTENERS.remove(args[0]);
                    case "worlds" -> fake(PregenWorlds.class);
                    case "openSeparateWorld" -> {
                        STORED.put((String) args[1], new ConcurrentHashMap<>());
                        yield args[1];
                    }
                    case "closeSeparateWorld" -> STORED.remove(args[0]);
                    case "separateWorldFolder" -> config.resolve("separate");
                    case "start" -> {
                        PregenRequest request = (PregenRequest) args[0];
                        for (long i = 0; i < 16; i++) { // chunks -2..1 on both axes
                            STORED.get(request.dimension()).put((i % 4 - 2) & 0xFFFFFFFFL | (i / 4 - 2) << 32, new byte[] { 1 });
                        }
                        PregenStatus done = new PregenStatus(request, PregenStatus.State.COMPLETED, 16, 16, 0, 1, 0, 0, -1, "");
                        new Thread(() -> LISTENERS.forEach(l -> l.onFinish(done))).start();
                        yield StartResult.started("", done);
                    }
                    case "readChunks" -> Arrays.stream((long[]) args[1]).filter(STORED.get(args[0])::containsKey).mapToObj(c ->
                            new PregenWorlds.StoredChunk(c, STORED.get(args[0]).get(c), "" + STORED.get(args[0]).get(c)[0], true)).toList();
                    case "writeChunks" -> {
                        List<PregenWorlds.ChunkWrite> writes = (List<PregenWorlds.ChunkWrite>) args[2];
                        Map<Long, String> left = new HashMap<>();
                        for (PregenWorlds.ChunkWrite write : writes) {
                            if (write.chunk() == 0 || STORED.get(args[0]).putIfAbsent(write.chunk(), write.frame()) != null) left.put(write.chunk(), "kept");
                        }
                        yield new PregenWorlds.WriteResult(writes.stream().mapToLong(PregenWorlds.ChunkWrite::chunk).filter(c -> !left.containsKey(c)).toArray(), left);
                    }
                    default -> throw new AssertionError(method.getName());
                }));
    }

    @Test
    void copiesOnlyMissingChunksAndAsksOtherServersForSecretAndSameFacts() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        Files.writeString(config.resolve("ufplink.conf"), "port=" + port + "\nsecret=right\n");
        STORED.put("minecraft:overworld", new ConcurrentHashMap<>(Map.of(1L, new byte[] { 9 })));
        List<String> told = new CopyOnWriteArrayList<>();
        PregenWorlds.CommandReply reply = new PregenWorlds.CommandReply() {
            public void tell(String message, boolean toOperators) { told.add(message); }
            public void fail(String message) { told.add(message); }
            public boolean hasPermission(int level) { return true; }
            public String name() { return "Server"; }
        };
        Optional<PregenApi> before = UltraFastPregenApi.get();
        UltraFastPregenApi.provide(fake(PregenApi.class));
        try {
            UfpLink.start(config, true);
            assertTrue(UfpLink.command("pregen minecraft:overworld 0 0 32", reply));
            assertTrue(last(told, "done").contains("14 chunks written (0 with entities), 2 left"));
            assertArrayEquals(new byte[] { 9 }, STORED.get("minecraft:overworld").get(1L));
            assertFalse(STORED.containsKey("ufplink:minecraft_overworld"));

            assertTrue(UfpLink.command("remote 127.0.0.1:" + port + " wrong minecraft:overworld 0 0 32", reply));
            assertTrue(last(told, "ended").contains("refused: Wrong secret."));
        } finally {
            UfpLink.stop();
            UltraFastPregenApi.provide(before.orElse(null));
        }
        assertEquals(List.of("dimension a", "seed (here 1, there 2)"), UfpLink.differences(
                JsonParser.parseString("{'seed':1,'dimensions':{'a':{'p':1},'b':{}}}").getAsJsonObject(),
                JsonParser.parseString("{'seed':2,'dimensions':{'a':{'p':2},'b':{}}}").getAsJsonObject()));
    }

    private static String last(List<String> told, String text) throws InterruptedException {
        for (int i = 0; i < 100 && told.stream().noneMatch(m -> m.contains(text)); i++) Thread.sleep(50);
        return told.stream().filter(m -> m.contains(text)).findFirst().orElseGet(() -> fail(text + ": " + told));
    }
}
