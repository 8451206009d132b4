package app.parser.feed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves samples/ on a free loopback port and points ServerBaseUrl at it. Answers 304 to
 * If-Modified-Since and /page.html with a document that is no feed.
 */
public final class SampleServer {
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Path file = Paths.get("samples", exchange.getRequestURI().getPath());
            byte[] body = exchange.getRequestURI().getPath().equals("/page.html")
                    ? "<html><body><p>Deals</p></body></html>".getBytes()
                    : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            if (exchange.getRequestHeaders().containsKey("If-Modified-Since")) {
                exchange.sendResponseHeaders(304, -1);
            } else if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty(FeedParser.SERVER_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    public static void stop(HttpServer server) {
        server.stop(0);
        System.clearProperty(FeedParser.SERVER_BASE_URL);
    }
}
