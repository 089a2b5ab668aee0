// Stand-in for the plug-in's update site and for the Discord webhook: an HTTP server on this machine's loopback only.
// GET serves the file of its folder named by the address's last segment (VERSION-PLUGIN, a jar); POST prints the body
// and answers 204 No Content.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class UpdateSite {
    private final HttpServer server;
    private final List<String> posts = new ArrayList<>();

    public UpdateSite(File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (posts) {
                    posts.add(body);
                }
                System.out.println("[update site] POST " + exchange.getRequestURI() + ": " + body);
                exchange.sendResponseHeaders(204, -1);
            } else {
                File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
            }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The bodies posted so far, oldest first. */
    public List<String> posts() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts the site: the folder to serve and the port, on 127.0.0.1. */
    public static void main(String[] args) throws IOException {
        UpdateSite site = new UpdateSite(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("[update site] serving " + args[0] + " on http://127.0.0.1:" + site.port() + "/");
    }
}
