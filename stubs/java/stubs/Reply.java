// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A reply: a status and a body. Every API reply is a JSON object in the app's envelope:
 * {"item":…}, {"items":[…],"paging":{…}} or {"error":{"code":…,"message":…}}.
 */
final class Reply {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** Thrown by a handler (or a helper it calls) to answer with an error at once. */
    static final class Failure extends RuntimeException {
        final Reply reply;

        Failure(Reply reply) {
            super(reply.status + "");
            this.reply = reply;
        }
    }

    final int status;
    private final String contentType;
    private final byte[] bytes;

    private Reply(int status, String contentType, byte[] bytes) {
        this.status = status;
        this.contentType = contentType;
        this.bytes = bytes;
    }

    static Reply json(int status, JsonObject body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static Reply bytes(String contentType, byte[] bytes) {
        return new Reply(200, contentType, bytes);
    }

    /** 200 {"item": item} */
    static Reply item(JsonElement item) {
        JsonObject body = new JsonObject();
        body.add("item", item);
        return json(200, body);
    }

    /**
     * 200 {"items": [one page of all], "paging": {...}}. The page is read from the query's "page"
     * (from 1) and "limit"; nextPageUrl and previousPageUrl are this request's URL with another
     * page, or null at either end.
     */
    static Reply page(Call call, List<JsonObject> all, int defaultLimit) {
        int limit = Math.max(1, call.queryInt("limit", defaultLimit));
        int page = Math.max(1, call.queryInt("page", 1));
        int from = Math.min(all.size(), (page - 1) * limit);
        int to = Math.min(all.size(), from + limit);
        JsonArray items = new JsonArray();
        all.subList(from, to).forEach(items::add);

        JsonObject paging = new JsonObject();
        paging.add("nextPageUrl", to < all.size() ? pageUrl(call, page + 1, limit) : JsonNull.INSTANCE);
        paging.add("previousPageUrl", page > 1 ? pageUrl(call, page - 1, limit) : JsonNull.INSTANCE);
        paging.addProperty("totalCount", all.size());

        JsonObject body = new JsonObject();
        body.add("items", items);
        body.add("paging", paging);
        return json(200, body);
    }

    private static JsonElement pageUrl(Call call, int page, int limit) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("page", page + "");
        query.put("limit", limit + "");
        return new JsonPrimitive(call.url(query));
    }

    /** {"error": {"code": code, "message": message}} with the given status. */
    static Reply error(int status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return json(status, body);
    }

    /** For `throw Reply.fail(404, "NOT-FOUND", "...")`. */
    static Failure fail(int status, String code, String message) {
        return new Failure(error(status, code, message));
    }

    void send(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
