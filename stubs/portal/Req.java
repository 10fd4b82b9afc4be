// Stand-in for the portal server, which cannot be had here: one request (normalised path, params, uploads, session).
package portal;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Req {
    public final String method, path;
    public JsonObject user;
    public PortalServer server;
    String sessionId;
    final Map<String, String> vars = new HashMap<>();
    private final Map<String, String> query = new HashMap<>(), form = new HashMap<>(), parts = new HashMap<>(), cookies = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileNames = new HashMap<>();

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase();
        path = normalise(ex.getRequestURI().getRawPath());
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), query);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) parseMultipart(body, type);
        else if (body.length > 0) parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
        List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String h : cookieHeaders) {
                for (String c : h.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }
    }

    /** "/m//jobs/search" and "/jobs/search/" both become "/jobs/search/". */
    static String normalise(String raw) {
        String p = raw == null ? "/" : raw;
        if (p.equals("/m") || p.startsWith("/m/")) p = p.substring(2);
        p = ("/" + p + "/").replaceAll("/{2,}", "/");
        return p;
    }

    public String var(String name) {
        return vars.get(name);
    }

    public String param(String name) {
        if (query.containsKey(name)) return query.get(name);
        if (form.containsKey(name)) return form.get(name);
        return parts.get(name);
    }

    public byte[] file(String name) {
        return files.get(name);
    }

    public String fileName(String name) {
        return fileNames.get(name);
    }

    public String cookie(String name) {
        return cookies.get(name);
    }

    /** The app's user-prefs cookie says "... lang {} ar" when the Arabic UI is on. */
    public boolean arabic() {
        String prefs = cookie("user-prefs");
        return prefs != null && prefs.replace("\"", "").trim().endsWith(" ar");
    }

    private static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException bad) {
                into.putIfAbsent(k, v);
            }
        }
    }

    private void parseMultipart(byte[] body, String type) {
        String boundary = null;
        for (String piece : type.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) boundary = piece.substring(9).replace("\"", "");
        }
        String all = new String(body, StandardCharsets.ISO_8859_1); // 1 char per byte, so indexes are byte offsets
        if (boundary == null) return;
        String delim = "--" + boundary;
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start)) break;
            start = all.indexOf("\r\n", start) + 2;
            int next = all.indexOf("\r\n" + delim, start);
            if (start < 2 || next < 0) break;
            int headEnd = all.indexOf("\r\n\r\n", start);
            if (headEnd < 0 || headEnd > next) break;
            String head = all.substring(start, headEnd);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            String name = headerAttr(head, "name"), fileName = headerAttr(head, "filename");
            if (name != null) {
                if (fileName != null) {
                    files.put(name, content);
                    fileNames.put(name, new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                } else {
                    parts.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    private static String headerAttr(String head, String attr) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + attr + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }
}
