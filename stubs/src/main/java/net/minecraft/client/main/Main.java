// Stand-in game: a console singleplayer Minecraft 1.21.8 that loads Fabric mods from the classpath as Fabric Loader would.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1303;
import net.minecraft.class_1541;
import net.minecraft.class_1542;
import net.minecraft.class_1761;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_340;
import net.minecraft.class_7157;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class Main {
    private final class_3218 world = new class_3218();
    private final MinecraftServer server = new MinecraftServer(world);
    private final class_3222 player = new class_3222(entityType("minecraft:player"), world, server, "Player");
    private final class_310 client = new class_310();
    private final CommandDispatcher<class_2168> serverCommands = new CommandDispatcher<>();
    private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();
    private final FabricClientCommandSource clientSource = message -> player.method_7353(message, false);
    private final List<Injection> debugHudInjections = new ArrayList<>();
    private int permissionLevel;

    public static void main(String[] args) throws Exception {
        new Main().run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    private void run(BufferedReader input) throws Exception {
        List<JsonObject> mods = FabricLoader.getInstance().getMods();
        for (JsonObject mod : mods) {
            JsonElement language = readJson("assets/" + mod.get("id").getAsString() + "/lang/en_us.json");
            if (language != null) {
                // Only each mod's own assets/<id>/lang/en_us.json is read, whereas Minecraft loads
                // every namespace's language files from all resource packs.
                language.getAsJsonObject().entrySet().forEach(entry -> class_2561.LANGUAGE.put(entry.getKey(), entry.getValue().getAsString()));
            }
        }
        for (JsonObject mod : mods) {
            for (JsonElement config : arrayOrEmpty(mod, "mixins")) {
                // Each entry must be a config path string, whereas Fabric also accepts objects
                // with config and environment fields.
                JsonObject mixins = readJson(config.getAsString()).getAsJsonObject();
                for (String side : List.of("mixins", "client")) {
                    for (JsonElement name : arrayOrEmpty(mixins, side)) {
                        applyMixin(mixins.get("package").getAsString() + "." + name.getAsString());
                    }
                }
            }
        }
        for (String entrypoint : List.of("main", "client")) {
            for (JsonObject mod : mods) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                for (JsonElement name : entrypoints == null ? List.<JsonElement>of() : arrayOrEmpty(entrypoints, entrypoint)) {
                    // Each entry must be a class-name string, whereas Fabric also accepts objects
                    // with value and adapter fields, and Class::member references.
                    Object instance = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                    if (instance instanceof ModInitializer initializer) {
                        initializer.onInitialize();
                    } else {
                        ((ClientModInitializer) instance).onInitializeClient();
                    }
                }
            }
        }
        CommandRegistrationCallback.EVENT.fire(listener -> listener.register(serverCommands, new class_7157(), class_2170.class_5364.INTEGRATED));
        ClientCommandRegistrationCallback.EVENT.fire(listener -> listener.register(clientCommands, new class_7157()));
        world.spawn(player);
        client.field_1724 = player;
        System.out.println(player.name + " joined the game");

        for (String line = input.readLine(); line != null; line = input.readLine()) {
            handle(line.trim());
        }
    }

    private void handle(String line) throws Exception {
        String[] words = line.split("\\s+");
        int count = words.length > 1 && words[1].matches("\\d+") ? Integer.parseInt(words[1]) : 1;
        switch (words[0]) {
            case "op" -> permissionLevel = 4;
            case "deop" -> permissionLevel = 0;
            case "summon" -> summon(words);
            case "ignite" -> {
                for (int i = 0; i < count; i++) {
                    world.spawn(new class_1541(entityType("minecraft:tnt"), world, 0.0D, 64.0D, 0.0D, player));
                }
            }
            case "tick" -> tick(count);
            case "key" -> {
                int keyCode = 289 + Integer.parseInt(words[1].substring(1)); // GLFW's F1 is 290
                KeyBindingHelper.KEY_BINDINGS.forEach(keyBinding -> keyBinding.press(keyCode));
                tick(1);
            }
            case "f3" -> {
                List<String> lines = new class_340().method_1839();
                for (Injection injection : debugHudInjections) {
                    // cancellable is always false, whatever the @Inject declares, so a handler
                    // that calls setReturnValue throws where Mixin with cancellable = true would
                    // allow it.
                    injection.handler().invoke(injection.mixin(), new CallbackInfoReturnable<>("method_1839", false, lines));
                }
                lines.forEach(System.out::println);
            }
            case "creative" -> {
                for (class_1761 group : class_7923.field_44687.values().values()) {
                    List<String> items = new ArrayList<>();
                    group.entries().collect(player, item -> items.add(item.getName().getString()));
                    System.out.println(group.name().getString() + " [" + group.icon().get().item().getName().getString() + "]: "
                            + String.join(", ", items));
                }
            }
            default -> {
                if (line.startsWith("/")) {
                    command(line.substring(1));
                } else if (!line.isEmpty()) {
                    System.out.println("Unknown console line: " + line);
                }
            }
        }
    }

    private void command(String command) {
        try {
            clientCommands.execute(command, clientSource);
        } catch (IllegalArgumentException unknownToClient) {
            try {
                serverCommands.execute(command, new class_2168(player, permissionLevel));
            } catch (IllegalArgumentException unknown) {
                System.out.println(unknown.getMessage());
            }
        }
    }

    // summon <entity type id> [count] [x y z]
    private void summon(String[] words) {
        String id = words[1].contains(":") ? words[1] : "minecraft:" + words[1];
        int count = words.length > 2 ? Integer.parseInt(words[2]) : 1;
        double[] at = words.length > 5 ? Arrays.stream(words, 3, 6).mapToDouble(Double::parseDouble).toArray() : new double[] {0.0D, 64.0D, 0.0D};
        class_1299 type = entityType(id);
        for (int i = 0; i < count; i++) {
            world.spawn(switch (id) {
                case "minecraft:item" -> new class_1542(type, world, at[0], at[1], at[2]);
                case "minecraft:experience_orb" -> new class_1303(type, world, at[0], at[1], at[2]);
                case "minecraft:tnt" -> new class_1541(type, world, at[0], at[1], at[2], null);
                default -> new class_1297(type, world, at[0], at[1], at[2]);
            });
        }
    }

    // 20 ticks a second
    private void tick(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            long start = System.nanoTime();
            ServerTickEvents.END_SERVER_TICK.fire(listener -> listener.onEndTick(server));
            ClientTickEvents.END_CLIENT_TICK.fire(listener -> listener.onEndTick(client));
            Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - start) / 1_000_000L));
        }
    }

    private static class_1299 entityType(String id) {
        String[] parts = id.split(":", 2);
        class_2960 key = class_2960.method_60655(parts[0], parts[1]);
        class_1299 type = class_7923.field_41177.values().get(key);
        // An unknown id gets a new type registered on the fly, whereas Minecraft rejects unknown
        // entity ids.
        return type != null ? type : class_2378.method_10230(class_7923.field_41177, key, new class_1299());
    }

    // As Mixin would: each @Inject(method = "method_1839", at = @At("RETURN")) of a mixin into class_340 runs on the returned list
    private void applyMixin(String className) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        boolean targetsDebugHud = false;
        for (AnnotationNode annotation : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
            if (annotation.desc.equals(Type.getDescriptor(Mixin.class))) {
                // Only the classes in the @Mixin value are checked; targets given as strings are
                // ignored, though Mixin accepts them.
                targetsDebugHud |= ((List<?>) annotation.values.get(annotation.values.indexOf("value") + 1)).contains(Type.getType(class_340.class));
            }
        }
        // Mixins aimed at any other class are read and then dropped, whereas Mixin would apply
        // them to their targets.
        if (!targetsDebugHud) {
            return;
        }
        Class<?> mixin = Class.forName(className);
        Object instance = null;
        for (Method method : mixin.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            // Only the first @At is checked, whereas Mixin injects at each one listed.
            if (inject != null && Arrays.asList(inject.method()).contains("method_1839") && inject.at()[0].value().equals("RETURN")) {
                method.setAccessible(true);
                // All handlers of a mixin share one instance of a generated subclass, so this is
                // never a class_340, as it would be under Mixin.
                instance = instance != null ? instance : emptySubclass(mixin).getDeclaredConstructor().newInstance();
                debugHudInjections.add(new Injection(instance, method));
            }
        }
    }

    private static Class<?> emptySubclass(Class<?> abstractClass) throws Exception {
        String superName = Type.getInternalName(abstractClass);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, superName + "$Applied", null, superName, null);
        MethodVisitor constructor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        constructor.visitCode();
        constructor.visitVarInsn(Opcodes.ALOAD, 0);
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        constructor.visitInsn(Opcodes.RETURN);
        constructor.visitMaxs(0, 0);
        constructor.visitEnd();
        writer.visitEnd();
        return MethodHandles.privateLookupIn(abstractClass, MethodHandles.lookup()).defineClass(writer.toByteArray());
    }

    private static Iterable<JsonElement> arrayOrEmpty(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonArray(key) : List.of();
    }

    private static JsonElement readJson(String resource) throws Exception {
        InputStream in = Main.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private record Injection(Object mixin, Method handler) {
    }
}
