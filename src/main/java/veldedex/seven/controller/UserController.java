/*
 * Keeps the signed-in user's profile and session identifiers as SharedPreferences entries, using
 * only static methods and no instance state. The readers at the top go through PreferenceManager's
 * default preferences, while setUser, updateProfile, getUser and logOut go through
 * DataController.getPreference(). One setUser overload stores a full profile with a session id,
 * and the other stores blank profile fields plus a mid value. updateProfile rewrites only the
 * profile fields, and logOut removes the identity keys in a single batch.
 */
package veldedex.seven.controller;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import veldedex.seven.model.User;
import veldedex.seven.utils.GlobalApplication;

public class UserController {

    /**
     * Returns true whenever an ACCOUNT_TYPE string exists, so an empty string, which the
     * three-argument setUser writes, still counts as logged in.
     */
    public static boolean hasLoggedIn() {

        String account_type = PreferenceManager
                .getDefaultSharedPreferences(GlobalApplication.getAppContext())
                .getString("ACCOUNT_TYPE", null);

        return (account_type != null);
    }

    /**
     * Each of these readers returns null when its key is absent.
     */
    public static String getAccountType() {
        return PreferenceManager
                .getDefaultSharedPreferences(GlobalApplication.getAppContext())
                .getString("ACCOUNT_TYPE", null);
    }

    public static String getGuid() {
        return PreferenceManager
                .getDefaultSharedPreferences(GlobalApplication.getAppContext())
                .getString("GUID", null);
    }

    /**
     * Reads the lowercase key "mid", which in this class only the three-argument setUser writes.
     */
    public static String getMID() {
        return PreferenceManager
                .getDefaultSharedPreferences(GlobalApplication.getAppContext())
                .getString("mid", null);
    }

        /*
    External interface
     */

    public static void setUser(User user, String guid, String regId, String sessionId) {
        // apply() updates all entries in memory at once and writes them to disk asynchronously, so
        // getUser sees the new values straight away; every sign-in also sets FIRST_TIME to false.
        DataController.getPreference().edit()
                .putString("USER_DISPLAY_NAME", user.getDisplayName())
                .putString("USER_GENDER", user.getGender())
                .putLong("USER_BIRTHDAY", user.getBirthday())
                .putString("USER_EMAIL", user.getEmail())
                .putString("USER_PHONE", user.getPhone())
                .putString("ACCOUNT_TYPE", user.getAccountType())
                .putString("GUID", guid)
                .putString("GCM_TOKEN", regId)
                .putString("NEC_SESSION_ID", sessionId)
                .putBoolean("FIRST_TIME", false).apply();
    }

    /**
     * Profile fields are stored as empty strings and a birthday of 0 rather than removed, so
     * getUser afterwards returns "" and 0, not null and Long.MIN_VALUE; only GUID, GCM_TOKEN and
     * mid carry real values.
     */
    public static void setUser(String guid, String regId, String mid) {
        DataController.getPreference().edit()
                .putString("USER_DISPLAY_NAME", "")
                .putString("USER_GENDER", "")
                .putLong("USER_BIRTHDAY", 0)
                .putString("USER_EMAIL", "")
                .putString("USER_PHONE", "")
                .putString("ACCOUNT_TYPE", "")
                .putString("GUID", guid)
                .putString("GCM_TOKEN", regId)
                .putString("NEC_SESSION_ID", "")
                .putBoolean("FIRST_TIME", false)
                .putString("mid", mid).apply();
    }

    /**
     * Only the profile fields and ACCOUNT_TYPE change; GUID, GCM_TOKEN, NEC_SESSION_ID, FIRST_TIME
     * and mid keep their values.
     */
    public static void updateProfile(User user) {
        DataController.getPreference().edit()
                .putString("USER_DISPLAY_NAME", user.getDisplayName())
                .putString("USER_GENDER", user.getGender())
                .putLong("USER_BIRTHDAY", user.getBirthday())
                .putString("USER_EMAIL", user.getEmail())
                .putString("ACCOUNT_TYPE", user.getAccountType())
                .putString("USER_PHONE", user.getPhone())
                .apply();
    }

    /**
     * Missing keys become null strings and a Long.MIN_VALUE birthday, which differs from the 0
     * that the three-argument setUser writes, so a caller can tell a value that was never set from
     * a blank one.
     */
    public static User getUser() {
        SharedPreferences prefs = DataController.getPreference();

        return new User(
                prefs.getString("USER_DISPLAY_NAME", null),
                prefs.getString("USER_GENDER", null),
                prefs.getLong("USER_BIRTHDAY", Long.MIN_VALUE),
                prefs.getString("USER_EMAIL", null),
                prefs.getString("USER_PHONE", null),
                prefs.getString("ACCOUNT_TYPE", null)
        );
    }

    public static void logOut() {
        SharedPreferences prefs = DataController.getPreference();
        // One editor collects every change, and the single apply() at the end writes them
        // together; GCM_TOKEN, USER_PHONE and FIRST_TIME are not touched.
        SharedPreferences.Editor prefsEditor = DataController.getPreference().edit();
        if (prefs.contains("USER_DISPLAY_NAME"))
            prefsEditor.remove("USER_DISPLAY_NAME");
        if (prefs.contains("USER_GENDER"))
            prefsEditor.remove("USER_GENDER");
        if (prefs.contains("USER_EMAIL"))
            prefsEditor.remove("USER_EMAIL");
        if (prefs.contains("USER_BIRTHDAY"))
            prefsEditor.remove("USER_BIRTHDAY");
        if (prefs.contains("ACCOUNT_TYPE"))
            prefsEditor.remove("ACCOUNT_TYPE");
        if (prefs.contains("GUID"))
            prefsEditor.remove("GUID");
        if (prefs.contains("NEC_SESSION_ID"))
            prefsEditor.remove("NEC_SESSION_ID");
        if (prefs.contains("mid"))
            prefsEditor.remove("mid");
        // action_mark is reset to false instead of being removed, and only when it already exists,
        // so logging out never creates it.
        if (prefs.contains("action_mark"))
            prefsEditor.putBoolean("action_mark", false);

        prefsEditor.apply();
    }

}
