/*
 * Wraps an org.json JSONArray so RequestParams objects can be appended and read back by index.
 * RequestParams reads the package-private array field to nest it inside an object.
 */
package json;

import org.json.JSONArray;

/**
 * A JSON array of {@link RequestParams} objects.
 */
public class JsonArray {
    final JSONArray array;

    public JsonArray() {
        array = new JSONArray();
    }

    /**
     * Keeps the given array itself, so changes through either reference show in both.
     */
    JsonArray(JSONArray array) {
        this.array = array;
    }

    public JsonArray add(RequestParams value) {
        array.put(value.object);
        return this;
    }

    public int length() {
        return array.length();
    }

    public RequestParams getObject(int index) {
        org.json.JSONObject o = array.optJSONObject(index);
        // Out-of-range indexes and non-object elements give null, because optJSONObject returns
        // null for them.
        return o == null ? null : new RequestParams(o);
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
