// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * The stand-in's own routes: test-only controls (the app never calls them) and the images the
 * seed data links to (https://api.club.example/images/NAME.png, files in stubs/images/).
 */
final class StubCalls {

    static void register(Router router, Store store, Path images) {
        // Merges the body into "settings": {"updateRequired": true}
        router.add("PUT", "/_stub/settings", call -> {
            JsonObject changes = call.json();
            for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
                store.settings().add(e.getKey(), e.getValue());
            }
            return Reply.item(store.settings());
        });
        // Back to the seed data (settings included)
        router.add("POST", "/_stub/reset", call -> {
            store.reload();
            return Reply.item(store.settings());
        });
        router.add("GET", "/images/{name}", call -> {
            Path file = images.resolve(call.param("name")).normalize();
            if (!file.startsWith(images) || !Files.isRegularFile(file)) {
                throw Reply.fail(404, "NOT-FOUND", "No image " + call.param("name"));
            }
            return Reply.bytes("image/png", Files.readAllBytes(file));
        });
    }
}
