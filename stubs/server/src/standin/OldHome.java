package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stand-in's endpoints for the older home and promotion screens. A like of a promotion
 * (003003, older service) adds one to its stored count.
 */
final class OldHome {

    private OldHome() {
    }

    static void register() {
        StandInServer.oldFunction("003003", OldHome::like);
    }

    /** 003003: PK names the promotion; the reply carries its new LikeCount. An unknown one is refused. */
    private static void like(JsonObject request, JsonObject reply) {
        for (JsonElement e : StandInServer.state().getAsJsonArray("promotions")) {
            JsonObject promotion = e.getAsJsonObject();
            if (StandInServer.text(promotion, "PK").equals(StandInServer.text(request, "PK"))) {
                int likes = promotion.get("LikeCount").getAsInt() + 1;
                promotion.addProperty("LikeCount", likes);
                reply.addProperty("LikeCount", String.valueOf(likes));
                return;
            }
        }
        reply.addProperty("status", "E");
        reply.addProperty("message", "查無此活動");
    }
}
