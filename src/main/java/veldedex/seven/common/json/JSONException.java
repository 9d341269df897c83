package veldedex.seven.common.json;

/**
 * Unchecked error for JSON text that cannot be parsed or a value that JSON cannot hold.
 */
public class JSONException extends RuntimeException {
	public JSONException(Throwable cause) {
		super(cause);
	}
}
