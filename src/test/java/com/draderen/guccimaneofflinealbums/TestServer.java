/*
 * Starts a JDK HTTP server when it is constructed and answers every path with one handler, which
 * sends the headers, the first half of BODY and then the second half. For /slow.mp3 the handler
 * counts down requested between the two halves and blocks until release or close, which lets a
 * test catch a download mid-transfer.
 */
package com.draderen.guccimaneofflinealbums;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * A local HTTP server on 127.0.0.1, on a port the system picks, serving bytes the tests make:
 * /track.mp3 (audio/mpeg), /page (text/html), /missing (404) and /slow.mp3, which sends half its
 * body and waits for release() before the rest.
 */
final class TestServer implements AutoCloseable {
    /**
     * Static, and filled by each constructor with byte i = (byte) i, so the values wrap every 256
     * bytes.
     */
    static final byte[] BODY = new byte[3000];
    /**
     * Counts down only once, so only the first /slow.mp3 request signals it.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch released = new CountDownLatch(1);
    /**
     * The Accept header of the latest request; it is volatile because it is written on the
     * server's thread.
     */
    volatile String accept;
    private final HttpServer server;

    TestServer() throws IOException {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and url reads the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            int code = path.equals("/missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 sends no body for the 404; a 200 announces all 3000 bytes, which a
            // downloader sees as the total.
            exchange.sendResponseHeaders(code, code == 404 ? -1 : BODY.length);
            if (code == 200) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(BODY, 0, BODY.length / 2);
                    out.flush();
                    if (path.equals("/slow.mp3")) {
                        requested.countDown();
                        released.await();
                    }
                    out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        released.countDown();
    }

    @Override
    public void close() {
        // Releasing first lets a handler blocked on /slow.mp3 return before the server stops with
        // no delay.
        release();
        server.stop(0);
    }
}
