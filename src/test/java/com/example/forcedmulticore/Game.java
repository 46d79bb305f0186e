/*
 * Runs the game as a separate Java process for one test. Each instance owns a folder under
 * target/games. config, withMod and updateEndpoint prepare its settings files, classpath and
 * update address. play starts the game in that folder, types the given lines and returns its
 * output. play reads the classpath and address at launch, so a builder call affects only plays
 * that come after it.
 */
package com.example.forcedmulticore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Starts the stand-in game as the README does, in its own folder under target/games, and types lines into it. */
final class Game {
    private final Path folder;
    private String classpath = System.getProperty("java.class.path");
    private String updateEndpoint = "http://127.0.0.1:1/";

    Game(String name) throws IOException {
        folder = Path.of("target", "games", name).toAbsolutePath();
        if (Files.exists(folder)) {
            try (Stream<Path> old = Files.walk(folder)) {
                // Reverse order puts each child before its folder, so every folder is already
                // empty when File.delete reaches it; File.delete leaves a non-empty folder in
                // place.
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(folder.resolve("config"));
    }

    Path folder() {
        return folder;
    }

    Game config(String fileName, String content) throws IOException {
        Files.writeString(folder.resolve("config").resolve(fileName), content);
        return this;
    }

    /** Puts another mod on the classpath: a folder holding only a fabric.mod.json with this id. */
    Game withMod(String id) throws IOException {
        Path mod = Files.createDirectories(folder.resolve("mods").resolve(id));
        Files.writeString(mod.resolve("fabric.mod.json"), "{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"1.0\"}");
        classpath = classpath + File.pathSeparator + mod;
        return this;
    }

    Game updateEndpoint(String url) {
        updateEndpoint = url;
        return this;
    }

    /** Types the lines, closes the input and returns all that the game printed, its log included. */
    String play(String... lines) throws Exception {
        // The child runs on the test's own JVM with the game folder as its working directory, so
        // relative config paths land there. Merging standard error puts the log into the returned
        // output.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dforcedmulticore.updateEndpoint=" + updateEndpoint, "-cp", classpath, "net.minecraft.client.main.Main").directory(folder.toFile()).redirectErrorStream(true).start();
        try (OutputStream input = process.getOutputStream()) {
            input.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError("the game failed:\n" + output);
        }
        return output;
    }

    static int count(String output, String text) {
        // The limit of -1 keeps trailing empty pieces, so a match at the very end still counts:
        // "a|b|" split on "|" gives three pieces, which counts as 2. Pattern.quote makes
        // characters such as | or . match literally.
        return output.split(Pattern.quote(text), -1).length - 1;
    }
}
