/*
 * Stand-in for the JCards examples web site, which cannot be reached from here: a small HTTP
 * server on 127.0.0.1 that serves the static pages under stubs/site. The program reaches it as
 * its HTTP proxy, so a request names the whole URL and the file of its path is served.
 *
 * Start, from the project's top folder: java stubs/ExamplesServer.java [port [folder]]
 * (port 8088 and folder stubs/site by default)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ExamplesServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        final File site = new File(args.length > 1 ? args[1] : "stubs/site").getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(site, path).getCanonicalFile();
            if (file.isDirectory()) {
                file = new File(file, "index.html");
            }
            if (!file.getPath().startsWith(site.getPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type",
                        file.getName().endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + site + " on 127.0.0.1:" + port);
    }
}
