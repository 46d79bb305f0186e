/*
 * Client entry point: starts the update check for version 1.0.4 on game version 1.21.8 with loader
 * "Fabric", registers an F8 key binding that toggles the flag read through isF3InfoEnabled, and on
 * each client tick updates that flag and posts any pending update notice in chat. It also
 * registers the client command "multicorecpu clientstatus", which prints the shared status lines
 * plus a multiplayer note.
 */
package com.example.forcedmulticore;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

public final class MultiCoreHelperFabricClient implements ClientModInitializer {
    private static final String VERSION = "1.0.4";
    /**
     * Static and written only from the tick callback; other code reads it through isF3InfoEnabled.
     */
    private static boolean showF3Info;

    public static boolean isF3InfoEnabled() {
        return showF3Info;
    }

    @Override
    public void onInitializeClient() {
        ClientUpdateChecker updateChecker = new ClientUpdateChecker(VERSION, "1.21.8", "Fabric");
        updateChecker.start();

        class_304 toggleKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.forcedmulticore.toggle_debug",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F8,
                "key.categories.forcedmulticore"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Each true result flips the flag, so two presses handled in one tick cancel out.
            while (toggleKey.method_1436()) {
                showF3Info = !showF3Info;
            }
            // poll is skipped while field_1724 is null, so the one-time result is not used up
            // before there is a field_1724 to show it to.
            ClientUpdateChecker.Result update = client.field_1724 == null ? null : updateChecker.poll();
            if (update != null) {
                // Translated message with current and latest versions as arguments, with the
                // download link appended as literal text.
                client.field_1724.method_7353(class_2561.method_43469("message.forcedmulticore.update_available",
                        update.currentVersion, update.latestVersion)
                        .method_10852(class_2561.method_43470(" " + update.downloadUrl)), false);
            }
        });
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommandManager.literal("multicorecpu")
                        .then(ClientCommandManager.literal("clientstatus")
                                .executes(context -> {
                                    for (String line : MultiCoreHelperFabric.statusLines()) {
                                        context.getSource().sendFeedback(class_2561.method_43470(line));
                                    }
                                    context.getSource().sendFeedback(class_2561.method_43470("[MultiCore Helper] Multiplayer note: /multicorecpu status, entities, and cleanup require the server to install this mod."));
                                    // Returning 1 reports the command as successful.
                                    return 1;
                                }))));
    }
}
