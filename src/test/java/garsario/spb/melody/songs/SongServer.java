/*
 * Runs a JDK HttpServer on a free loopback port: serve binds a fixed body to a path, url builds
 * addresses from the bound port, and song makes repeatable test bytes.
 */
package garsario.spb.melody.songs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;

/**
 * Serves test files over HTTP on 127.0.0.1; any other path answers 404.
 */
class SongServer implements AutoCloseable {

    private final HttpServer server;

    SongServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Serves body at path with that content type, and returns its URL. */
    String serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] song(int size) {
        byte[] bytes = new byte[size];
        // Seeding with size makes equal sizes always yield identical bytes.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Override
    public void close() {
        // A delay of zero stops without waiting for open exchanges.
        server.stop(0);
    }
}
