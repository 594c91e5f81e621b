// Stand-in for the ad, games and log servers, for local runs: serves stubs/data JSON,
// stubs/files downloads (with Range support) and prints received log posts.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Path DATA = Path.of("stubs", "data");
    private static final Path FILES = Path.of("stubs", "files");
    private static final Map<String, String> JSON = Map.of(
            "/beer/getPromotionByGroup", "promotions.json",
            "/games/getGamesByCountryGroup", "games.json",
            "/games/getGameByPackageName", "game.json");
    private static final Set<String> LOGS = Set.of(
            "/beer/sendAccessLog", "/beer/sendDownloadLog", "/api/sendAccessLog", "/api/sendDownloadLog");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            try (ex) {
                handle(ex, base);
            } catch (IOException e) {
                // client went away (e.g. a size probe that disconnects); ignore
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, String base) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (method.equals("GET") && JSON.containsKey(path)) {
            String text = Files.readString(DATA.resolve(JSON.get(path)), StandardCharsets.UTF_8);
            send(ex, 200, "application/json; charset=utf-8", text.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("POST") && LOGS.contains(path)) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(path + " " + body);
            send(ex, 200, "application/json; charset=utf-8", "{\"code\":200}".getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.startsWith("/files/")) {
            serveFile(ex, path.substring("/files/".length()));
        } else {
            notFound(ex);
        }
    }

    private static void serveFile(HttpExchange ex, String name) throws IOException {
        boolean bad = name.isEmpty() || name.contains("..") || name.contains("/") || name.contains("\\");
        if (bad || !Files.isRegularFile(FILES.resolve(name))) {
            notFound(ex);
            return;
        }
        byte[] data = Files.readAllBytes(FILES.resolve(name));
        String type = contentType(name);
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the single form bytes=N- or bytes=N-M is matched. Suffix ranges (bytes=-N) and
        // multi-range headers, which HTTP also allows, fall through to the whole file with 200.
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            send(ex, 200, type, data);
            return;
        }
        long total = data.length;
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? total - 1 : Math.min(Long.parseLong(m.group(2)), total - 1);
        if (start >= total || end < start) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(data, (int) start, part, 0, part.length);
        send(ex, 206, type, part);
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = start(port);
        System.out.println("StubServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
