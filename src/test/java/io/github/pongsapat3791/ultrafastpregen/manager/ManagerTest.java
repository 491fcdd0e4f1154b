/*
 * Drives the manager's web page end to end. The test writes ufpmanager.conf with a free port,
 * turns the manager on, takes the login link from the console reply and opens it with an HTTP
 * client that keeps cookies. A second client without cookies checks the refusals. The logged-in
 * client then posts the start form twice, waits for the page to go idle and reads the chunks back
 * through the API, and turning the manager off must close the port.
 */
package io.github.pongsapat3791.ultrafastpregen.manager;

import static org.junit.jupiter.api.Assertions.*;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.net.ConnectException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import net.minecraft.server.Main;
import net.minecraft.server.Servers;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /ufpmanager and its page, as a new user opens them from the stand-in console. */
class ManagerTest {
    private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void aLoginLinkOpensThePageOnceItsFormRunsAPregenAndOffClosesIt(@TempDir Path world) throws Exception {
        Main.Console console = Servers.start(world);
        try {
            int port;
            // Port 0 yields a free port; the socket closes before the manager binds it.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            Files.writeString(FMLPaths.CONFIGDIR.get().resolve("ufpmanager.conf"), "port=" + port + "\n");
            assertTrue(console.run("pregen ufpmanager on").contains("Ultra Fast Pregen Manager is now on."));
            String page = "http://127.0.0.1:" + port;
            // The greedy .* before the group leaves the last http URL in the reply; (?s) lets it
            // span lines.
            String link = console.run("ufpmanager").replaceAll("(?s).*(http://\\S+).*", "$1");
            assertTrue(link.startsWith(page + "/login?token="), link);

            // The cookie store keeps what the login sets, so later requests from this client share
            // it; redirects are followed from the login to the page.
            HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
                    .followRedirects(HttpClient.Redirect.NORMAL).build();
            HttpResponse<String> opened = send(browser, HttpRequest.newBuilder(URI.create(link)));
            assertEquals(200, opened.statusCode());
            assertTrue(opened.body().contains("<option>minecraft:overworld</option>")
                    && opened.body().contains("ufpmanager=on"), opened.body());
            // The link works once; a wrong token and no login open nothing.
            HttpClient stranger = HttpClient.newHttpClient();
            // Reusing the link, a 32-zero token and the page without a session must each get 403.
            for (String refused : new String[] { link, page + "/login?token=" + "0".repeat(32), page + "/" }) {
                assertEquals(403, send(stranger, HttpRequest.newBuilder(URI.create(refused))).statusCode(), refused);
            }

            String form = "dimension=minecraft%3Aoverworld&x=0&z=0&shape=square&radius=";
            HttpRequest.Builder start = HttpRequest.newBuilder(URI.create(page + "/start"));
            // 60000 is above the 50000 limit; the message reports 120000, twice the radius, as the
            // width.
            assertTrue(send(browser, start.POST(HttpRequest.BodyPublishers.ofString(form + "60000"))).body()
                    .contains("Refused: The radius must be 1 to 50000 blocks (120000 blocks across given)."));
            // Radius 24 makes a 48×48-block square.
            assertTrue(send(browser, start.POST(HttpRequest.BodyPublishers.ofString(form + "24"))).body()
                    .contains("<b>Started a 48×48-block square in minecraft:overworld around [0, 0]"));
            // Once the run has ended the page is idle, and chunks -2..1 on both axes are stored full.
            String status = "";
            // Up to 300 polls of 50 ms, about 15 s.
            for (int i = 0; i < 300 && !status.contains("Idle: "); i++) {
                Thread.sleep(50);
                status = send(browser, HttpRequest.newBuilder(URI.create(page + "/"))).body();
            }
            // x = i % 4 - 2, z = i / 4 - 2.
            long[] area = IntStream.range(0, 16).mapToLong(i -> ChunkPos.m_45589_(i % 4 - 2, i / 4 - 2)).toArray();
            assertEquals(16, UltraFastPregenApi.get().orElseThrow().worlds().readChunks("minecraft:overworld", area)
                    .stream().filter(PregenWorlds.StoredChunk::fullyGenerated).count());

            assertTrue(console.run("pregen ufpmanager off").contains("Ultra Fast Pregen Manager is now off."));
            // Turning the manager off stops its listener, so the next request cannot connect.
            assertThrows(ConnectException.class, () -> send(browser, HttpRequest.newBuilder(URI.create(page + "/"))));
        } finally {
            // Turning it off again in finally releases the port if an assert failed while the
            // manager was on.
            console.run("pregen ufpmanager off");
            console.stop();
        }
    }
}
