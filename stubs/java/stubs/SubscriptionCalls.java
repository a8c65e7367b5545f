// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * The user's subscriptions and the invitations between users. The club's cards are
 * "clubSubscriptions" {subscriptionID, clubNumber, clubName, ownerID (the holder's profileID, null
 * while nobody linked it)}; a profile's "subscriptions" are its links {subscriptionID, clubNumber,
 * clubName, createdDate, createdDateForHuman, main, joined}: the holder's link is joined when other
 * profiles are joined to it, a joined profile's link is always joined and never main. A card held
 * by another profile is asked for with an invitation {profileInviteID, clubNumber, clubName,
 * status, senderID, ownerID, ...} that its holder accepts or denies. The profile's barcodeImage is
 * its main card's club number as a CODE_128 PNG, in Base64, drawn whenever the profile is served.
 */
final class SubscriptionCalls {

    private static final String[] INVITATION = {"profileInviteID", "clubNumber", "clubName", "status", "createdDate",
            "createdDateForHuman", "senderFirstName", "senderLastName"};

    static void register(Router router, Store store) {
        router.add("GET", "/v2.1/profiles/Me/Subscriptions", call -> {
            // Test control: PUT /_stub/settings {"subscriptionsWithoutItems": true} answers {} with no "items".
            if (store.setting("subscriptionsWithoutItems")) {
                return Reply.json(200, new JsonObject());
            }
            List<JsonObject> out = new ArrayList<>();
            links(AccountCalls.user(call, store)).forEach(l -> out.add(l.getAsJsonObject().deepCopy()));
            return Reply.page(call, out, 100);
        });
        // {clubNumber}: 404 unknown card, 406 already among mine, 409 held by another profile (the app then invites)
        router.add("POST", "/v2.1/profiles/Me/Subscriptions", call -> {
            JsonObject user = AccountCalls.user(call, store);
            JsonObject card = store.find("clubSubscriptions", "clubNumber", Store.text(call.json(), "clubNumber"));
            if (link(user, Store.text(card, "subscriptionID")) != null) {
                throw Reply.fail(406, "NOT-ACCEPTABLE", "The subscription is already linked");
            }
            if (Store.text(card, "ownerID") != null) {
                throw Reply.fail(409, "CONFLICT", "The subscription belongs to another profile");
            }
            card.add("ownerID", user.get("profileID"));
            JsonObject link = addLink(user, card, false);
            if (mainLink(user) == null) {
                setMain(user, link);
            }
            return Reply.item(link.deepCopy());
        });
        router.add("GET", "/v2.1/profiles/Me/Subscriptions/Invitations", call -> {
            String me = Store.text(AccountCalls.user(call, store), "profileID");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject i : store.where("invitations", "ownerID", me)) {
                if ("Requested".equals(Store.text(i, "status"))) {
                    out.add(Store.pick(i, INVITATION));
                }
            }
            return Reply.page(call, out, 100);
        });
        // {clubNumber}: asks the holder of the card; 404 unknown card, 406 nothing to ask (mine, nobody's, already asked)
        router.add("POST", "/v2.1/profiles/Me/Subscriptions/Invitations", call -> {
            JsonObject user = AccountCalls.user(call, store);
            // Test control: PUT /_stub/settings {"invitationsConflict": true} makes the invitation answer 409.
            if (store.setting("invitationsConflict")) {
                throw Reply.fail(409, "CONFLICT", "The subscription was already asked for");
            }
            JsonObject card = store.find("clubSubscriptions", "clubNumber", Store.text(call.json(), "clubNumber"));
            String me = Store.text(user, "profileID");
            String owner = Store.text(card, "ownerID");
            if (owner == null || owner.equals(me) || link(user, Store.text(card, "subscriptionID")) != null) {
                throw Reply.fail(406, "NOT-ACCEPTABLE", "There is nobody to ask for this subscription");
            }
            for (JsonObject i : store.where("invitations", "senderID", me)) {
                if ("Requested".equals(Store.text(i, "status")) && card.get("clubNumber").equals(i.get("clubNumber"))) {
                    throw Reply.fail(406, "NOT-ACCEPTABLE", "The subscription was already asked for");
                }
            }
            JsonObject invitation = new JsonObject();
            invitation.addProperty("profileInviteID", nextId(store.all("invitations"), "profileInviteID"));
            invitation.add("clubNumber", card.get("clubNumber"));
            invitation.add("clubName", card.get("clubName"));
            invitation.addProperty("status", "Requested");
            dated(invitation);
            invitation.add("senderFirstName", user.get("firstName"));
            invitation.add("senderLastName", user.get("lastName"));
            invitation.add("senderID", user.get("profileID"));
            invitation.add("ownerID", card.get("ownerID"));
            store.add("invitations", invitation);
            return Reply.item(Store.pick(invitation, INVITATION));
        });
        // {accept: true|false} on a pending invitation to me; accepting joins the sender to the card
        router.add("PUT", "/v2.1/profiles/Me/Subscriptions/Invitations/{id}", call -> {
            JsonObject user = AccountCalls.user(call, store);
            JsonObject body = call.json();
            JsonObject invitation = null;
            for (JsonObject i : store.where("invitations", "profileInviteID", call.param("id"))) {
                if ("Requested".equals(Store.text(i, "status")) && Store.text(i, "ownerID").equals(Store.text(user, "profileID"))) {
                    invitation = i;
                }
            }
            if (invitation == null) {
                throw Reply.fail(404, "NOT-FOUND", "No pending invitation " + call.param("id"));
            }
            boolean accept = body.has("accept") && body.get("accept").getAsBoolean();
            JsonObject card = store.find("clubSubscriptions", "clubNumber", Store.text(invitation, "clubNumber"));
            invitation.addProperty("status", accept ? "Accepted" : "Denied");
            if (accept) {
                JsonObject sender = store.find("profiles", "profileID", Store.text(invitation, "senderID"));
                if (link(sender, Store.text(card, "subscriptionID")) == null) {
                    addLink(sender, card, true);
                }
                link(user, Store.text(card, "subscriptionID")).addProperty("joined", true);
            }
            return Reply.item(Store.pick(invitation, INVITATION));
        });
        // {clubNumber}: makes my own card the main one; 406 for a card I am only joined to
        router.add("PUT", "/v2.1/profiles/Me/Subscriptions/{id}", call -> {
            JsonObject user = AccountCalls.user(call, store);
            JsonObject link = link(user, call.param("id"));
            if (link == null) {
                throw Reply.fail(404, "NOT-FOUND", "No subscription " + call.param("id") + " among yours");
            }
            if (!Store.text(user, "profileID").equals(Store.text(store.find("clubSubscriptions", "subscriptionID", call.param("id")), "ownerID"))) {
                throw Reply.fail(406, "NOT-ACCEPTABLE", "You are only joined to this subscription");
            }
            setMain(user, link);
            return Reply.item(link.deepCopy());
        });
        // {clubNumber, OnlyJoined: "true"?}: unlinks the card (the holder frees it and its joined
        // profiles), or with OnlyJoined the holder unjoins the others only
        router.add("DELETE", "/v2.1/profiles/Me/Subscriptions/{id}", call -> {
            JsonObject user = AccountCalls.user(call, store);
            JsonObject body = call.json();
            String id = call.param("id");
            JsonObject link = link(user, id);
            if (link == null) {
                throw Reply.fail(404, "NOT-FOUND", "No subscription " + id + " among yours");
            }
            JsonObject card = store.find("clubSubscriptions", "subscriptionID", id);
            boolean holder = Store.text(user, "profileID").equals(Store.text(card, "ownerID"));
            boolean onlyJoined = "true".equals(Store.text(body, "OnlyJoined"));
            if (onlyJoined && !holder) {
                throw Reply.fail(406, "NOT-ACCEPTABLE", "Only the holder removes the joined profiles");
            }
            if (holder) {
                for (JsonObject p : store.all("profiles")) {
                    JsonObject joinedLink = p == user ? null : link(p, id);
                    if (joinedLink != null) {
                        links(p).remove(joinedLink);
                    }
                }
                link.addProperty("joined", false);
            }
            if (!onlyJoined) {
                links(user).remove(link);
                if (holder) {
                    card.add("ownerID", null);
                    store.where("invitations", "clubNumber", Store.text(card, "clubNumber")).forEach(i -> store.remove("invitations", i));
                } else {
                    JsonObject owner = store.find("profiles", "profileID", Store.text(card, "ownerID"));
                    link(owner, id).addProperty("joined", store.all("profiles").stream().anyMatch(p -> p != owner && link(p, id) != null));
                }
            }
            return Reply.item(link.deepCopy());
        });
    }

    private static JsonArray links(JsonObject profile) {
        if (!profile.has("subscriptions")) {
            profile.add("subscriptions", new JsonArray());
        }
        return profile.getAsJsonArray("subscriptions");
    }

    private static JsonObject link(JsonObject profile, String subscriptionId) {
        for (JsonElement l : links(profile)) {
            if (l.getAsJsonObject().get("subscriptionID").getAsString().equals(subscriptionId)) {
                return l.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject mainLink(JsonObject profile) {
        for (JsonElement l : links(profile)) {
            if (l.getAsJsonObject().get("main").getAsBoolean()) {
                return l.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject addLink(JsonObject profile, JsonObject card, boolean joined) {
        JsonObject link = Store.pick(card, "subscriptionID", "clubNumber", "clubName");
        dated(link);
        link.addProperty("main", false);
        link.addProperty("joined", joined);
        links(profile).add(link);
        return link;
    }

    /** `link` becomes the profile's only main one. */
    private static void setMain(JsonObject profile, JsonObject link) {
        links(profile).forEach(l -> l.getAsJsonObject().addProperty("main", false));
        link.addProperty("main", true);
    }

    /** The profile's main card's club number as a CODE_128 PNG in Base64 (its barcodeImage), or null without one. */
    static String barcode(JsonObject profile) throws Exception {
        JsonObject main = mainLink(profile);
        if (main == null) {
            return null;
        }
        BitMatrix bars = new MultiFormatWriter().encode(Store.text(main, "clubNumber"), BarcodeFormat.CODE_128, 244, 40);
        BufferedImage image = new BufferedImage(bars.getWidth(), bars.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < bars.getWidth(); x++) {
            for (int y = 0; y < bars.getHeight(); y++) {
                image.setRGB(x, y, bars.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static void dated(JsonObject o) {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        o.addProperty("createdDate", now.toString());
        o.addProperty("createdDateForHuman", now.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
    }

    private static long nextId(List<JsonObject> all, String field) {
        long max = 0;
        for (JsonObject o : all) {
            max = Math.max(max, o.get(field).getAsLong());
        }
        return max + 1;
    }
}
