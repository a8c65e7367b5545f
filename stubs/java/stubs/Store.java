// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The state, in memory: the seed file's JSON object, one top-level array per kind of thing
 * ("squads", "news", ...) plus "settings". Handlers read and change it under the router's lock.
 */
final class Store {

    private final Path seed;
    private JsonObject data;

    Store(Path seed) {
        this.seed = seed;
        reload();
    }

    /** Back to the seed data. */
    void reload() {
        try {
            data = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    JsonObject settings() {
        if (!data.has("settings")) {
            data.add("settings", new JsonObject());
        }
        return data.getAsJsonObject("settings");
    }

    /** Whether a test has switched this setting on (PUT /_stub/settings); off when it was never set. */
    boolean setting(String name) {
        return settings().has(name) && settings().get(name).getAsBoolean();
    }

    /** The objects of the top-level array `kind` (the live objects, not copies). */
    List<JsonObject> all(String kind) {
        List<JsonObject> out = new ArrayList<>();
        if (data.has(kind)) {
            data.getAsJsonArray(kind).forEach(e -> out.add(e.getAsJsonObject()));
        }
        return out;
    }

    /** The objects of `kind` whose `field` equals `value` (compared as text). */
    List<JsonObject> where(String kind, String field, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : all(kind)) {
            if (value != null && value.equals(text(o, field))) {
                out.add(o);
            }
        }
        return out;
    }

    /** The first object of `kind` whose `field` equals `value`, or a 404 reply. */
    JsonObject find(String kind, String field, String value) {
        List<JsonObject> found = where(kind, field, value);
        if (found.isEmpty()) {
            throw Reply.fail(404, "NOT-FOUND", "No " + kind + " with " + field + " " + value);
        }
        return found.get(0);
    }

    /** Adds `o` to the top-level array `kind` (made when missing) and gives it back. */
    JsonObject add(String kind, JsonObject o) {
        if (!data.has(kind)) {
            data.add(kind, new JsonArray());
        }
        data.getAsJsonArray(kind).add(o);
        return o;
    }

    /** Removes `o` (the live object) from the top-level array `kind`. */
    void remove(String kind, JsonObject o) {
        if (data.has(kind)) {
            data.getAsJsonArray(kind).remove(o);
        }
    }

    JsonObject squad(String squadId) {
        return find("squads", "squadID", squadId);
    }

    /** The team `teamId` of squad `squadId` (squads hold their teams), or a 404 reply. */
    JsonObject team(String squadId, String teamId) {
        for (JsonElement team : squad(squadId).getAsJsonArray("teams")) {
            if (teamId.equals(text(team.getAsJsonObject(), "teamID"))) {
                return team.getAsJsonObject();
            }
        }
        throw Reply.fail(404, "NOT-FOUND", "No team " + teamId + " in squad " + squadId);
    }

    /** A field as text (numbers too), or null when missing or null. */
    static String text(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A copy of `o` with only the given fields (those it has). */
    static JsonObject pick(JsonObject o, String... fields) {
        JsonObject out = new JsonObject();
        for (String f : fields) {
            if (o.has(f)) {
                out.add(f, o.get(f).deepCopy());
            }
        }
        return out;
    }
}
