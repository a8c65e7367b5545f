// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The signed-in user's own calls behind the profile tab: the profile edit, the photo upload (and
 * the photo served back), the password change, the push settings of each device and, at logout,
 * the removal of the device and of its push token. Devices are kept in "devices" {profileID,
 * deviceID}, push tokens in "pushTokens" {profileID, deviceToken, subscribeFor...}, photos in
 * "profileImages" {profileID, name, contentType, data (Base64)}.
 */
final class MeCalls {

    private static final String[] PUSH_FLAGS = {"subscribeForNews", "subscribeForCashback", "subscribeForAdv"};

    static void register(Router router, Store store) {
        // {firstName, lastName, iban, birthDate "yyyy-MM-dd"}: both names required; a non-empty IBAN must pass its check (406)
        router.add("POST", "/v2.1/profiles/Me", call -> {
            JsonObject user = AccountCalls.user(call, store);
            JsonObject body = call.json();
            String first = Store.text(body, "firstName");
            String last = Store.text(body, "lastName");
            String iban = Store.text(body, "iban");
            String birth = Store.text(body, "birthDate");
            if (first == null || first.trim().isEmpty() || last == null || last.trim().isEmpty()) {
                throw Reply.fail(400, "BAD-REQUEST", "firstName and lastName are required");
            }
            if (iban != null && !iban.isEmpty() && !validIban(iban)) {
                throw Reply.fail(406, "IBAN-NOT-VALID", "The IBAN is not valid");
            }
            if (birth != null) {
                try {
                    if (LocalDate.parse(birth).isAfter(LocalDate.now())) {
                        throw Reply.fail(400, "BAD-REQUEST", "birthDate is in the future");
                    }
                } catch (DateTimeParseException e) {
                    throw Reply.fail(400, "BAD-REQUEST", "birthDate must be yyyy-MM-dd");
                }
                user.addProperty("birthDate", birth + "T00:00:00");
            }
            user.addProperty("firstName", first.trim());
            user.addProperty("lastName", last.trim());
            user.addProperty("iban", iban == null ? "" : iban.replace(" ", "").toUpperCase());
            return Reply.item(AccountCalls.profile(store, user));
        });

        // multipart: "file" (an image) and "description"; the photo replaces the user's last one
        router.add("POST", "/v2.1/profiles/Me/Image", call -> {
            JsonObject user = AccountCalls.user(call, store);
            byte[] image = part(call, "file");
            if (image == null || ImageIO.read(new ByteArrayInputStream(image)) == null) {
                throw Reply.fail(400, "BAD-REQUEST", "The part \"file\" must be a JPEG or PNG image");
            }
            String id = Store.text(user, "profileID");
            store.where("profileImages", "profileID", id).forEach(old -> store.remove("profileImages", old));
            JsonObject photo = new JsonObject();
            photo.addProperty("profileID", id);
            photo.addProperty("name", UUID.randomUUID().toString());
            photo.addProperty("contentType", (image[0] & 0xff) == 0x89 ? "image/png" : "image/jpeg");
            photo.addProperty("data", Base64.getEncoder().encodeToString(image));
            store.add("profileImages", photo);
            user.addProperty("imageUrl", "https://api.club.example/v2.1/profiles/" + id + "/Image/" + Store.text(photo, "name"));
            return Reply.item(Store.pick(user, "profileID", "imageUrl"));
        });
        router.add("GET", "/v2.1/profiles/{profileId}/Image/{name}", call -> {
            for (JsonObject photo : store.where("profileImages", "name", call.param("name"))) {
                if (call.param("profileId").equals(Store.text(photo, "profileID"))) {
                    return Reply.bytes(Store.text(photo, "contentType"), Base64.getDecoder().decode(Store.text(photo, "data")));
                }
            }
            throw Reply.fail(404, "NOT-FOUND", "No such profile image");
        });

        // {oldPassword, newPassword}: a wrong current password is 400; a new one that breaks the rules or repeats the old is 406
        router.add("PUT", "/v2.1/password/change", call -> {
            JsonObject user = AccountCalls.user(call, store);
            JsonObject body = call.json();
            String oldPassword = Store.text(body, "oldPassword");
            String newPassword = Store.text(body, "newPassword");
            if (oldPassword == null || newPassword == null) {
                throw Reply.fail(400, "BAD-REQUEST", "oldPassword and newPassword are required");
            }
            if (!oldPassword.equals(Store.text(user, "password"))) {
                throw Reply.fail(400, "WRONG-PASSWORD", "The current password is wrong");
            }
            if (!newPassword.matches("(?=.*[0-9])(?=.*[A-Z]).{6,32}") || newPassword.equals(oldPassword)) {
                throw Reply.fail(406, "PASSWORD-NOT-SAFE", "The new password is not safe");
            }
            user.addProperty("password", newPassword);
            return Reply.item(Store.pick(user, "profileID"));
        });

        // the push settings of one of the user's push tokens (a device); an unknown token is a 404
        router.add("GET", "/v2.1/profiles/Me/Settings/Notifications/{deviceToken}", call -> Reply.item(pushFlags(pushToken(call, store))));
        router.add("PUT", "/v2.1/profiles/Me/Settings/Notifications/{deviceToken}", call -> {
            JsonObject token = pushToken(call, store);
            JsonObject body = call.json();
            for (String flag : PUSH_FLAGS) {
                JsonElement value = body.get(flag);
                if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
                    throw Reply.fail(400, "BAD-REQUEST", flag + " must be true or false");
                }
            }
            for (String flag : PUSH_FLAGS) {
                token.add(flag, body.get(flag));
            }
            return Reply.item(pushFlags(token));
        });

