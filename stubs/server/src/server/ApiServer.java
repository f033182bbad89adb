package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the OneDollar app's own API server: the HTTP side (REST API under /api/, images under /media/)
 * on 127.0.0.1:8765, with socket.io (SocketHub) on 127.0.0.1:8766. Start: server.ApiServer [seed.json path].
 * Requests may be form-urlencoded, multipart or JSON; answers are JSON (paged lists as {count,next,previous,results}).
 */
public class ApiServer {
    static final int API_PORT = 8765, SOCKET_PORT = 8766;
    static final String BASE = "http://localhost:" + API_PORT + "/api/";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** An answer that is not a success: HTTP status and {"detail": ...}. */
    static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    /** An HTML page answer. */
    static class Html {
        final String text;

        Html(String text) { this.text = text; }
    }

    static class Upload {
        final String filename;
        final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    /** One request: its path below /api/, query and body fields (from any of the three encodings), files and user. */
    static class Req {
        String method, path;
        final Map<String, String> query = new LinkedHashMap<>(), body = new HashMap<>();
        final Map<String, List<Upload>> files = new HashMap<>();
        Store.User user;
        String token;

        /** A body field, else a query parameter, else null. */
        String p(String key) {
            return body.containsKey(key) ? body.get(key) : query.get(key);
        }

        int i(String key, int otherwise) {
            try {
                return (int) Double.parseDouble(p(key).trim());
            } catch (RuntimeException e) {
                return otherwise;
            }
        }

        double d(String key, double otherwise) {
            try {
                return Double.parseDouble(p(key).trim());
            } catch (RuntimeException e) {
                return otherwise;
            }
        }

        Store.User me() {
            if (user == null) throw new ApiError(401, "Authentication credentials were not provided.");
            return user;
        }
    }

    interface Handler {
        Object run(Req r, Matcher m) throws Exception;
    }

    static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    final Store store;
    final List<Route> routes = new ArrayList<>();

    ApiServer(Store store) {
        this.store = store;
    }

    void on(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Store store = new Store(args.length > 0 ? args[0] : "stubs/server/seed.json");
        SocketHub hub = new SocketHub(store);
        hub.start();
        final ApiServer server = new ApiServer(store);
        new Api(store, hub).register(server);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", API_PORT), 50);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("OneDollar replacement server: API " + BASE + ", socket.io http://localhost:" + SOCKET_PORT + "/");
    }

    void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/media/")) {
                byte[] image = store.media.get(path.substring(7));
                if (image == null) throw new ApiError(404, "Not found.");
                send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", image);
                return;
            }
            if (!path.startsWith("/api/")) throw new ApiError(404, "Not found.");
            Req r = parse(ex, path.substring(5));
            Object answer = null;
            String route = r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
            synchronized (store) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                r.token = auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : null;
                r.user = r.token == null ? null : store.tokens.get(r.token);
                boolean found = false;
                for (Route rt : routes) {
                    Matcher m = rt.pattern.matcher(route);
                    if (m.matches()) {
                        found = true;
                        if (rt.method.equals(r.method)) {
                            answer = rt.handler.run(r, m);
                            break;
                        }
                    }
                }
                if (answer == null) throw new ApiError(found ? 405 : 404, found ? "Method not allowed." : "Not found.");
            }
            if (answer instanceof Html) {
                send(ex, 200, "text/html; charset=utf-8", ((Html) answer).text.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiError e) {
            sendQuietly(ex, e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            sendQuietly(ex, 500, String.valueOf(e));
        }
    }

    static void sendQuietly(HttpExchange ex, int status, String detail) {
        try {
            Map<String, String> body = new HashMap<>();
            body.put("detail", detail);
            send(ex, status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Req parse(HttpExchange ex, String path) throws Exception {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = path;
        parsePairs(ex.getRequestURI().getRawQuery(), "&", r.query);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (type.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
            if (m.find()) parseMultipart(body, m.group(1), r);
        } else if (type.contains("json") || text.startsWith("{")) {
            if (!text.isEmpty()) {
                for (Map.Entry<String, JsonElement> e : new JsonParser().parse(text).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    if (!v.isJsonNull()) r.body.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        } else {
            parsePairs(text, "&", r.body);
        }
        return r;
    }

    static void parsePairs(String text, String separator, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split(separator)) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    if (!r.files.containsKey(name.group(1))) r.files.put(name.group(1), new ArrayList<Upload>());
                    r.files.get(name.group(1)).add(new Upload(file.group(1), data));
                } else {
                    r.body.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A page of items: ?page (from 1) and ?page_size (or ?limit), next/previous as absolute urls, null at the ends. */
    static Map<String, Object> page(Req r, List<?> items, int defaultSize) {
        int size = Math.max(1, r.i("page_size", r.i("limit", defaultSize)));
        int page = Math.max(1, r.i("page", 1));
        int from = Math.min(items.size(), (page - 1) * size), to = Math.min(items.size(), from + size);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("count", items.size());
        out.put("next", to < items.size() ? pageUrl(r, page + 1, size) : null);
        out.put("previous", page > 1 ? pageUrl(r, page - 1, size) : null);
        out.put("results", new ArrayList<>(items.subList(from, to)));
        return out;
    }

    static String pageUrl(Req r, int page, int size) {
        StringBuilder url = new StringBuilder(BASE + r.path + "?");
        try {
            for (Map.Entry<String, String> e : r.query.entrySet()) {
                if (e.getKey().equals("page") || e.getKey().equals("page_size") || e.getKey().equals("limit")) continue;
                url.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return url.append("page=").append(page).append("&page_size=").append(size).toString();
    }

    /** A JSON object from key, value pairs, in that order. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) out.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return out;
    }

    static JsonObject copy(JsonObject o) {
        return new JsonParser().parse(o.toString()).getAsJsonObject();
    }
}
