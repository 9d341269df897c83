package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import app.database.CryptoConfig;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in's endpoints for the feature pages that the app's own code calls: the offerwall's
 * Auth (missions) and the member portal's member-info query (cafe delivery). The pages the app
 * opens in a WebView (the offerwall's Click, the mission, gift-card and preorder pages, the
 * delivery page) are not fetched under Robolectric.
 */
final class Features {

    private Features() {
    }

    static void register() {
        StandInServer.page("offerwall.example/api/Auth", Features::offerwallAuth);
        StandInServer.page("auth.member-portal.example/SETMemberAuth/QueryMemberInfo.html", Features::memberInfo);
    }

    /**
     * A POST of a JSON string, the AES text of {token, dt} under the mission key. That key comes
     * from SecureKeyCenter, which is absent, and the stand-in holds none either: a body that is no
     * ciphertext (not a JSON string, empty, not Base64 of whole AES blocks) is refused with 400,
     * a ciphertext with 401, as one the service cannot decrypt.
     */
    private static String offerwallAuth(HttpExchange exchange, String body) throws Exception {
        if (!exchange.getRequestMethod().equals("POST")) {
            throw new StandInServer.Status(405);
        }
        byte[] cipherText;
        try {
            cipherText = Base64.getDecoder().decode(JsonParser.parseString(body).getAsString());
        } catch (RuntimeException e) {
            throw new StandInServer.Status(400);
        }
        throw new StandInServer.Status(cipherText.length == 0 || cipherText.length % 16 != 0 ? 400 : 401);
    }

    /**
     * Form fields client_id and v; v is the AES-CBC text (CryptoConfig.KEY and IV) of {client_id,
     * key, iv, access_token, mid, timestamp, signature}, signature = md5(mid + timestamp +
     * API_APP_KEY). The answer, AES-CBC text under the key and IV the request names, is the
     * member's name, mobile and email, or errorCode and errorMessage: 01 a bad signature, 02 an
     * unknown member, 07 a token that is not the member's.
     */
    private static String memberInfo(HttpExchange exchange, String body) throws Exception {
        if (!exchange.getRequestMethod().equals("POST")) {
            throw new StandInServer.Status(405);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(aes(Cipher.DECRYPT_MODE, CryptoConfig.KEY, CryptoConfig.getIv(),
                    form.getOrDefault("v", ""))).getAsJsonObject();
        } catch (Exception e) {
            throw new StandInServer.Status(400);
        }
        if (!StandInServer.text(request, "client_id").equals(form.get("client_id"))) {
            throw new StandInServer.Status(400);
        }
        String mid = StandInServer.text(request, "mid");
        JsonObject member = StandInServer.member(mid);
        JsonObject info = StandInServer.state().getAsJsonObject("member_info").getAsJsonObject(mid);
        JsonObject answer = new JsonObject();
        if (!StandInServer.md5(mid + StandInServer.text(request, "timestamp") + CryptoConfig.API_APP_KEY)
                .equals(StandInServer.text(request, "signature"))) {
            error(answer, "01", "簽章驗證失敗");
        } else if (member == null || info == null) {
            error(answer, "02", "查無此會員");
        } else if (!StandInServer.text(info, "access_token").equals(StandInServer.text(request, "access_token"))) {
            error(answer, "07", "登入已逾時，請重新登入");
        } else {
            answer.addProperty("name", StandInServer.text(member, "name"));
            answer.addProperty("mobile", StandInServer.text(info, "mobile"));
            answer.addProperty("email", StandInServer.text(info, "email"));
        }
        return aes(Cipher.ENCRYPT_MODE, StandInServer.text(request, "key"), StandInServer.text(request, "iv"), answer.toString());
    }

    private static void error(JsonObject answer, String code, String message) {
        answer.addProperty("errorCode", code);
        answer.addProperty("errorMessage", message);
    }

    /** AES/CBC/PKCS5Padding, the key's and IV's UTF-8 bytes, Base64 text. */
    private static String aes(int mode, String key, String iv, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
