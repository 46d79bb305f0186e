/*
 * Tests the client's update check against a release list served by a local HttpServer, with the
 * game pointed there through updateEndpoint. Each case builds entries with file() and plays 40
 * ticks. It then checks the announcement, the request count and the client settings file.
 */
package com.example.forcedmulticore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The update check against a release list served on 127.0.0.1. */
class UpdateCheckTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test's count starts at
     * 0.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Builds one release entry as JSON: the file name, the type, the game version, a versions list
     * holding that game version and the loader, and the url.
     */
    private static String file(String name, String type, String gameVersion, String loader, String url) {
        return "{\"name\": \"" + name + "\", \"type\": \"" + type + "\", \"version\": \"" + gameVersion
                + "\", \"versions\": [\"" + gameVersion + "\", \"" + loader + "\"], \"url\": \"" + url + "\"}";
    }

    private String playAgainst(Game game, String... files) throws Exception {
        byte[] body = ("{\"files\": [" + String.join(", ", files) + "]}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back later with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/releases", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The two tick 20 lines give the game 40 ticks to run its check.
            return game.updateEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/releases").play("tick 20", "tick 20");
        } finally {
            // Stopping the server in finally frees the port even when play throws.
            server.stop(0);
        }
    }

    @Test
    void newerReleaseIsToldOnceWithItsAddress() throws Exception {
        Game game = new Game("update-newer");
        String output = playAgainst(game,
                file("multicore-helper-1.0.5.jar", "release", "1.21.8", "Fabric", "https://example.invalid/1.0.5"),
                file("multicore-helper-1.0.6.jar", "release", "1.21.8", "Fabric", "https://example.invalid/1.0.6"),
                file("multicore-helper-1.0.3.jar", "release", "1.21.8", "Fabric", "https://example.invalid/1.0.3"));
        // 1.0.6 wins over 1.0.5 and 1.0.3 even though it is listed second, and it is compared with
        // 1.0.4, the version the game reports.
        assertEquals(1, Game.count(output, "MultiCore Helper update available: 1.0.4 -> 1.0.6. Download: https://example.invalid/1.0.6\n"), output);
        assertEquals(1, Game.count(output, "update available"), output);
        // The client settings file is created with checkForUpdates=true, though the test wrote no
        // such file.
        assertTrue(Files.readString(game.folder().resolve("config/multicore-helper-client.properties")).contains("checkForUpdates=true"));
    }

    @Test
    void otherGameVersionsLoadersBetasAndOlderReleasesAreNotTold() throws Exception {
        // Each entry fails one rule: game version 1.21.7, loader NeoForge, type beta, or 1.0.3,
        // which is not newer than 1.0.4. The list is still fetched exactly once.
        String output = playAgainst(new Game("update-none"),
                file("multicore-helper-1.0.9.jar", "release", "1.21.7", "Fabric", "https://example.invalid/a"),
                file("multicore-helper-1.0.8.jar", "release", "1.21.8", "NeoForge", "https://example.invalid/b"),
                file("multicore-helper-1.0.7.jar", "beta", "1.21.8", "Fabric", "https://example.invalid/c"),
                file("multicore-helper-1.0.3.jar", "release", "1.21.8", "Fabric", "https://example.invalid/d"));
        assertEquals(1, requests.get());
        assertFalse(output.contains("update available"), output);
    }

    @Test
    void checkForUpdatesFalseAsksNothing() throws Exception {
        String output = playAgainst(new Game("update-off").config("multicore-helper-client.properties", "checkForUpdates=false\n"),
                file("multicore-helper-1.0.6.jar", "release", "1.21.8", "Fabric", "https://example.invalid/1.0.6"));
        assertEquals(0, requests.get());
        assertFalse(output.contains("update available"), output);
    }
}
