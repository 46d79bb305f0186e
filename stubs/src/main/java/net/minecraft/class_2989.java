// Stand-in for Minecraft's advancement loader: reads data/<namespace>/advancement/<path>.json from the classpath.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class class_2989 {
    public class_8779 method_12896(class_2960 id) {
        InputStream in = class_2989.class.getClassLoader()
                .getResourceAsStream("data/" + id.namespace() + "/advancement/" + id.path() + ".json");
        if (in == null) {
            return null;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // This requires display.title.translate, whereas Minecraft accepts any text title and
            // advancements with no display at all.
            String title = json.getAsJsonObject("display").getAsJsonObject("title").get("translate").getAsString();
            return new class_8779(id, class_2561.method_43471(title), json.getAsJsonObject("criteria").keySet());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
