/*
 * Holds process-wide state shared by the app's screens: screen size in pixels and dp, a private
 * SharedPreferences file with one shared editor, the external files path, two lookup lists and the
 * names of live activities. onCreate stores the instance, tags crash and analytics reports with
 * user ids, fills the display and storage fields, creates a notification channel, then registers
 * for activity lifecycle callbacks. Each created activity is recorded and gets FLAG_SECURE set or
 * cleared from the SessionManager screenshot setting, and destroyed ones are dropped.
 */
package veldedex.seven.utils;

import app.store.SessionManager;

import app.core2.AnalyticsLogger;
import app.core2.AppLog;
import app.core2.ServiceItem;
import app.core2.Store;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.base.BaseApplication;

import veldedex.seven.R;

public class GlobalApplication extends BaseApplication implements Application.ActivityLifecycleCallbacks {
    private static final String logTag = "GlobalApplication";
    /**
     * Set in onCreate; getAppContext dereferences it, so calling that earlier throws
     * NullPointerException.
     */
    private static GlobalApplication instance ;
    public static int screenHeightPx = 0;
    public static int screenWidthPx = 0;
    public static int screenHeightDp = 0;
    public static int screenWidthDp = 0;
    public static SharedPreferences prefs = null;
    public static SharedPreferences.Editor prefsEditor = null;
    /**
     * Class simple names in creation order, one entry per name, so a second instance of a listed
     * activity adds nothing and destroying either instance removes the shared entry.
     */
    private static final List<String> activeActivities = new ArrayList<>();
    public static String externalFilesPath = "";
    public static boolean debugFlag = false;
    public static boolean bStartFromFcm = false;
    public static List<Store> itemList = new ArrayList<>();
    public static List<ServiceItem> nameList = new ArrayList<>();
    /**
     * Stores the screenshot setting as off before setting FLAG_SECURE; any exception is printed
     * and swallowed, so the setting may already be changed when the window flag fails.
     */
    public static void setSecureFlag(Activity activity) {
        try {
            SessionManager.setScreenShot(false);
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /*
     * 移除禁止截圖(分享和存圖)
     * @param activity 目標畫面
    * */
    public static void clearSecureFlag(Activity activity) {
        try {
            SessionManager.setScreenShot(true);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Linear search returning iconD of the first entry whose mainType equals key, or an empty
     * string when nothing matches or the list is empty.
     */
    public static String findValueByKey(String key) {
        for (int i = 0; i < nameList.size(); i++) {
            ServiceItem item = nameList.get(i);
            if (item.mainType.equals(key)) {
                return item.iconD;
            }
        }
        return "";
    }

    /**
     * Returns the first Store whose storeId equals key, or null when none does, so callers must
     * check the result.
     */
    public static Store findItemByKey(String key) {
        for (int i = 0; i < itemList.size(); i++) {
            Store item = itemList.get(i);
            if (item.storeId.equals(key)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before initDisplayAndNotifications, which reaches the context through
        // getAppContext and so through this field.
        instance = this;

        // Crashlytics gets a user id only when a member id is stored, while analytics always gets
        // one because getOrCreateAnalyticsId supplies it.
        if (!TextUtils.isEmpty(SessionManager.getMid())) {
            FirebaseCrashlytics.getInstance().setUserId(SessionManager.getMid());
        }
        AnalyticsLogger.getInstance().setUserId(SessionManager.getOrCreateAnalyticsId());
        initDisplayAndNotifications();
        registerActivityLifecycleCallbacks(this);
    }

    private void initDisplayAndNotifications() {
        DisplayMetrics displayMetrics = GlobalApplication.getAppContext().getResources().getDisplayMetrics();
        screenHeightPx = displayMetrics.heightPixels;
        screenWidthPx = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        // dp is pixels divided by density, truncated toward zero: 1920 px at density 2.75 gives
        // 698.18, stored as 698.
        screenHeightDp = (int) (screenHeightPx / density);
        screenWidthDp = (int) (screenWidthPx / density);

        prefs = GlobalApplication.getAppContext().getSharedPreferences("711_Private", Context.MODE_PRIVATE);
        // Every caller shares this one editor, so edits made from different screens sit in the
        // same pending batch until one of them commits or applies.
        prefsEditor = prefs.edit();
        externalFilesPath = GlobalApplication.getAppContext().getExternalFilesDir(null) + "/";
        CharSequence name = getString(R.string.channelId);
        String description = getString(R.string.channelDescription);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(description, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * True only when the class's simple name is second to last: with [Main, Detail, Pay], Detail
     * has index 1, which equals 3 - 2, so it returns true, while Main returns false.
     */
    public static boolean isPreviousActivity(Class<? extends Activity> activityClass) {
        AppLog.logVerbose(logTag, "Active Activities: " + activeActivities.toString());

        return activeActivities.contains(activityClass.getSimpleName()) &&
                activeActivities.indexOf(activityClass.getSimpleName()) == activeActivities.size() - 2;
    }

    private Tracker tracker;

    /**
     * The analytics tracker of the older screens, made on first use.
     */
    public synchronized Tracker getDefaultTracker() {
        // Synchronized so concurrent first calls create only one tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return tracker;
    }

    public static boolean isItemListEmpty() {
        return itemList.isEmpty();
    }

    private Set<Object> listeners = new HashSet<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        String activityName = activity.getClass().getSimpleName();
        if (!activeActivities.contains(activityName)) {
            activeActivities.add(activityName);
        }
        // The flag is applied once at creation; a later change to the setting reaches an open
        // screen only through an explicit setSecureFlag or clearSecureFlag call.
        if(SessionManager.isScreenShot()){
            clearSecureFlag(activity);
        }else{
            setSecureFlag(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        String activityName = activity.getClass().getSimpleName();
        activeActivities.remove(activityName);
    }

    /**
     * open values 0 and 1 only choose the log line; any value marks the launch.
     */
    public static void onFcmStart(int open) {
        if (open == 0) {
            AppLog.logDebug("!!", "new app start from FCM");
        }

        if (open == 1) {
            AppLog.logDebug("!!", "existed app start from FCM");
        }
        GlobalApplication.bStartFromFcm = true;

        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one. Each call schedules its own reset, so with calls at 0 s and 8 s the
        // first reset clears the flag at 10 s, not 18 s.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GlobalApplication.bStartFromFcm = false;
                AppLog.logDebug("!!", "start from FCM bStartFromFcm = false");
            }
        }, 10 * 1000);
    }
}
