// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.stream.Collectors;

/**
 * The merchant's side of cashback: the request's user is a merchant when its profile has
 * cashback.merchantFeaturesEnabled and a merchantID; a merchant whose serviceUntil has passed may no
 * longer use the service (403). A customer is found by the club number of one of their
 * subscriptions: none is a 404, a holder without the customer features a 406. A sale earns the
 * customer the merchant's cashbackPercentage (CashbackCalls); the merchant owes the club what its
 * sales earned, less its paidDebitAmount.
 */
final class MerchantCalls {

    static void register(Router router, Store store) {
        router.add("GET", "/v2.1/cashback/merchants/Me", call -> {
            JsonObject m = merchant(call, store);
            double sales = 0, debit = 0;
            for (JsonObject t : store.where("transactions", "merchantID", Store.text(m, "merchantID"))) {
                sales += t.get("amount").getAsDouble();
                debit += CashbackCalls.cashback(t);
            }
            JsonObject item = Store.pick(m, "merchantID", "name");
            CashbackCalls.money(item, "totalAmount", sales);
            CashbackCalls.money(item, "totalDebitAmount", debit);
            CashbackCalls.money(item, "currentDebitAmount", debit - (m.has("paidDebitAmount") ? m.get("paidDebitAmount").getAsDouble() : 0));
            item.addProperty("transactionsCount", store.where("transactions", "merchantID", Store.text(m, "merchantID")).size());
            return Reply.item(item);
        });
        router.add("GET", "/v2.1/cashback/merchants/Me/transactions", call -> {
            JsonObject m = merchant(call, store);
            // Test control: PUT /_stub/settings {"salesUnavailable": true} makes the list fail.
            if (store.setting("salesUnavailable")) {
                throw Reply.fail(503, "UNAVAILABLE", "The sales cannot be loaded now");
            }
            return Reply.page(call, CashbackCalls.newestFirst(store.where("transactions", "merchantID", Store.text(m, "merchantID"))).stream()
                    .map(t -> CashbackCalls.sale(store, t)).collect(Collectors.toList()), 10);
        });
        router.add("POST", "/v2.1/cashback/merchants/verifyclubnumber", call -> {
            merchant(call, store);
            return Reply.item(Store.pick(customer(store, call.json()), "firstName", "lastName"));
        });
        router.add("POST", "/v2.1/cashback/merchants/transactions", call -> {
            JsonObject m = merchant(call, store);
            JsonObject body = call.json();
            JsonObject customer = customer(store, body);
            BigDecimal amount;
            try {
                amount = new BigDecimal(body.get("amount").getAsString());
            } catch (RuntimeException e) {
                throw Reply.fail(400, "BAD-REQUEST", "amount is not a number");
            }
            if (amount.compareTo(BigDecimal.ONE) < 0 || amount.compareTo(new BigDecimal("9999.99")) > 0) {
                throw Reply.fail(400, "BAD-REQUEST", "amount must be between 1 and 9999.99");
            }
            JsonObject t = new JsonObject();
            t.addProperty("transactionID", CashbackCalls.nextId(store, "transactions", "transactionID"));
            t.addProperty("merchantID", m.get("merchantID").getAsInt());
            t.addProperty("profileID", customer.get("profileID").getAsInt());
            t.addProperty("amount", amount.doubleValue());
            t.add("cashbackPercentage", m.get("cashbackPercentage"));
            t.addProperty("createdDate", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
            store.add("transactions", t);
            return Reply.item(CashbackCalls.sale(store, t));
        });
    }

    /** The merchant of the request's user: 404 when it is none, 403 when its service has ended. */
    private static JsonObject merchant(Call call, Store store) {
        JsonObject user = AccountCalls.user(call, store);
        String id = user.has("cashback") ? Store.text(user.getAsJsonObject("cashback"), "merchantID") : null;
        if (!CashbackCalls.flag(user, "merchantFeaturesEnabled") || id == null) {
            throw Reply.fail(404, "NOT-FOUND", "This profile is no merchant");
        }
        JsonObject m = store.find("merchants", "merchantID", id);
        if (!CashbackCalls.active(m)) {
            throw Reply.fail(403, "FORBIDDEN", "The merchant's service ended on " + Store.text(m, "serviceUntil"));
        }
        return m;
    }

    /** The holder of the body's clubNumber, who must have the customer features. */
    private static JsonObject customer(Store store, JsonObject body) {
        String clubNumber = body.has("clubNumber") ? body.get("clubNumber").getAsString() : null;
        for (JsonObject p : store.all("profiles")) {
            for (JsonElement s : p.has("subscriptions") ? p.getAsJsonArray("subscriptions") : new JsonArray()) {
                if (clubNumber != null && clubNumber.equals(Store.text(s.getAsJsonObject(), "clubNumber"))) {
                    if (!CashbackCalls.flag(p, "customerFeaturesEnabled")) {
                        throw Reply.fail(406, "NOT-ACCEPTABLE", "The holder of " + clubNumber + " has no cashback");
                    }
                    return p;
                }
            }
        }
        throw Reply.fail(404, "NOT-FOUND", "No subscription with club number " + clubNumber);
    }
}
