/*
 * Stand-in for the release server, which cannot be had: serves on loopback the release JSON that
 * fetchLatestRelease reads ({version, url, notes, size}) at /release.json and the APK file it
 * names at /app.apk.
 * Start: java stubs/release/ReleaseServer.java <port> <version> <apk file>, then point the app at it with
 * -Dsmartisan.releaseUrl=http://localhost:<port>/release.json (the tests start it in-process).
 */
package release;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ReleaseServer {
    private final HttpServer server;

    private ReleaseServer(HttpServer server) {
        this.server = server;
    }

    /** Starts serving {@code version} and {@code apk} on loopback; port 0 picks a free one. */
    public static ReleaseServer start(int port, String version, Path apk) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/release.json", exchange -> {
            String json = "{\"version\":\"" + version + "\",\"url\":\"/app.apk\",\"notes\":\"v" + version
                + "\",\"size\":" + Files.size(apk) + "}";
            send(exchange.getResponseBody(), exchange, json.getBytes(StandardCharsets.UTF_8), "application/json");
        });
        server.createContext("/app.apk", exchange ->
            send(exchange.getResponseBody(), exchange, Files.readAllBytes(apk), "application/vnd.android.package-archive"));
        server.start();
        return new ReleaseServer(server);
    }

    private static void send(OutputStream body, com.sun.net.httpserver.HttpExchange exchange, byte[] bytes, String type)
        throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (body) {
            body.write(bytes);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReleaseServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("release server on http://localhost:" + server.port() + "/release.json");
    }
}
