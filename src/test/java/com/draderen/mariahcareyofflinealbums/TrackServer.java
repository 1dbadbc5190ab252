package com.draderen.mariahcareyofflinealbums;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves tracks on this machine: any *.mp3 as 20,000 bytes of audio (a name with "slow" sends
 * half, then the rest once the gate opens), any *.html as a page, and nothing else.
 */
final class TrackServer implements AutoCloseable {
    static final int TRACK_BYTES = 20_000;

    final CountDownLatch gate = new CountDownLatch(1);
    private final HttpServer server;

    TrackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, TRACK_BYTES);
                out.write(new byte[TRACK_BYTES / 2]);
                if (path.contains("slow")) {
                    out.flush();
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[TRACK_BYTES / 2]);
            } else if (path.endsWith(".html")) {
                byte[] page = "<html><body>Not here</body></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                out.write(page);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        gate.countDown();
        server.stop(0);
    }
}
