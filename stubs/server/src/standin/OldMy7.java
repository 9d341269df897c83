package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

/**
 * The stand-in's endpoints for the older My7 screens, on the older screens' service: an account
 * signed in on the older login pages gets its GUID (001003), and a known GUID's profile is updated
 * (003010). The accounts are "old_accounts" in data-oldmy7.json.
 */
final class OldMy7 {
    private static final List<String> LOGIN_TYPES = Arrays.asList("facebook", "google", "openpoint", "other");

    private OldMy7() {
    }

    static void register() {
        StandInServer.oldFunction("001003", OldMy7::insertLoginInfo);
        StandInServer.oldFunction("003010", OldMy7::updateProfile);
    }

    /** 001003: a new account of a known login type, with the profile given; the reply is its GUID. */
    private static void insertLoginInfo(JsonObject request, JsonObject reply) {
        if (!LOGIN_TYPES.contains(StandInServer.text(request, "logintype"))) {
            reply.addProperty("status", "E");
            reply.addProperty("message", "登入類型錯誤");
            return;
        }
        JsonArray accounts = StandInServer.state().getAsJsonArray("old_accounts");
        String guid = String.format("GUID-OLD-%04d", accounts.size() + 1);
        JsonObject account = profile(request, new JsonObject());
        account.addProperty("guid", guid);
        accounts.add(account);
        reply.addProperty("guid", guid);
    }

    /** 003010: the profile of a known GUID is replaced by the one given; an unknown GUID is refused. */
    private static void updateProfile(JsonObject request, JsonObject reply) {
        for (JsonElement e : StandInServer.state().getAsJsonArray("old_accounts")) {
            if (StandInServer.text(e.getAsJsonObject(), "guid").equals(StandInServer.text(request, "guid"))) {
                profile(request, e.getAsJsonObject());
                return;
            }
        }
        reply.addProperty("status", "E");
        reply.addProperty("message", "查無此會員");
    }

    private static JsonObject profile(JsonObject request, JsonObject account) {
        for (String field : new String[]{"logintype", "name", "sex", "birthDate", "tel", "email"}) {
            account.addProperty(field, StandInServer.text(request, field));
        }
        return account;
    }
}
