/*
 * Stand-in for the shop server, which can't be had here. A small working replacement: a plain
 * socket server (SocketExchange) and org.json, listening on loopback, with its state in memory seeded from
 * stubs/server/data.json. Every API call is a GET to /api/v2/{name} whose parameters travel as
 * request headers; every reply is a JSON object with "success" and either data or "message".
 * Only the endpoints and fields that the app reads are served. Each area of the app registers its
 * own endpoints in its own class (AuthApi, CoreApi, ...).
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=server.ShopServer -Dexec.args="8080"
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ShopServer {
    public static final String DEFAULT_DATA = "stubs/server/data.json";

    /** An API endpoint: /api/v2/{name}. */
    public interface Api {
        JSONObject handle(Request request) throws Exception;
    }

    /** One key of the batched /api/v2/get call: requests[N]=key or requests[key][param]=value. */
    public interface GetKey {
        Object handle(Request request, Map<String, String> params) throws Exception;
    }

    /** A web page or any other path outside /api/v2/. */
    public interface Page {
        void handle(Request request, HttpExchange exchange) throws Exception;
    }

    public final State state;
    /** Connections being served now: tests wait for the app's requests to be answered. */
    public final AtomicInteger active = new AtomicInteger();
    private final Map<String, Api> apis = new HashMap<>();
    private final Map<String, GetKey> getKeys = new HashMap<>();
    private final Map<String, Page> pages = new HashMap<>();
    private ServerSocket socket;

    public ShopServer(State state) {
        this.state = state;
        api("get", this::get);
        AuthApi.register(this);
        CoreApi.register(this);
        HomeApi.register(this);
        OrderApi.register(this);
        CheckoutApi.register(this);
        TransactionsApi.register(this);
        BalanceApi.register(this);
        FavoritesApi.register(this);
    }

    public void api(String name, Api api) {
        apis.put(name, api);
    }

    public void getKey(String key, GetKey handler) {
        getKeys.put(key, handler);
    }

    public void page(String path, Page page) {
        pages.put(path, page);
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public ShopServer start(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "shop-server");
            t.setDaemon(true);
            return t;
        });
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    pool.execute(() -> connection(connection));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
            pool.shutdown();
        }, "shop-server-accept");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void connection(Socket connection) {
        active.incrementAndGet();
        try {
            SocketExchange exchange = SocketExchange.read(connection);
            if (exchange != null) serve(exchange);
        } catch (IOException e) {
            // the peer has gone
        } finally {
            try {
                connection.close();
            } catch (IOException ignored) {
                // already closed
            }
            active.decrementAndGet();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange, url());
        String path = request.path;
        try {
            if (path.startsWith("/api/v2/") && !pages.containsKey(path)) {
                Api api = apis.get(path.substring("/api/v2/".length()));
                JSONObject reply;
                if (api == null) {
                    reply = State.fail("Not found: " + path);
                } else {
                    synchronized (state) {
                        reply = api.handle(request);
                    }
                }
                send(exchange, 200, "application/json", reply.toString());
                return;
            }
            Page page = pages.get(path);
            if (page == null) {
                // a page registered as a prefix ("/payment/") serves the paths below it
                String best = null;
                for (String prefix : pages.keySet()) {
                    if (prefix.endsWith("/") && path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
                }
                if (best != null) page = pages.get(best);
            }
            if (page == null) {
                send(exchange, 404, "text/html", "<html><body><h3>404</h3></body></html>");
                return;
            }
            synchronized (state) {
                page.handle(request, exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 200, "application/json", State.fail(String.valueOf(e.getMessage())).toString());
        }
    }

    /** The batched call: each requested key answers under its own name. */
    private JSONObject get(Request request) throws Exception {
        // a token that the server never issued (or has dropped) refuses the whole call
        if (!request.param("auth_token").isEmpty() && state.auth(request) == null) return State.fail(State.NOT_SIGNED_IN);
        Map<String, Map<String, String>> wanted = new LinkedHashMap<>();
        for (Map.Entry<String, String> h : request.headers.entrySet()) {
            String name = h.getKey();
            if (!name.startsWith("requests[")) continue;
            int close = name.indexOf(']');
            String first = name.substring("requests[".length(), close);
            String rest = name.substring(close + 1);
            if (rest.isEmpty() && first.matches("\\d+")) {
                wanted.computeIfAbsent(h.getValue(), k -> new HashMap<>());
            } else if (rest.startsWith("[") && rest.endsWith("]")) {
                wanted.computeIfAbsent(first, k -> new HashMap<>())
                        .put(rest.substring(1, rest.length() - 1), h.getValue());
            } else {
                wanted.computeIfAbsent(first, k -> new HashMap<>());
            }
        }
        JSONObject reply = new JSONObject().put("success", true);
        for (Map.Entry<String, Map<String, String>> w : wanted.entrySet()) {
            GetKey handler = getKeys.get(w.getKey());
            if (handler == null) {
                reply.put(w.getKey(), State.fail("Unknown request: " + w.getKey()));
            } else {
                reply.put(w.getKey(), handler.handle(request, w.getValue()));
            }
        }
        return reply;
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    public static ShopServer fromFile(Path data) throws Exception {
        return new ShopServer(new State(new JSONObject(Files.readString(data))));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        ShopServer server = fromFile(data).start(port);
        System.out.println("Stand-in shop server on " + server.url());
        Thread.currentThread().join();
    }
}
