// Backend replacement: the app's own backend on the JDK's HTTP server, bound to
// 127.0.0.1. POST or GET /<action> with a form body, multipart for user.setPicture, a session
// cookie, and GET /image/<id>/<px> answering an uploaded picture as it came, else a plain
// PNG. Run alone: main [port], default 8089.
package io.cynodex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {
    private static final String TAG = "BackendServer";
    public static final int PORT = 8089;
    private static final String COOKIE = "sid";
    private static final int[] COLOURS = {0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC, 0xF06292, 0xA1887F};

    public final Data data;
    /** The paths answered (actions and images), in order, for tests that count requests. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final Actions actions;
    private final HttpServer http;

    private BackendServer(Data data, int port) throws IOException {
        this.data = data;
        this.actions = new Actions(data);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Loads the seed (stubs/server/seed.json) and serves it; port 0 picks a free one. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(Data.load("stubs/server/seed.json"), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.err.println(TAG + ": listening on http://127.0.0.1:" + server.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        long t0 = System.currentTimeMillis();
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        String type = "application/json; charset=utf-8";
        int code = 200;
        byte[] body;
        try {
            synchronized (data) {
                calls.add(path);
                if (path.startsWith("image/")) {
                    String[] parts = path.split("/");
                    int id = parts.length > 1 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : 0;
                    int px = parts.length > 2 && parts[2].matches("\\d+") ? Integer.parseInt(parts[2]) : 0;
                    if (id == 0)
                        throw new Actions.Fail(404, "No image");
                    body = data.pictures.get(id);
                    type = body != null ? "image/jpeg" : "image/png";
                    if (body == null)
                        body = png(px <= 0 ? 200 : Math.min(px, 600), COLOURS[id % COLOURS.length]);
                } else if (path.startsWith("images/")) {
                    int colour = COLOURS[Math.abs(path.hashCode() % COLOURS.length)];
                    type = path.endsWith(".svg") ? "image/svg+xml" : "image/png";
                    body = path.endsWith(".svg") ? String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\">"
                            + "<circle cx=\"24\" cy=\"24\" r=\"20\" fill=\"#%06x\"/></svg>", colour).getBytes(StandardCharsets.UTF_8)
                            : png(64, colour);
                } else {
                    Actions.Req r = parse(ex);
                    String sid = cookie(ex);
                    Integer uid = sid == null ? null : data.sessions.get(sid);
                    r.user = uid == null ? null : data.user(uid);
                    Map<String, Object> res = actions.run(path, r);
                    if (r.newSession != null)
                        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + r.newSession + "; Path=/; HttpOnly");
                    body = Data.OUT.toJson(res).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Actions.Fail f) {
            code = f.code;
            body = error(f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = error("Server error: " + e);
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
        System.err.println(TAG + ": " + ex.getRequestMethod() + " /" + path + " " + code + " " + (System.currentTimeMillis() - t0) + "ms");
    }

    private static byte[] error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "error");
        m.put("error", message);
        return Data.OUT.toJson(m).getBytes(StandardCharsets.UTF_8);
    }

    private static String cookie(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList()))
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE))
                    return kv[1];
            }
        return null;
    }

    /** The query and the body: form-encoded whatever the Content-Type, or multipart. */
    private static Actions.Req parse(HttpExchange ex) throws IOException {
        Actions.Req r = new Actions.Req();
        byte[] body = ex.getRequestBody().readAllBytes();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        form(r, ex.getRequestURI().getRawQuery());
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (contentType != null && contentType.startsWith("multipart/form-data") && boundary.find())
            multipart(r, body, boundary.group(1));
        else
            form(r, new String(body, StandardCharsets.UTF_8));
        return r;
    }

    private static void form(Actions.Req r, String s) {
        if (s == null || s.isEmpty())
            return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            r.params.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
        }
    }

    /** Some values come unencoded: a broken escape leaves the text as sent. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void multipart(Actions.Req r, byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find())
                continue;
            String content = part.substring(h + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, h).contains("filename="))
                r.files.put(m.group(1), bytes);
            else
                r.params.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    /** A square PNG of one colour. */
    static byte[] png(int size, int rgb) throws IOException {
        byte[] row = new byte[1 + size * 3];
        for (int x = 0; x < size; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++)
                z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
