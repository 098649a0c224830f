// Part of the stand-in host (stubs/, see README): what it reads of fabric.mod.json.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public record ModMetadata(JsonObject json) {

    public static ModMetadata read() throws IOException {
        var in = ClassLoader.getSystemResourceAsStream("fabric.mod.json");
        if (in == null) throw new IOException("No fabric.mod.json on the class path");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new ModMetadata(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    public List<String> mixins() { return strings(json.getAsJsonArray("mixins")); }

    /** The class names of one kind of entrypoint. */
    public List<String> entrypoints(String kind) {
        JsonObject entrypoints = json.getAsJsonObject("entrypoints");
        return entrypoints == null || !entrypoints.has(kind) ? List.of() : strings(entrypoints.getAsJsonArray(kind));
    }

    private static List<String> strings(Iterable<JsonElement> array) {
        List<String> values = new ArrayList<>();
        // Only string entries are read; the object form Fabric Loader also accepts for entrypoints
        // and mixins makes getAsString throw here.
        if (array != null) for (JsonElement e : array) values.add(e.getAsString());
        return values;
    }
}
