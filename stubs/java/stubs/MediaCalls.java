// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** A squad's photos (MediaFragment), paged. */
final class MediaCalls {

    static void register(Router router, Store store) {
        router.add("GET", "/v2.1/squads/{squadId}/Media", call -> {
            store.squad(call.param("squadId"));
            List<JsonObject> images = new ArrayList<>();
            for (JsonObject m : store.where("media", "squadID", call.param("squadId"))) {
                images.add(Store.pick(m, "imageID", "imageUrl", "imageThumbnail"));
            }
            return Reply.page(call, images, 6);
        });
    }
}
