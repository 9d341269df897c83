package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stand-in's endpoints for the stores: store map, favourite stores, check-in maps, location
 * page. The stores it knows are "stores" in data-stores.json.
 */
final class Stores {

    private Stores() {
    }

    static void register() {
        StandInServer.function("003011", Stores::callStore);
    }

    /** 003011: a store's call button; a known store counts one more call of that function. */
    private static void callStore(JsonObject request, JsonObject reply) {
        JsonObject store = store(StandInServer.text(request, "Store_id"));
        String function = StandInServer.text(request, "CallFunction");
        if (store == null || function.isEmpty()) {
            reply.addProperty("status", "E");
            reply.addProperty("message", store == null ? "查無此門市" : "缺少功能代碼");
            return;
        }
        if (!store.has("calls")) {
            store.add("calls", new JsonObject());
        }
        JsonObject calls = store.getAsJsonObject("calls");
        calls.addProperty(function, calls.has(function) ? calls.get(function).getAsInt() + 1 : 1);
    }

    static JsonObject store(String id) {
        for (JsonElement e : StandInServer.state().getAsJsonArray("stores")) {
            if (StandInServer.text(e.getAsJsonObject(), "store_id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
