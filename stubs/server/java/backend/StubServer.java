// Stand-in for the event's REST backend, which can't be had here: an HTTP server on 127.0.0.1 that answers the
// app's API calls from in-memory state loaded from stubs/server/data/seed.json, and serves the files it points at.
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;

public final class StubServer {
    private final HttpServer http;
    private final Backend backend;

    private StubServer(HttpServer http, Backend backend) {
        this.http = http;
        this.backend = backend;
    }

    /** Starts a server on a free port with fresh state from the seed file (path relative to the project root). */
    public static StubServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            Backend backend = new Backend(Paths.get("stubs", "server", "data"),
                    "http://127.0.0.1:" + http.getAddress().getPort());
            http.createContext("/", backend::serve);
            http.start();
            return new StubServer(http, backend);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1/";
    }

    /** The code a two-step login last sent "by SMS". */
    public String lastTwoStepCode() {
        return backend.lastTwoStepCode();
    }

    /** From now on the endpoint, e.g. "GET polls", answers 503, as a backend failing part-way through a load. */
    public void fail(String endpoint) {
        backend.fail(endpoint);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        System.out.println(start().baseUrl());
    }
}
