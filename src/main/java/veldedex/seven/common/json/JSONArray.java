package veldedex.seven.common.json;

/**
 * JSON array of the JSON library kept under this package, with the members its callers use; held
 * in the platform's org.json.
 */
public class JSONArray {
	final org.json.JSONArray array;

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	JSONArray(org.json.JSONArray array) {
		this.array = array;
	}

	public JSONArray put(Object value) {
		array.put(JSONObject.unwrap(value));
		return this;
	}

	public int length() {
		return array.length();
	}

	public JSONObject optJSONObject(int index) {
		org.json.JSONObject value = array.optJSONObject(index);
		return value == null ? null : new JSONObject(value);
	}

	@Override
	public String toString() {
		return array.toString();
	}
}
