// Stand-in for Minecraft's server player; chat sent to the player prints on the console.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1309 {
    public final String name;
    private final MinecraftServer server;
    private final class_2985 advancements = new class_2985(this);

    public class_3222(class_1299 type, class_3218 world, MinecraftServer server, String name) {
        super(type, world, 0.0D, 64.0D, 0.0D);
        this.server = server;
        this.name = name;
    }

    public MinecraftServer method_5682() {
        return server;
    }

    public class_2985 method_14236() {
        return advancements;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        // overlay is ignored here, whereas Minecraft shows overlay messages in the action bar
        // rather than chat.
        System.out.println(message.getString());
    }
}
