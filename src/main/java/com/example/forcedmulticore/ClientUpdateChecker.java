/*
 * Checks once, in the background, whether a newer release than the running version is listed for
 * the configured game version and loader, and hands that result to the caller exactly once. start
 * gates on a one-time flag and a properties-file setting, then a low-priority daemon thread
 * fetches a JSON listing, keeps release files matching game version and loader, reads a version
 * from each file name and keeps the highest. Only a version above the current one is stored in
 * availableUpdate, which poll reads from another thread. Any failure leaves the field null, so
 * poll keeps returning null.
 */
package com.example.forcedmulticore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ClientUpdateChecker {
    static final String DOWNLOAD_PAGE = "https://www.curseforge.com/minecraft/mc-mods/multicore-helper";
    /**
     * A system property of this name replaces the default endpoint, with no code change needed.
     */
    private static final String UPDATE_ENDPOINT = System.getProperty("forcedmulticore.updateEndpoint", "https://api.cfwidget.com/1600650");
    /**
     * Takes the x.y.z that sits just before a trailing ".jar", e.g. "helper-fabric-1.0.5.jar"
     * yields "1.0.5"; matching ignores case, so ".JAR" also works.
     */
    private static final Pattern MOD_VERSION = Pattern.compile("-(\\d+\\.\\d+\\.\\d+)\\.jar$", Pattern.CASE_INSENSITIVE);
    /**
     * Caps parsing at 524288 characters; a larger body is cut off, the truncated JSON fails to
     * parse, and the check ends with no result.
     */
    private static final int MAX_RESPONSE_CHARS = 512 * 1024;

    private final String currentVersion;
    private final String gameVersion;
    private final String loader;
    /**
     * started allows at most one background thread per instance; consumed lets poll hand out a
     * result at most once.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean consumed = new AtomicBoolean();
    /**
     * Volatile so the value written by the background thread is seen by the thread that calls
     * poll.
     */
    private volatile Result availableUpdate;

    ClientUpdateChecker(String currentVersion, String gameVersion, String loader) {
        // Stored normalized so comparisons and the User-Agent use plain x.y.z, e.g. "v1.0.4-beta"
        // becomes "1.0.4".
        this.currentVersion = normalizeVersion(currentVersion);
        this.gameVersion = gameVersion;
        this.loader = loader;
    }

    void start() {
        // The flag is claimed before isEnabled runs, so the config file is read or created only on
        // the first call, and later calls return even when the check was disabled.
        if (!started.compareAndSet(false, true) || !isEnabled()) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    availableUpdate = queryLatestRelease();
                } catch (Throwable ignored) {
                    // Network availability and API changes must never affect gameplay.
                }
            }
        }, "MultiCore Helper Update Check");
        // A daemon thread does not keep the JVM alive at shutdown, and minimum priority keeps it
        // from competing with other threads.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    Result poll() {
        Result result = availableUpdate;
        // Null until the thread has stored a result; the first call after that wins the flag, and
        // every later call gets null although the field stays set.
        return result != null && consumed.compareAndSet(false, true) ? result : null;
    }

    private Result queryLatestRelease() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(UPDATE_ENDPOINT).openConnection();
        // Three-second connect and read limits bound how long the background thread can wait.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "MultiCore-Helper-Update-Checker/" + currentVersion);
        Reader reader = null;
        try {
            // Any non-200 status ends the check with no result; the finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            // If the root is not a JSON object, the exception escapes to the thread's catch and no
            // result is stored.
            JsonObject root = new JsonParser().parse(new LimitedReader(reader, MAX_RESPONSE_CHARS)).getAsJsonObject();
            JsonArray files = root.getAsJsonArray("files");
            if (files == null) {
                return null;
            }
            String newestVersion = null;
            // Default link, replaced only when a chosen file supplies its own url.
            String newestUrl = DOWNLOAD_PAGE;
            for (JsonElement element : files) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject file = element.getAsJsonObject();
                // A file counts only if its type is "release", its version equals the game
                // version, and its versions array lists the loader, all compared ignoring case; a
                // missing field fails the test.
                if (!equalsField(file, "type", "release")
                        || !equalsField(file, "version", gameVersion)
                        || !containsLoader(file.getAsJsonArray("versions"), loader)) {
                    continue;
                }
                String name = stringField(file, "name");
                Matcher matcher = name == null ? null : MOD_VERSION.matcher(name);
                if (matcher == null || !matcher.find()) {
                    continue;
                }
                String candidate = matcher.group(1);
                // Strictly greater, so when two files carry the same version the first one listed
                // keeps its URL.
                if (newestVersion == null || compareVersions(candidate, newestVersion) > 0) {
                    newestVersion = candidate;
                    String fileUrl = stringField(file, "url");
                    newestUrl = fileUrl == null ? DOWNLOAD_PAGE : fileUrl;
                }
            }
            // Numeric comparison matters here: newest "1.0.10" against current "1.0.4" compares 10
            // with 4 in the third part and reports an update.
            return newestVersion != null && compareVersions(newestVersion, currentVersion) > 0
                    ? new Result(currentVersion, newestVersion, newestUrl)
                    : null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
            connection.disconnect();
        }
    }

    private boolean isEnabled() {
        // Resolved against the working directory, not the game's own data folder.
        File config = new File(new File(System.getProperty("user.dir", "."), "config"),
                "multicore-helper-client.properties");
        Properties properties = new Properties();
        if (config.isFile()) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(config);
                properties.load(input);
            } catch (Exception ignored) {
                // An unreadable file is treated as enabled.
                return true;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // parseBoolean accepts only "true" in any case; any other value, such as "yes",
            // disables the check.
            return Boolean.parseBoolean(properties.getProperty("checkForUpdates", "true"));
        }
        File parent = config.getParentFile();
        // If the config directory neither exists nor can be created, the check stays enabled and
        // nothing is written.
        if (parent == null || !parent.isDirectory() && !parent.mkdirs()) {
            return true;
        }
        // Writes a default file so the setting exists for later edits; a failed write is ignored
        // and the check still runs.
        properties.setProperty("checkForUpdates", "true");
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(config);
            properties.store(output, "MultiCore Helper client settings. The update check sends no gameplay or player data.");
        } catch (Exception ignored) {
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }

    private static boolean equalsField(JsonObject object, String key, String expected) {
        String value = stringField(object, key);
        // A missing or JSON-null field never matches.
        return value != null && expected.equalsIgnoreCase(value);
    }

    private static String stringField(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // JSON null is treated the same as an absent key.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean containsLoader(JsonArray values, String expected) {
        if (values == null) {
            return false;
        }
        for (JsonElement value : values) {
            if (expected.equalsIgnoreCase(value.getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static String normalizeVersion(String version) {
        // Keeps the last x.y.z found, e.g. "1.21.8-1.0.4" gives "1.0.4"; input with no match is
        // returned unchanged.
        Matcher matcher = Pattern.compile("(\\d+\\.\\d+\\.\\d+)").matcher(version);
        String normalized = version;
        while (matcher.find()) {
            normalized = matcher.group(1);
        }
        return normalized;
    }

    /**
     * Compares dot-separated parts as integers, padding the shorter side with zeros; e.g. "1.0.10"
     * vs "1.0.4" gives 1. A part that is not a number makes parseInt throw.
     */
    private static int compareVersions(String left, String right) {
        String[] a = normalizeVersion(left).split("\\.");
        String[] b = normalizeVersion(right).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int av = i < a.length ? Integer.parseInt(a[i]) : 0;
            int bv = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (av != bv) {
                return av < bv ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Immutable snapshot of the version pair and link shown to the player.
     */
    static final class Result {
        final String currentVersion;
        final String latestVersion;
        final String downloadUrl;

        Result(String currentVersion, String latestVersion, String downloadUrl) {
            this.currentVersion = currentVersion;
            this.latestVersion = latestVersion;
            this.downloadUrl = downloadUrl;
        }
    }

    /**
     * Reports end of stream once the character budget is used up, so the parser never reads past
     * the limit.
     */
    private static final class LimitedReader extends Reader {
        private final Reader delegate;
        private int remaining;

        LimitedReader(Reader delegate, int limit) {
            this.delegate = delegate;
            this.remaining = limit;
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            // Each read is clamped to the remaining budget; only positive counts reduce it, so -1
            // or 0 from the delegate leaves it unchanged.
            int read = delegate.read(buffer, offset, Math.min(length, remaining));
            if (read > 0) {
                remaining -= read;
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            // Closing the wrapper also closes the wrapped reader.
            delegate.close();
        }
    }
}
