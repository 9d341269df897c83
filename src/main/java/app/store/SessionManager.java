/*
 * Reads and writes the user's session and device settings through static helpers over shared
 * preferences. Most values live in the default preferences, the same store
 * StoreRepository.getPrefs returns. Favorites, the conversion flag and the two screenshot flags
 * use a separate private file named PREF_INFINITY_NAME. saveLoginSession writes a full set of
 * login keys at once, and clearUserData removes most of them again. A separate in-memory cache of
 * session strings is set and read only through its own setters and getters and reset by
 * clearCachedValues; nothing here copies it to or from preferences.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.alert.PromoPrefs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class SessionManager {

  /**
   * Cached copies start as empty strings, not null, and clearCachedValues sets them back to empty.
   */
  private static String cachedAccessToken = "";
  private static String cachedMemberId = "";
  private static String cachedVcode = "";
  private static String cachedGid = "";
  private static String cachedGuid = "";
  private static String cachedSessionId = "";
  private static String cachedMobilePhone = "";

  public static boolean hasGid() {
    String gid = getGid();
    // Null and empty both count as missing, through TextUtils.isEmpty.
    return !TextUtils.isEmpty(gid);
  }

  public static boolean hasGuid() {
    String guid = getGuid();
    return !TextUtils.isEmpty(guid);
  }

  /**
   * Removes the login and profile keys, each only when present, and commits all removals with one
   * apply. Biometric values, the FCM token and the analytics id are left in place.
   */
  public static void clearUserData() {

    final SharedPreferences prefs = StoreRepository.getPrefs();
    SharedPreferences.Editor editor = StoreRepository.getPrefs().edit();

    if (prefs.contains("USER_DISPLAY_NAME")) {
      editor.remove("USER_DISPLAY_NAME");
    }

    if (prefs.contains("USER_GENDER")) {
      editor.remove("USER_GENDER");
    }

    if (prefs.contains("USER_EMAIL")) {
      editor.remove("USER_EMAIL");
    }

    if (prefs.contains("USER_BIRTHDAY")) {
      editor.remove("USER_BIRTHDAY");
    }

    if (prefs.contains("ACCOUNT_TYPE")) {
      editor.remove("ACCOUNT_TYPE");
    }

    if (prefs.contains("GUID")) {
      editor.remove("GUID");
    }

    if (prefs.contains("NEC_SESSION_ID")) {
      editor.remove("NEC_SESSION_ID");
    }

    if (prefs.contains("access_token")) {
      editor.remove("access_token");
    }

    if (prefs.contains("pre_member_status")) {
      editor.remove("pre_member_status");
    }

    if (prefs.contains("mid")) {
      editor.remove("mid");
    }

    if (prefs.contains("vcode")) {
      editor.remove("vcode");
    }

    if (prefs.contains("GID")) {
      editor.remove("GID");
    }

    if (prefs.contains("last_login_date_time")) {
      editor.remove("last_login_date_time");
    }

    // Uses its own editor, so this flag is applied separately from the batched removals below. It
    // returns to true for the next login.
    setSendFcmTokenWhenLogin(true);
    editor.apply();
    PromoPrefs.clearPrefs();

  }

  /**
   * Returns the stored analytics id, or creates one from a fixed prefix plus a random UUID and
   * stores it. Later calls return that same value, and clearUserData does not remove it.
   */
  public static String getOrCreateAnalyticsId() {
    String id = getAnalyticsUserId();
    if (TextUtils.isEmpty(id)) {
      id = "anonymous_" + UUID.randomUUID().toString();
      saveAnalyticsUserId(id);
    }
    return id;
  }

  public static boolean isPreMember() {
    String pmStatus = getPreMemberStatus();
    // Pre-member means the stored status is exactly one character long. A missing value, an empty
    // string or a longer string all give false.
    return pmStatus != null && pmStatus.length() == 1;
  }

  public static String getVcode() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    return prefs.getString("vcode", null);
  }

  /**
   * Writes to the default preferences that getAccessToken reads, since getPrefs returns that same
   * store.
   */
  public static void saveAccessToken(String token) {
    StoreRepository.getPrefs().edit().putString("access_token", token).apply();
  }

  public static void setBiometricEnabled(boolean flag) {
    PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext())
        .edit().putBoolean("is_enable_biometric", flag).apply();
  }

  public static void setBiometricId(String id) {
    PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext())
         .edit().putString("biometric_id", id).apply();
  }

  public static void setBiometricMid(String mid) {
    PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext())
         .edit().putString("biometric_mid", mid).apply();
  }

  /**
   * Stores the result of AppUtils.maskMiddle rather than the raw argument, so getBiometricPhone
   * returns whatever that method produced.
   */
  public static void setBiometricPhone(String phone) {
    PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext())
         .edit().putString("biometric_phone", AppUtils.maskMiddle(phone)).apply();
  }

  /**
   * Stored in the PREF_INFINITY_NAME file, where the matching reader uses false as the default.
   */
  public static void setConvertedToFavo2022(boolean bConvert) {

    Context context = GlobalApplication.getAppContext();
    SharedPreferences preferences = context
        .getSharedPreferences("PREF_INFINITY_NAME", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preferences.edit();
    edit.putBoolean("ConvertedToFavo2022", bConvert);
    edit.apply();
  }

  public static void saveFcmToken(String token) {
    PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext())
        .edit().putString("FCM_TOKEN", token).apply();

  }

  /**
   * Serializes the list to a JSON array string with Gson and stores it in the PREF_INFINITY_NAME
   * file, where getFavorites parses it back.
   */
  public static void saveFavorites(ArrayList<String> favoList) {

    Context context = GlobalApplication.getAppContext();
    SharedPreferences preferences = context
        .getSharedPreferences("PREF_INFINITY_NAME", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preferences.edit();

    Gson gson = new Gson();
    String favoListString = gson.toJson(favoList);

    edit.putString("Favo2022", favoListString);
    edit.apply();
  }

  public static void saveAnalyticsUserId(String userID) {
    PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext()).edit()
        .putString("FIREBASE_ANALYTICS_USER_ID", userID).apply();
  }

  public static void setAcceptNotification(boolean flag) {
    PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext()).edit().putBoolean("ACCEPT_NOTIFICATION", flag)
        .apply();
  }

  public static void setPopScreenShotAlert(boolean popScreenShot) {

    Context context = GlobalApplication.getAppContext();
    SharedPreferences preferences = context
        .getSharedPreferences("PREF_INFINITY_NAME", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preferences.edit();
    edit.putBoolean("pop_screen_shot_alert", popScreenShot);
    edit.apply();
  }

  public static void setScreenShot(boolean screenShot) {

    Context context = GlobalApplication.getAppContext();
    SharedPreferences preferences = context
        .getSharedPreferences("PREF_INFINITY_NAME", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preferences.edit();
    edit.putBoolean("screen_shot", screenShot);
    edit.apply();
  }

  public static void setSendFcmTokenWhenLogin(boolean isToSend) {
    PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext())
        .edit().putBoolean("SEND_FCM_TOKEN_WHEN_LOGIN_FLAG", isToSend).apply();
  }

  /**
   * The cached setters only replace the in-memory value; nothing is written to preferences.
   */
  public static void setCachedAccessToken(String accessToken) {
    SessionManager.cachedAccessToken = accessToken;
  }

  public static void setCachedGuid(String guid) {
    SessionManager.cachedGuid = guid;
  }

  public static void setCachedSessionId(String sessionId) {
    SessionManager.cachedSessionId = sessionId;
  }

  public static void setCachedMemberId(String memberId) {
    SessionManager.cachedMemberId = memberId;
  }

  public static void setCachedMobilePhone(String mobilePhone) {
    SessionManager.cachedMobilePhone = mobilePhone;
  }

  public static void setCachedVcode(String vcode) {
    SessionManager.cachedVcode = vcode;
  }

  public static void setCachedGid(String gid) {
    SessionManager.cachedGid = gid;
  }

  /**
   * True only when all three biometric values are non-empty; each getter returns an empty string
   * when the key is unset.
   */
  public static boolean hasBiometricCredentials() {
    String biometricId = getBiometricId();
    String biometricMid = getBiometricMid();
    String biometricPhone = getBiometricPhone();
    return !TextUtils.isEmpty(biometricId) && !TextUtils.isEmpty(biometricMid) && !TextUtils
        .isEmpty(biometricPhone);
  }

  /**
   * Overwrites every login key in one apply. Profile fields are reset to empty strings and the
   * birthday to 0, FIRST_TIME becomes false, and the login time is stored as a string of epoch
   * milliseconds.
   */
  public static void saveLoginSession(String guid, String mid, String access_token,
      String pre_member_status, String vcode, String gid) {

    StoreRepository.getPrefs().edit()
        .putString("USER_DISPLAY_NAME", "")
        .putString("USER_GENDER", "")
        .putLong("USER_BIRTHDAY", 0)
        .putString("USER_EMAIL", "")
        .putString("USER_PHONE", "")
        .putString("ACCOUNT_TYPE", "")
        .putString("GUID", guid)
        .putString("NEC_SESSION_ID", "")
        .putBoolean("FIRST_TIME", false)
        .putString("mid", mid)
        .putString("access_token", access_token)
        .putString("pre_member_status", pre_member_status)
        .putString("vcode", vcode)
        .putString("GID", gid)
        .putString("last_login_date_time", String.valueOf((new Date()).getTime()))
        .apply();

    // Crashlytics receives the member id as its user id only when one is present; an empty or null
    // mid skips the call.
    if (!TextUtils.isEmpty(mid)) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(mid);

    }
  }

  /**
   * Resets only the in-memory copies. Stored preferences are untouched, so clearUserData is what
   * removes those.
   */
  public static void clearCachedValues() {
    SessionManager.cachedAccessToken = "";
    SessionManager.cachedMemberId = "";
    SessionManager.cachedVcode = "";
    SessionManager.cachedGid = "";
    SessionManager.cachedGuid = "";
    SessionManager.cachedSessionId = "";
    SessionManager.cachedMobilePhone = "";
  }

  /**
   * Null when no token has been saved.
   */
  public static String getAccessToken() {
    String str = null;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    str = prefs.getString("access_token", null);
    return str;
  }

  /**
   * False until setBiometricEnabled stores a value.
   */
  public static boolean isBiometricEnabled() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    boolean bEnable = prefs.getBoolean("is_enable_biometric", false);
    return bEnable;
  }

  public static String getBiometricId() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    return prefs.getString("biometric_id", "");
  }

  public static String getBiometricMid() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    return prefs.getString("biometric_mid", "");
  }

  public static String getBiometricPhone() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    return prefs.getString("biometric_phone", "");
  }

  public static boolean isConvertedToFavo2022() {
    Context context = GlobalApplication.getAppContext();
    SharedPreferences preferences = context
        .getSharedPreferences("PREF_INFINITY_NAME", Context.MODE_PRIVATE);
    return preferences.getBoolean("ConvertedToFavo2022", false);
  }

  public static String getFcmToken() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    return prefs.getString("FCM_TOKEN", null);
  }

  /**
   * Returns null when nothing has been saved, because Gson returns null for a null JSON string.
   */
  public static ArrayList<String> getFavorites() {
    Context context = GlobalApplication.getAppContext();
    SharedPreferences preferences = context
        .getSharedPreferences("PREF_INFINITY_NAME", Context.MODE_PRIVATE);
    String favoListString = preferences.getString("Favo2022", null);

    Gson gson = new Gson();
    // The TypeToken keeps the generic element type, so Gson builds an ArrayList of String rather
    // than a raw list.
    Type typeToken = new TypeToken<ArrayList<String>>() {
    }.getType();
    ArrayList<String> favoList = gson.fromJson(favoListString, typeToken);

    return favoList;
  }

  /**
   * Null until getOrCreateAnalyticsId or saveAnalyticsUserId stores a value.
   */
  public static String getAnalyticsUserId() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    return prefs.getString("FIREBASE_ANALYTICS_USER_ID", null);
  }


  public static String getGid() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    return prefs.getString("GID", null);
  }

  public static String getGuid() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    return prefs.getString("GUID", null);
  }

  /**
   * Defaults to true when the user has never set a preference.
   */
  public static boolean isAcceptNotification() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    return prefs.getBoolean("ACCEPT_NOTIFICATION", true);
  }

  /**
   * Null when no login session has stored a member id.
   */
  public static String getMid() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    String str = prefs.getString("mid", null);
    return str;
  }

  /**
   * Both screenshot flags are read from the PREF_INFINITY_NAME file and default to false when
   * never set.
   */
  public static boolean isPopScreenShotAlert() {
    Context context = GlobalApplication.getAppContext();
    SharedPreferences preferences = context
        .getSharedPreferences("PREF_INFINITY_NAME", Context.MODE_PRIVATE);
    return preferences.getBoolean("pop_screen_shot_alert", false);
  }

  public static String getPreMemberStatus() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    return prefs.getString("pre_member_status", null);
  }

  public static boolean isScreenShot() {

    Context context = GlobalApplication.getAppContext();
    SharedPreferences preferences = context
        .getSharedPreferences("PREF_INFINITY_NAME", Context.MODE_PRIVATE);
    return preferences.getBoolean("screen_shot", false);
  }

  /**
   * Defaults to true when never set, and clearUserData sets it back to true.
   */
  public static boolean isSendFcmTokenWhenLogin() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    return prefs.getBoolean("SEND_FCM_TOKEN_WHEN_LOGIN_FLAG", true);
  }

  /**
   * Returns the in-memory value only, without reading preferences; it is empty until the matching
   * setter runs.
   */
  public static String getCachedAccessToken() {
    return cachedAccessToken;
  }

  public static String getCachedGuid() {
    return cachedGuid;
  }

  public static String getCachedSessionId() {
    return cachedSessionId;
  }

  public static String getCachedMemberId() {
    return cachedMemberId;
  }

  public static String getCachedMobilePhone() {
    return cachedMobilePhone;
  }

  public static String getCachedVcode() {
    return cachedVcode;
  }

  public static String getCachedGid() {
    return cachedGid;
  }
}
