package io.github.pongsapat3791.ultrafastpregen.manager;

import io.github.pongsapat3791.ultrafastpregen.api.PregenApi;
import io.github.pongsapat3791.ultrafastpregen.api.PregenRequest;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.StartResult;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class ManagerTest {
    @TempDir
    Path config;

    /** An API that refuses radii over 50000, records starts and has one loaded dimension. */
    private static <T> T fake(Class<T> type, List<PregenRequest> started) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
                switch (method.getName()) {
                    case "start" -> {
                        PregenRequest request = (PregenRequest) args[0];
                        if (request.radius() > 50000) yield StartResult.refused("The radius must be 1..50000.");
                        started.add(request);
                        yield StartResult.started("Started.", null);
                    }
                    case "status" -> Optional.empty();
                    case "worlds" -> fake(PregenWorlds.class, started);
                    case "serverRunning", "stop" -> method.getName().equals("serverRunning");
                    case "dimensions" -> List.of("minecraft:overworld");
                    default -> throw new UnsupportedOperationException(method.getName());
                }));
    }

    private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void aLoginLinkOpensThePageOnceAndItsFormsGoThroughTheApi() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.writeString(config.resolve(Manager.FILE_NAME), "port=" + port + "\n");
        Files.writeString(config.resolve("ultrafastpregen.conf"), "# a comment\nbatch_size=1000\n");
        List<PregenRequest> started = new ArrayList<>();
        List<String> told = new ArrayList<>();
        PregenWorlds.CommandReply reply = new PregenWorlds.CommandReply() {
            public void tell(String message, boolean toOperators) { told.add(message); }
            public void fail(String message) { told.add("fail " + message); }
            public boolean hasPermission(int level) { return true; }
            public String name() { return "Server"; }
        };
        Optional<PregenApi> before = UltraFastPregenApi.get();
        UltraFastPregenApi.provide(fake(PregenApi.class, started));
        try {
            Manager.start(new Manager.Layout(config, config, config.resolve("ultrafastpregen.conf"), message -> { }));
            assertTrue(Manager.running());
            String page = "http://127.0.0.1:" + port;

            assertFalse(Manager.command("help", reply));
            assertTrue(told.remove(0).startsWith("fail [UFP Manager] Usage: /ufpmanager"));
            assertTrue(Manager.command("", reply));
            String link = told.get(0).replaceAll(".*(http://\\S+).*", "$1");
            assertTrue(link.startsWith(page + "/login?token="), link);

            HttpClient stranger = HttpClient.newHttpClient();
            assertEquals(403, send(stranger, HttpRequest.newBuilder(URI.create(page + "/"))).statusCode());
            HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
                    .followRedirects(HttpClient.Redirect.NORMAL).build();
            HttpResponse<String> opened = send(browser, HttpRequest.newBuilder(URI.create(link)));
            assertEquals(200, opened.statusCode());
            assertTrue(opened.body().contains("<option>minecraft:overworld</option>"));
            assertTrue(opened.body().contains("batch_size=1000") && !opened.body().contains("a comment"));
            // The link works once, and a wrong token opens nothing.
            assertEquals(403, send(stranger, HttpRequest.newBuilder(URI.create(link))).statusCode());
            assertEquals(403, send(stranger, HttpRequest.newBuilder(URI.create(page + "/login?token=00"))).statusCode());

            String form = "dimension=minecraft%3Aoverworld&x=16&z=-32&shape=circle&radius=";
            HttpResponse<String> refused = send(browser, HttpRequest.newBuilder(URI.create(page + "/start"))
                    .POST(HttpRequest.BodyPublishers.ofString(form + "60000")));
            assertTrue(refused.body().contains("Refused: The radius must be 1..50000."));
            assertTrue(started.isEmpty());
            send(browser, HttpRequest.newBuilder(URI.create(page + "/start")).POST(HttpRequest.BodyPublishers.ofString(form + "500")));
            assertEquals(List.of(PregenRequest.circle("minecraft:overworld", 16, -32, 500)), started);
        } finally {
            Manager.stop();
            UltraFastPregenApi.provide(before.orElse(null));
        }
        assertFalse(Manager.running());
    }
}
