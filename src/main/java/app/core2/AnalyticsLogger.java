/*
 * Converts parallel key and value arrays into a Firebase Analytics parameter Bundle and sends
 * events through a single, lazily created instance. logEvent and logEventWithItems run
 * createBundle with the two default parameters, may attach items, and then log and send the
 * Bundle, catching any failure. buildBundle skips the defaults and returns null on failure.
 */
package app.core2;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import veldedex.seven.utils.GlobalApplication;

import app.store.SessionManager;

/**
 * 工具類別——Google Analytics（GA）輔助類別，將GA結構用Java物件抽象化
 * 使用方式：AnalyticsLogger.getInstance().logEvent(eventName, keys, values);
 */
public class AnalyticsLogger {
	private final static String TAG = "g";
	private static AnalyticsLogger instance;
	private final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(GlobalApplication.getAppContext());

	public static AnalyticsLogger getInstance() {
		if (instance == null)
			instance = new AnalyticsLogger();
		return instance;
	}

	/**
	 * 建立Event Bundle
	 *
	 * @param keys
	 * @param values
	 * @param hasDefaultParams
	 * @return
	 */
	private Bundle createBundle(String[] keys, Object[] values, boolean hasDefaultParams) {
		// 檢視Key、Value數量
		if (keys.length != values.length)
			throw new IllegalArgumentException("Key與Value數量不符！");

		// The length check above throws before anything is built, and null arrays fail there with
		// NullPointerException; the public callers catch both.
		Bundle bundle = new Bundle();

		// 放入業務屬性跟用戶屬性
		if (hasDefaultParams) {
			// The defaults go in first, so a caller key with the same name replaces them, because
			// Bundle put methods overwrite.
			bundle.putString("c_business_unit", "Sample Shop");
			bundle.putString("c_user_id", getUserId());
		}

		// 將Key、Value寫入Bundle
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			Object value = values[i];
			if (value == null) {
				bundle.putString(key, "N/A");
			} else if (value instanceof String) {
				String str = (String) value;
				// An empty string becomes "N/A", and a 150-character string keeps only its first
				// 100 characters.
				if (str.isEmpty())
					str = "N/A";
				else if (str.length() > 100)
					str = str.substring(0, 100);
				bundle.putString(key, str);
			} else if (value instanceof Integer) {
				// Only boxed Integer, Boolean, Float and Double match; a Long such as 5L reaches
				// the else branch and throws.
				bundle.putInt(key, (Integer) value);
			} else if (value instanceof Boolean) {
				bundle.putBoolean(key, (Boolean) value);
			} else if (value instanceof Float) {
				bundle.putFloat(key, (Float) value);
			} else if (value instanceof Double) {
				bundle.putDouble(key, (Double) value);
			} else {
				throw new UnsupportedOperationException("Value型態不支援，請於Method createBundle() 添加型態！");
			}
		}
		return bundle;
	}

	private String getUserId() {
		String guid = SessionManager.getGid();
		// Falls back to "N/A" when the session has no GUID or the stored value is null or empty.
		return !SessionManager.hasGuid()
			|| TextUtils.isEmpty(guid)
			? "N/A"
			: guid;
	}

	/**
	 * 建立Firebase Analytics Bundle物件
	 *
	 * @param keys
	 * @param values
	 * @return
	 */
	public Bundle buildBundle(String[] keys, Object[] values) {
		try {
			// Returns null after logging any failure, so callers must check for null.
			return createBundle(keys, values, false);
		} catch (Exception e) {
            AppLog.logDebug(TAG, e.getMessage());
		}
		return null;
	}

	/**
	 * Firebase記錄事件
	 *
	 * @param eventName
	 * @param keys
	 * @param values
	 */
	public void logEvent(String eventName, String[] keys, Object[] values) {
		logEventWithItems(eventName, keys, values, null);
	}

	/**
	 * Firebase紀錄事件，並攜帶Items商品屬性
	 *
	 * @param eventName
	 * @param keys
	 * @param values
	 * @param items
	 */
	public void logEventWithItems(String eventName, String[] keys, Object[] values, Parcelable[] items) {
		try {
			Bundle bundle = createBundle(keys, values, true);
			// The items key is added only for a non-empty array; the null passed by logEvent skips
			// it.
			if (items != null && items.length > 0)
				bundle.putParcelableArray("items", items);
            AppLog.logVerbose(TAG, "[" + eventName + "]: " + bundle);
			this.analytics.logEvent(eventName, bundle);
		} catch (Exception e) {
            AppLog.logDebug(TAG, e.getMessage());
		}
	}

	/**
	 * Firebase設定用戶ID
	 *
	 * @param userId user id
	 */
	public void setUserId(String userId) {
		// Sets Firebase's user ID directly; it does not change the c_user_id parameter, which
		// createBundle reads from SessionManager on each call.
		this.analytics.setUserId(userId);
        AppLog.logVerbose(TAG, "setUserId: " + userId);
	}
}
