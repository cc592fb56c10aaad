package ossstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the object store (a server that can't be had here): PUT /bucket/key stores the
 * body under that path in a folder, GET returns it, 404 for a missing key, 403 when Authorization
 * does not name "OSS keyId:". Start: java ossstub.OssServer PORT FOLDER KEYID
 */
public class OssServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("object store on port " + args[0] + ", folder " + args[1]);
    }

    public static HttpServer start(int port, final File folder, final String keyId) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder, keyId);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File folder, String keyId) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OSS " + keyId + ":")) {
            exchange.sendResponseHeaders(403, -1);
            return;
        }
        File object = new File(folder, exchange.getRequestURI().getPath());
        if ("PUT".equals(exchange.getRequestMethod())) {
            object.getParentFile().mkdirs();
            Files.write(object.toPath(), exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, -1);
        } else if (object.isFile()) {
            byte[] body = Files.readAllBytes(object.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }
}
