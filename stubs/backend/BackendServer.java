/*
 * Replacement for the app's backend (Urls.host): one small HTTP server on this machine. It answers
 * client/desk/app.do?method=... as {"error": ..., "result": ...}, stores uploads, and serves the info
 * pages and the device config JSON. Each part of the API installs its methods here.
 * Start: see README (java -cp target/classes:... backend.BackendServer, -Dbackend.port=8085 by default).
 */
package backend;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer {

    /** One API method: gets the request's parameters, returns the "result" or throws its error text. */
    public interface Method {
        Object call(Map<String, String> params) throws Failure;
    }

    /** An answer with this error text and no result. */
    public static class Failure extends Exception {
        public Failure(String error) {
            super(error);
        }
    }

    /** Serves one path that is not an API method. */
    public interface Page {
        void serve(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files) throws IOException;
    }

    private final HttpServer http;
    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, Page> pages = new HashMap<>();

    public BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
    }

    public void method(String name, Method method) {
        methods.put(name, method);
    }

    public void page(String path, Page page) {
        pages.put(path, page);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** This server's address as the app's Urls.host takes it. */
    public String host() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            readBody(exchange, params, files);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/client/desk/app.do")) {
                answer(exchange, params);
                return;
            }
            Page page = pages.get(path);
            if (page == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                page.serve(exchange, params, files);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answer(HttpExchange exchange, Map<String, String> params) throws IOException {
        JSONObject envelope = new JSONObject(true);
        Method method = methods.get(params.get("method"));
        if (method == null) {
            envelope.put("error", "unknown method " + params.get("method"));
        } else {
            try {
                envelope.put("error", null);
                envelope.put("result", method.call(params));
            } catch (Failure f) {
                envelope.put("error", f.getMessage());
            }
        }
        System.out.println("backend: " + params.get("method") + " -> " + envelope.toJSONString());
        sendJson(exchange, envelope.toJSONString());
    }

    public static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseQuery(String raw, Map<String, String> params) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static void readBody(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files)
            throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0 || type == null) {
            return;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String value = part.substring(split + 4, part.length() - 2);
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) {
                    continue;
                }
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=")) {
                    files.put(name.group(1), bytes);
                } else {
                    params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A server with every part of the API installed, not yet started. */
    public static BackendServer create(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        Accounts accounts = new Accounts(server);
        Records records = new Records(server, accounts);
        new DeviceConfig(server);
        new Uploads(server, accounts);
        new Assessment(server, accounts, records);
        new DeskRecords(server, accounts, records);
        new TaobaoSignIn(server);
        new Feedback(server, accounts);
        return server;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = create(Integer.getInteger("backend.port", 8085));
        server.start();
        System.out.println("backend listening on " + server.host());
    }
}
