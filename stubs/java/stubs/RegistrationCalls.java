// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonObject;

import java.security.SecureRandom;

/**
 * Sign-up with its consent, and the password reset. POST /v2.1/profiles creates a user; for a
 * user who still owes the first-login consent, the same call with the right password records it.
 * A reset code is "mailed" by keeping it in "resetCodes" {username, code}; no mail server is
 * rebuilt, so a test reads the code at GET /_stub/resetCode?email=...
 */
final class RegistrationCalls {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String SAFE_PASSWORD = "(?=.*[0-9])(?=.*[A-Z]).{6,32}";

    static void register(Router router, Store store) {
        // {firstName, lastName, username, password, birthDate "yyyy-MM-dd", privacyAccepted, marketingAccepted}
        router.add("POST", "/v2.1/profiles", call -> {
            JsonObject body = call.json();
            String email = Store.text(body, "username");
            String password = Store.text(body, "password");
            if (!"true".equals(Store.text(body, "privacyAccepted"))) {
                throw Reply.fail(400, "PRIVACY-NOT-ACCEPTED", "The privacy terms must be accepted");
            }
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password == null) {
                throw Reply.fail(400, "BAD-REQUEST", "username (an email) and password are required");
            }
            boolean marketing = "true".equals(Store.text(body, "marketingAccepted"));
            for (JsonObject user : store.where("profiles", "username", email)) {
                if (AccountCalls.owesConsent(user) && password.equals(Store.text(user, "password"))) {
                    AccountCalls.consent(user, marketing);
                    return Reply.item(AccountCalls.profile(store, user));
                }
                throw Reply.fail(409, "EMAIL-ALREADY-USED", "An account with this email already exists");
            }
            String first = Store.text(body, "firstName");
            String last = Store.text(body, "lastName");
            if (first == null || first.trim().isEmpty() || last == null || last.trim().isEmpty()) {
                throw Reply.fail(400, "BAD-REQUEST", "firstName and lastName are required");
            }
            if (!password.matches(SAFE_PASSWORD)) {
                throw Reply.fail(406, "PASSWORD-NOT-SAFE", "The password is not safe");
            }
            JsonObject user = AccountCalls.newUser(store, email, password, first.trim(), last.trim(), Store.text(body, "birthDate"));
            AccountCalls.consent(user, marketing);
            return Reply.item(AccountCalls.profile(store, user));
        });

        // {email}: an unknown email is a 404; a new code replaces the last one
        router.add("POST", "/v2.1/password/reset", call -> {
            String email = Store.text(call.json(), "email");
            store.find("profiles", "username", email);
            store.where("resetCodes", "username", email).forEach(old -> store.remove("resetCodes", old));
            JsonObject code = new JsonObject();
            code.addProperty("username", email);
            code.addProperty("code", String.format("%06d", RANDOM.nextInt(1000000)));
            store.add("resetCodes", code);
            JsonObject item = new JsonObject();
            item.addProperty("email", email);
            return Reply.item(item);
        });

        // {email, password, token}: a code that is not the one mailed to this email is a 404; an unsafe password a 406
        router.add("PUT", "/v2.1/password/token", call -> {
            JsonObject body = call.json();
            String email = Store.text(body, "email");
            String password = Store.text(body, "password");
            for (JsonObject code : store.where("resetCodes", "username", email)) {
                if (code.get("code").getAsString().equals(Store.text(body, "token"))) {
                    if (password == null || !password.matches(SAFE_PASSWORD)) {
                        throw Reply.fail(406, "PASSWORD-NOT-SAFE", "The password is not safe");
                    }
                    store.find("profiles", "username", email).addProperty("password", password);
                    store.remove("resetCodes", code);
                    JsonObject item = new JsonObject();
                    item.addProperty("email", email);
                    return Reply.item(item);
                }
            }
            throw Reply.fail(404, "NOT-FOUND", "The validation code is not valid");
        });

        // test only: the code last mailed to ?email=
        router.add("GET", "/_stub/resetCode", call -> Reply.item(store.find("resetCodes", "username", call.query("email"))));
    }
}
