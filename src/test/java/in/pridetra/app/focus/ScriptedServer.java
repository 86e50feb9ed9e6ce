package in.pridetra.app.focus;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A server that answers the app's n-th request with the n-th reply given (the last one after
 * that); "500" answers that HTTP status with no body. The app is pointed at it.
 */
final class ScriptedServer {
    static HttpServer start(String... replies) throws IOException {
        // Port 0 lets the system pick a free port; the real port is read back when the app is
        // pointed at the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger served = new AtomicInteger();
        server.createContext("/", exchange -> {
            // Requests past the end of the list all get the last reply.
            String reply = replies[Math.min(served.getAndIncrement(), replies.length - 1)];
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            boolean error = reply.equals("500");
            // A length of -1 tells HttpServer that no body follows, so the write below sends
            // nothing.
            exchange.sendResponseHeaders(error ? 500 : 200, error ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(error ? new byte[0] : body);
            }
        });
        server.start();
        System.setProperty("focus.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }
}
