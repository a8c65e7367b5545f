// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One request as the handlers see it: path parameters, query parameters, body. */
final class Call {

    final HttpExchange exchange;
    private final Map<String, String> params;
    private final Map<String, String> query;
    private String body;

    Call(HttpExchange exchange, Map<String, String> params) {
        this.exchange = exchange;
        this.params = params;
        this.query = decodePairs(exchange.getRequestURI().getRawQuery());
    }

    String param(String name) {
        return params.get(name);
    }

    String query(String name) {
        return query.get(name);
    }

    int queryInt(String name, int fallback) {
        try {
            return Integer.parseInt(query.get(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    String body() throws IOException {
        if (body == null) {
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        return body;
    }

    /** The body as a JSON object; anything else is a 400. */
    JsonObject json() throws IOException {
        try {
            JsonElement element = JsonParser.parseString(body());
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // falls through to the error below
        }
        throw Reply.fail(400, "BAD-REQUEST", "The body must be a JSON object");
    }

    /** This request's absolute URL on the host it was sent to, with the given query parameters changed. */
    String url(Map<String, String> changes) {
        Map<String, String> q = new LinkedHashMap<>(query);
        q.putAll(changes);
        StringBuilder url = new StringBuilder("https://").append(exchange.getRequestHeaders().getFirst("Host"))
                .append(exchange.getRequestURI().getRawPath());
        String sep = "?";
        for (Map.Entry<String, String> e : q.entrySet()) {
            url.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            sep = "&";
        }
        return url.toString();
    }

    /** "/a/b%20c/" gives [a, b c]: the decoded non-empty segments. */
    static List<String> segments(String rawPath) {
        List<String> out = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                out.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** "a=1&b=x+y" (a query or a form body) gives {a=1, b=x y}. */
    static Map<String, String> decodePairs(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }
}
