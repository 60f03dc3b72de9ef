// Stand-in for the outside web services (update feed, jar downloads): serves the files of a folder on 127.0.0.1.
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * GET /a/b answers the file FOLDER/a/b (a folder answers its index.json), or 404. The query is
 * ignored, so /repos/X/releases?per_page=1 answers FOLDER/repos/X/releases/index.json.
 */
public final class WebServer {

    private final HttpServer http;

    private WebServer(HttpServer http) {
        this.http = http;
    }

    /** Starts serving the folder on 127.0.0.1:port (0 picks a free port) and prints the address. */
    public static WebServer start(File folder, int port) throws IOException {
        Path root = folder.getAbsoluteFile().toPath().normalize();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
            if (Files.isDirectory(file)) file = file.resolve("index.json");
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        WebServer server = new WebServer(http);
        System.out.println("[web] serving " + root + " at " + server.address());
        return server;
    }

    /** The base address, e.g. http://127.0.0.1:8123 (no trailing slash). */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** java -cp stand-in-server.jar stubs.server.WebServer FOLDER [PORT] */
    public static void main(String[] args) throws IOException {
        start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
    }
}
