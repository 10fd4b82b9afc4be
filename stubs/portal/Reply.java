// Stand-in for the portal server, which cannot be had here: one answer (status, type, body, extra headers).
package portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply json(JsonElement body) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply text(String body) {
        String type = body.trim().startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
        return new Reply(200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply error(int status, String errorMessage) {
        JsonObject o = new JsonObject();
        o.addProperty("errorMessage", errorMessage);
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply status(int status) {
        return new Reply(status, null, new byte[0]);
    }

    public static Reply redirect(String location) {
        return status(302).header("Location", location);
    }

    public static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    /** Adds a response header (e.g. Set-Cookie); returns this. */
    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
