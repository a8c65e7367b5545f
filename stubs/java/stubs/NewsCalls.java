// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A squad's news, newest first and paged (NewsFragment), and one article (NewsDetailActivity). */
final class NewsCalls {

    static final String[] NEWS_FIELDS = {"newsID", "title", "imageUrl", "publishDateString", "tag"};
    static final String[] DETAIL_FIELDS = {"newsID", "title", "imageUrl", "publishDateString", "tag",
            "content", "url", "externalLink", "externalLinkTitle"};

    static void register(Router router, Store store) {
        router.add("GET", "/v2.1/squads/{squadId}/News", call -> {
            // Test control: PUT /_stub/settings {"newsUnavailable": true} makes the list and its pages fail.
            if (store.setting("newsUnavailable")) {
                throw Reply.fail(503, "UNAVAILABLE", "The news cannot be loaded now");
            }
            store.squad(call.param("squadId"));
            List<JsonObject> news = new ArrayList<>();
            for (JsonObject n : store.where("news", "squadID", call.param("squadId"))) {
                news.add(Store.pick(n, NEWS_FIELDS));
            }
            return Reply.page(call, news, 5);
        });

        router.add("GET", "/v2.1/squads/{squadId}/News/{newsId}", call -> {
            // Test control: PUT /_stub/settings {"newsWithoutItem": true} answers 200 with no item.
            if (store.setting("newsWithoutItem")) {
                return Reply.json(200, new JsonObject());
            }
            store.squad(call.param("squadId"));
            JsonObject n = store.find("news", "newsID", call.param("newsId"));
            if (!call.param("squadId").equals(Store.text(n, "squadID"))) {
                throw Reply.fail(404, "NOT-FOUND", "No news " + call.param("newsId") + " in squad " + call.param("squadId"));
            }
            JsonObject detail = Store.pick(n, DETAIL_FIELDS);
            List<JsonObject> match = store.where("matches", "matchID", Store.text(n, "matchID"));
            if (!match.isEmpty()) {
                detail.add("match", MatchCalls.match(match.get(0)));
            }
            // Related: up to 3 other news of the same squad with the same tag
            JsonArray related = new JsonArray();
            for (JsonObject other : store.where("news", "squadID", Store.text(n, "squadID"))) {
                if (other != n && related.size() < 3 && Objects.equals(Store.text(other, "tag"), Store.text(n, "tag"))) {
                    related.add(Store.pick(other, NEWS_FIELDS));
                }
            }
            detail.add("relatedNews", related);
            return Reply.item(detail);
        });
    }
}
