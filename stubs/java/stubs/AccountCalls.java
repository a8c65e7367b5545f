// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts and tokens. The users are the seed's "profiles" (username, password and the profile's
 * own fields); the token endpoint issues access and refresh tokens kept in "tokens", and an access
 * token expires after settings.accessTokenSeconds (default one hour). Every host takes every token.
 * OAuth errors are bare {"error", "error_description"} objects, as AuthAsyncTask reads them.
 * A user with "privacyAccepted": false still owes the first-login consent; one whose
 * "serviceEnds" date has passed may no longer use the service (403 on every bearer call and on
 * the refresh grant). Devices and push tokens go to "devices" and "pushTokens".
 */
final class AccountCalls {

    static void register(Router router, Store store) {
        router.add("POST", "/connect/token", call -> {
            // Test control: PUT /_stub/settings {"tokenUnavailable": true} makes every grant fail.
            if (store.setting("tokenUnavailable")) {
                return oauthError(503, "temporarily_unavailable", "the token endpoint cannot answer now");
            }
            Map<String, String> form = Call.decodePairs(call.body());
            String grant = form.get("grant_type");
            JsonObject user;
            if ("password".equals(grant)) {
                user = first(store, "profiles", "username", form.get("username"));
                String password = user == null ? null : Store.text(user, "password");
                if (password == null || !password.equals(form.get("password"))) {
                    return oauthError(400, "invalid_grant", "wrong username or password");
                }
            } else if ("refresh_token".equals(grant)) {
                JsonObject token = first(store, "tokens", "refresh_token", form.get("refresh_token"));
                if (token == null) {
                    return oauthError(400, "invalid_grant", "refresh token not valid");
                }
                user = first(store, "profiles", "profileID", Store.text(token, "profileID"));
                if (serviceEnded(user)) {
                    return oauthError(403, "access_denied", "the service ended on " + Store.text(user, "serviceEnds"));
                }
                store.remove("tokens", token);
            } else if ("facebook".equals(grant)) {
                // The Facebook token itself can't be checked here; the email names the club's user.
                String email = form.get("username");
                if (email == null || email.isEmpty() || form.get("access_token") == null || form.get("access_token").isEmpty()) {
                    return oauthError(400, "invalid_request", "username and access_token are required");
                }
                user = first(store, "profiles", "username", email);
                if (user == null || owesConsent(user)) {
                    if (!"true".equals(form.get("privacy"))) {
                        return oauthError(400, "invalid_grant", "privacy not accepted");
                    }
                    if (user == null) {
                        user = newUser(store, email, null, form.get("name"), form.get("surname"), form.get("birth_date"));
                        user.addProperty("confirmed", true);
                    }
                    consent(user, "true".equals(form.get("marketing")));
                }
            } else {
                return oauthError(400, "unsupported_grant_type", "grant_type " + grant + " not supported");
            }
            JsonObject reply = issue(store, user);
            reply.addProperty("privacyMustAccepted", owesConsent(user));
            return Reply.json(200, reply);
        });
        // RFC 7009: form {token, token_type_hint, client_id}; an unknown token is no error
        router.add("POST", "/connect/revocation", call -> {
            Map<String, String> form = Call.decodePairs(call.body());
            String value = form.get("token");
            for (JsonObject token : store.where("tokens", "refresh_token", value)) {
                store.remove("tokens", token);
            }
            for (JsonObject token : store.where("tokens", "access_token", value)) {
                token.addProperty("expires", 0);
            }
            return Reply.json(200, new JsonObject());
        });
        router.add("GET", "/v2.1/profiles/Me", call -> Reply.item(profile(store, user(call, store))));
        router.add("POST", "/v2.1/profiles/Me/Devices", call -> {
            // Test control: PUT /_stub/settings {"devicesNotFound": true} answers the registration with NOT-FOUND.
            if (store.setting("devicesNotFound")) {
                throw Reply.fail(404, "NOT-FOUND", "The device cannot be registered");
            }
            return register(call, store, "devices", "deviceID", true);
        });
        // a device without a push subscription yet has no token to send: nothing to record
        router.add("POST", "/v2.1/profiles/Me/Tokens", call -> register(call, store, "pushTokens", "deviceToken", false));
    }

