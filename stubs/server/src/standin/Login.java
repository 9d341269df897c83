package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import app.database.CryptoConfig;
import veldedex.seven.utils.AwsAesCipher;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in's endpoints for the member login: the member-auth service of the web login (the
 * login page Auth.html, then AccessToken, QueryMemberMID/GID/Vcode), the biometric quick login
 * (QueryBiometric, BiometricAuth), the member's phone query and the device-info function 003022. A
 * request carries its JSON AES/CBC-encrypted with CryptoConfig's key in the form field v
 * (ApiRequestSigner) and is refused (HTTP 400/401) when its client, app key or signature is wrong
 * or its code, token or member unknown. The service encrypts its replies with the AwsAes keys of
 * SecureKeyCenter, which are absent here: each reply is computed and kept in the state, and goes
 * out through the app's own AwsAesCipher, which without those keys gives "".
 */
final class Login {
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    /** A member-auth query: the decrypted request in, the reply out (or a Status). */
    private interface Query {
        JsonObject answer(JsonObject request) throws StandInServer.Status;
    }

    private Login() {
    }

    static void register() {
        StandInServer.page("member-auth.example/MemberAuth/Auth.html", Login::authPage);
        StandInServer.page("auth.member.example/MemberAuth/Auth.html", Login::authPage);
        String auth = "auth.member.example/MemberAuth/";
        StandInServer.page(auth + "AccessToken.html", post(Login::accessToken));
        StandInServer.page(auth + "QueryMemberMID.html", post(r -> {
            JsonObject login = login(signed(r, "access_token", "timestamp"), "access_token");
            return reply("status", text(login, "status"), "mid", text(login, "mid"));
        }));
        StandInServer.page(auth + "QueryMemberGID.html", post(r -> reply("gid",
                text(StandInServer.member(text(memberLogin(r), "mid")), "gid"))));
        StandInServer.page(auth + "QueryMemberVcode.html", post(r -> reply("vcode", text(memberLogin(r), "vcode"))));
        StandInServer.page(auth + "BiometricAuth.html", post(Login::biometricAuth));
        StandInServer.page("auth.example/MemberAuth/QueryMemberPhone.html", post(r -> {
            JsonObject login = payloadLogin(r);
            return reply("request_id", UUID.randomUUID().toString(), "mid", text(login, "mid"),
                    "phone", text(login, "phone"), "phone_country", "886");
        }));
        StandInServer.page("auth.example/MemberAuth/QueryBiometric.html", post(Login::queryBiometric));
        StandInServer.function("003022", Login::deviceInfo);
    }

    // ---- the login page ----

    /**
     * GET: the login form, for a signed request in the query. POST of that form: a known phone and
     * password get a one-time code, anything else a message; either goes back to the app as the
     * redirect storeapp://?v=&lt;reply&gt;.
     */
    private static String authPage(HttpExchange exchange, String body) throws Exception {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        JsonObject request = open(query);
        if (!text(request, "signature").equals(sign(text(request, "nonce")))) {
            throw new StandInServer.Status(400);
        }
        if (exchange.getRequestMethod().equals("GET")) {
            return "<html><body><form method=\"post\" action=\"Auth.html?" + exchange.getRequestURI().getRawQuery()
                    + "\">手機<input name=\"phone\">密碼<input type=\"password\" name=\"password\">"
                    + "<button>登入</button></form></body></html>";
        }
        Map<String, String> fields = form(body);
        JsonObject answer = new JsonObject();
        synchronized (StandInServer.class) {
            JsonObject login = find("phone", fields.get("phone"));
            if (login != null && text(login, "password").equals(fields.get("password"))) {
                answer.addProperty("code", issueCode(text(login, "mid")));
            } else {
                answer.addProperty("msg", "手機或密碼錯誤，請重新輸入");
            }
        }
        exchange.getResponseHeaders().set("Location",
                "storeapp://?v=" + URLEncoder.encode(AwsAesCipher.encrypt(answer.toString()), "UTF-8"));
        throw new StandInServer.Status(302);
    }

    // ---- the token chain ----

    /** A one-time code becomes a new access token of its member. */
    private static JsonObject accessToken(JsonObject request) throws StandInServer.Status {
        signed(request, "code", "timestamp");
        JsonElement mid = codes().remove(text(request, "code"));
        if (mid == null) {
            throw new StandInServer.Status(401);
        }
        JsonObject login = find("mid", mid.getAsString());
        login.addProperty("access_token", "AT" + UUID.randomUUID().toString().replace("-", ""));
        return reply("request_id", UUID.randomUUID().toString(), "access_token", text(login, "access_token"),
                "expires", "3600");
    }

    /** QueryMemberGID and QueryMemberVcode: the member whose token and mid the request names. */
    private static JsonObject memberLogin(JsonObject request) throws StandInServer.Status {
        signed(request, "timestamp");
        JsonObject login = login(request, "access_token");
        if (!text(login, "mid").equals(text(request, "mid"))) {
            throw new StandInServer.Status(401);
        }
        return login;
    }

