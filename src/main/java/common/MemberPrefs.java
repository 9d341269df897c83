package common;

import app.store.StoreRepository;

/**
 * What the web login keeps beside {@link app.store.SessionManager}: the member status from the MID
 * query, held in memory until the session is saved, and the write of the session prefs to disk.
 */
public class MemberPrefs {
    private static String status = "";

    public static void setStatus(String status) {
        MemberPrefs.status = status;
    }

    public static String getStatus() {
        return status;
    }

    /**
     * Writes the prefs now, after the edits applied before it.
     */
    public static void commit() {
        StoreRepository.getPrefs().edit().commit();
    }
}
