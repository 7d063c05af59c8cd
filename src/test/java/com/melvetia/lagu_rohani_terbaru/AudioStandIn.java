package com.melvetia.lagu_rohani_terbaru;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the remote host of the audio files: serves stubs/audio over HTTP on this machine, at
 * the port that the playlist arrays name (http://localhost:8765/).
 */
final class AudioStandIn {
    static final int PORT = 8765;

    private AudioStandIn() {}

    static HttpServer start() throws IOException {
        // Binds to the loopback address only, with the default backlog; while one server holds
        // port 8765 a second start throws, so each start needs a stop.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            // The request path, such as /track1.mp3, is joined onto stubs/audio relative to the
            // working directory.
            Path file = Paths.get("stubs/audio", exchange.getRequestURI().getPath()).normalize();
            if (!Files.isRegularFile(file)) {
                // A length of -1 sends no body, so a missing file answers 404 with empty content.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