    // ---- biometric quick login ----

    /** The member's quick login is switched on for this device; the answer is its id. */
    private static JsonObject queryBiometric(JsonObject request) throws StandInServer.Status {
        JsonObject login = payloadLogin(request);
        JsonObject biometric = new JsonObject();
        biometric.addProperty("id", "BIO" + UUID.randomUUID().toString().replace("-", ""));
        biometric.addProperty("device_info", text(request, "device_info"));
        biometrics().add(text(login, "mid"), biometric);
        return reply("id", text(biometric, "id"), "mid", text(login, "mid"));
    }

    /** A member with quick login on gets a one-time code and a new quick login id (the token). */
    private static JsonObject biometricAuth(JsonObject request) throws StandInServer.Status {
        String mid = text(signed(request, "mid", "device_id", "timestamp"), "mid");
        JsonObject biometric = (JsonObject) biometrics().get(mid);
        if (biometric == null || text(request, "device_id").isEmpty()) {
            throw new StandInServer.Status(401);
        }
        biometric.addProperty("id", "BIO" + UUID.randomUUID().toString().replace("-", ""));
        return reply("code", issueCode(mid), "token", text(biometric, "id"));
    }

    // ---- 003022 ----

    /** Records the device of a known member and answers the member's guid. */
    private static void deviceInfo(JsonObject request, JsonObject reply) {
        JsonObject member = StandInServer.member(text(request, "mid"));
        if (member == null || !text(member, "gid").equals(text(request, "gid"))) {
            reply.addProperty("status", "E");
            reply.addProperty("message", "查無此會員");
            return;
        }
        member.addProperty("device_model", text(request, "system_model") + ";" + text(request, "system_ver"));
        reply.addProperty("data", text(member, "guid"));
    }

    // ---- helpers ----

    /** A member-auth POST: client_id and v in the form; the reply goes out as AwsAesCipher text. */
    private static StandInServer.Page post(Query query) {
        return (exchange, body) -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                throw new StandInServer.Status(405);
            }
            JsonObject request = open(form(body));
            synchronized (StandInServer.class) {
                return AwsAesCipher.encrypt(query.answer(request).toString());
            }
        };
    }

    /** The request JSON in v, for this client and app key. */
    private static JsonObject open(Map<String, String> form) throws StandInServer.Status {
        JsonObject request;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(CryptoConfig.KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(CryptoConfig.getIv().getBytes(StandardCharsets.UTF_8)));
            request = JsonParser.parseString(new String(cipher.doFinal(Base64.getDecoder().decode(form.get("v"))),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new StandInServer.Status(400);
        }
        if (!CLIENT_ID.equals(form.get("client_id")) || !CLIENT_ID.equals(text(request, "client_id"))
                || !CryptoConfig.API_APP_KEY.equals(text(request, "app_key"))) {
            throw new StandInServer.Status(400);
        }
        return request;
    }

    /** The request, when its signature is over these fields in this order. */
    private static JsonObject signed(JsonObject request, String... fields) throws StandInServer.Status {
        StringBuilder plain = new StringBuilder();
        for (String field : fields) {
            plain.append(text(request, field));
        }
        if (!text(request, "signature").equals(sign(plain.toString()))) {
            throw new StandInServer.Status(400);
        }
        return request;
    }

    /** The member login whose current access token the request names. */
    private static JsonObject login(JsonObject request, String field) throws StandInServer.Status {
        String token = text(request, field);
        JsonObject login = token.isEmpty() ? null : find("access_token", token);
        if (login == null) {
            throw new StandInServer.Status(401);
        }
        return login;
    }

    /** The phone and biometric queries: token, mid and nonce signed, token and mid one member's. */
    private static JsonObject payloadLogin(JsonObject request) throws StandInServer.Status {
        signed(request, "access_token", "mid", "nonce");
        JsonObject login = login(request, "access_token");
        if (!text(login, "mid").equals(text(request, "mid"))) {
            throw new StandInServer.Status(401);
        }
        return login;
    }

    private static String issueCode(String mid) {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes().addProperty(code, mid);
        return code;
    }

    static JsonObject find(String field, String value) {
        for (JsonElement e : StandInServer.state().getAsJsonArray("member_logins")) {
            if (text(e.getAsJsonObject(), field).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject codes() {
        return StandInServer.state().getAsJsonObject("auth_codes");
    }

    private static JsonObject biometrics() {
        return StandInServer.state().getAsJsonObject("biometric_logins");
    }

    private static JsonObject reply(String... namesAndValues) {
        JsonObject reply = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            reply.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        return reply;
    }

    private static String sign(String plain) {
        return StandInServer.md5(plain + CryptoConfig.API_APP_KEY);
    }

    private static String text(JsonObject o, String name) {
        return o == null ? "" : StandInServer.text(o, name);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : String.valueOf(encoded).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
