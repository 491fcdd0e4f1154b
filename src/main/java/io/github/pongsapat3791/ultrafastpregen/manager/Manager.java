/*
 * Serves a small HTML control page for pre-generation over the JDK's built-in HTTP server, and
 * hands out the login links that open it. start reads or first writes ufpmanager.conf, binds the
 * server and sends every path to handle. command adds a one-time token to tokens; handle trades a
 * valid token at /login for a session cookie held in sessions, and answers each logged-in request
 * by running any POST through act and then rendering page. All state is static and shared across
 * requests, and start must run first, because command and handle read layout and linkAddress,
 * which only start sets; stop empties both maps.
 */
package io.github.pongsapat3791.ultrafastpregen.manager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.github.pongsapat3791.ultrafastpregen.api.PregenApi;
import io.github.pongsapat3791.ultrafastpregen.api.PregenRequest;
import io.github.pongsapat3791.ultrafastpregen.api.PregenStatus;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.StartResult;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Ultra Fast Pregen Manager: a web page to run pregens, opened through a one-time login link from /ufpmanager. */
public final class Manager {

    /** Where the server and its config live, and where the manager logs to. */
    public record Layout(Path serverDirectory, Path configDirectory, Path ufpConfigFile, Consumer<String> log) {
    }

    /**
     * Resolved against the layout's config directory in start.
     */
    static final String FILE_NAME = "ufpmanager.conf";
    /**
     * Used both in the written defaults and when the file has no port key.
     */
    static final int DEFAULT_PORT = 8765;
    /** A login link works once, within this time. */
    static final long LINK_MILLIS = 5 * 60_000L;
    /** How long a browser stays logged in. */
    static final long SESSION_MILLIS = 12 * 3_600_000L;
    /**
     * loggedIn looks for this name followed by '=' and takes the rest of that cookie as the
     * session id.
     */
    private static final String COOKIE = "ufpmanager";

    /**
     * Written only when the file is missing; both %d fill with DEFAULT_PORT, so the defaults and
     * the code agree on the port.
     */
    private static final String DEFAULTS = """
            # Ultra Fast Pregen Manager settings (key=value). Read when the manager starts.

            # bind_address, port: where the page listens. 127.0.0.1 serves this machine only;
            #   0.0.0.0 serves every network. Default: 127.0.0.1 and %d.
            bind_address=127.0.0.1
            port=%d

            # link_address: how a browser reaches the page; the login links from /ufpmanager start
            #   with it. Empty means http://127.0.0.1:<port>. Default: empty.
            link_address=
            """.formatted(DEFAULT_PORT, DEFAULT_PORT);

    /**
     * Shared by newToken for both login tokens and session ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Login tokens and session ids, each mapped to the time it expires. */
    private static final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /**
     * Unlike tokens, a session is read without being removed, so one login serves every request
     * for SESSION_MILLIS (12 hours).
     */
    private static final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /**
     * A non-null value is what marks the page as running; volatile so running() on other threads
     * sees start and stop.
     */
    private static volatile HttpServer server;
    private static volatile Layout layout;
    /**
     * Prefix of every login link; set once by start.
     */
    private static volatile String linkAddress;

    private Manager() {
    }

