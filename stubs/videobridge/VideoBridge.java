// Stand-in for the video bridge server (https://video-bridge.example/), which can't be had here.
// GET /?tiktok_url=<link> resolves the link's last path segment, the video id, to <id>.mp4 in the
// folder given at start and answers {"download_url": "<this server>/<id>.mp4"}; it serves that file
// at that address. What it can't resolve gets 404.
// Start: java -cp target/classes videobridge.VideoBridge <folder> <port>
package videobridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class VideoBridge {
    private static final String PARAMETER = "tiktok_url=";

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            Path file = folder.resolve(lastSegment(path));
            if (path.equals("/") && query != null && query.startsWith(PARAMETER)) {
                String link = URLDecoder.decode(query.substring(PARAMETER.length()), StandardCharsets.UTF_8);
                String id = lastSegment(link.replaceAll("[?#].*", "").replaceAll("/+$", ""));
                if (Files.isRegularFile(folder.resolve(id + ".mp4"))) {
                    String address = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + id + ".mp4";
                    send(exchange, 200, ("{\"download_url\": \"" + address + "\"}").getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else if (Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
                return;
            }
            send(exchange, 404, new byte[0]);
        });
        server.start();
        return server;
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]), Integer.parseInt(args[1]));
    }
}
