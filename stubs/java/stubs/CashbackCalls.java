// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The customer's side of cashback. A sale ("transactions": merchantID, profileID, amount, the
 * merchant's cashbackPercentage at the time, createdDate) earns amount × percentage / 100, to the
 * cent. A customer's credit is what all their sales earned less the payouts ("receipts") not
 * refused; a payout of the whole credit may be asked from MIN_PAYOUT on when none is pending, and
 * costs PAYOUT_FEE. The profile's cashback.customerCreditAmount is the same credit, computed when
 * the profile is served. The merchants list leaves out merchants whose serviceUntil has passed.
 */
final class CashbackCalls {

    static final double MIN_PAYOUT = 10.00;
    static final double PAYOUT_FEE = 1.00;

    static void register(Router router, Store store) {
        router.add("GET", "/v2.1/cashback/customers/Me", call -> {
            JsonObject user = customer(call, store);
            String id = Store.text(user, "profileID");
            List<JsonObject> sales = newestFirst(store.where("transactions", "profileID", id));
            List<JsonObject> receipts = newestFirst(store.where("receipts", "profileID", id));
            JsonObject item = Store.pick(user, "profileID", "firstName", "lastName");
            money(item, "currentCreditAmount", credit(store, id));
            money(item, "totalCreditAmount", sales.stream().mapToDouble(CashbackCalls::cashback).sum());
            money(item, "deductionAmount", PAYOUT_FEE);
            item.addProperty("merchantsCount", store.all("merchants").stream().filter(CashbackCalls::active).count());
            item.addProperty("transactionsCount", sales.size());
            item.addProperty("accreditationAvailable", payoutAvailable(store, id));
            JsonArray last = new JsonArray();
            sales.stream().limit(3).forEach(t -> last.add(sale(store, t)));
            item.add("lastTransactions", last);
            JsonArray lastReceipts = new JsonArray();
            receipts.stream().limit(3).forEach(r -> lastReceipts.add(receipt(r)));
            item.add("lastReceipts", lastReceipts);
            return Reply.item(item);
        });
        router.add("GET", "/v2.1/cashback/customers/Me/transactions", call -> {
            String id = Store.text(customer(call, store), "profileID");
            return Reply.page(call, newestFirst(store.where("transactions", "profileID", id)).stream()
                    .map(t -> sale(store, t)).collect(Collectors.toList()), 10);
        });
        router.add("POST", "/v2.1/cashback/customers/Me/receipts", call -> {
            JsonObject user = customer(call, store);
            String id = Store.text(user, "profileID");
            if (!payoutAvailable(store, id)) {
                throw Reply.fail(406, "NOT-AVAILABLE", "No payout can be asked now");
            }
            LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
            JsonObject r = new JsonObject();
            r.addProperty("receiptID", nextId(store, "receipts", "receiptID"));
            r.addProperty("profileID", user.get("profileID").getAsInt());
            r.addProperty("year", now.getYear());
            r.addProperty("number", store.where("receipts", "year", now.getYear() + "").size() + 1);
            r.addProperty("status", "Requested");
            r.addProperty("createdDate", now.toString());
            r.addProperty("amount", credit(store, id));
            r.addProperty("deductionAmount", PAYOUT_FEE);
            store.add("receipts", r);
            return Reply.item(receipt(r));
        });
        router.add("GET", "/v2.1/cashback/customers/merchants", call -> {
            customer(call, store);
            // Test control: PUT /_stub/settings {"merchantsUnavailable": true} makes the list fail.
            if (store.setting("merchantsUnavailable")) {
                throw Reply.fail(503, "UNAVAILABLE", "The merchants cannot be loaded now");
            }
            String q = call.query("query") == null ? "" : call.query("query").toLowerCase(Locale.ROOT);
            Double lat = number(call.query("latitude")), lng = number(call.query("longitude"));
            List<JsonObject> found = store.all("merchants").stream()
                    .filter(m -> active(m) && matches(m, q))
                    .map(m -> merchant(store, m, lat, lng))
                    .sorted(lat != null && lng != null
                            ? Comparator.<JsonObject>comparingDouble(m -> m.get("distance").getAsDouble())
                            : Comparator.<JsonObject, String>comparing(m -> Store.text(m, "name")))
                    .collect(Collectors.toList());
            return Reply.page(call, found, 10);
        });
    }

    /** The request's user, who must have the customer features; else a 404. */
    static JsonObject customer(Call call, Store store) {
        JsonObject user = AccountCalls.user(call, store);
        if (!flag(user, "customerFeaturesEnabled")) {
            throw Reply.fail(404, "NOT-FOUND", "This profile has no cashback");
        }
        return user;
    }

