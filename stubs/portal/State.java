// Stand-in for the portal server, which cannot be had here: its in-memory data, seeded from seed*.json.
package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class State {
    public final JsonObject data = new JsonObject();
    /** Uploaded pictures by image name, served by /img/<name>. */
    public final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    State(String... seedFiles) throws IOException {
        for (String f : seedFiles) {
            String text = read(f);
            if (text == null) continue;
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                data.add(e.getKey(), e.getValue());
            }
        }
    }

    /** Seed file from the classpath (portal/<name>), else from -Dportal.seed.dir, else stubs/portal/ under the working dir. */
    private static String read(String name) throws IOException {
        try (InputStream in = State.class.getResourceAsStream("/portal/" + name)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path p = Path.of(System.getProperty("portal.seed.dir", "stubs/portal"), name);
        return Files.exists(p) ? Files.readString(p) : null;
    }

    public JsonArray list(String key) {
        if (!data.has(key) || !data.get(key).isJsonArray()) data.add(key, new JsonArray());
        return data.getAsJsonArray(key);
    }

    /** Next free id for `key`: 1 + the largest int found under that key anywhere in the data, then counting up. */
    public synchronized int nextId(String key) {
        Integer last = counters.get(key);
        int next = last != null ? last + 1 : maxUnder(data, key) + 1;
        counters.put(key, next);
        return next;
    }

    private static int maxUnder(JsonElement e, String key) {
        int max = 0;
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) max = Math.max(max, maxUnder(c, key));
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                if (c.getKey().equals(key) && c.getValue().isJsonPrimitive()) max = Math.max(max, asInt(c.getValue().getAsJsonPrimitive()));
                else max = Math.max(max, maxUnder(c.getValue(), key));
            }
        }
        return max;
    }

    private static int asInt(JsonPrimitive p) {
        try {
            return p.isNumber() ? p.getAsInt() : Integer.parseInt(p.getAsString().trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public JsonObject userById(int id) {
        for (JsonElement u : list("users")) {
            if (u.getAsJsonObject().get("id").getAsInt() == id) return u.getAsJsonObject();
        }
        return null;
    }
}
