package server;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One call to the stand-in server: its path, query and the parameters that the app sends as headers. */
public class Request {
    public final String path;
    public final String baseUrl;
    /** Header names in lower case. */
    public final Map<String, String> headers = new LinkedHashMap<>();
    public final Map<String, String> query = new LinkedHashMap<>();

    Request(HttpExchange exchange, String baseUrl) {
        this.baseUrl = baseUrl;
        path = exchange.getRequestURI().getPath();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** A parameter: a header the app sent (or, for web pages, a query parameter); "" when absent. */
    public String param(String name) {
        String value = headers.get(name.toLowerCase());
        if (value == null) value = query.get(name);
        return value == null ? "" : value;
    }

    public boolean has(String name) {
        return headers.containsKey(name.toLowerCase()) || query.containsKey(name);
    }
}
