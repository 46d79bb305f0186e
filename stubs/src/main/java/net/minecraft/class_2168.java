// Stand-in for Minecraft's server command source: a player with a permission level.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final class_3222 player;
    private final int permissionLevel;

    public class_2168(class_3222 player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored here, whereas Minecraft also relays such feedback to other
        // operators.
        player.method_7353(feedback.get(), false);
    }

    public MinecraftServer method_9211() {
        return player.method_5682();
    }
}