        // logout: {deviceToken} and {deviceID}; removing what is not there is not an error
        router.add("DELETE", "/v2.1/profiles/Me/Tokens", call -> removeOwn(call, store, "pushTokens", "deviceToken"));
        router.add("DELETE", "/v2.1/profiles/Me/Devices", call -> removeOwn(call, store, "devices", "deviceID"));
    }

    private static JsonObject pushToken(Call call, Store store) {
        String id = Store.text(AccountCalls.user(call, store), "profileID");
        for (JsonObject token : store.where("pushTokens", "deviceToken", call.param("deviceToken"))) {
            if (id.equals(Store.text(token, "profileID"))) {
                return token;
            }
        }
        throw Reply.fail(404, "NOT-FOUND", "No push token " + call.param("deviceToken") + " for this profile");
    }

    /** The three flags of a push token; a token registered without them gets every notification. */
    private static JsonObject pushFlags(JsonObject token) {
        JsonObject out = new JsonObject();
        for (String flag : PUSH_FLAGS) {
            out.addProperty(flag, !token.has(flag) || token.get(flag).getAsBoolean());
        }
        return out;
    }

    private static Reply removeOwn(Call call, Store store, String kind, String field) throws IOException {
        String id = Store.text(AccountCalls.user(call, store), "profileID");
        String value = Store.text(call.json(), field);
        int removed = 0;
        for (JsonObject o : store.where(kind, field, value)) {
            if (id.equals(Store.text(o, "profileID"))) {
                store.remove(kind, o);
                removed++;
            }
        }
        JsonObject item = new JsonObject();
        item.addProperty(field, value);
        item.addProperty("removed", removed);
        return Reply.item(item);
    }

    /** ISO 13616: two letters, two check digits, 11-30 letters or digits; the rearranged number mod 97 is 1. */
    static boolean validIban(String iban) {
        String s = iban.replace(" ", "").toUpperCase();
        if (!s.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}")) {
            return false;
        }
        int mod = 0;
        for (char c : (s.substring(4) + s.substring(0, 4)).toCharArray()) {
            int v = Character.digit(c, 36);
            mod = ((v < 10 ? mod * 10 : mod * 100) + v) % 97;
        }
        return mod == 1;
    }

    /** The bytes of the multipart/form-data part `name`, or null. */
    private static byte[] part(Call call, String name) throws IOException {
        String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "");
        String body = new String(call.exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String p : body.split(Pattern.quote(boundary))) {
            int start = p.indexOf("\r\n\r\n");
            if (start >= 0 && p.substring(0, start).contains("name=\"" + name + "\"")) {
                return p.substring(start + 4, p.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }
}
