// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonObject;

/**
 * Profile calls. For now only the confirmation of a new account from the mail's link
 * (NewsFragment): JSON {"profileID", "token"}; a pair the data knows confirms the profile, any
 * other pair is a 404 (the app shows its generic error).
 */
final class ProfileCalls {

    static void register(Router router, Store store) {
        router.add("POST", "/v2.1/profiles/confirm", call -> {
            JsonObject body = call.json();
            String profileId = body.has("profileID") ? body.get("profileID").getAsString() : null;
            String token = body.has("token") ? body.get("token").getAsString() : null;
            for (JsonObject p : store.where("profiles", "profileID", profileId)) {
                if (token != null && token.equals(Store.text(p, "confirmToken"))) {
                    p.addProperty("confirmed", true);
                    return Reply.item(Store.pick(p, "profileID", "confirmed"));
                }
            }
            throw Reply.fail(404, "NOT-FOUND", "No profile to confirm with this profileID and token");
        });
    }
}
