/*
 * Wraps an org.json JSONObject for building and reading JSON. put() swaps nested RequestParams and
 * JsonArray wrappers for their inner JSON values before storing them, so the result serializes as
 * plain nested JSON. The get methods use org.json's opt* readers, so a missing key never throws.
 */
package json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object for requests and replies: put() chains, and reading a missing or mistyped key
 * gives "", false or 0 instead of an exception.
 */
public class RequestParams {
    final JSONObject object;

    public RequestParams() {
        object = new JSONObject();
    }

    /**
     * Text that is not a JSON object throws IllegalArgumentException.
     */
    public RequestParams(String text) {
        // Either parse failure surfaces as IllegalArgumentException, with the original exception
        // kept as its cause.
        try {
            object = new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            throw new IllegalArgumentException("not a JSON object", e);
        }
    }

    RequestParams(JSONObject object) {
        this.object = object;
    }

    public RequestParams put(String key, Object value) {
        try {
            // Storing the inner JSONObject or JSONArray, not the wrapper, makes the value nest as
            // real JSON.
            if (value instanceof RequestParams) {
                value = ((RequestParams) value).object;
            } else if (value instanceof JsonArray) {
                value = ((JsonArray) value).array;
            }
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public String getString(String key) {
        return object.optString(key);
    }

    /**
     * optBoolean also accepts the strings "true" and "false" in any case; anything else gives
     * false.
     */
    public boolean getBoolean(String key) {
        return object.optBoolean(key);
    }

    public int getInt(String key) {
        // optInt coerces values: "42" gives 42, 3.9 gives 3, and a missing key gives 0.
        return object.optInt(key);
    }

    public double getDouble(String key) {
        // The default 0 is passed explicitly because optDouble without it returns NaN for a
        // missing key.
        return object.optDouble(key, 0);
    }

    public JsonArray getJsonArray(String key) {
        // A missing key or a value that is not an array gives null, not an empty JsonArray.
        return object.optJSONArray(key) == null ? null : new JsonArray(object.optJSONArray(key));
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
