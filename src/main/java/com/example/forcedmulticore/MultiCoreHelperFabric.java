/*
 * Server-side mod entry point that reads a properties config once, sizes a small background thread
 * pool, and hooks server ticks, entity loads and a multicorecpu command tree. At the end of each
 * tick it may count entities across all worlds to warn about or trim loose entities. At a separate
 * interval it copies a bounded set of entity snapshots on the server thread, splits them into
 * batches and hashes them on the pool. Results come back through CompletableFuture callbacks into
 * volatile fields and atomic counters, which statusLines, f3Lines and the commands read. An
 * AtomicBoolean stops a new analysis from starting while one is still in flight.
 */
package com.example.forcedmulticore;

import com.mojang.brigadier.CommandDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1542;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7157;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MultiCoreHelperFabric implements ModInitializer {
    public static final String MOD_ID = "forcedmulticore";

    /**
     * Read by statusLines, which prints "default" when either property is unset.
     */
    private static final String FORK_JOIN_PARALLELISM = "java.util.concurrent.ForkJoinPool.common.parallelism";
    private static final String NETTY_EVENT_LOOP_THREADS = "io.netty.eventLoopThreads";

    private static final Logger LOGGER = LoggerFactory.getLogger("MultiCore Helper");
    /**
     * Loaded during class initialization, so config edits take effect only after a restart; it
     * must stay declared below LOGGER because load() logs read failures through it.
     */
    private static final HelperConfig CONFIG = HelperConfig.load();
    /**
     * Checked once at class load by mod id; both flags only pick the label from compatibilityMode
     * and the status text.
     */
    private static final boolean SODIUM_LOADED = FabricLoader.getInstance().isModLoaded("sodium");
    private static final boolean LITHIUM_LOADED = FabricLoader.getInstance().isModLoaded("lithium");

    private static final class_2960 CPU_CORE_ID = class_2960.method_60655(MOD_ID, "cpu_core");
    /**
     * Registered during static initialization, before ITEM_GROUP, whose icon and entries refer to
     * it; the same CPU_CORE_ID is used both for the registration and for the class_5321 passed to
     * the item settings.
     */
    public static final class_1792 CPU_CORE = class_2378.method_10230(class_7923.field_41178, CPU_CORE_ID, new class_1792(new class_1792.class_1793()
            .method_63686(class_5321.method_29179(class_7924.field_41197, CPU_CORE_ID))));

    /**
     * Registered under forcedmulticore:main with its title taken from the key
     * "itemGroup.forcedmulticore"; its icon and only entry are CPU_CORE stacks.
     */
    public static final class_1761 ITEM_GROUP = class_2378.method_10230(class_7923.field_44687,
            class_2960.method_60655(MOD_ID, "main"),
            FabricItemGroup.builder()
                    .method_47321(class_2561.method_43471("itemGroup." + MOD_ID))
                    .method_47320(() -> new class_1799(CPU_CORE))
                    .method_47317((context, entries) -> entries.method_45421(CPU_CORE))
                    .method_47324());

    /**
     * Null until rebuildWorkerPool runs, which only happens when the config is enabled;
     * onEndServerTick and describeWorkerPool treat null as no pool.
     */
    private static volatile ExecutorService workerPool;
    private static volatile TuningReport lastReport = TuningReport.notApplied();
    /**
     * Replaced by the allOf completion callback, which may run off the server thread, and read by
     * command handlers, hence volatile.
     */
    private static volatile ParallelAnalysisResult lastAnalysisResult = ParallelAnalysisResult.empty();
    private static volatile EntityPressureReport lastEntityPressure = EntityPressureReport.empty();
    /**
     * Set on the server thread before batches are submitted and cleared in the completion
     * callback's finally block.
     */
    private static final AtomicBoolean analysisRunning = new AtomicBoolean(false);
    /**
     * Both job counters count batches; failed batches still count as completed, so the two match
     * once every callback has run.
     */
    private static final AtomicLong jobsSubmitted = new AtomicLong();
    private static final AtomicLong jobsCompleted = new AtomicLong();
    private static final AtomicLong snapshotsProcessed = new AtomicLong();
    private static final AtomicLong entitiesCleaned = new AtomicLong();
    /**
     * Wall time in nanoseconds from submission to merge of the latest analysis, shown in
     * milliseconds.
     */
    private static final AtomicLong lastAnalysisNanos = new AtomicLong();
    /**
     * Only touched from the end-of-tick callback, with no synchronization, so it relies on that
     * callback always running on one thread.
     */
    private static int serverTicks;

    @Override
    public void onInitialize() {
        // Tuning is computed before any listener is registered so the pool exists by the first
        // tick; when disabled, workerPool stays null and parallel analysis never runs.
        lastReport = applyTuning();
        if (lastReport.enabled) {
            rebuildWorkerPool(lastReport.workerThreads);
        }

        CommandRegistrationCallback.EVENT.register(this::registerCommands);
        ServerTickEvents.END_SERVER_TICK.register(this::onEndServerTick);
        ServerEntityEvents.ENTITY_LOAD.register(TntAdvancementTracker::onEntityLoad);

        LOGGER.info("[MultiCore Helper] {}", lastReport.toLogLine());
        LOGGER.info("[MultiCore Helper] Compatibility: Sodium={}, Lithium={}, mode={}",
                SODIUM_LOADED ? "detected" : "not detected",
                LITHIUM_LOADED ? "detected" : "not detected",
                compatibilityMode());
    }

    /**
     * Computes the worker count without touching JVM properties. The automatic size is half the
     * logical CPUs limited to 1..4, e.g. 8 CPUs give 4, 2 CPUs give 1, 16 give 4. A positive
     * workerThreads setting replaces it, and the result is clamped to 1..min(4, maxWorkerThreads),
     * so workerThreads=6 yields 4, and maxWorkerThreads=0 still yields 1 because clamp applies the
     * minimum last.
     */
    private static TuningReport applyTuning() {
        int detectedProcessors = Math.max(1, Runtime.getRuntime().availableProcessors());
        if (!CONFIG.enabled) {
            return new TuningReport(false, detectedProcessors, 0, "disabled in config");
        }

        int automaticThreads = Math.max(1, Math.min(4, detectedProcessors / 2));
        int workerThreads = CONFIG.workerThreads > 0 ? CONFIG.workerThreads : automaticThreads;
        workerThreads = clamp(workerThreads, 1, Math.min(4, CONFIG.maxWorkerThreads));

        return new TuningReport(
                true,
                detectedProcessors,
                workerThreads,
                "safe mode; adaptive workers 1-" + workerThreads + "; global ForkJoin/Netty tuning disabled");
    }

    /**
     * Synchronized so two rebuilds cannot both pick up the same old pool. The new executor starts
     * with one core thread and grows past its core size only when its 64-slot queue is full;
     * CallerRunsPolicy then runs a rejected batch on the submitting thread instead of throwing.
     * The new pool is published before the old one is shut down, and shutdownNow interrupts any
     * batches still running in the old one.
     */
    private static synchronized void rebuildWorkerPool(int workerThreads) {
        ExecutorService oldPool = workerPool;
        ThreadPoolExecutor newPool = new ThreadPoolExecutor(
                1,
                workerThreads,
                30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(64),
                new NamedThreadFactory(),
                new ThreadPoolExecutor.CallerRunsPolicy());
        // Lets idle core threads exit after 30 seconds too, so the pool can drop to zero threads
        // between analyses.
        newPool.allowCoreThreadTimeOut(true);
        workerPool = newPool;

        if (oldPool != null) {
            oldPool.shutdownNow();
        }
    }

    /**
     * Writes the system property only when overriding is requested or the current value is null or
     * blank, e.g. an existing "8" is kept unless overrideExisting is true; both outcomes are
     * logged at debug level.
     */
    private static void setPropertyIfAllowed(String key, String value, boolean overrideExisting) {
        String currentValue = System.getProperty(key);
        if (overrideExisting || currentValue == null || currentValue.trim().isEmpty()) {
            System.setProperty(key, value);
            LOGGER.debug("[MultiCore Helper] Set {}={}", key, value);
        } else {
            LOGGER.debug("[MultiCore Helper] Kept existing {}={}", key, currentValue);
        }
    }

    /**
     * Builds /multicorecpu with status, entities and cleanup; only cleanup carries a requirement,
     * source.method_9259(2), so status and entities are open to any source the root node accepts.
     */
    private void registerCommands(CommandDispatcher<class_2168> dispatcher,
                                  class_7157 registryAccess,
                                  class_2170.class_5364 environment) {
        dispatcher.register(class_2170.method_9247("multicorecpu")
                .then(class_2170.method_9247("status").executes(context -> sendStatus(context.getSource())))
                .then(class_2170.method_9247("entities").executes(context -> sendEntityStatus(context.getSource())))
                .then(class_2170.method_9247("cleanup")
                        .requires(source -> source.method_9259(2))
                        .executes(context -> cleanupLooseEntities(context.getSource()))));
    }

    /**
     * Sends each line from statusLines as a separate message and returns 1 as the command result.
     */
    private static int sendStatus(class_2168 source) {
        for (String line : statusLines()) {
            source.method_9226(() -> class_2561.method_43470(line), false);
        }
        return 1;
    }

    /**
     * Two independent schedules share serverTicks: the entity pressure check every
     * entityPressureIntervalTicks and the parallel analysis every analysisIntervalTicks. With both
     * defaults at 100 they fire on the same tick, pressure first. Both intervals must be nonzero,
     * because the modulo throws ArithmeticException otherwise.
     */
    private void onEndServerTick(MinecraftServer server) {
        serverTicks += 1;

        if (CONFIG.entityPressureGuard && serverTicks % CONFIG.entityPressureIntervalTicks == 0) {
            EntityPressureReport pressure = inspectEntityPressure(server);
            lastEntityPressure = pressure;
            // The warning and emergency thresholds are checked separately, so at 5000 entities
            // with defaults the warning is logged and, if auto cleanup is enabled, cleanup also
            // runs.
            if (pressure.totalEntities >= CONFIG.entityWarningThreshold) {
                LOGGER.warn("[MultiCore Helper] Entity pressure: {}", pressure.toHumanLine());
            }
            if (CONFIG.autoCleanupLooseEntities && pressure.totalEntities >= CONFIG.entityEmergencyThreshold) {
                // Capped at maxAutoCleanupPerPass per check, e.g. 512 loose entities every 100
                // ticks with defaults, so a larger backlog shrinks over several checks.
                int cleaned = cleanupLooseEntities(server, CONFIG.maxAutoCleanupPerPass);
                if (cleaned > 0) {
                    entitiesCleaned.addAndGet(cleaned);
                    LOGGER.warn("[MultiCore Helper] Auto-cleaned {} loose item/xp entities because entity pressure reached {}",
                            cleaned, pressure.totalEntities);
                }
            }
        }

        if (!CONFIG.parallelEntityAnalysis || serverTicks % CONFIG.analysisIntervalTicks != 0) {
            return;
        }

        ExecutorService pool = workerPool;
        // Skips this cycle rather than queueing a second analysis while the previous merge hasn't
        // run; the flag is read and set here on the tick thread.
        if (pool == null || analysisRunning.get()) {
            return;
        }

        // Entities are copied into immutable snapshots here on the server thread, so workers never
        // read live entity state.
        List<EntitySnapshot> snapshots = captureEntitySnapshots(server, CONFIG.maxEntitiesPerAnalysis);
        if (snapshots.isEmpty()) {
            return;
        }

        // Set only after the empty-capture early return, so that path needs no callback to clear
        // it.
        analysisRunning.set(true);
        long startNanos = System.nanoTime();

        // E.g. 600 snapshots with batch size 256 give three batches of 256, 256 and 88; a
        // configured size below 1 becomes 1.
        List<List<EntitySnapshot>> batches = partition(snapshots, Math.max(1, CONFIG.entityBatchSize));
        // Core size is raised before submission so the new batches can start threads right away
        // instead of queueing behind a single core thread.
        adaptWorkerCount(pool, batches.size());

        List<CompletableFuture<PartialAnalysisResult>> futures = new ArrayList<>();
        for (List<EntitySnapshot> batch : batches) {
            jobsSubmitted.incrementAndGet();
            // whenComplete returns a new future with the same outcome; its callback counts the job
            // and logs any exception without replacing the result.
            futures.add(CompletableFuture.supplyAsync(() -> analyzeBatch(batch), pool)
                    .whenComplete((result, throwable) -> {
                        jobsCompleted.incrementAndGet();
                        if (throwable != null) {
                            LOGGER.warn("[MultiCore Helper] Worker task failed", throwable);
                        }
                    }));
        }

        // allOf completes once every batch has finished, normally or not, so this callback always
        // runs and the merge sees only finished futures. It runs on whichever thread finishes the
        // last batch, or right here if all are already done.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .whenComplete((ignored, throwable) -> {
                    try {
                        ParallelAnalysisResult merged = ParallelAnalysisResult.merge(futures);
                        lastAnalysisResult = merged;
                        // Counts only entities from batches that succeeded, since merge skips
                        // failed ones.
                        snapshotsProcessed.addAndGet(merged.entityCount);
                        lastAnalysisNanos.set(System.nanoTime() - startNanos);
                    } finally {
                        // Cleared in finally so an exception during the merge cannot block every
                        // later analysis.
                        analysisRunning.set(false);
                    }
                });
    }

    /**
     * Rescans on demand instead of showing the cached tick result, and stores the result so
     * statusLines shows the fresh count.
     */
    private static int sendEntityStatus(class_2168 source) {
        MinecraftServer server = source.method_9211();
        lastEntityPressure = inspectEntityPressure(server);
        source.method_9226(() -> class_2561.method_43470("[MultiCore Helper] " + lastEntityPressure.toHumanLine()), false);
        source.method_9226(() -> class_2561.method_43470("[MultiCore Helper] cleanedLooseEntities="
                + entitiesCleaned.get()
                + ", autoCleanup="
                + CONFIG.autoCleanupLooseEntities), false);
        return 1;
    }

    /**
     * Removes up to manualCleanupLimit loose entities (2048 by default), adds them to the shared
     * counter, then rescans so the reply shows the count after removal. Returns the number removed
     * as the command result, which is 0 when nothing matched.
     */
    private static int cleanupLooseEntities(class_2168 source) {
        int cleaned = cleanupLooseEntities(source.method_9211(), CONFIG.manualCleanupLimit);
        entitiesCleaned.addAndGet(cleaned);
        lastEntityPressure = inspectEntityPressure(source.method_9211());
        source.method_9226(() -> class_2561.method_43470("[MultiCore Helper] Cleaned " + cleaned + " loose item/xp entities."), true);
        source.method_9226(() -> class_2561.method_43470("[MultiCore Helper] " + lastEntityPressure.toHumanLine()), false);
        return cleaned;
    }

    /**
     * Walks every entity in every world once, counting the total, loose entities and occurrences
     * per registry id string. AtomicInteger serves only as a mutable holder inside the lambdas,
     * not for threading.
     */
    private static EntityPressureReport inspectEntityPressure(MinecraftServer server) {
        Map<String, Integer> countsByType = new HashMap<>();
        AtomicInteger totalEntities = new AtomicInteger();
        AtomicInteger looseEntities = new AtomicInteger();

        server.method_3738().forEach(world -> world.method_27909().forEach(entity -> {
            totalEntities.incrementAndGet();
            if (isLooseEntity(entity)) {
                looseEntities.incrementAndGet();
            }
            String typeName = class_7923.field_41177.method_10221(entity.method_5864()).toString();
            countsByType.merge(typeName, 1, Integer::sum);
        }));

        // Keep only the five most common entity types
        List<Map.Entry<String, Integer>> topTypes = new ArrayList<>(countsByType.entrySet());
        // Sorted by count, descending; the sort is stable, so ties keep HashMap iteration order,
        // which is unspecified.
        topTypes.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()));
        if (topTypes.size() > 5) {
            // Copies the first five into a fresh list so the report holds no view into the longer
            // one; e.g. seven types keep the five largest.
            topTypes = new ArrayList<>(topTypes.subList(0, 5));
        }

        return new EntityPressureReport(totalEntities.get(), looseEntities.get(), topTypes);
    }

    /**
     * Calls method_31472 on loose entities until maxToRemove is reached; later entities are still
     * visited but skipped. A maxToRemove of 0 or less removes nothing.
     */
    private static int cleanupLooseEntities(MinecraftServer server, int maxToRemove) {
        AtomicInteger removed = new AtomicInteger();
        server.method_3738().forEach(world -> world.method_27909().forEach(entity -> {
            if (removed.get() >= maxToRemove || !isLooseEntity(entity)) {
                return;
            }
            entity.method_31472();
            removed.incrementAndGet();
        }));
        return removed.get();
    }

    // Dropped items and experience orbs
    private static boolean isLooseEntity(class_1297 entity) {
        // Uses instanceof, so subclasses of class_1542 and class_1303 match too.
        return entity instanceof class_1542 || entity instanceof class_1303;
    }

    /**
     * Keeps the first maxEntities entities in world iteration order; later entities are visited
     * but not recorded. Each snapshot stores the UUID, the registry id string and three
     * coordinates as x, y and z.
     */
    private static List<EntitySnapshot> captureEntitySnapshots(MinecraftServer server, int maxEntities) {
        List<EntitySnapshot> snapshots = new ArrayList<>();
        server.method_3738().forEach(world -> world.method_27909().forEach(entity -> {
            if (snapshots.size() >= maxEntities) {
                return;
            }
            snapshots.add(new EntitySnapshot(
                    entity.method_5667(),
                    class_7923.field_41177.method_10221(entity.method_5864()).toString(),
                    entity.method_23317(),
                    entity.method_23318(),
                    entity.method_23321()));
        }));
        return snapshots;
    }

    /**
     * Returns subList views of snapshots, not copies, so snapshots must not change structurally
     * while batches are in use; nothing adds to it after capture.
     */
    private static List<List<EntitySnapshot>> partition(List<EntitySnapshot> snapshots, int batchSize) {
        List<List<EntitySnapshot>> batches = new ArrayList<>();
        for (int index = 0; index < snapshots.size(); index += batchSize) {
            batches.add(snapshots.subList(index, Math.min(snapshots.size(), index + batchSize)));
        }
        return batches;
    }

    /**
     * Sums each entity's distance from the origin and folds both UUID halves and the type-name
     * hash into idScore. Because the hash is added after the XORs, idScore depends on entity order
     * within the batch. E.g. one entity at (3, 4, 0) adds 5.0 to distanceScore.
     */
    private static PartialAnalysisResult analyzeBatch(List<EntitySnapshot> batch) {
        int count = 0;
        double distanceScore = 0.0D;
        long idScore = 0L;

        for (EntitySnapshot snapshot : batch) {
            count += 1;
            distanceScore += Math.sqrt(snapshot.x * snapshot.x + snapshot.y * snapshot.y + snapshot.z * snapshot.z);
            idScore ^= snapshot.uuid.getMostSignificantBits();
            idScore ^= snapshot.uuid.getLeastSignificantBits();
            idScore += snapshot.typeName.hashCode();
        }

        return new PartialAnalysisResult(count, distanceScore, idScore);
    }

    /**
     * Reads cached state only and triggers no scan, so the pressure values come from the last tick
     * check or command.
     */
    public static List<String> statusLines() {
        List<String> lines = new ArrayList<>();
        lines.add("[MultiCore Helper] " + lastReport.toHumanLine());
        lines.add("[MultiCore Helper] Compatibility: Sodium="
                + (SODIUM_LOADED ? "detected" : "not detected")
                + ", Lithium="
                + (LITHIUM_LOADED ? "detected" : "not detected")
                + ", mode="
                + compatibilityMode());
        lines.add("[MultiCore Helper] ForkJoin parallelism="
                + System.getProperty(FORK_JOIN_PARALLELISM, "default")
                + ", Netty eventLoopThreads="
                + System.getProperty(NETTY_EVENT_LOOP_THREADS, "default"));
        lines.add("[MultiCore Helper] workerPool=" + describeWorkerPool()
                + ", jobsSubmitted=" + jobsSubmitted.get()
                + ", jobsCompleted=" + jobsCompleted.get()
                + ", snapshotsProcessed=" + snapshotsProcessed.get());
        lines.add("[MultiCore Helper] lastParallelResult=" + lastAnalysisResult.toHumanLine()
                + ", lastTimeMs=" + String.format(Locale.ROOT, "%.3f", lastAnalysisNanos.get() / 1_000_000.0D));
        lines.add("[MultiCore Helper] entityPressure=" + lastEntityPressure.toHumanLine()
                + ", cleaned=" + entitiesCleaned.get());
        return lines;
    }

    /**
     * Compact two-line summary; jobs shows completed over submitted, and the time uses two
     * decimals.
     */
    public static List<String> f3Lines() {
        List<String> lines = new ArrayList<>();
        lines.add("MultiCore Helper SAFE | logical CPU=" + Runtime.getRuntime().availableProcessors());
        lines.add(describeWorkerPool()
                + " | jobs=" + jobsCompleted.get() + "/" + jobsSubmitted.get()
                + " | last=" + String.format(Locale.ROOT, "%.2fms", lastAnalysisNanos.get() / 1_000_000.0D));
        return lines;
    }

    /**
     * For a ThreadPoolExecutor, reports current threads over the maximum, the core size set by
     * adaptWorkerCount as target, active threads and queued batches; "not started" means no pool
     * was built.
     */
    private static String describeWorkerPool() {
        ExecutorService pool = workerPool;
        if (pool instanceof ThreadPoolExecutor threadPool) {
            return "adaptive=" + threadPool.getPoolSize()
                    + "/" + threadPool.getMaximumPoolSize()
                    + ", target=" + threadPool.getCorePoolSize()
                    + ", active=" + threadPool.getActiveCount()
                    + ", queued=" + threadPool.getQueue().size();
        }
        return pool == null ? "not started" : "running";
    }

    // Roughly one core worker per two batches, capped at the pool maximum
    private static void adaptWorkerCount(ExecutorService pool, int batchCount) {
        if (pool instanceof ThreadPoolExecutor threadPool) {
            // (batchCount + 1) / 2 rounds up: 8 batches give 4, 5 give 3, 1 gives 1. Clamping to
            // the maximum keeps setCorePoolSize from exceeding it, which ThreadPoolExecutor
            // rejects with IllegalArgumentException.
            int desiredWorkers = clamp((batchCount + 1) / 2, 1, threadPool.getMaximumPoolSize());
            if (threadPool.getCorePoolSize() != desiredWorkers) {
                threadPool.setCorePoolSize(desiredWorkers);
            }
        }
    }

    /**
     * Either mod id being present switches the label; within this class it affects only log and
     * status text.
     */
    private static String compatibilityMode() {
        if (!SODIUM_LOADED && !LITHIUM_LOADED) {
            return "normal";
        }
        return "cooperative assist";
    }

    /**
     * Applies max last, so when max is below min the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Immutable config values read once; each field falls back to its default when its key is
     * missing or cannot be parsed.
     */
    private static final class HelperConfig {
        private final boolean enabled;
        private final int workerThreads;
        private final int reserveThreadsForSystem;
        private final int maxWorkerThreads;
        private final boolean tuneForkJoinPool;
        private final boolean tuneNettyThreads;
        private final boolean overrideExistingProperties;
        private final boolean preWarmCommonPool;
        private final boolean parallelEntityAnalysis;
        private final int analysisIntervalTicks;
        private final int maxEntitiesPerAnalysis;
        private final int entityBatchSize;
        private final boolean entityPressureGuard;
        private final int entityPressureIntervalTicks;
        private final int entityWarningThreshold;
        private final int entityEmergencyThreshold;
        private final boolean autoCleanupLooseEntities;
        private final int maxAutoCleanupPerPass;
        private final int manualCleanupLimit;

        private HelperConfig(Properties properties) {
            this.enabled = getBoolean(properties, "enabled", true);
            this.workerThreads = getInt(properties, "workerThreads", 0);
            this.reserveThreadsForSystem = getInt(properties, "reserveThreadsForSystem", 2);
            this.maxWorkerThreads = getInt(properties, "maxWorkerThreads", 4);
            this.tuneForkJoinPool = getBoolean(properties, "tuneForkJoinPool", false);
            this.tuneNettyThreads = getBoolean(properties, "tuneNettyThreads", false);
            this.overrideExistingProperties = getBoolean(properties, "overrideExistingProperties", false);
            this.preWarmCommonPool = getBoolean(properties, "preWarmCommonPool", false);
            this.parallelEntityAnalysis = getBoolean(properties, "parallelEntityAnalysis", true);
            this.analysisIntervalTicks = getInt(properties, "analysisIntervalTicks", 100);
            this.maxEntitiesPerAnalysis = getInt(properties, "maxEntitiesPerAnalysis", 2048);
            this.entityBatchSize = getInt(properties, "entityBatchSize", 256);
            this.entityPressureGuard = getBoolean(properties, "entityPressureGuard", true);
            this.entityPressureIntervalTicks = getInt(properties, "entityPressureIntervalTicks", 100);
            this.entityWarningThreshold = getInt(properties, "entityWarningThreshold", 2500);
            this.entityEmergencyThreshold = getInt(properties, "entityEmergencyThreshold", 5000);
            this.autoCleanupLooseEntities = getBoolean(properties, "autoCleanupLooseEntities", false);
            this.maxAutoCleanupPerPass = getInt(properties, "maxAutoCleanupPerPass", 512);
            this.manualCleanupLimit = getInt(properties, "manualCleanupLimit", 2048);
        }

        /**
         * Reads config/multicore-helper.properties under user.dir, or under the current directory
         * when that property is absent. A missing file leaves the Properties empty so every
         * default applies; a read error is logged and construction continues.
         */
        private static HelperConfig load() {
            Properties properties = new Properties();
            File file = new File(new File(System.getProperty("user.dir", "."), "config"), "multicore-helper.properties");
            if (file.isFile()) {
                try (FileInputStream input = new FileInputStream(file)) {
                    properties.load(input);
                } catch (IOException e) {
                    LOGGER.warn("[MultiCore Helper] Could not read {}", file, e);
                }
            }
            return new HelperConfig(properties);
        }

        /**
         * Boolean.parseBoolean accepts only "true", ignoring case, so values such as "yes" or "1"
         * read as false even where the default is true.
         */
        private static boolean getBoolean(Properties properties, String key, boolean defaultValue) {
            return Boolean.parseBoolean(properties.getProperty(key, Boolean.toString(defaultValue)));
        }

        /**
         * A malformed value, including one with trailing spaces, which Properties keeps, falls
         * back to the default instead of failing startup; zero and negative numbers are accepted
         * as they are.
         */
        private static int getInt(Properties properties, String key, int defaultValue) {
            try {
                return Integer.parseInt(properties.getProperty(key, Integer.toString(defaultValue)));
            } catch (NumberFormatException ignored) {
                return defaultValue;
            }
        }
    }

    /**
     * Result of applyTuning; workerThreads is 0 whenever tuning is off.
     */
    private static final class TuningReport {
        private final boolean enabled;
        private final int detectedProcessors;
        private final int workerThreads;
        private final String detail;

        private TuningReport(boolean enabled, int detectedProcessors, int workerThreads, String detail) {
            this.enabled = enabled;
            this.detectedProcessors = detectedProcessors;
            this.workerThreads = workerThreads;
            this.detail = detail;
        }

        private static TuningReport notApplied() {
            // Placeholder used until onInitialize replaces it.
            return new TuningReport(false, Math.max(1, Runtime.getRuntime().availableProcessors()), 0, "not applied yet");
        }

        private String toLogLine() {
            return String.format(Locale.ROOT,
                    "enabled=%s, detectedProcessors=%d, workerThreads=%d, detail=%s",
                    enabled,
                    detectedProcessors,
                    workerThreads,
                    detail);
        }

        private String toHumanLine() {
            if (!enabled) {
                return String.format(Locale.ROOT,
                        "disabled, detected CPU threads: %d, detail: %s",
                        detectedProcessors,
                        detail);
            }
            return String.format(Locale.ROOT,
                    "enabled, detected CPU threads: %d, requested worker threads: %d, detail: %s",
                    detectedProcessors,
                    workerThreads,
                    detail);
        }
    }

    /**
     * Result of one entity scan; topTypes holds at most five entries sorted by count.
     */
    private static final class EntityPressureReport {
        private final int totalEntities;
        private final int looseEntities;
        private final List<Map.Entry<String, Integer>> topTypes;

        private EntityPressureReport(int totalEntities, int looseEntities, List<Map.Entry<String, Integer>> topTypes) {
            this.totalEntities = totalEntities;
            this.looseEntities = looseEntities;
            this.topTypes = topTypes;
        }

        private static EntityPressureReport empty() {
            return new EntityPressureReport(0, 0, new ArrayList<>());
        }

        private String toHumanLine() {
            return "total=" + totalEntities
                    + ", looseItemsOrXp=" + looseEntities
                    + ", topTypes=" + formatTopTypes();
        }

        private String formatTopTypes() {
            // Both empty() and a scan that finds no entities print "none".
            if (topTypes.isEmpty()) {
                return "none";
            }

            List<String> parts = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : topTypes) {
                parts.add(entry.getKey() + "=" + entry.getValue());
            }
            return String.join(", ", parts);
        }
    }

    /**
     * Merged outcome of one analysis run: entity count, summed distance and XOR checksum.
     */
    private static final class ParallelAnalysisResult {
        private final int entityCount;
        private final double distanceScore;
        private final long idScore;

        private ParallelAnalysisResult(int entityCount, double distanceScore, long idScore) {
            this.entityCount = entityCount;
            this.distanceScore = distanceScore;
            this.idScore = idScore;
        }

        private static ParallelAnalysisResult empty() {
            return new ParallelAnalysisResult(0, 0.0D, 0L);
        }

        // Failed or cancelled batches are skipped
        private static ParallelAnalysisResult merge(List<CompletableFuture<PartialAnalysisResult>> futures) {
            int entityCount = 0;
            double distanceScore = 0.0D;
            long idScore = 0L;

            for (CompletableFuture<PartialAnalysisResult> future : futures) {
                if (future.isCompletedExceptionally() || future.isCancelled()) {
                    continue;
                }
                // join cannot block here, since the callback runs only after allOf saw every
                // future complete.
                PartialAnalysisResult partial = future.join();
                entityCount += partial.entityCount();
                distanceScore += partial.distanceScore();
                // Partial checksums are combined with XOR, which is order-independent, so the
                // merged checksum is the same whatever order the batches finish in.
                idScore ^= partial.idScore();
            }

            return new ParallelAnalysisResult(entityCount, distanceScore, idScore);
        }

        /**
         * The checksum is printed unsigned, so a negative long shows as a large positive number.
         */
        private String toHumanLine() {
            return "entities=" + entityCount
                    + ", distanceScore=" + String.format(Locale.ROOT, "%.2f", distanceScore)
                    + ", checksum=" + Long.toUnsignedString(idScore);
        }
    }

    /**
     * Per-batch totals returned by analyzeBatch.
     */
    private record PartialAnalysisResult(int entityCount, double distanceScore, long idScore) {
    }

    /**
     * Immutable per-entity copy handed to worker threads.
     */
    private record EntitySnapshot(UUID uuid, String typeName, double x, double y, double z) {
    }

    /**
     * Each rebuilt pool gets a new factory, so thread numbering restarts at 1.
     */
    private static final class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger index = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "MultiCoreHelper-Worker-" + index.incrementAndGet());
            // Daemon threads don't keep the JVM alive at shutdown.
            thread.setDaemon(true);
            // One step below normal priority, floored at the minimum.
            thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
            return thread;
        }
    }
}
