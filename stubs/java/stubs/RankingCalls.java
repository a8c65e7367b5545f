// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A team's league table (RankingFragment). The seed holds each club's won/drawn/lost; played,
 * points (3 a win, 1 a draw) and the position are worked out here, best first.
 */
final class RankingCalls {

    static void register(Router router, Store store) {
        router.add("GET", "/v2.1/squads/{squadId}/teams/{teamId}/Ranking", call -> {
            store.team(call.param("squadId"), call.param("teamId"));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject r : store.where("rankings", "teamID", call.param("teamId"))) {
                int won = r.get("won").getAsInt();
                int drawn = r.get("drawn").getAsInt();
                int lost = r.get("lost").getAsInt();
                JsonObject row = Store.pick(r, "teamName", "logoUrl");
                row.addProperty("played", String.valueOf(won + drawn + lost));
                row.addProperty("won", String.valueOf(won));
                row.addProperty("drawn", String.valueOf(drawn));
                row.addProperty("lost", String.valueOf(lost));
                row.addProperty("points", String.valueOf(3 * won + drawn));
                rows.add(row);
            }
            rows.sort(Comparator.comparingInt((JsonObject row) -> row.get("points").getAsInt()).reversed());
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).addProperty("ranking", String.valueOf(i + 1));
            }
            return Reply.page(call, rows, 50);
        });
    }
}
