/*
 * Exercises the app's background work: the DataUpdateWorker run the welcome screen starts, the
 * MyRefreshTokenJob token job, SevenFcmListenerService push handling, note reminder alarms, and
 * the connectivity and boot receivers. Results are read from WorkManager's info for the worker's
 * tag, the shadow notification, alarm, connectivity and job services, the provider tables, and
 * StandInServer's state and call counts. Most of this work finishes after the triggering call
 * returns, so await polls a condition before asserting it. The ANDROID_ID pinned before each test
 * is the key under which the server's devices object holds this device.
 */
package veldedex.seven.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.core2.FlowController;
import app.database.SevenContract;
import app.store.SessionManager;
import app.store.StoreRepository;
import standin.StandInServer;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.fragment.My7NoteFragment;
import veldedex.seven.receiver.DataUpdateReceiver;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.welcome.WelcomeActivity;

/**
 * The background jobs: the data update the welcome screen enqueues, the push token job, push
 * messages, reminders and the receivers.
 */
public class BackgroundTest extends StandInTest {

    @Before
    public void reset() throws Exception {
        Settings.Secure.putString(AppRunner.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /**
     * Up to 300 settles of 50 ms, about 15 s of app time. Ends with a hard assert, so a condition
     * that never holds fails the test.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            AppRunner.settle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Counts every row of a provider table; the cursor is closed even if getCount throws.
     */
    private static int rows(android.net.Uri uri) {
        try (Cursor c = AppRunner.app().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Runs the token job the update enqueued, as the job scheduler would. */
    private static void runTokenJob() {
        JobScheduler scheduler = (JobScheduler) AppRunner.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 1000 is where the token job is scheduled. Canceling it removes it from the
        // pending list before the work is run directly on this thread.
        JobInfo job = scheduler.getPendingJob(1000);
        assertEquals(MyRefreshTokenJob.class.getName(), job.getService().getClassName());
        scheduler.cancel(1000);
        Robolectric.buildService(MyRefreshTokenJob.class).create().get().onHandleWork(new Intent());
    }

    /** Whether a run of the data update ended so. */
    private static boolean updateEnded(WorkInfo.State state) {
        // Matches any run carrying the worker's class-name tag, so an earlier run in the same
        // state also counts. The checked exceptions of Future.get become an AssertionError, which
        // lets the method serve inside a BooleanSupplier.
        try {
            return WorkManager.getInstance(AppRunner.app()).getWorkInfosByTag(DataUpdateWorker.class.getName()).get()
                    .stream().anyMatch(run -> run.getState() == state);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppRunner.app().getSystemService(Context.ALARM_SERVICE));
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) AppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; the online case reports a connected Wi-Fi
        // network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void welcomeScreenUpdatesVersionBannersRegionsStoreMapAndToken() throws Exception {
        JsonObject latest = StandInServer.state().getAsJsonObject("app_version").getAsJsonObject("file_info");
        // Raises the server's latest version, so the check finds a newer release. Notification 100
        // must then carry the release's notification text.
        latest.addProperty("version", "5.77.0");
        // A store map an older release left, its version of fewer digits than the bundled one.
        File storeMap = new File(GlobalApplication.externalFilesPath + "rwStoreMapFile.json");
        // map_ver here is 991231. After the update, the list's first store name must be the
        // bundled one, not this file's.
        Files.writeString(storeMap.toPath(), "{\"map_ver\": \"991231\", \"storeInfo\": [{\"store_id\": \"100001\", \"store_name\": \"北車站前門市\"}]}");

        // A fresh, empty list lets await tell when the store map has been loaded again.
        GlobalApplication.itemList = new ArrayList<>();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        await(() -> updateEnded(WorkInfo.State.SUCCEEDED) && !GlobalApplication.itemList.isEmpty());

        // The run makes exactly one 001018 call.
        assertEquals(1, StandInServer.calls("001018"));
        Notification update = notifications().getNotification(100);
        assertEquals(latest.get("notification").getAsString(), update.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(latest.get("url").getAsString(), StoreRepository.getPrefs().getString("UPDATE_URL", null));
        // Two home rows are stored, and one location row for each region in the server state.
        assertEquals(2, rows(SevenContract.HomeTable.getContentUri()));
        assertEquals(StandInServer.state().getAsJsonArray("regions").size(), rows(SevenContract.LocationTable.getContentUri()));
        assertTrue(storeMap.length() > 0);
        assertEquals("北車門市", GlobalApplication.itemList.get(0).storeName);

        // The update schedules the token job. It runs here, and its token is saved asynchronously.
        runTokenJob();
        await(() -> StoreRepository.getPrefs().contains("FCM_TOKEN"));
        String token = StoreRepository.getPrefs().getString("FCM_TOKEN", null);
        JsonObject device = StandInServer.state().getAsJsonObject("devices").getAsJsonObject("a1b2c3d4e5f60718");
        // The token is registered under this device's ANDROID_ID, with a single 001001 call.
        assertEquals(token, device.get("push_token").getAsString());
        assertEquals(1, StandInServer.calls("001001"));
    }

    @Test
    public void offlineUpdateStopsAndRunsAgainWhenTheConnectionReturns() {
        PackageManager pm = AppRunner.app().getPackageManager();
        ComponentName receiver = new ComponentName(AppRunner.app(), DataUpdateReceiver.class);
        // The 3-hour phase ran a moment ago; only the daily one is due.
        StoreRepository.getPrefs().edit().putLong("GENERAL_UPDATE", System.currentTimeMillis()).commit();
        // No active network, so the update has nothing to reach.
        setOnline(false);

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The offline run fails and enables DataUpdateReceiver, and no 002003 call is made.
        await(() -> updateEnded(WorkInfo.State.FAILED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        assertEquals(0, StandInServer.calls("002003"));

        setOnline(true);
        GlobalApplication.itemList = new ArrayList<>();
        // Back online, the connectivity broadcast reaches the enabled receiver, which starts the
        // update again.
        AppRunner.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> updateEnded(WorkInfo.State.SUCCEEDED) && !GlobalApplication.itemList.isEmpty());
        // The daily phase ran and recorded DAILY_UPDATE, and the receiver is disabled again. The
        // 001018 and 003001 calls stay at zero because GENERAL_UPDATE was fresh.
        assertTrue(StoreRepository.getPrefs().contains("DAILY_UPDATE"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        assertEquals(1, StandInServer.calls("002003"));
        assertEquals(0, StandInServer.calls("001018"));
        assertEquals(0, StandInServer.calls("003001"));
    }

    @Test
    public void tokenJobRegistersTheMemberOnceAndForgetsATokenTheServerRefuses() {
        JsonObject member = StandInServer.member("M0000000001");
        // The session carries the member's own guid and gid, so the server accepts the
        // registration.
        SessionManager.saveLoginSession(member.get("guid").getAsString(), "M0000000001", "access", "1", "v",
                member.get("gid").getAsString());

        Robolectric.buildService(MyRefreshTokenJob.class).create().get().onHandleWork(new Intent());
        await(() -> StoreRepository.getPrefs().contains("FCM_TOKEN"));
        // The saved token equals the push token the server stored for the member, sent in one
        // 003018 call.
        assertEquals(StoreRepository.getPrefs().getString("FCM_TOKEN", null), member.get("push_token").getAsString());
        assertEquals(1, StandInServer.calls("003018"));

        // Same token, already sent since the login: nothing to do.
        Robolectric.buildService(MyRefreshTokenJob.class).create().get().onHandleWork(new Intent());
        // Settles so that a call the job did start would be counted before the assert.
        AppRunner.settle(300);
        assertEquals(1, StandInServer.calls("003018"));

        // A changed token the server refuses (the member's gid no longer matches) is forgotten.
        SessionManager.saveFcmToken("old");
        member.addProperty("gid", "G-other");
        Robolectric.buildService(MyRefreshTokenJob.class).create().get().onHandleWork(new Intent());
        // A refused token is stored as an empty string rather than removed, and the attempt is the
        // second 003018 call.
        await(() -> "".equals(StoreRepository.getPrefs().getString("FCM_TOKEN", null)));
        assertEquals(2, StandInServer.calls("003018"));
    }

    /**
     * A messaging intent carrying the data keys message, fun and url, with img always empty.
     */
    private static Intent push(String message, String fun, String url) {
        return new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("message", message).putExtra("fun", fun).putExtra("url", url).putExtra("img", "");
    }

    @Test
    public void pushMessageNotifiesAndOpensMainWithItsFeatureAndLink() {
        Robolectric.buildService(SevenFcmListenerService.class, push("新品上市", "STO00B01P0S0", "https://news.example/a")).create().startCommand(0, 1);
        // With no saved token, the message posts nothing.
        assertEquals(0, notifications().size());

        SessionManager.saveFcmToken("token");
        // Even with a token saved, a message that carries gcm.notification.body is not posted by
        // the service.
        Robolectric.buildService(SevenFcmListenerService.class, push("新品上市", "STO00B01P0S0", "https://news.example/a")
                .putExtra("gcm.notification.body", "x")).create().startCommand(0, 1);
        assertEquals(0, notifications().size());
        Robolectric.buildService(SevenFcmListenerService.class, push("新品上市", "STO00B01P0S0", "https://news.example/a")).create().startCommand(0, 1);
        // A data-only message posts one notification. Its text is the message, and its channel id
        // is the channelDescription string.
        StatusBarNotification[] posted = notifications().getActiveNotifications();
        assertEquals(1, posted.length);
        Notification n = posted[0].getNotification();
        assertEquals("新品上市", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AppRunner.app().getString(R.string.channelDescription), n.getChannelId());

        // The notification's saved intent is what opens MainActivity here.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // bStartFromFcm shows MainActivity was opened from the push.
        assertTrue(GlobalApplication.bStartFromFcm);
        // The fun code STO00B01P0S0 selects tab 1.
        assertEquals(1, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
        // The store tab asks for the location permission first; then the link opens.
        Intent web = shadowOf(main).getNextStartedActivity();
        // Started intents with no component are skipped until the WebActivity start is reached.
        while (web.getComponent() == null) {
            web = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://news.example/a", web.getStringExtra("EXTRA_URL"));
        assertEquals("新品上市", web.getStringExtra(Intent.EXTRA_TITLE));
        // The fun code stays pending in the FlowController singleton; reset clears it for later
        // tests.
        assertEquals("STO00B01P0S0", FlowController.getInstance().getPendingAction());
        FlowController.getInstance().reset();
        // The start-from-push mark lasts ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(GlobalApplication.bStartFromFcm);

        // A new token makes the token job run again.
        Robolectric.buildService(SevenFcmListenerService.class, new Intent("com.google.firebase.messaging.NEW_TOKEN")
                .putExtra("token", "t2")).create().startCommand(0, 2);
        // A NEW_TOKEN event schedules job 1000 again.
        assertNotNull(((JobScheduler) AppRunner.app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1000));
    }

    @Test
    public void noteReminderFiresOnceIsCancelledWithItsNoteAndIsSetAgainAfterReboot() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        My7NoteFragment notes = new My7NoteFragment();
        MainActivity.navigator.navigateTo(notes, "note");
        AppRunner.settle(100);
        // Reminder time one hour ahead of now.
        long at = System.currentTimeMillis() + 3_600_000;
        for (String title : new String[]{"買牛奶", "繳費"}) {
            ((EditText) notes.getView().findViewById(R.id.edit_my7_note_input)).setText(title);
            // Each pass types a title and returns a date result with request code 100, which
            // creates a note with a reminder at "at".
            notes.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("EXTRA_DEFAULT_DATE", at));
        }
        assertEquals(2, alarms().getScheduledAlarms().size());
        // The next alarm fires at the chosen time.
        assertEquals(at, alarms().peekNextScheduledAlarm().triggerAtTime);

        // Deleting the second note's row cancels its reminder.
        AppRunner.settle(300);
        RecyclerView list = notes.getView().findViewById(R.id.recycleView_my_note_list);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.fragment_my7_preorder_delete).performClick();
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(1, rows(DatabaseContract.My7NoteTable.buildUri()));

        // Alarms do not survive a reboot: the boot receiver sets them again from the notes.
        ShadowAlarmManager.reset();
        AppRunner.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After the boot broadcast, only the remaining note's alarm is set again.
        await(() -> alarms().getScheduledAlarms().size() == 1);

        // Firing it posts one notification tagged NOTIFICATION_TAG_NOTE for 買牛奶, the note that was
        // kept.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        AppRunner.settle(100);
        StatusBarNotification[] posted = notifications().getActiveNotifications();
        assertEquals(1, posted.length);
        assertEquals("NOTIFICATION_TAG_NOTE", posted[0].getTag());
        assertEquals("提醒：買牛奶", posted[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
        // The note is deleted once its reminder fires, so it can fire only once.
        assertEquals(0, rows(DatabaseContract.My7NoteTable.buildUri()));
    }
}