    static boolean flag(JsonObject user, String name) {
        JsonObject cashback = user.getAsJsonObject("cashback");
        return cashback != null && cashback.has(name) && cashback.get(name).getAsBoolean();
    }

    static boolean active(JsonObject merchant) {
        String until = Store.text(merchant, "serviceUntil");
        return until == null || !LocalDate.parse(until).isBefore(LocalDate.now());
    }

    static double cashback(JsonObject sale) {
        return cents(sale.get("amount").getAsDouble() * sale.get("cashbackPercentage").getAsDouble() / 100);
    }

    static double credit(Store store, String profileId) {
        double earned = store.where("transactions", "profileID", profileId).stream().mapToDouble(CashbackCalls::cashback).sum();
        double paid = store.where("receipts", "profileID", profileId).stream()
                .filter(r -> !"Refused".equals(Store.text(r, "status"))).mapToDouble(r -> r.get("amount").getAsDouble()).sum();
        return cents(earned - paid);
    }

    static boolean payoutAvailable(Store store, String profileId) {
        return credit(store, profileId) >= MIN_PAYOUT
                && store.where("receipts", "profileID", profileId).stream().noneMatch(r -> "Requested".equals(Store.text(r, "status")));
    }

    /** A sale as the app reads it (Transaction, CustomerTransaction). */
    static JsonObject sale(Store store, JsonObject t) {
        JsonObject out = Store.pick(t, "transactionID", "merchantID", "createdDate", "amount", "cashbackPercentage");
        out.addProperty("merchantName", Store.text(store.find("merchants", "merchantID", Store.text(t, "merchantID")), "name"));
        out.addProperty("createdDateForHuman", day(Store.text(t, "createdDate")));
        money(out, "cashbackAmount", cashback(t));
        return out;
    }

    static List<JsonObject> newestFirst(List<JsonObject> list) {
        list.sort(Comparator.comparing((JsonObject o) -> Store.text(o, "createdDate")).reversed());
        return list;
    }

    static int nextId(Store store, String kind, String field) {
        return store.all(kind).stream().mapToInt(o -> o.get(field).getAsInt()).max().orElse(0) + 1;
    }

    /** field = value and fieldForHuman = "12,50". */
    static void money(JsonObject o, String field, double value) {
        o.addProperty(field, cents(value));
        o.addProperty(field + "ForHuman", String.format(Locale.ITALY, "%.2f", cents(value)));
    }

    private static JsonObject receipt(JsonObject r) {
        JsonObject out = Store.pick(r, "receiptID", "year", "number", "status", "createdDate");
        out.addProperty("numberForHuman", r.get("number").getAsInt() + "/" + r.get("year").getAsInt());
        out.addProperty("createdDateForHuman", day(Store.text(r, "createdDate")));
        money(out, "amount", r.get("amount").getAsDouble());
        money(out, "deductionAmount", r.get("deductionAmount").getAsDouble());
        return out;
    }

    /** A merchant as the list shows it; with a position, its distance from there. */
    private static JsonObject merchant(Store store, JsonObject m, Double lat, Double lng) {
        JsonObject out = Store.pick(m, "merchantID", "name", "description", "address", "addressNumber", "city", "zipCode",
                "email", "telephone", "website", "latitude", "longitude", "category", "province");
        out.addProperty("transactionsCount", store.where("transactions", "merchantID", Store.text(m, "merchantID")).size());
        if (lat != null && lng != null) {
            double p1 = Math.toRadians(lat), p2 = Math.toRadians(m.get("latitude").getAsDouble());
            double dl = Math.toRadians(m.get("longitude").getAsDouble() - lng);
            double km = 6371 * Math.acos(Math.min(1, Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl)));
            out.addProperty("distance", km);
            out.addProperty("distanceForHuman", String.format(Locale.ITALY, "%.1f km", km));
        }
        return out;
    }

    /** The search matches the name, the category, the city or the province (name or code). */
    private static boolean matches(JsonObject m, String q) {
        String text = String.join(" ", Store.text(m, "name"), Store.text(m.getAsJsonObject("category"), "name"), Store.text(m, "city"),
                Store.text(m.getAsJsonObject("province"), "name"), Store.text(m.getAsJsonObject("province"), "code"));
        return text.toLowerCase(Locale.ROOT).contains(q);
    }

    private static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double cents(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** "2024-09-20T18:30:00" gives "20/09/2024". */
    private static String day(String date) {
        return date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
    }
}
