// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonObject;

/** The call the app makes when it starts (SplashActivity, through Retrofit). */
final class StartCalls {

    static void register(Router router, Store store) {
        router.add("GET", "/v3/version/checkUpdate", call -> {
            // Test control: PUT /_stub/settings {"versionCheckUnavailable": true} makes the check fail.
            if (store.setting("versionCheckUnavailable")) {
                throw Reply.fail(503, "UNAVAILABLE", "The version cannot be checked now");
            }
            JsonObject item = new JsonObject();
            item.addProperty("updateRequired", store.setting("updateRequired"));
            return Reply.item(item);
        });
    }
}
