package veldedex.seven.common.json;

/**
 * JSON object of the JSON library kept under this package, with the members its callers use. The
 * text is parsed and written by the platform's org.json; unlike that class, nothing here throws a
 * checked exception, so calls chain. optString gives "" for a missing key or a JSON null.
 */
public class JSONObject {
	final org.json.JSONObject object;

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	/**
	 * Text that is not a JSON object throws JSONException.
	 */
	public JSONObject(String source) {
		try {
			object = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	JSONObject(org.json.JSONObject object) {
		this.object = object;
	}

	/**
	 * A null value removes the key.
	 */
	public JSONObject put(String key, Object value) {
		try {
			object.put(key, unwrap(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	public String optString(String key) {
		return object.isNull(key) ? "" : object.optString(key);
	}

	public int optInt(String key) {
		return object.optInt(key);
	}

	public double optDouble(String key) {
		return object.optDouble(key);
	}

	public boolean optBoolean(String key) {
		return object.optBoolean(key);
	}

	public JSONObject optJSONObject(String key) {
		org.json.JSONObject value = object.optJSONObject(key);
		return value == null ? null : new JSONObject(value);
	}

	public JSONArray optJSONArray(String key) {
		org.json.JSONArray value = object.optJSONArray(key);
		return value == null ? null : new JSONArray(value);
	}

	@Override
	public String toString() {
		return object.toString();
	}

	static Object unwrap(Object value) {
		if (value instanceof JSONObject) return ((JSONObject) value).object;
		if (value instanceof JSONArray) return ((JSONArray) value).array;
		return value;
	}
}