    /**
     * The profile as the app reads it: the user without its secrets, with its cashback credit as it stands (if it has
     * cashback) and its main card's barcode.
     */
    static JsonObject profile(Store store, JsonObject user) throws Exception {
        JsonObject out = user.deepCopy();
        out.remove("password");
        out.remove("confirmToken");
        if (out.has("cashback")) {
            CashbackCalls.money(out.getAsJsonObject("cashback"), "customerCreditAmount", CashbackCalls.credit(store, Store.text(user, "profileID")));
        }
        String barcode = SubscriptionCalls.barcode(user);
        if (barcode != null) {
            out.addProperty("barcodeImage", barcode);
        }
        return out;
    }

    /**
     * The profile whose access token the request carries (Authorization: Bearer ...); else a 401.
     * A 403 when the user's service has ended.
     */
    static JsonObject user(Call call, Store store) {
        String header = call.exchange.getRequestHeaders().getFirst("Authorization");
        String access = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        JsonObject token = first(store, "tokens", "access_token", access);
        if (token == null || token.get("expires").getAsLong() < System.currentTimeMillis()) {
            throw Reply.fail(401, "UNAUTHORIZED", "missing, unknown or expired access token");
        }
        JsonObject user = first(store, "profiles", "profileID", Store.text(token, "profileID"));
        if (serviceEnded(user)) {
            throw Reply.fail(403, "FORBIDDEN", "the service ended on " + Store.text(user, "serviceEnds"));
        }
        return user;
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

    /** A new profile (next profileID) with no subscription, cashback or consent yet. */
    static JsonObject newUser(Store store, String email, String password, String firstName, String lastName, String birthDate) {
        int id = 1000;
        for (JsonObject p : store.all("profiles")) {
            id = Math.max(id, p.get("profileID").getAsInt());
        }
        JsonObject user = new JsonObject();
        user.addProperty("profileID", id + 1);
        user.addProperty("username", email);
        user.addProperty("password", password);
        user.addProperty("firstName", firstName);
        user.addProperty("lastName", lastName);
        if (birthDate != null && !birthDate.isEmpty()) {
            user.addProperty("birthDate", LocalDate.parse(birthDate) + "T00:00:00");
        }
        user.addProperty("confirmToken", UUID.randomUUID().toString());
        user.addProperty("confirmed", false);
        user.add("subscriptions", new JsonArray());
        JsonObject cashback = new JsonObject();
        cashback.addProperty("customerFeaturesEnabled", false);
        cashback.addProperty("merchantFeaturesEnabled", false);
        user.add("cashback", cashback);
        user.addProperty("privacyAccepted", false);
        return store.add("profiles", user);
    }

    static boolean owesConsent(JsonObject user) {
        return user.has("privacyAccepted") && !user.get("privacyAccepted").getAsBoolean();
    }

    static void consent(JsonObject user, boolean marketing) {
        user.addProperty("privacyAccepted", true);
        user.addProperty("marketingAccepted", marketing);
    }

    static boolean serviceEnded(JsonObject user) {
        String ends = Store.text(user, "serviceEnds");
        return ends != null && LocalDate.parse(ends).isBefore(LocalDate.now());
    }

    static Reply oauthError(int status, String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return Reply.json(status, body);
    }

    /** Adds {profileID, field} to `kind` once per value; a missing value is a 400 when required. */
    private static Reply register(Call call, Store store, String kind, String field, boolean required) throws Exception {
        JsonObject user = user(call, store);
        String value = Store.text(call.json(), field);
        if (value == null) {
            if (required) {
                throw Reply.fail(400, "BAD-REQUEST", field + " is required");
            }
            return Reply.item(new JsonObject());
        }
        store.where(kind, field, value).forEach(o -> store.remove(kind, o));
        JsonObject o = new JsonObject();
        o.addProperty("profileID", user.get("profileID").getAsInt());
        o.addProperty(field, value);
        return Reply.item(store.add(kind, o));
    }

    private static JsonObject first(Store store, String kind, String field, String value) {
        return store.where(kind, field, value).stream().findFirst().orElse(null);
    }
}
