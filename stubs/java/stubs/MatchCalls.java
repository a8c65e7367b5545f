// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** A team's season: the next match and the others (CalendarFragment), and one match (MatchDetailActivity). */
final class MatchCalls {

    static void register(Router router, Store store) {
        // item {"nextMatch": the first match without a score, "matches": the others, at most ?limit}
        router.add("GET", "/v2.1/squads/{squadId}/teams/{teamId}/Matches", call -> {
            store.team(call.param("squadId"), call.param("teamId"));
            int limit = call.queryInt("limit", 150);
            JsonObject calendar = new JsonObject();
            JsonArray matches = new JsonArray();
            for (JsonObject m : store.where("matches", "teamID", call.param("teamId"))) {
                if (!calendar.has("nextMatch") && !played(m)) {
                    calendar.add("nextMatch", match(m));
                } else if (matches.size() < limit) {
                    matches.add(match(m));
                }
            }
            calendar.add("matches", matches);
            return Reply.item(calendar);
        });

        // Found by id within the squad (a news' match link uses the current team, which may differ)
        router.add("GET", "/v2.1/squads/{squadId}/teams/{teamId}/Matches/{matchId}", call -> {
            store.squad(call.param("squadId"));
            JsonObject m = store.find("matches", "matchID", call.param("matchId"));
            store.team(call.param("squadId"), Store.text(m, "teamID"));
            return Reply.item(match(m));
        });
    }

    static boolean played(JsonObject m) {
        String home = Store.text(m, "homeScore");
        return home != null && !home.isEmpty();
    }

    /** A match as the app's Match model reads it. */
    static JsonObject match(JsonObject m) {
        return Store.pick(m, "matchID", "dateString", "homeName", "homeImageUrl", "guestName", "guestImageUrl",
                "homeScore", "guestScore", "content", "url");
    }
}
