// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** The squads with their teams (SquadsActivity) and a team's players grouped by role (TeamFragment). */
final class SquadCalls {

    static void register(Router router, Store store) {
        router.add("GET", "/v2.1/squads", call -> {
            // Test control: PUT /_stub/settings {"squadsUnavailable": true} makes the load fail.
            if (store.setting("squadsUnavailable")) {
                throw Reply.fail(503, "UNAVAILABLE", "The squads cannot be loaded now");
            }
            // Test control: PUT /_stub/settings {"squadsServed": [...]} serves that list instead.
            if (store.settings().has("squadsServed")) {
                List<JsonObject> served = new ArrayList<>();
                store.settings().getAsJsonArray("squadsServed").forEach(e -> served.add(e.getAsJsonObject()));
                return Reply.page(call, served, 20);
            }
            return Reply.page(call, store.all("squads"), 20);
        });

        router.add("GET", "/v2.1/squads/{squadId}/Teams/{teamId}", call -> {
            JsonObject team = Store.pick(store.team(call.param("squadId"), call.param("teamId")),
                    "teamID", "name", "championshipName", "logoUrl");
            List<JsonObject> players = store.where("players", "teamID", call.param("teamId"));
            JsonArray roles = new JsonArray();
            for (JsonObject role : store.all("roles")) {
                JsonArray members = new JsonArray();
                for (JsonObject p : players) {
                    if (Store.text(role, "roleID").equals(Store.text(p, "roleID"))) {
                        members.add(player(p));
                    }
                }
                if (members.size() > 0) {
                    JsonObject r = Store.pick(role, "singularName", "pluralName");
                    r.add("players", members);
                    roles.add(r);
                }
            }
            team.add("roles", roles);
            return Reply.item(team);
        });
    }

    private static JsonObject player(JsonObject p) {
        JsonObject out = Store.pick(p, "playerID", "firstname", "lastname", "nickname", "birthDate", "subrole", "playerImageUrl");
        String birthDate = Store.text(p, "birthDate");
        if (birthDate != null) {
            out.addProperty("birthDateString", LocalDate.parse(birthDate).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        }
        return out;
    }
}
