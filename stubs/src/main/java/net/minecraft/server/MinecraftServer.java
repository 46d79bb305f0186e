// Stand-in for Minecraft's integrated server: its worlds and advancements.
package net.minecraft.server;

import java.util.List;

import net.minecraft.class_2989;
import net.minecraft.class_3218;

public class MinecraftServer {
    private final List<class_3218> worlds;
    private final class_2989 advancements = new class_2989();

    /**
     * Worlds are handed in and fixed here, whereas the game's server creates its own worlds while
     * loading.
     */
    public MinecraftServer(class_3218... worlds) {
        this.worlds = List.of(worlds);
    }

    public Iterable<class_3218> method_3738() {
        return worlds;
    }

    public class_2989 method_3851() {
        return advancements;
    }
}