    /** Reads (or first writes) ufpmanager.conf and starts serving the page. */
    public static synchronized void start(Layout at) {
        // A second start while serving does nothing and does not reread the file.
        if (server != null) {
            return;
        }
        Path file = at.configDirectory().resolve(FILE_NAME);
        Properties props = new Properties();
        try {
            Files.createDirectories(at.configDirectory());
            // Defaults are written only for a missing file, so edits to an existing one are kept.
            if (Files.notExists(file)) {
                Files.writeString(file, DEFAULTS, StandardCharsets.UTF_8);
            }
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(in);
            }
            // Values are trimmed, and a missing key falls back to the same value the defaults file
            // holds.
            String bind = props.getProperty("bind_address", "127.0.0.1").trim();
            // A port that is not a whole number throws NumberFormatException, which leaves start
            // unwrapped.
            int port = Integer.parseInt(props.getProperty("port", Integer.toString(DEFAULT_PORT)).trim());
            String link = props.getProperty("link_address", "").trim().replaceAll("/+$", "");
            // A backlog of 0 lets the system choose the queue length.
            HttpServer http = HttpServer.create(new InetSocketAddress(bind, port), 0);
            // One context at "/" sends every path to handle, which dispatches on the path itself.
            http.createContext("/", Manager::handle);
            http.start();
            // These are set only after the server has started, so a failed bind leaves server null
            // and start can be called again.
            layout = at;
            linkAddress = link.isEmpty() ? "http://127.0.0.1:" + port : link;
            server = http;
            at.log().accept("Serving the page on " + bind + ":" + port + "; /ufpmanager gives login links to "
                    + linkAddress + " (settings in " + file + ")");
        } catch (IOException e) {
            // The IOException is wrapped so callers need not declare it.
            throw new UncheckedIOException("Could not serve the page with the settings in " + file, e);
        }
    }

    /**
     * Calling this while not serving returns at once.
     */
    public static synchronized void stop() {
        HttpServer http = server;
        if (http == null) {
            return;
        }
        // Cleared before stopping so running() reports false from here on.
        server = null;
        // A delay of 0 stops without waiting for exchanges in progress.
        http.stop(0);
        // Links and logins do not outlive the page.
        tokens.clear();
        sessions.clear();
        layout.log().accept("Stopped the page.");
    }

    public static boolean running() {
        return server != null;
    }

    /** Bare /ufpmanager gives a fresh login link; anything else gets the usage. */
    public static boolean command(String arguments, PregenWorlds.CommandReply reply) {
        // Any argument text, or a sender without permission level 2, gets the usage line and
        // false.
        if (!arguments.isBlank() || !reply.hasPermission(2)) {
            reply.fail("[UFP Manager] Usage: /ufpmanager gives a login link to the web page (one use, within 5 minutes).");
            return false;
        }
        long now = System.currentTimeMillis();
        // Expired links are pruned here, on each new one, so unused links do not pile up; an
        // expiry equal to now counts as expired, as in valid.
        tokens.values().removeIf(until -> until <= now);
        String token = newToken();
        // The link expires LINK_MILLIS after it is issued.
        tokens.put(token, now + LINK_MILLIS);
        // Only to the asker: the link logs in whoever opens it.
        reply.tell("[UFP Manager] Open " + linkAddress + "/login?token=" + token
                + " (it works once, within 5 minutes).", false);
        // Only the asker's name is logged, never the token.
        layout.log().accept("Gave a login link to " + reply.name());
        return true;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            // getPath gives the decoded path without the query, so "/login?token=…" compares as
            // "/login".
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/login")) {
                // The token is used up whether or not it is still valid.
                if (!valid(tokens, form(exchange.getRequestURI().getRawQuery()).getOrDefault("token", ""), true)) {
                    send(exchange, 403, "This login link is used, expired or wrong. Get a new one with /ufpmanager.");
                    return;
                }
                String session = newToken();
                // Expired sessions are pruned only here, on each new login.
                sessions.values().removeIf(until -> until <= System.currentTimeMillis());
                sessions.put(session, System.currentTimeMillis() + SESSION_MILLIS);
                // Lax keeps the cookie off posts from other sites.
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly; SameSite=Lax");
                exchange.getResponseHeaders().add("Location", "/");
                // A 303 with length -1 sends no body and makes the browser fetch "/" with GET, so
                // a reload does not reuse the spent link.
                exchange.sendResponseHeaders(303, -1);
                return;
            }
            // Every path other than /login, GET or POST, needs a live session.
            if (!loggedIn(exchange)) {
                send(exchange, 403, "Open this page through a login link: /ufpmanager gives one.");
                return;
            }
            // Stays null for GET, so page shows no result line.
            String answer = null;
            if (exchange.getRequestMethod().equals("POST")) {
                // The whole body is read as a UTF-8 form; the path names the action, and the log
                // strips its slash: "/start" logs as "start".
                answer = act(path, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                layout.log().accept("The web page asked to " + path.substring(1) + ": " + answer);
            }
            // A POST is also answered with the page itself, with the action's answer at the top.
            send(exchange, 200, page(answer));
        } finally {
            // Closing in finally releases the exchange even when form throws on a bad escape.
            exchange.close();
        }
    }

    /** Runs a form's action through the API and returns its answer. */
    private static String act(String path, Map<String, String> form) {
        // The API is looked up on each request rather than kept, so the page follows it being
        // loaded or not.
        PregenApi api = UltraFastPregenApi.get().orElse(null);
        if (api == null) {
            return "Ultra Fast Pregen is not loaded.";
        }
        // A missing dimension becomes "" and is passed on to the API as is.
        String dimension = form.getOrDefault("dimension", "");
        try {
            switch (path) {
                case "/start" -> {
                    // All three numbers are parsed before any API call, so one bad field refuses
                    // the whole start.
                    int x = number(form, "x"), z = number(form, "z"), radius = number(form, "radius");
                    // Only the exact value "circle" picks a circle; anything else, or no shape at
                    // all, gives a square.
                    return answer(api.start("circle".equals(form.get("shape"))
                            ? PregenRequest.circle(dimension, x, z, radius)
                            : PregenRequest.square(dimension, x, z, radius)));
                }
                case "/resume" -> {
                    return answer(api.resume(dimension));
                }
                case "/stop" -> {
                    return api.stop() ? "Stopping: the task ends after its current batch."
                            : "No pre-generation task is running.";
                }
                default -> {
                    return "Unknown action " + path + ".";
                }
            }
        } catch (NumberFormatException e) {
            // Caught before RuntimeException, which it extends, so bad numbers get their own
            // message.
            return "Center and radius must be whole numbers.";
        } catch (RuntimeException e) {
            // Any other failure becomes text on the page instead of ending the request.
            return "Failed: " + e;
        }
    }

    /**
     * Spaces are trimmed, so " 12 " gives 12; a missing key parses "" and throws
     * NumberFormatException.
     */
    private static int number(Map<String, String> form, String key) {
        return Integer.parseInt(form.getOrDefault(key, "").trim());
    }

    /**
     * An accepted start shows its message alone; a refusal gets "Refused: " in front.
     */
    private static String answer(StartResult result) {
        return (result.started() ? "" : "Refused: ") + result.message();
    }

    /**
     * Builds only the body; send puts a 200 body into the document unescaped, so each value from
     * outside is escaped here.
     */
    private static String page(String answer) {
        StringBuilder html = new StringBuilder();
        if (answer != null) {
            html.append("<p><b>").append(escape(answer)).append("</b></p>");
        }
        PregenApi api = UltraFastPregenApi.get().orElse(null);
        if (api == null) {
            html.append("<p>Ultra Fast Pregen is not loaded.</p>");
        } else {
            html.append("<h2>Run</h2>");
            // An empty status means no task, shown as idle.
            PregenStatus status = api.status().orElse(null);
            if (status == null) {
                html.append("<p>Idle: no task is running.</p>");
            } else {
                PregenRequest area = status.request();
                html.append("<table>");
                row(html, "State", status.state().toString());
                // Locale.ROOT keeps the lower-casing the same on every server locale.
                row(html, "Area", area.shape().toString().toLowerCase(Locale.ROOT) + ", radius " + area.radius() + " around ["
                        + area.centerX() + ", " + area.centerZ() + "] in " + area.dimension());
                // The progress value is scaled by 100, so 0.4567 shows as "45.7%".
                row(html, "Progress", "%.1f%% (%d / %d chunks, %d kept)".formatted(status.progress() * 100,
                        status.doneChunks(), status.totalChunks(), status.keptChunks()));
                row(html, "Speed", "%.1f chunks/s".formatted(status.chunksPerSecond()));
                row(html, "Elapsed", duration(status.elapsedMillis()));
                // A negative remaining time is shown as "-" rather than passed to duration.
                row(html, "Remaining", status.remainingMillis() < 0 ? "-" : duration(status.remainingMillis()));
                row(html, "Stage", status.stage());
                html.append("</table>");
            }
            // Dimensions are asked for only while the server runs; otherwise the empty list gives
            // "No server is running." and empty selects.
            List<String> dimensions = api.worlds().serverRunning() ? api.worlds().dimensions() : List.of();
            // Built once and appended to both the Start and the Resume form, so each posts its own
            // dimension field.
            StringBuilder options = new StringBuilder("<select name=\"dimension\">");
            dimensions.forEach(d -> options.append("<option>").append(escape(d)).append("</option>"));
            options.append("</select>");
            html.append("<h2>Worlds</h2><p>").append(dimensions.isEmpty() ? "No server is running."
                    : escape(String.join(", ", dimensions))).append("</p>")
                    .append("<form method=\"post\" action=\"/start\">").append(options)
                    .append(" center x <input name=\"x\" value=\"0\" size=\"8\"> z <input name=\"z\" value=\"0\" size=\"8\">")
                    .append(" radius <input name=\"radius\" value=\"1000\" size=\"6\"> blocks <select name=\"shape\">")
                    .append("<option>square</option><option>circle</option></select> <button>Start</button></form>")
                    .append("<form method=\"post\" action=\"/resume\">").append(options)
                    .append(" <button>Resume</button></form>")
                    .append("<form method=\"post\" action=\"/stop\"><button>Stop</button></form>");
        }
        // The settings are the file's lines that are not comments.
        html.append("<h2>Settings</h2><p>").append(escape(layout.ufpConfigFile().toString()))
                .append(" (change with /pregen set)</p><pre>");
        try {
            for (String line : Files.readAllLines(layout.ufpConfigFile(), StandardCharsets.UTF_8)) {
                String text = line.trim();
                // Blank lines and lines starting with # or ! (the two Properties comment marks)
                // are left out.
                if (!text.isEmpty() && !text.startsWith("#") && !text.startsWith("!")) {
                    html.append(escape(text)).append('\n');
                }
            }
        } catch (IOException e) {
            // A read failure is shown in the page instead of failing the request.
            html.append("Could not read it: ").append(escape(e.toString()));
        }
        return html.append("</pre>").toString();
    }

    private static void row(StringBuilder html, String name, String value) {
        // Only the value is escaped; every name passed in is a fixed label from page.
        html.append("<tr><th align=\"left\">").append(name).append("</th><td>").append(escape(value)).append("</td></tr>");
    }

    /**
     * Hours do not wrap: 3_723_000 ms is 3723 s, giving "1:02:03", and 90_000 s gives "25:00:00".
     */
    private static String duration(long millis) {
        long seconds = millis / 1000;
        return "%d:%02d:%02d".formatted(seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        // A 200 body is page's HTML; any other body is plain text and is escaped into a paragraph.
        byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Ultra Fast Pregen Manager</title>"
                + "</head><body><h1>Ultra Fast Pregen Manager</h1>" + (code == 200 ? body : "<p>" + escape(body) + "</p>")
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        // no-store keeps browsers from showing a stale status from cache.
        exchange.getResponseHeaders().add("Cache-Control", "no-store");
        // The byte length is known in advance, so the response is sent with a fixed length.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static boolean loggedIn(HttpExchange exchange) {
        // A request may carry several Cookie headers, each with cookies separated by ';'.
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String text = cookie.trim();
                // valid is called with once=false here, so checking a session never uses it up.
                if (text.startsWith(COOKIE + "=") && valid(sessions, text.substring(COOKIE.length() + 1), false)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean valid(Map<String, Long> map, String key, boolean once) {
        // A token is removed on first use whatever its expiry; the check is strict, so an expiry
        // equal to now has already run out.
        Long until = once ? map.remove(key) : map.get(key);
        return until != null && until > System.currentTimeMillis();
    }

    /** A query string or form body; an unparsable escape throws and drops the request. */
    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            // Pairs with no '=' or an empty name are skipped, and a repeated name keeps its last
            // value: "x=1&x=2&y" gives {x=2}.
            for (String pair : raw.split("&")) {
                // Split at the first '=', so "t=a=b" maps t to "a=b"; URLDecoder also turns '+'
                // into a space.
                int at = pair.indexOf('=');
                if (at > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String newToken() {
        // 16 random bytes give 32 lowercase hex characters.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    static String escape(String text) {
        // A null turns into "". The ampersand is replaced first so the entities added by later
        // replacements are not escaped again.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
