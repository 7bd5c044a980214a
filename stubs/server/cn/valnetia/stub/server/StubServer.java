/*
 * Stand-in for the app's server: the real one (http://203.0.113.10:21001) can't be had, so this small
 * server answers the same paths on 127.0.0.1 with the {code, message, data} envelope the app's parsers
 * read. Start it with main() (prints its address) or in-process with start()/port()/stop(), and point
 * the app at it with the system property signature.server=http://127.0.0.1:<port>.
 * Arguments of main: [port (0 = any)] [data folder] [phone:password ...] (users to create).
 * Endpoints live in area classes (Accounts, Messages, CertificateAuthority, Documents, Pki, Ocr) that
 * register their routes here. Seed data (messages, app version and APK, documents, displacements, terms
 * page) is read at start from the seed folder: system property signature.server.seed, else
 * stubs/server/data under the working directory. What the server makes (CA key, PDFs, images) goes to
 * the data folder.
 */
package cn.valnetia.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {
    /** The app's client key and secret (util/RequestHeaders): requests signed otherwise are refused. */
    static final String APP_KEY = "YOUR_APP_KEY";
    static final String APP_SECRET = "YOUR_APP_SECRET";

    /** One endpoint: gets the request, returns the reply. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Routes answered without the app's signature headers (downloads, third-party hosts). */
    private final Map<String, Route> openRoutes = new ConcurrentHashMap<>();
    private final File dataDir;
    private final File seedDir;
    private final Accounts accounts;
    private final Messages messages;
    private final CertificateAuthority ca;
    private final Documents documents;
    private final Pki pki;
    private final Ocr ocr;
    private HttpServer server;

    public StubServer(File dataDir) {
        this.dataDir = dataDir;
        this.seedDir = new File(System.getProperty("signature.server.seed", "stubs/server/data"));
        dataDir.mkdirs();
        try {
            this.accounts = new Accounts(this);
            this.messages = new Messages(this);
            this.ca = new CertificateAuthority(this);
            this.documents = new Documents(this);
            this.pki = new Pki(this);
            this.ocr = new Ocr(this);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server could not start: " + e, e);
        }
    }

    public StubServer() throws IOException {
        this(Files.createTempDirectory("stub-server").toFile());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer stub = args.length > 1 ? new StubServer(new File(args[1])) : new StubServer();
        for (int i = 2; i < args.length; i++) {
            String[] user = args[i].split(":", 2);
            stub.accounts().addUser(user[0], user.length > 1 ? user[1] : "");
        }
        if (args.length <= 2) {
            stub.accounts().addUser("13800000000", "abc12345");
            System.out.println("seed user: 13800000000 / abc12345");
        }
        stub.start(port);
        System.out.println("stand-in server: http://127.0.0.1:" + stub.port()
                + "  (run the app with -D" + "signature.server=http://127.0.0.1:" + stub.port() + ")");
        System.out.println("PKI callbacks: " + stub.pki().loginCallbackUrl() + "  " + stub.pki().signatureCallbackUrl());
    }

    /**
     * Adds (or replaces) the endpoint for method + path, e.g. "POST /api/up/userprofile/token/valid".
     * A path ending in "/*" takes any one further segment (Request.tail()).
     */
    public void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    /** Like route, for requests the app sends without its signature headers. */
    public void openRoute(String method, String path, Route route) {
        openRoutes.put(method + " " + path, route);
    }

    public void start() throws IOException {
        start(0);
    }

    public void start(int port) throws IOException {
        dataDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public File dataDir() {
        return dataDir;
    }

    public File seedDir() {
        return seedDir;
    }

    /** http://127.0.0.1:port, the address the server answers on. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public Accounts accounts() {
        return accounts;
    }

    public Messages messages() {
        return messages;
    }

    public CertificateAuthority ca() {
        return ca;
    }

    public Documents documents() {
        return documents;
    }

    public Pki pki() {
        return pki;
    }

    public Ocr ocr() {
        return ocr;
    }

    /** A string member of a JSON body (numbers as their text), or null. */
    public static String str(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** An int member given as a number or a numeric string, else the default. */
    public static int num(JsonObject json, String key, int otherwise) {
        try {
            String value = str(json, key);
            return value == null ? otherwise : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** The page (1-based) of a list, pageSize at a time. */
    public static <T> java.util.List<T> page(java.util.List<T> all, int currentPage, int pageSize) {
        int from = Math.max(0, (currentPage - 1) * Math.max(1, pageSize));
        return from >= all.size() ? new java.util.ArrayList<>()
                : new java.util.ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(1, pageSize))));
    }

    private static String wildcard(String key) {
        int slash = key.lastIndexOf('/');
        return slash < 0 ? key : key.substring(0, slash) + "/*";
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            String key = request.method + " " + request.path;
            Route route = routes.containsKey(key) ? routes.get(key) : routes.get(wildcard(key));
            Route open = openRoutes.containsKey(key) ? openRoutes.get(key) : openRoutes.get(wildcard(key));
            if (open != null) {
                reply = open.handle(request);
            } else if (route == null) {
                reply = Reply.status(404, "no such endpoint: " + key);
            } else if (!request.signed()) {
                reply = Reply.fail(403, "签名校验失败");
            } else {
                reply = route.handle(request);
            }
        } catch (Exception e) {
            reply = Reply.status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** A received request: method, path, query, headers and body. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final byte[] body;
        private final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                body = out.toByteArray();
            }
        }

        /** The last path segment (the part a "/*" route takes). */
        public String tail() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** The address the client used for this server (Host header), e.g. http://127.0.0.1:8080. */
        public String origin() {
            String host = header("Host");
            return "http://" + (host == null ? "127.0.0.1" : host);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The Authorization header: the raw token, or null. */
        public String token() {
            return header("Authorization");
        }

        /** The body as a JSON object; an empty body is an empty object. */
        public JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return new JsonObject();
            }
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }

        /** The body as application/x-www-form-urlencoded fields. */
        public Map<String, String> form() throws IOException {
            Map<String, String> fields = new HashMap<>();
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            return fields;
        }

        /** app-sign must be the upper-case MD5 of app-timestamp + app-nonce + the app's secret. */
        boolean signed() throws Exception {
            String timestamp = header("app-timestamp");
            String nonce = header("app-nonce");
            String sign = header("app-sign");
            if (!APP_KEY.equals(header("app-key")) || timestamp == null || nonce == null || sign == null) {
                return false;
            }
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((timestamp + nonce + APP_SECRET).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString().equals(sign);
        }
    }

    /** What goes back: an HTTP status and a body. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** code 0 with data (any JSON value or null). */
        public static Reply ok(JsonElement data) {
            return envelope(0, "success", data);
        }

        /** A refused request: the code the app reads (401 sends it to login) and the message it shows. */
        public static Reply fail(int code, String message) {
            return envelope(code, message, null);
        }

        public static Reply envelope(int code, String message, JsonElement data) {
            JsonObject json = new JsonObject();
            json.addProperty("code", code);
            json.addProperty("message", message);
            json.add("data", data);
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply status(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType, body);
        }

        /** A bare JSON body (third-party hosts that use no envelope). */
        public static Reply json(JsonElement json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
