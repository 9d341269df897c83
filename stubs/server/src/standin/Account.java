package standin;

import static standin.StandInServer.state;
import static standin.StandInServer.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.database.CryptoConfig;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in's endpoints for the account tab: settings, account deletion, e-cash cards. The push
 * switch (001005), the logout (003017), the account-deletion request (003023), the access-token
 * refresh (004007) and the gift-card balance query. Members' access tokens are those the
 * member-auth pages keep ({@link Login}). The refresh body and the gift-card query are under keys
 * that only the maker's key-protector library holds; the stand-in has them no more than the app, so
 * it cannot read them and refuses them.
 */
final class Account {

    private Account() {
    }

    static void register() {
        StandInServer.function("001005", Account::stopPushes);
        StandInServer.function("003017", Account::logout);
        StandInServer.function("003023", Account::applyService);
        StandInServer.function("004007", Account::refreshAccessToken);
        StandInServer.page("giftcard.store.example/iGiftApi/Query/QueryCardInfo_Muti", Account::queryCards);
    }

    private static void fail(JsonObject reply, String message) {
        reply.addProperty("status", "E");
        reply.addProperty("message", message);
    }

    /** A member's login (phone, access token) as the member-auth pages keep it, or null for an unknown member. */
    private static JsonObject account(String mid) {
        return StandInServer.member(mid) == null ? null : Login.find("mid", mid);
    }

    /** The member whose mid and gid the request carries; an unknown one is refused. */
    private static JsonObject knownMember(JsonObject request, JsonObject reply) {
        JsonObject member = StandInServer.member(text(request, "mid"));
        if (member == null || !text(member, "gid").equals(text(request, "gid"))) {
            fail(reply, "查無此會員");
            return null;
        }
        return member;
    }

    // ---- app service ----

    /** 001005: the devices holding this push token get no more pushes; an unknown token is refused. */
    private static void stopPushes(JsonObject request, JsonObject reply) {
        String token = text(request, "push_token");
        int stopped = 0;
        for (Map.Entry<String, JsonElement> e : state().getAsJsonObject("devices").entrySet()) {
            JsonObject device = e.getValue().getAsJsonObject();
            if (!token.isEmpty() && token.equals(text(device, "push_token"))) {
                device.addProperty("push_token", "");
                device.addProperty("fcm_token", "");
                stopped++;
            }
        }
        if (stopped == 0) {
            fail(reply, "查無此推播裝置");
        }
    }

    /** 003017: the member's access token stops being valid. */
    private static void logout(JsonObject request, JsonObject reply) {
        JsonObject account = account(text(request, "mid"));
        if (knownMember(request, reply) != null && account != null) {
            account.addProperty("access_token", "");
        }
    }

    /** 003023: records the member's application (apply_type 00: account deletion). */
    private static void applyService(JsonObject request, JsonObject reply) {
        if (knownMember(request, reply) == null) {
            return;
        }
        if (!"00".equals(text(request, "apply_type")) || text(request, "apply_content").isEmpty()) {
            fail(reply, "申請資料不完整");
            return;
        }
        JsonObject application = new JsonObject();
        for (String field : new String[]{"mid", "gid", "apply_type", "apply_content", "date", "time"}) {
            application.addProperty(field, text(request, field));
        }
        state().getAsJsonArray("service_applications").add(application);
    }

    /** 004007: the refresh body is the member-auth payload under the key-protector key, which is not here. */
    private static void refreshAccessToken(JsonObject request, JsonObject reply) {
        if (account(text(request, "mid")) == null) {
            fail(reply, "查無此會員");
        } else if (!"RefreshAccessToken.html".equals(text(request, "op_api_name"))) {
            fail(reply, "無此會員服務");
        } else {
            fail(reply, "op_api_body 無法解密");
        }
    }

    // ---- gift-card service ----

    /**
     * One POST of {apid, querystr}, querystr the AES text of {traceid, cardnos[{cardno, mask}]}
     * under the key-protector's gift-card key, which is not here: no query can be read.
     */
    private static String queryCards(com.sun.net.httpserver.HttpExchange exchange, String body) throws Exception {
        if (!exchange.getRequestMethod().equals("POST")) {
            throw new StandInServer.Status(405);
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            throw new StandInServer.Status(400);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("traceid", "");
        if (!"CARD_QUERY_APP_ID".equals(text(request, "apid"))) {
            fail(reply, "apid 錯誤");
        } else {
            fail(reply, "querystr 無法解密");
        }
        return reply.toString();
    }
}
