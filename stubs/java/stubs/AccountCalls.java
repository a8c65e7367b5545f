package stubs;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

/**
 * Accounts and tokens. The users are the seed's "profiles" (username, password and the profile's
 * own fields); the token endpoint issues access and refresh tokens kept in "tokens", and an access
 * token expires after settings.accessTokenSeconds (default one hour). Every host takes every token.
 * OAuth errors are bare {"error", "error_description"} objects, as AuthAsyncTask reads them.
 */
final class AccountCalls {

    static void register(Router router, Store store) {
        router.add("POST", "/connect/token", call -> {
            Map<String, String> form = Call.decodePairs(call.body());
            String grant = form.get("grant_type");
            JsonObject user;
            if ("password".equals(grant)) {
                user = first(store, "profiles", "username", form.get("username"));
                if (user == null || !Store.text(user, "password").equals(form.get("password"))) {
                    return oauthError(400, "invalid_grant", "wrong username or password");
                }
            } else if ("refresh_token".equals(grant)) {
                JsonObject token = first(store, "tokens", "refresh_token", form.get("refresh_token"));
                if (token == null) {
                    return oauthError(400, "invalid_grant", "refresh token not valid");
                }
                store.remove("tokens", token);
                user = first(store, "profiles", "profileID", Store.text(token, "profileID"));
            } else {
                return oauthError(400, "unsupported_grant_type", "grant_type " + grant + " not supported");
            }
            return Reply.json(200, issue(store, user));
        });
        router.add("GET", "/v2.1/profiles/Me", call -> Reply.item(profile(user(call, store))));
    }

    /** The profile as the app reads it: the user without its secrets. */
    static JsonObject profile(JsonObject user) {
        JsonObject out = user.deepCopy();
        out.remove("password");
        out.remove("confirmToken");
        return out;
    }

    /** The profile whose access token the request carries (Authorization: Bearer ...); else a 401. */
    static JsonObject user(Call call, Store store) {
        String header = call.exchange.getRequestHeaders().getFirst("Authorization");
        String access = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        JsonObject token = first(store, "tokens", "access_token", access);
        if (token == null || token.get("expires").getAsLong() < System.currentTimeMillis()) {
            throw Reply.fail(401, "UNAUTHORIZED", "missing, unknown or expired access token");
        }
        return first(store, "profiles", "profileID", Store.text(token, "profileID"));
    }

    /** New access and refresh tokens for `user`, as the token endpoint answers them. */
    static JsonObject issue(Store store, JsonObject user) {
        long seconds = store.settings().has("accessTokenSeconds") ? store.settings().get("accessTokenSeconds").getAsLong() : 3600;
        JsonObject token = new JsonObject();
        token.addProperty("profileID", Store.text(user, "profileID"));
        token.addProperty("access_token", UUID.randomUUID().toString());
        token.addProperty("refresh_token", UUID.randomUUID().toString());
        token.addProperty("expires", System.currentTimeMillis() + seconds * 1000);
        store.add("tokens", token);
        JsonObject reply = Store.pick(token, "access_token", "refresh_token");
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", seconds);
        return reply;
    }

    static Reply oauthError(int status, String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return Reply.json(status, body);
    }

    private static JsonObject first(Store store, String kind, String field, String value) {
        return store.where(kind, field, value).stream().findFirst().orElse(null);
    }
}
