/*
 * Grants advancements when a loaded entity of one type has an owner of a player type: one on each
 * such load, and a second when that owner reaches eight loads within four seconds. Per-owner
 * timestamps sit in a static map shared by all calls.
 */
package com.example.forcedmulticore;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1541;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8779;

final class TntAdvancementTracker {
    private static final long WINDOW_MS = 4_000L;
    private static final int CHAIN_COUNT = 8;
    /**
     * Each deque holds load times in milliseconds, oldest first.
     */
    private static final Map<UUID, ArrayDeque<Long>> IGNITIONS = new HashMap<>();

    private TntAdvancementTracker() {}

    static void onEntityLoad(class_1297 entity, class_3218 world) {
        if (!(entity instanceof class_1541 tnt)) {
            return;
        }
        class_1309 owner = tnt.method_6970();
        if (!(owner instanceof class_3222 player)) {
            return;
        }
        grant(player, "oh_my_pc");
        long now = System.currentTimeMillis();
        ArrayDeque<Long> recent = IGNITIONS.computeIfAbsent(player.method_5667(), ignored -> new ArrayDeque<>());
        // The deque is in time order, so trimming stops at the first timestamp still in the
        // window; with loads at 0 and 3000 and now at 4500, only 0 is dropped.
        while (!recent.isEmpty() && now - recent.peekFirst() > WINDOW_MS) {
            recent.removeFirst();
        }
        recent.addLast(now);
        if (recent.size() >= CHAIN_COUNT) {
            grant(player, "oh_no");
            // Clearing makes the next grant need eight fresh loads, not just a ninth.
            recent.clear();
        }
    }

    private static void grant(class_3222 player, String path) {
        class_8779 advancement = player.method_5682().method_3851()
                .method_12896(class_2960.method_60655(MultiCoreHelperFabric.MOD_ID, path));
        // An id with no matching advancement grants nothing.
        if (advancement != null) {
            player.method_14236().method_12878(advancement, "ignited");
        }
    }
}
