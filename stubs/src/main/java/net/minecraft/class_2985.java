// Stand-in for Minecraft's player advancement tracker: grants criteria once and announces a completed advancement.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class class_2985 {
    private final class_3222 player;
    private final Map<class_2960, Set<String>> granted = new HashMap<>();

    class_2985(class_3222 player) {
        this.player = player;
    }

    public boolean method_12878(class_8779 advancement, String criterion) {
        Set<String> done = granted.computeIfAbsent(advancement.id(), id -> new HashSet<>());
        if (!advancement.criteria().contains(criterion) || !done.add(criterion)) {
            return false;
        }
        if (done.containsAll(advancement.criteria())) {
            // Completion is always announced, and only to this player, whereas Minecraft
            // broadcasts it when announce_to_chat is set.
            player.method_7353(class_2561.method_43470(player.name + " has made the advancement ["
                    + advancement.title().getString() + "]"), false);
        }
        return true;
    }
}
