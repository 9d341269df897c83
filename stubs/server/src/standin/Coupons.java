package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The stand-in's endpoints for the coupons and gifts. A member's coupon events (003998) and
 * their coupons (003999), bonus activities (003887) and their gifts (003888) come from
 * data-coupons.json; the pin-code query answers whether a coupon or gift was redeemed.
 */
final class Coupons {

    private Coupons() {
    }

    static void register() {
        StandInServer.function("003998", (request, reply) -> {
            if (known(request, reply, "請先登入會員")) {
                reply.add("record", owned(request, "coupon_events", "event_id", "title"));
            }
        });
        StandInServer.function("003999", (request, reply) ->
                items(request, reply, "coupon_events", "event_id", "coupons", "請先登入會員"));
        StandInServer.function("003887", (request, reply) -> {
            if (known(request, reply, "請先登入會員")) {
                reply.add("record", owned(request, "bonus_activities", "activity_id", "activity_name"));
            }
        });
        StandInServer.function("003888", (request, reply) ->
                items(request, reply, "bonus_activities", "activity_id", "gifts", "授權已失效，請重新登入"));
        StandInServer.page("giftcard.store.example/iGiftApi/Query/QueryInfo", Coupons::queryPinCode);
    }

    /** The member of the request's mid with the same guid, or a refusal with the given message. */
    private static boolean known(JsonObject request, JsonObject reply, String refusal) {
        JsonObject member = StandInServer.member(StandInServer.text(request, "mid"));
        if (member == null || !StandInServer.text(member, "guid").equals(StandInServer.text(request, "guid"))) {
            reply.addProperty("status", "E");
            reply.addProperty("message", refusal);
            return false;
        }
        return true;
    }

    /** The id and name of each event or activity of the member. */
    private static JsonArray owned(JsonObject request, String list, String id, String name) {
        JsonArray records = new JsonArray();
        for (JsonElement e : StandInServer.state().getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (StandInServer.text(o, "mid").equals(StandInServer.text(request, "mid"))) {
                JsonObject record = new JsonObject();
                record.add(id, o.get(id));
                record.add(name, o.get(name));
                records.add(record);
            }
        }
        return records;
    }

    /** The coupons or gifts of one of the member's events or activities. */
    private static void items(JsonObject request, JsonObject reply, String list, String id, String items, String refusal) {
        if (!known(request, reply, refusal)) {
            return;
        }
        for (JsonElement e : StandInServer.state().getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (StandInServer.text(o, id).equals(StandInServer.text(request, id))
                    && StandInServer.text(o, "mid").equals(StandInServer.text(request, "mid"))) {
                reply.add("record", o.get(items));
                return;
            }
        }
        reply.addProperty("status", "E");
        reply.addProperty("message", "查無此活動");
    }

    /**
     * The gift-card service's pin-code query: {apid, querystr}, querystr being the AES text of
     * {traceid, pincode, company, mask} under the iGift key. That key is the maker's (SecureKeyCenter)
     * and is not here, so the app sends an empty querystr and this stand-in can read no query: it
     * answers such a query with status "F", as the app expects of a failed one.
     */
    private static String queryPinCode(com.sun.net.httpserver.HttpExchange exchange, String body) throws Exception {
        if (!exchange.getRequestMethod().equals("POST")) {
            throw new StandInServer.Status(405);
        }
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "F");
        if (!"PIN_QUERY_APP_ID".equals(StandInServer.text(request, "apid"))) {
            reply.addProperty("message", "應用代碼錯誤");
        } else {
            reply.addProperty("message", "查詢資料無法解讀");
        }
        return reply.toString();
    }
}
