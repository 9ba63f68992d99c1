package jp.co.zennoro.cafesnap.stubapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A replacement for the app's HTTP API server, NOT the real one. It is written only from what the
 * app sends and what its parsers read, for running the app against it in
 * tests. State lives in memory and starts from the seed file stubapi/seed.json on the classpath;
 * every reply is computed from that state and the request.
 *
 * Layout: this class binds 127.0.0.1, parses requests (query, url-encoded form, multipart), routes
 * "/v2/..." to the handlers in Users, Posts and Stores, serves images under "/images/..." and a
 * minimal HTML page for any other path (the web pages the app opens). State holds the data and
 * builds the JSON shapes the parsers read.
 */
public class ApiServer {

    /** Page size of every paged list. */
    static final int PAGE = 10;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    interface Handler {
        Object handle(Req r);
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    /** Turned into a non-2xx reply {"message": ...}. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();
    final State state;

    private ApiServer(HttpServer server) {
        this.server = server;
        this.state = State.load("http://127.0.0.1:" + server.getAddress().getPort());
        Users.register(this);
        Posts.register(this);
        Stores.register(this);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serve);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static ApiServer start(int port) {
        try {
            ApiServer api = new ApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
            api.server.start();
            return api;
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind port " + port, e);
        }
    }

    public String apiBaseUrl() {
        return webBaseUrl() + "/v2";
    }

    public String webBaseUrl() {
        return state.base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    void get(String path, Handler h) {
        routes.add(new Route("GET", path, h));
    }

    void post(String path, Handler h) {
        routes.add(new Route("POST", path, h));
    }

    // ---------------------------------------------------------------------------------------
    // Dispatch

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/v2/")) {
                api(ex, path.substring(3));
            } else if (path.startsWith("/images/")) {
                State.Image img;
                synchronized (state) {
                    img = state.images.get(path);
                }
                if (img == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, img.type, img.data);
                }
            } else {
                String[] page;
                synchronized (state) {
                    page = Web.page(state, path);
                }
                int status = page[0].equals("410") ? 410 : page[0].equals("404") ? 404 : 200;
                send(ex, status, "text/html; charset=UTF-8", Web.html(page[1], page[2]).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, message("サーバーエラーが発生しました"));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        Req r = new Req(ex);
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (m.matches() && route.method.equals(ex.getRequestMethod())) {
                r.match = m;
                Object reply;
                try {
                    synchronized (state) {
                        reply = route.handler.handle(r);
                    }
                } catch (ApiError e) {
                    sendJson(ex, e.status, message(e.getMessage()));
                    return;
                }
                sendJson(ex, 200, reply);
                return;
            }
        }
        sendJson(ex, 404, message("指定されたAPIは存在しません"));
    }

    private static Map<String, Object> message(String text) {
        return J.o("message", text);
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    /** One uploaded file part. */
    static class Upload {
        final String filename;
        final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    /** Parameters from the query string and the body (form or multipart), plus the path groups. */
    static class Req {
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, Upload> files = new LinkedHashMap<>();
        Matcher match;

        Req(HttpExchange ex) throws IOException {
            parseUrlEncoded(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, boundary(type));
            } else if (body.length > 0) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            }
        }

        String path(int group) {
            return match.group(group);
        }

        int pathInt(int group) {
            return toInt(match.group(group), -1);
        }

        /** First value, or null when absent. */
        String str(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        /** Value trimmed, or null when absent, empty or "未選択" (an unselected spinner). */
        String opt(String key) {
            String v = str(key);
            return v == null || v.trim().isEmpty() || v.equals("未選択") ? null : v.trim();
        }

        int integer(String key, int fallback) {
            return toInt(str(key), fallback);
        }

        Double dbl(String key) {
            try {
                return opt(key) == null ? null : Double.valueOf(opt(key));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** Array values sent as key, key[] or key[0], key[1], ... (indexed keys in index order). */
        List<String> list(String key) {
            List<String> out = new ArrayList<>();
            if (params.containsKey(key)) out.addAll(params.get(key));
            if (params.containsKey(key + "[]")) out.addAll(params.get(key + "[]"));
            Pattern indexed = Pattern.compile(Pattern.quote(key) + "\\[(\\d+)\\]");
            TreeMap<Integer, String> byIndex = new TreeMap<>();
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                Matcher m = indexed.matcher(e.getKey());
                if (m.matches()) byIndex.put(Integer.parseInt(m.group(1)), e.getValue().get(0));
            }
            out.addAll(byIndex.values());
            return out;
        }

        private void add(String key, String value) {
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }

        private void parseUrlEncoded(String raw) throws IOException {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                add(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }

        private static String boundary(String contentType) {
            for (String p : contentType.split(";")) {
                p = p.trim();
                if (p.toLowerCase().startsWith("boundary=")) {
                    String b = p.substring(9);
                    return b.startsWith("\"") && b.endsWith("\"") ? b.substring(1, b.length() - 1) : b;
                }
            }
            throw new ApiError(400, "リクエストの形式が正しくありません");
        }

        /**
         * multipart/form-data: parts separated by CRLF "--" boundary; each part has headers, a
         * blank line and its content. Parts with a filename go to files, others to params (UTF-8).
         */
        private void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the boundary line
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0 || next < 0 || headerEnd > next) break;
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = new byte[next - (headerEnd + 4)];
                System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                String name = headerParam(headers, "name");
                String filename = headerParam(headers, "filename");
                if (name != null) {
                    if (filename != null) {
                        files.put(name, new Upload(filename, content));
                    } else {
                        add(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next + 2;
            }
        }

        private static String headerParam(String headers, String param) {
            Matcher m = Pattern.compile("(?i)[;\\s]" + param + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    static int toInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Identity and paging helpers shared by the handlers

    /** The user named by idKey whose token matches, else 401 with the text the app shows. */
    State.User auth(Req r, String idKey) {
        String id = r.str(idKey);
        String token = r.str("token");
        if (id == null || id.isEmpty() || token == null || token.isEmpty()) {
            throw new ApiError(401, "ログインが必要です。ログインしてからもう一度お試しください。");
        }
        State.User u = state.user(id);
        if (u == null || !token.equals(u.token)) {
            throw new ApiError(401, "ログイン情報を確認できませんでした。もう一度ログインしてください。");
        }
        return u;
    }

    /** The viewer of a GET (query loginUserID); null when absent, empty or unknown. */
    State.User viewer(Req r) {
        return state.user(r.str("loginUserID"));
    }

    /** 1-based page of a list: {"total": all.size(), "records": [...]}. */
    static <T> Map<String, Object> page(List<T> all, int page, Function<T, Object> shape) {
        int from = (Math.max(page, 1) - 1) * PAGE;
        List<Object> records = new ArrayList<>();
        for (int i = from; i < all.size() && i < from + PAGE; i++) records.add(shape.apply(all.get(i)));
        return J.o("total", all.size(), "records", records);
    }

    /**
     * Cursor page of a newest-first list (ids descending): the items whose id is below lastId
     * (exclusive cursor; no cursor = from the top). total is the full count of the list.
     */
    static <T extends State.Rec> Map<String, Object> after(List<T> newestFirst, int lastId, Function<T, Object> shape) {
        List<Object> records = new ArrayList<>();
        for (T t : newestFirst) {
            if (records.size() == PAGE) break;
            if (lastId <= 0 || t.id < lastId) records.add(shape.apply(t));
        }
        return J.o("total", newestFirst.size(), "records", records);
    }

    /**
     * after() for the lists that start at a tapped item (the app sends its id + 1): total counts
     * only the items from the cursor on, as those lists stop when they hold total.
     */
    static <T extends State.Rec> Map<String, Object> fromCursor(List<T> newestFirst, int lastId, Function<T, Object> shape) {
        newestFirst.removeIf(t -> lastId > 0 && t.id >= lastId);
        return after(newestFirst, lastId, shape);
    }

    /** Small JSON builders: ordered maps and lists, serialised by Gson (null values are left out). */
    static class J {
        static Map<String, Object> o(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
            return m;
        }

        static <T> List<Object> list(Iterable<T> items, Function<T, Object> shape) {
            List<Object> out = new ArrayList<>();
            for (T t : items) out.add(shape.apply(t));
            return out;
        }
    }
}
