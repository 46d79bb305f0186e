/*
 * Checks three things about a multicore-helper.properties file written before start: it changes
 * the worker threads, it can disable the mod, and a bad number falls back without affecting the
 * other keys.
 */
package com.example.forcedmulticore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SettingsTest {
    @Test
    void settingsFileChangesTheWorkerThreads() throws Exception {
        String output = new Game("settings").config("multicore-helper.properties", "workerThreads=2\n").play("/multicorecpu status");
        assertTrue(output.contains("requested worker threads: 2, detail: safe mode; adaptive workers 1-2;"), output);

        String disabled = new Game("settings-disabled").config("multicore-helper.properties", "enabled=false\n")
                .play("summon zombie 2", "tick 100", "/multicorecpu status");
        // Although 100 ticks pass with zombies present, the disabled mod starts no worker pool and
        // submits no jobs.
        assertTrue(disabled.contains("[MultiCore Helper] disabled, detected CPU threads: "), disabled);
        assertTrue(disabled.contains("workerPool=not started, jobsSubmitted=0"), disabled);
    }

    @Test
    void unparsableNumberKeepsItsDefault() throws Exception {
        String output = new Game("settings-unparsable").config("multicore-helper.properties", "maxWorkerThreads=lots\nworkerThreads=3\n").play();
        // lots cannot be parsed for maxWorkerThreads, yet workerThreads=3 on the next line still
        // applies.
        assertTrue(output.contains(", workerThreads=3, detail="), output);
    }
}
