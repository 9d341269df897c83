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
 * The stand-in's endpoints for issue 8: settings, account deletion, e-cash cards. The push switch
 * (001005), the logout (003017), the account-deletion request (003023), the access-token refresh
 * (004007), the member-auth phone and biometric pages, and the gift-card balance query. Members'
 * phones and access tokens are "accounts" in data-account.json.
 * The real services also use keys that only the maker's key-protector library holds (the
 * member-auth replies, the refresh body, the gift-card query); the stand-in has them no more than
 * the app: it reads the member-auth requests with the app's own CryptoConfig key and sends its
 * replies under that key too, and it cannot read a refresh body or a card query, which it refuses.
 */
final class Account {

    private Account() {
    }

    static void register() {
        StandInServer.function("001005", Account::stopPushes);
        StandInServer.function("003017", Account::logout);
        StandInServer.function("003023", Account::applyService);
        StandInServer.function("004007", Account::refreshAccessToken);
        StandInServer.page("auth.example/MemberAuth/QueryMemberPhone.html", (ex, body) -> authPage(body, Account::memberPhone));
        StandInServer.page("auth.example/MemberAuth/QueryBiometric.html", (ex, body) -> authPage(body, Account::biometric));
        StandInServer.page("giftcard.store.example/iGiftApi/Query/QueryCardInfo_Muti", Account::queryCards);
    }

    private static void fail(JsonObject reply, String message) {
        reply.addProperty("status", "E");
        reply.addProperty("message", message);
    }

    /** A member's account (phone, access token, biometric id), or null for an unknown member. */
    private static JsonObject account(String mid) {
        JsonElement account = state().getAsJsonObject("accounts").get(mid);
        return account == null || StandInServer.member(mid) == null ? null : account.getAsJsonObject();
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

    // ---- member-auth pages ----

    /**
     * A form of client_id and v, v the request JSON under the app's AES/CBC key; the request is
     * signed md5(access_token + mid + nonce + app key). A member whose access token does not match
     * gets error 07 (logged in elsewhere or expired).
     */
    private static String authPage(String body, BiFunction<JsonObject, JsonObject, JsonObject> page) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(cbc(Cipher.DECRYPT_MODE).doFinal(
                    Base64.getDecoder().decode(form.getOrDefault("v", ""))), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new StandInServer.Status(400);
        }
        String signed = text(request, "access_token") + text(request, "mid") + text(request, "nonce");
        if (!text(request, "client_id").equals(form.get("client_id"))
                || !CryptoConfig.API_APP_KEY.equals(text(request, "app_key"))
                || !StandInServer.md5(signed + CryptoConfig.API_APP_KEY).equals(text(request, "signature"))) {
            throw new StandInServer.Status(400);
        }
        JsonObject account = account(text(request, "mid"));
        JsonObject reply = new JsonObject();
        if (account == null || text(request, "access_token").isEmpty()
                || !text(account, "access_token").equals(text(request, "access_token"))) {
            reply.addProperty("errorCode", "07");
            reply.addProperty("errorMessage", "已在其他裝置登入或登入認證過期");
        } else {
            reply = page.apply(request, account);
        }
        return Base64.getEncoder().encodeToString(cbc(Cipher.ENCRYPT_MODE).doFinal(reply.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static JsonObject memberPhone(JsonObject request, JsonObject account) {
        JsonObject reply = new JsonObject();
        reply.addProperty("mid", text(request, "mid"));
        reply.addProperty("phone", text(account, "phone"));
        reply.addProperty("phone_country", text(account, "phone_country"));
        return reply;
    }

    /** Binds quick login to this device: the same member and device keep one id. */
    private static JsonObject biometric(JsonObject request, JsonObject account) {
        account.addProperty("biometric_id", "BIO" + StandInServer.md5(text(request, "mid") + text(request, "device_info")).substring(0, 12));
        JsonObject reply = new JsonObject();
        reply.addProperty("id", text(account, "biometric_id"));
        reply.addProperty("mid", text(request, "mid"));
        return reply;
    }

    private static Cipher cbc(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(CryptoConfig.KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(CryptoConfig.getIv().getBytes(StandardCharsets.UTF_8)));
        return cipher;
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
