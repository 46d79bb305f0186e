/*
 * Launches the game through Game and checks the mod's client-side lines: the F8 key switching its
 * F3 screen lines, and the clientstatus command's compatibility and multiplayer notes.
 */
package com.example.forcedmulticore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClientJobsTest {
    @Test
    void f8TogglesTheModsLinesOnTheF3Screen() throws Exception {
        // Three F3 screens are shown around two F8 presses. Java appears on each screen, but the
        // mod's line and its jobs line appear exactly once, so the first press switches them on
        // and the second switches them off.
        String output = new Game("f3").play("f3", "key F8", "f3", "key F8", "f3");
        assertEquals(3, Game.count(output, "Java: "), output);
        assertEquals(1, Game.count(output, "MultiCore Helper SAFE | logical CPU=" + Runtime.getRuntime().availableProcessors()), output);
        assertEquals(1, Game.count(output, " | jobs=0/0 | last=0.00ms"), output);
    }

    @Test
    void clientStatusPrintsTheStatusAndTheMultiplayerNote() throws Exception {
        String output = new Game("client-status").play("/multicorecpu clientstatus");
        assertTrue(output.contains("[MultiCore Helper] Compatibility: Sodium=not detected, Lithium=not detected, mode=normal"), output);
        assertTrue(output.contains("[MultiCore Helper] Multiplayer note: /multicorecpu status, entities, and cleanup require the server to install this mod."), output);
    }
}
