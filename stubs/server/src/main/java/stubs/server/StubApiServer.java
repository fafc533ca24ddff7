// Stand-in for the member API server: serves the app's /appApi/<name> calls on a loopback port
// (127.0.0.1 only), from the data files under stubdata/ and state kept in memory.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server. POST bodies are JSON objects of strings (Content-Type application/json), as
 * app.network.NetworkUtils sends them; versioninfo, stationLocationInfo and getLinkUrl are GETs
 * without a body. Replies are HTTP 200 with a JSON object; an unknown path is 404, a wrong method
 * 405 and a body that is not a JSON object 400. The login-type calls set the session cookie
 * api_session, which the calls for a logged-in member read.
 *
 * Each request is logged to stdout as "[stub-api] METHOD /appApi/name key=value ... -> res_cd CODE".
 */
public final class StubApiServer {
    public static final int DEFAULT_PORT = 18080;

    private static final String API_PREFIX = "/appApi/";
    private static final String SHARE_KEY_PATH = "/stub/skey";

    private final HttpServer server;
    private final ExecutorService executor;
    private final StubState state;
    private final Endpoints endpoints;

    private StubApiServer(HttpServer server, ExecutorService executor, StubState state) {
        this.server = server;
        this.executor = executor;
        this.state = state;
        this.endpoints = new Endpoints(state);
    }

    /** Starts a server on 127.0.0.1:port with fresh state; port 0 picks a free port. */
    public static StubApiServer start(int port) {
        StubState state = new StubState();
        HttpServer server;
        try {
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on 127.0.0.1:" + port, e);
        }
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-api");
            thread.setDaemon(true);
            return thread;
        });
        StubApiServer stub = new StubApiServer(server, executor, state);
        server.createContext(API_PREFIX, stub::handleApi);
        server.createContext(SHARE_KEY_PATH, stub::handleShareKey);
        server.setExecutor(executor);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A member's stored notice switches (site, expiring points, area), as settingupdate left them; for tests. */
    public String[] noticeSwitches(String loginId) {
        synchronized (state) {
            for (StubState.Member m : state.members) {
                if (m.loginId.equals(loginId)) {
                    return new String[] {m.siteNotice, m.expPtNotice, m.areaNotice};
                }
            }
        }
        return null;
    }

    /** The mail auth code last sent to the member with this login id, "" if none is valid: what the mail carries. */
    public String mailCode(String loginId) {
        StubState.AuthCode code = state.authCodes.get(state.memberByLogin(loginId));
        return code == null ? "" : code.code;
    }

    /** Turns service.json's maintenance setting on or off (every call then answers 8100); for tests. */
    public void setMaintenance(boolean on) {
        synchronized (state) {
            state.service.put("maintenance", on ? "1" : "0");
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the server on the port given (default 18080) until the process ends. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubApiServer stub = start(port);
        log("listening on http://127.0.0.1:" + stub.port() + API_PREFIX);
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stub.stop();
            done.countDown();
        }));
        done.await();
    }

    static synchronized void log(String line) {
        System.out.println("[stub-api] " + line);
        System.out.flush();
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(API_PREFIX.length());
        Endpoints.Route route = endpoints.routes.get(name);
        if (route == null) {
            finish(exchange, 404, method + " " + path, "-> 404");
            return;
        }
        if (!route.method.equals(method)) {
            finish(exchange, 405, method + " " + path, "-> 405");
            return;
        }
        serve(exchange, method + " " + path, route.handler, route.shown, name);
    }

    private void handleShareKey(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (!path.equals(SHARE_KEY_PATH) || !method.equals("POST")) {
            finish(exchange, 404, method + " " + path, "-> 404");
            return;
        }
        serve(exchange, method + " " + path, endpoints::shareKey, new String[] {"login_id"}, "");
    }

    private void serve(HttpExchange exchange, String line, Endpoints.Handler handler, String[] shown, String name)
            throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> body = new LinkedHashMap<>();
        if (!text.isBlank()) {
            Map<String, Object> json;
            try {
                json = Json.parseObject(text);
            } catch (IllegalArgumentException e) {
                finish(exchange, 400, line, "-> 400 (" + e.getMessage() + ")");
                return;
            }
            for (String key : json.keySet()) {
                body.put(key, Json.string(json, key));
            }
        }
        Endpoints.Request request = new Endpoints.Request(body, sessionId(exchange));
        Endpoints.Reply reply;
        try {
            synchronized (state) {
                reply = name.isEmpty() ? null : endpoints.maintenance(name);
                if (reply == null) {
                    reply = handler.handle(request);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            finish(exchange, 500, line, "-> 500 (" + e + ")");
            return;
        }
        byte[] bytes = Json.write(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        for (String cookie : reply.cookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
        log(line + summary(request, shown) + " -> res_cd " + reply.code());
    }

    private static void finish(HttpExchange exchange, int status, String line, String result) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
        log(line + " " + result);
    }

    private static String summary(Endpoints.Request request, String[] shown) {
        StringBuilder out = new StringBuilder();
        for (String key : shown) {
            String value = request.body.get(key);
            if (value != null) {
                out.append(' ').append(key).append('=').append(value.length() > 24 ? value.substring(0, 24) + "..." : value);
            }
        }
        return out.toString();
    }

    /** The api_session cookie value, or null. */
    private static String sessionId(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split("[;,]")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equals(Endpoints.SESSION_COOKIE)) {
                    String value = pair[1].trim();
                    if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                        value = value.substring(1, value.length() - 1);
                    }
                    if (!value.isEmpty()) {
                        return value;
                    }
                }
            }
        }
        return null;
    }
}
