// Stand-in for the portal server, which cannot be had here: a small HTTP server on 127.0.0.1 that keeps its
// data in memory (seeded from seed.json and seed-employer.json) and computes every answer from that data.
package portal;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class PortalServer {
    public final State state;
    private final HttpServer http;
    private final List<Object[]> routes = new ArrayList<>(); // {method, String[] segments, needsSession, Handler}
    private final Map<String, Integer> sessions = new HashMap<>();

    private PortalServer(int port) throws IOException {
        state = new State("seed.json", "seed-employer.json");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal-stand-in");
            t.setDaemon(true);
            return t;
        }));
    }

    public static PortalServer start(int port) throws IOException {
        PortalServer s = new PortalServer(port);
        s.route("GET", "/img/{name}/", false, r -> {
            byte[] stored = s.state.images.get(r.var("name"));
            return Reply.bytes(stored != null ? "image/jpeg" : "image/png", stored != null ? stored : png(r.var("name")));
        });
        SeekerApi.register(s);
        EmployerApi.register(s);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/m/";
    }

    /** Absolute URL of an image served by /img/ ("" for an empty name). */
    public String imageUrl(String name) {
        return name == null || name.isEmpty() ? "" : "http://127.0.0.1:" + port() + "/img/" + name;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PortalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    public void route(String method, String pattern, boolean needsSession, Handler h) {
        routes.add(new Object[]{method, Req.normalise(pattern).split("/"), needsSession, h});
    }

    /** Starts a session for `user`: the reply gets the sessionid cookie. */
    public Reply signIn(Reply reply, JsonObject user) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, user.get("id").getAsInt());
        return reply.header("Set-Cookie", "sessionid=" + id + "; Path=/");
    }

    /** Ends the request's session (if any): the reply clears the cookie. */
    public Reply signOut(Req r, Reply reply) {
        if (r.sessionId != null) sessions.remove(r.sessionId);
        return reply.header("Set-Cookie", "sessionid=; Path=/; Max-Age=0");
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            r.server = this;
            synchronized (state) {
                reply = handle(r);
            }
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply handle(Req r) {
        String sid = r.cookie("sessionid");
        if (sid != null && sessions.containsKey(sid)) {
            r.sessionId = sid;
            r.user = state.userById(sessions.get(sid));
        }
        String[] segs = r.path.split("/");
        boolean pathKnown = false;
        for (Object[] route : routes) {
            String[] pat = (String[]) route[1];
            if (pat.length != segs.length) continue;
            Map<String, String> vars = new HashMap<>();
            boolean ok = true;
            for (int i = 0; i < pat.length && ok; i++) {
                if (pat[i].startsWith("{") && pat[i].endsWith("}")) vars.put(pat[i].substring(1, pat[i].length() - 1), URLDecoder.decode(segs[i], StandardCharsets.UTF_8));
                else ok = pat[i].equals(segs[i]);
            }
            if (!ok) continue;
            pathKnown = true;
            if (!route[0].equals("*") && !route[0].equals(r.method)) continue;
            if ((Boolean) route[2] && r.user == null) return Reply.error(401, "login required");
            r.vars.clear();
            r.vars.putAll(vars);
            try {
                return ((Handler) route[3]).handle(r);
            } catch (IllegalArgumentException | IllegalStateException | ClassCastException | IndexOutOfBoundsException | NullPointerException e) {
                return Reply.error(400, "bad request: " + e.getMessage()); // malformed input the request carried (Gson/number parsing)
            } catch (Exception e) {
                return Reply.error(500, String.valueOf(e));
            }
        }
        return pathKnown ? Reply.error(405, "method not allowed") : Reply.error(404, "not found: " + r.path);
    }

    /** A 24x24 PNG of one solid colour picked from the name. */
    static byte[] png(String name) {
        try {
            int size = 24, rgb = (name.hashCode() & 0x7f7f7f) | 0x404040;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8);
                    raw.write(rgb);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(raw.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
