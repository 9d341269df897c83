package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stand-in's endpoints for the older game, cafe, preorder and beacon screens, on the older
 * screens' service (the beacon requests use the same envelope): the slot game's jackpot (003005)
 * and member gift (003777), the cafe call
 * count (003011), the preorder query (003008), the profile (003009) and the beacon config, list
 * and coupon click count (003013, 003014, 003016). State in data-oldmore.json.
 */
final class OldMore {
    /** The text the app compares to tell an expired login (lightbox_request_relogout_message). */
    private static final String RELOGIN = "登入狀態已失效，請重新登入。";

    private OldMore() {
    }

    static void register() {
        StandInServer.oldFunction("003005", OldMore::jackpot);
        StandInServer.oldFunction("003777", OldMore::gameGift);
        StandInServer.oldFunction("003011", OldMore::callCount);
        StandInServer.oldFunction("003008", OldMore::preorders);
        StandInServer.oldFunction("003009", OldMore::profile);
        StandInServer.oldFunction("003013", OldMore::beaconConfig);
        StandInServer.oldFunction("003014", OldMore::beaconList);
        StandInServer.oldFunction("003016", OldMore::couponClick);
    }

    private static JsonObject state() {
        return StandInServer.state();
    }

    private static void fail(JsonObject reply, String message) {
        reply.addProperty("status", "E");
        reply.addProperty("message", message);
    }

    private static JsonObject find(String list, String key, String value) {
        for (JsonElement e : state().getAsJsonArray(list)) {
            if (StandInServer.text(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** 003005: the jackpot gift by GiftNo; while stock remains, this draw counts one more given. */
    private static void jackpot(JsonObject request, JsonObject reply) {
        JsonObject gift = find("jackpots", "GiftNo", StandInServer.text(request, "GiftNo"));
        if (gift == null) {
            fail(reply, "查無此獎品");
            return;
        }
        gift.entrySet().forEach(e -> reply.add(e.getKey(), e.getValue()));
        int given = gift.get("GiftSend").getAsInt();
        if (gift.get("GiftTotal").getAsInt() > given) {
            gift.addProperty("GiftSend", given + 1);
        }
    }

    /**
     * 003777: the event's gift for a member (mid and guid must match, or the login has expired);
     * one gift per member while stock remains.
     */
    private static void gameGift(JsonObject request, JsonObject reply) {
        JsonObject member = StandInServer.member(StandInServer.text(request, "mid"));
        JsonObject event = find("game_events", "goodies_event_id", StandInServer.text(request, "goodies_event_id"));
        if (member == null || !StandInServer.text(member, "guid").equals(StandInServer.text(request, "guid"))) {
            fail(reply, RELOGIN);
        } else if (event == null) {
            fail(reply, "查無此活動");
        } else if (event.getAsJsonArray("winners").contains(member.get("mid"))) {
            fail(reply, "您已領取過本活動獎品");
        } else if (event.get("given").getAsInt() >= event.get("stock").getAsInt()) {
            fail(reply, "獎品已送完");
        } else {
            event.addProperty("given", event.get("given").getAsInt() + 1);
            event.getAsJsonArray("winners").add(member.get("mid"));
            reply.addProperty("gift_name", StandInServer.text(event, "gift_name"));
        }
    }

    /** 003011: one more call to a store, counted per function (CallFunction 1 store map, 2 cafe). */
    private static void callCount(JsonObject request, JsonObject reply) {
        JsonObject calls = state().getAsJsonObject("store_calls").getAsJsonObject(StandInServer.text(request, "Store_id"));
        String function = StandInServer.text(request, "CallFunction");
        if (calls == null) {
            fail(reply, "查無此門市");
        } else if (!calls.has(function)) {
            fail(reply, "參數錯誤");
        } else {
            calls.addProperty(function, calls.get(function).getAsInt() + 1);
        }
    }

    /** 003008: the catalogue entries of the items asked for (unknown ones are left out). */
    private static void preorders(JsonObject request, JsonObject reply) {
        JsonArray found = new JsonArray();
        for (JsonElement e : request.getAsJsonArray("PreOrder")) {
            JsonObject asked = e.getAsJsonObject();
            for (JsonElement c : state().getAsJsonArray("preorders")) {
                JsonObject item = c.getAsJsonObject();
                if (StandInServer.text(item, "pre_sale_no").equals(StandInServer.text(asked, "pre_sale_no"))
                        && StandInServer.text(item, "ibon_item_no").equals(StandInServer.text(asked, "ibon_item_no"))
                        && StandInServer.text(item, "menu_category").equals(StandInServer.text(asked, "menu_category"))) {
                    found.add(item);
                }
            }
        }
        if (found.isEmpty()) {
            fail(reply, "查無預購商品");
            return;
        }
        reply.add("PreOrder", found);
    }

    /** 003009: the profile kept for a member's guid (name from the member). */
    private static void profile(JsonObject request, JsonObject reply) {
        String guid = StandInServer.text(request, "guid");
        JsonObject profile = state().getAsJsonObject("member_profiles").getAsJsonObject(guid);
        JsonObject member = find("members", "guid", guid);
        if (profile == null || member == null) {
            fail(reply, "查無此會員");
            return;
        }
        profile.entrySet().forEach(e -> reply.add(e.getKey(), e.getValue()));
        reply.addProperty("name", StandInServer.text(member, "name"));
    }

    /** 003013: the push settings of a beacon group. */
    private static void beaconConfig(JsonObject request, JsonObject reply) {
        JsonArray config = new JsonArray();
        for (JsonElement e : state().getAsJsonArray("beacon_config")) {
            if (StandInServer.text(e.getAsJsonObject(), "group_id").equals(StandInServer.text(request, "group_id"))) {
                config.add(e);
            }
        }
        if (config.isEmpty()) {
            fail(reply, "查無此群組");
            return;
        }
        reply.add("config", config);
    }

    /**
     * 003014: the beacons changed after beacon_update_time (yyyyMMddHHmmss), and the latest change
     * time, which the app asks from next.
     */
    private static void beaconList(JsonObject request, JsonObject reply) {
        String since = StandInServer.text(request, "beacon_update_time");
        if (!since.matches("\\d{14}")) {
            fail(reply, "參數錯誤");
            return;
        }
        String latest = since;
        JsonArray list = new JsonArray();
        for (JsonElement e : state().getAsJsonArray("beacons")) {
            JsonObject beacon = e.getAsJsonObject();
            String changed = StandInServer.text(beacon, "update_time");
            if (changed.compareTo(since) > 0) {
                JsonObject item = beacon.deepCopy();
                item.remove("update_time");
                list.add(item);
                latest = changed.compareTo(latest) > 0 ? changed : latest;
            }
        }
        reply.add("beacon_list", list);
        reply.addProperty("beacon_update_time", latest);
    }

    /** 003016: one more view of a beacon coupon. */
    private static void couponClick(JsonObject request, JsonObject reply) {
        JsonObject coupon = find("beacon_coupons", "sn_no", StandInServer.text(request, "sn_no"));
        if (coupon == null) {
            fail(reply, "查無此優惠券");
            return;
        }
        coupon.addProperty("clicks", coupon.get("clicks").getAsInt() + 1);
    }
}
