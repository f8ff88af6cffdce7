/*
 * Binding port 0 lets the system pick a free port for each instance, which url() reads back.
 */
package scores;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Small replacement for the scores server, which can't be reached here: an HTTP server on
 * 127.0.0.1 that answers /liveMatches.json with the JSON it was last given. A request that comes
 * before any JSON is given waits for it.
 */
public class ScoresServer {
    private final HttpServer server;
    private String json;

    public ScoresServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/liveMatches.json", exchange -> {
            byte[] body = next().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private synchronized String next() throws InterruptedIOException {
        try {
            while (json == null) wait();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        return json;
    }

    public synchronized void serve(String json) {
        this.json = json;
        notifyAll();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/liveMatches.json";
    }

    public void stop() {
        server.stop(0);
    }
}
