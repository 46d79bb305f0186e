/*
 * Launches a fresh game for each case and matches its printed lines. The cases cover start-up
 * logging and mod detection, the creative tab, the /multicorecpu status, entities and cleanup
 * commands, the entity pressure guard, the parallel analysis counters and the TNT advancements.
 * Settings go in through multicore-helper.properties, and input lines such as summon, tick, op and
 * ignite change the world.
 */
package com.example.forcedmulticore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServerJobsTest {
    /**
     * Pressure is checked every 2 ticks with thresholds of 5 and 8. Auto-cleanup is on and removes
     * up to 3 entities per pass, and parallel analysis is off.
     */
    private static final String LOOSE_SETTINGS = "entityPressureIntervalTicks=2\nentityWarningThreshold=5\n"
            + "entityEmergencyThreshold=8\nautoCleanupLooseEntities=true\nmaxAutoCleanupPerPass=3\nparallelEntityAnalysis=false\n";

    @Test
    void startUpLogsTheWorkerCountAndTheCompatibilityMode() throws Exception {
        int processors = Runtime.getRuntime().availableProcessors();
        String normal = new Game("start-up").play();
        assertTrue(normal.contains("enabled=true, detectedProcessors=" + processors
                + ", workerThreads=" + Math.max(1, Math.min(4, processors / 2))), normal);
        assertTrue(normal.contains("Compatibility: Sodium=not detected, Lithium=not detected, mode=normal"), normal);

        // withMod adds a mod with the id sodium, which must switch the mode to cooperative assist.
        String withSodium = new Game("start-up-sodium").withMod("sodium").play();
        assertTrue(withSodium.contains("Compatibility: Sodium=detected, Lithium=not detected, mode=cooperative assist"), withSodium);
    }

    @Test
    void creativeTabHoldsTheCpuCore() throws Exception {
        String output = new Game("creative").play("creative");
        assertTrue(output.contains("MultiCore Helper [CPU Core]: CPU Core"), output);
    }

    @Test
    void statusShowsTuningPoolAndLastResults() throws Exception {
        String output = new Game("status").play("/multicorecpu status");
        assertTrue(output.contains("[MultiCore Helper] enabled, detected CPU threads: "), output);
        assertTrue(output.contains("[MultiCore Helper] ForkJoin parallelism=default, Netty eventLoopThreads=default"), output);
        assertTrue(output.contains(", jobsSubmitted=0, jobsCompleted=0, snapshotsProcessed=0"), output);
        assertTrue(output.contains("[MultiCore Helper] lastParallelResult=entities=0, distanceScore=0.00, checksum=0"), output);
        assertTrue(output.contains("[MultiCore Helper] entityPressure=total=0, looseItemsOrXp=0, topTypes=none, cleaned=0"), output);
    }

    @Test
    void entitiesCountsEveryEntityAndTheLooseOnes() throws Exception {
        String output = new Game("entities").play("summon item 3", "summon experience_orb 2", "summon zombie 4", "/multicorecpu entities");
        // The 9 summoned entities plus the player make 10. The 3 items and 2 orbs make 5 loose
        // ones. Types are listed by count, highest first.
        assertTrue(output.contains("[MultiCore Helper] total=10, looseItemsOrXp=5, topTypes=minecraft:zombie=4, "
                + "minecraft:item=3, minecraft:experience_orb=2, minecraft:player=1"), output);
        assertTrue(output.contains("[MultiCore Helper] cleanedLooseEntities=0, autoCleanup=false"), output);
    }

    @Test
    void entitiesListsOnlyTheFiveMostCommonTypes() throws Exception {
        String output = new Game("top-five").play("summon zombie 6", "summon cow 5", "summon pig 4", "summon sheep 3",
                "summon bat 2", "/multicorecpu entities");
        // 21 is 6+5+4+3+2 plus the player. The player comes sixth with 1 and is left out; the line
        // break right after bat=2 shows that the list ends there.
        assertTrue(output.contains("total=21, looseItemsOrXp=0, topTypes=minecraft:zombie=6, minecraft:cow=5, "
                + "minecraft:pig=4, minecraft:sheep=3, minecraft:bat=2\n"), output);
    }

    @Test
    void cleanupIsRefusedBeforeOpThenRemovesUpToTheLimit() throws Exception {
        String output = new Game("cleanup").config("multicore-helper.properties", "manualCleanupLimit=4\n")
                .play("summon item 3", "summon experience_orb 3", "summon zombie 2", "/multicorecpu cleanup", "op", "/multicorecpu cleanup");
        // Before op the cleanup command is unknown, and that happens once. After op it removes 4
        // of the 6 loose entities under manualCleanupLimit=4, leaving 9 - 4 = 5 entities with 2
        // loose.
        assertEquals(1, Game.count(output, "Unknown or incomplete command"), output);
        assertTrue(output.contains("[MultiCore Helper] Cleaned 4 loose item/xp entities."), output);
        assertTrue(output.contains("[MultiCore Helper] total=5, looseItemsOrXp=2, topTypes="), output);
    }

    @Test
    void pressureGuardWarnsAndAutoCleansAtItsThresholds() throws Exception {
        String output = new Game("pressure").config("multicore-helper.properties", LOOSE_SETTINGS)
                .play("summon zombie 3", "tick 2", "summon item 4", "tick 2", "/multicorecpu entities");
        // 3 zombies, 4 items and the player make 8. That warning appears once, 3 loose entities
        // (the per-pass cap) are auto-cleaned, and 5 entities remain with 1 loose.
        assertEquals(1, Game.count(output, "Entity pressure: total=8, looseItemsOrXp=4"), output);
        assertTrue(output.contains("Auto-cleaned 3 loose item/xp entities because entity pressure reached 8"), output);
        assertTrue(output.contains("[MultiCore Helper] total=5, looseItemsOrXp=1, topTypes="), output);
        assertTrue(output.contains("[MultiCore Helper] cleanedLooseEntities=3, autoCleanup=true"), output);
    }

    @Test
    void parallelAnalysisRunsBatchesOnTheWorkersAndStatusShowsTheMergedResult() throws Exception {
        String output = new Game("analysis")
                .config("multicore-helper.properties", "analysisIntervalTicks=5\nentityBatchSize=2\nmaxEntitiesPerAnalysis=5\n")
                .play("summon zombie 9", "tick 6", "/multicorecpu status");
        // The 10 entities are capped at 5 snapshots and cut into batches of 2, giving ceil(5 / 2)
        // = 3 jobs from the single run that 6 ticks allow at an interval of 5.
        assertTrue(output.contains("jobsSubmitted=3, jobsCompleted=3, snapshotsProcessed=5"), output);
        assertTrue(output.contains("lastParallelResult=entities=5, distanceScore=320.00, checksum="), output);
        // Status must not show a zero lastTimeMs after the run.
        assertFalse(output.contains("lastTimeMs=0.000"), output);

        String crowded = new Game("analysis-crowded")
                .config("multicore-helper.properties", "analysisIntervalTicks=5\nentityBatchSize=1\nworkerThreads=1\n")
                .play("summon zombie 99", "tick 12", "/multicorecpu status");
        // 12 ticks at an interval of 5 give two runs over 100 entities, with one entity per batch:
        // 2 × 100 = 200 jobs, all completed on one worker.
        assertTrue(crowded.contains("jobsSubmitted=200, jobsCompleted=200, snapshotsProcessed=200"), crowded);
    }

    @Test
    void lightingTntGrantsTheAdvancements() throws Exception {
        String output = new Game("tnt").play("ignite 8");
        assertEquals(1, Game.count(output, "Player has made the advancement [Oh My PC]"), output);
        assertEquals(1, Game.count(output, "Player has made the advancement [Oh No]"), output);
    }

    @Test
    void ohNoNeedsEightIgnitionsWithinFourSeconds() throws Exception {
        String fewer = new Game("tnt-seven").play("ignite 7");
        assertFalse(fewer.contains("[Oh No]"), fewer);

        // 82 ticks, just over four seconds at 20 ticks per second, separate the seventh and eighth
        // ignitions, so the eight never fall within one window.
        String spread = new Game("tnt-window").play("ignite 7", "tick 82", "ignite 1");
        assertFalse(spread.contains("[Oh No]"), spread);
    }
}
