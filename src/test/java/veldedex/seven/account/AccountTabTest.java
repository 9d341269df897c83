/*
 * Robolectric tests that drive MainActivity's account tab end to end. They check the effects in
 * SessionManager, in StandInServer's call counts and JSON state, in window flags, and in the
 * activities the host starts. main() writes the preferences and, for a member, the login session
 * before it builds the activity, so the activity reads them when it is created. open() then
 * switches the tab host and clicks a menu row, and returns whatever the static navigator shows.
 * waitFor, dialogMessage and answerDialog let the main looper settle between steps, and CardsTest
 * reuses all five of these static helpers.
 */
package veldedex.seven.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.account.delete.AccountDeleteFragment;
import app.account.delete.CardListFragment;
import app.account.delete.FavoriteStoreFragment;
import app.account.delete.ServiceMenuFragment;
import app.account.delete.SettingsFragment;
import app.coupon.CouponFragment;
import app.store.SessionManager;
import app.store.StoreRepository;
import app.webview.UrlWebFragment;
import standin.StandInServer;

import com.google.gson.JsonElement;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.activity.WebOpLoginActivity;

/**
 * The account tab, its settings page and the account-deletion form, opened from the tab by a
 * member (beginning from the session the web login would have stored) or a visitor.
 */
public class AccountTabTest extends StandInTest {
    /**
     * Member id that main(true) writes into the session; tests use it to find the member's records
     * in StandInServer's state and to check whether the session survived.
     */
    static final String MID = "M0000000001";

    /** The main screen with the member logged in as the web login leaves it, or with a visitor. */
    static MainActivity main(boolean member) {
        // commit() writes synchronously, so the flag is stored before the activity below is built
        // and reads it.
        StoreRepository.getPrefs().edit().putBoolean("FIRST_TIME", false).commit();
        if (member) {
            // The last argument is the id the deletion form mails as the member to delete. The
            // cached phone below comes back masked there: 0912345678 shows as 0912***678, keeping
            // its first four and last three digits.
            SessionManager.saveLoginSession("GUID-0000-0001", MID, "AT0000000001", "1", "VC01", "G0000000001");
            SessionManager.setCachedMobilePhone("0912345678");
        }
        // setup() takes the activity through create, start and resume, and settling lets the work
        // it posted run before the test touches the views.
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.settle(100);
        return host;
    }

    /** Taps the account tab's entry with this label and returns the page it opens. */
    static Fragment open(MainActivity host, int label) {
        ((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        AppRunner.settle(100);
        LinearLayout menu = host.findViewById(R.id.account_menu);
        // Every row whose text equals the label is clicked, because the loop does not stop at the
        // first match. If no row matches, nothing is clicked and the fragment already showing is
        // returned; a row that is not a TextView would fail the cast.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(host.getString(label))) {
                menu.getChildAt(i).performClick();
            }
        }
        AppRunner.settle(300);
        // The result comes from the static navigator, so it is whatever page is on top after the
        // click has settled, not necessarily the one the row opened.
        return MainActivity.navigator.getCurrentFragment();
    }

    /**
     * Polls for up to 200 rounds of settle(50) and returns quietly when the rounds run out, so the
     * caller's next assertion is what reports a timeout.
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            AppRunner.settle(50);
        }
    }

    /** The message of the dialog shown last, or null. */
    static String dialogMessage() {
        // Settling first lets a dialog posted by the previous click appear. A dismissed dialog
        // counts as none, which is why a test dismisses an old dialog before it waits for a new
        // one.
        AppRunner.settle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks a button of the latest dialog, which must be an androidx AlertDialog, picked by its
     * Dialog.BUTTON_* constant, and then lets the click's work run.
     */
    static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppRunner.settle(100);
    }

    @Test
    public void accountTabOpensEachAccountScreen() {
        MainActivity host = main(false);
        // The two arrays are parallel: the label at index i must open the screen class at the same
        // index and also become the action bar title.
        int[] labels = {R.string.label_account_menu_settings, R.string.label_account_menu_cards,
                R.string.label_account_menu_favorites, R.string.label_account_menu_coupons,
                R.string.label_account_menu_services, R.string.label_account_menu_delete};
        Class<?>[] screens = {SettingsFragment.class, CardListFragment.class, FavoriteStoreFragment.class,
                CouponFragment.class, ServiceMenuFragment.class, AccountDeleteFragment.class};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(screens[i], open(host, labels[i]).getClass());
            assertEquals(host.getString(labels[i]), host.getSupportActionBar().getTitle());
            // Going back returns to the tab menu, so the next open() finds its rows again.
            MainActivity.navigator.goBack();
            AppRunner.settle(100);
        }
    }

    @Test
    public void settingsShowTheDeviceAndLookUpTheMembersPhone() {
        MainActivity host = main(true);
        open(host, R.string.label_account_menu_settings);
        // Waits for the page's request counted under 004007 before reading the device rows.
        waitFor(() -> StandInServer.calls("004007") > 0);
        // "robolectric" is the device model that Robolectric reports.
        assertEquals("robolectric", ((TextView) host.findViewById(R.id.txt_model_value)).getText().toString());
        assertEquals("Android", ((TextView) host.findViewById(R.id.txt_os_value)).getText().toString());
        assertFalse(((TextView) host.findViewById(R.id.txt_ipaddress_value)).getText().toString().isEmpty());
        // The page answers the member's phone, but its reply is under the key-protector key, which
        // is absent: the phone stays empty and the token refresh (refused as well) is tried.
        assertEquals(1, StandInServer.calls("auth.example/MemberAuth/QueryMemberPhone.html"));
        assertEquals("", ((TextView) host.findViewById(R.id.txt_mobile_value)).getText().toString());
        assertEquals(View.VISIBLE, host.findViewById(R.id.rl_member).getVisibility());

        // A visitor has no member row and no lookup.
        StandInServer.reset();
        SessionManager.clearUserData();
        host = main(false);
        open(host, R.string.label_account_menu_settings);
        AppRunner.settle(300);
        assertEquals(View.GONE, host.findViewById(R.id.rl_member).getVisibility());
        assertEquals(0, StandInServer.calls("auth.example/MemberAuth/QueryMemberPhone.html"));
    }

    @Test
    public void screenshotSwitchClearsAndSetsTheSecureFlag() {
        MainActivity host = main(false);
        open(host, R.string.label_account_menu_settings);
        // The window starts with FLAG_SECURE set; masking the flags with it gives either the
        // flag's value or zero, whatever other flags are set.
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        assertEquals(secure, host.getWindow().getAttributes().flags & secure);
        SwitchCompat screenshots = host.findViewById(R.id.switch_capture_screen);
        // Each click toggles both the window flag and the stored preference, so the two assertions
        // after each click must agree.
        screenshots.performClick();
        assertEquals(0, host.getWindow().getAttributes().flags & secure);
        assertTrue(SessionManager.isScreenShot());
        screenshots.performClick();
        assertEquals(secure, host.getWindow().getAttributes().flags & secure);
        assertFalse(SessionManager.isScreenShot());
    }

    @Test
    public void pushSwitchUnregistersTheTokenOrQueuesItsRegistration() {
        // The token is stored both locally and on a device record in StandInServer's state, so
        // switching off can find the token on the server and blank it.
        SessionManager.saveFcmToken("fcm-token-1");
        JsonObject device = new JsonObject();
        device.addProperty("push_token", "fcm-token-1");
        StandInServer.state().getAsJsonObject("devices").add("device-1", device);
        MainActivity host = main(true);
        open(host, R.string.label_account_menu_settings);
        SwitchCompat push = host.findViewById(R.id.switch_push);
        assertTrue(push.isChecked());

        // Switching off unregisters at once: one 001005 call, the server record's token emptied
        // and the local token cleared, which is the condition waitFor watches for.
        push.performClick();
        waitFor(() -> "".equals(SessionManager.getFcmToken()));
        assertEquals(1, StandInServer.calls("001005"));
        assertEquals("", device.get("push_token").getAsString());
        assertFalse(SessionManager.isAcceptNotification());

        // Switching on does not call the server; it schedules the registration as the pending job
        // with id 1000 in the JobScheduler.
        push.performClick();
        JobScheduler jobs = (JobScheduler) host.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(shadowOf(jobs).getPendingJob(1000));
        assertTrue(SessionManager.isAcceptNotification());

        // A token the server does not know is refused: the switch goes back on.
        SessionManager.saveFcmToken("fcm-token-unknown");
        push.performClick();
        // Waits for the second 001005 call and for the page to check the switch again after the
        // refusal.
        waitFor(() -> StandInServer.calls("001005") == 2 && push.isChecked());
        assertTrue(push.isChecked());
        assertTrue(SessionManager.isAcceptNotification());

        // Offline the switch stays as it was and the network message is shown.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The click is rejected before any request is sent, so the switch and the preference keep
        // their values and a message activity starts with action flag 101.
        push.performClick();
        assertTrue(push.isChecked());
        assertTrue(SessionManager.isAcceptNotification());
        Intent message = shadowOf(host).getNextStartedActivity();
        assertEquals(101, message.getIntExtra("EXTRA_ACTION_FLAG", 0));
    }

    @Test
    public void quickLoginSwitchAsksTheDeviceAndTheServer() {
        // The shadow is set before the activity is built, so the settings page finds a strong
        // biometric sensor and shows the quick-login row.
        BiometricManager biometrics = AppRunner.app().getSystemService(BiometricManager.class);
        ShadowBiometricManager sensor = Shadow.extract(biometrics);
        sensor.setCanAuthenticate(true);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        MainActivity host = main(true);
        SettingsFragment page = (SettingsFragment) open(host, R.string.label_account_menu_settings);
        SwitchCompat quickLogin = host.findViewById(R.id.switch_fast_login);
        assertEquals(View.VISIBLE, host.findViewById(R.id.relativeLayout_fast_login).getVisibility());

        // Switched on, the device asks for the finger; the prompt succeeds and the server binds
        // the device, but its reply is under the absent key-protector key: quick login stays off.
        quickLogin.performClick();
        // Calls the page's success callback directly, as the fingerprint prompt would on success.
        page.onSucceeded(null);
        waitFor(() -> dialogMessage() != null);
        assertEquals(1, StandInServer.calls("auth.example/MemberAuth/QueryBiometric.html"));
        assertNotEquals("BIO0001", StandInServer.state().getAsJsonObject("biometric_logins").getAsJsonObject(MID).get("id").getAsString());
        assertEquals("快速登入啟用失敗，稍後可再於我的服務 > APP設定進行確認", dialogMessage());
        assertFalse(quickLogin.isChecked());
        assertFalse(SessionManager.isBiometricEnabled());

        // A locked-out sensor says so and leaves the switch off.
        quickLogin.performClick();
        // 7 is BiometricPrompt's lockout error code; the page answers it with its own message
        // rather than the raw "locked" text.
        page.onError(7, "locked");
        assertEquals("因生物辨識嘗試次數過多，請稍後再試", dialogMessage());
        assertFalse(quickLogin.isChecked());

        // Switching it off asks first; cancelling keeps it, confirming clears the binding.
        SessionManager.setBiometricEnabled(true);
        SessionManager.setBiometricId("BIO-1");
        host = main(true);
        open(host, R.string.label_account_menu_settings);
        SwitchCompat stored = host.findViewById(R.id.switch_fast_login);
        assertTrue(stored.isChecked());
        stored.performClick();
        assertEquals("確認要關閉快速登入？", dialogMessage());
        // The negative answer keeps both the binding and the switch; after the positive answer the
        // enabled flag is false and the stored id is emptied to "".
        answerDialog(Dialog.BUTTON_NEGATIVE);
        assertTrue(stored.isChecked());
        assertTrue(SessionManager.isBiometricEnabled());
        stored.performClick();
        answerDialog(Dialog.BUTTON_POSITIVE);
        assertFalse(SessionManager.isBiometricEnabled());
        assertEquals("", SessionManager.getBiometricId());

        // Without a member login the switch leads to the login page.
        SessionManager.clearUserData();
        host = main(false);
        open(host, R.string.label_account_menu_settings);
        ((SwitchCompat) host.findViewById(R.id.switch_fast_login)).performClick();
        assertEquals(WebOpLoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsRowsOpenThePolicyTheFaqAndTheComplaintMail() {
        MainActivity host = main(false);
        open(host, R.string.label_account_menu_settings);
        host.findViewById(R.id.rl_privacy).performClick();
        AppRunner.settle(200);
        Fragment page = MainActivity.navigator.getCurrentFragment();
        assertTrue(page instanceof UrlWebFragment);
        // The WebView may sit anywhere in the page's view tree, so findWebView searches the tree;
        // getLastLoadedUrl shows which page the fragment asked for.
        WebView web = findWebView(page.getView());
        assertEquals("https://app.example/service/link/servicepolicy.htm", shadowOf(web).getLastLoadedUrl());
        // Going back before the next row is tapped makes the settings rows findable in the host
        // again.
        MainActivity.navigator.goBack();
        AppRunner.settle(100);
        host.findViewById(R.id.rl_faq).performClick();
        AppRunner.settle(200);
        assertEquals("https://app.example/service/link/faq.htm",
                shadowOf(findWebView(MainActivity.navigator.getCurrentFragment().getView())).getLastLoadedUrl());
        MainActivity.navigator.goBack();
        AppRunner.settle(100);

        // No mail app: nothing opens. With one, the complaint mail to the service address.
        host.findViewById(R.id.rl_complain).performClick();
        // When no activity resolves a mailto: SENDTO intent, the page starts nothing.
        // installMailApp() registers one, and the second tap then starts the mail with the support
        // address as the first EXTRA_EMAIL entry.
        assertNull(shadowOf(host).getNextStartedActivity());
        installMailApp();
        host.findViewById(R.id.rl_complain).performClick();
        Intent mail = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void logoutEndsTheMembersSessionAndAVisitorLogsIn() {
        MainActivity host = main(true);
        open(host, R.string.label_account_menu_settings);
        host.findViewById(R.id.rl_logout).performClick();
        // Logout is finished once the 003017 call is counted; by then the server holds an empty
        // access token for every login record of MID.
        waitFor(() -> StandInServer.calls("003017") > 0);
        for (JsonElement login : StandInServer.state().getAsJsonArray("member_logins")) {
            if (MID.equals(login.getAsJsonObject().get("mid").getAsString())) {
                assertEquals("", login.getAsJsonObject().get("access_token").getAsString());
            }
        }
        assertNull(SessionManager.getMid());
        assertNull(SessionManager.getGuid());
        // After logout the host switches to tab 2.
        assertEquals(2, ((TabHost) host.findViewById(android.R.id.tabhost)).getCurrentTab());

        // The menu of a member asks to confirm the logout first (message box 105).
        host = main(true);
        open(host, R.string.label_account_menu_settings);
        // Menu item 0 of the settings page opens a message box for a result instead of logging out
        // at once; handing back RESULT_OK plays the member confirming.
        shadowOf(host).clickMenuItem(0);
        Intent confirm = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(105, confirm.getIntExtra("EXTRA_ACTION_FLAG", 0));
        shadowOf(host).receiveResult(confirm, Activity.RESULT_OK, null);
        // The confirmed logout makes the second 003017 call.
        waitFor(() -> StandInServer.calls("003017") > 1);
        assertNull(SessionManager.getMid());

        // A visitor's row and menu lead to the login page.
        host = main(false);
        open(host, R.string.label_account_menu_settings);
        host.findViewById(R.id.rl_logout).performClick();
        assertEquals(WebOpLoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        shadowOf(host).clickMenuItem(0);
        assertEquals(WebOpLoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletionFormMailsTheRequestAndShowsTheServersAnswer() {
        // The mail app is installed first, because submitting starts the mail before the server
        // has answered.
        installMailApp();
        MainActivity host = main(true);
        open(host, R.string.label_account_menu_delete);
        assertEquals("0912***678", ((TextView) host.findViewById(R.id.account_phone)).getText().toString());
        Button submit = host.findViewById(R.id.submit_button);
        CheckBox agree = host.findViewById(R.id.agree_checkbox);
        // The submit button stays disabled until the terms box is ticked.
        assertFalse(submit.isEnabled());

        // Tapping the terms ticks the box and opens them; unticked, the button is off again.
        host.findViewById(R.id.agreement_text).performClick();
        assertTrue(agree.isChecked());
        assertEquals(WebActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        agree.setChecked(false);
        assertFalse(submit.isEnabled());
        agree.setChecked(true);

        // A member the server does not know is refused: its message is shown and the session kept.
        StandInServer.member(MID).addProperty("gid", "G0000000099");
        ((EditText) host.findViewById(R.id.name_input)).setText("王小明");
        submit.performClick();
        // The mail intent is started at submit time, before waitFor, so it is there even though
        // the server refuses later.
        Intent mail = shadowOf(host).getNextStartedActivity();
        assertEquals("service@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("會員姓名：王小明"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("欲刪除的會員ID：G0000000001"));
        waitFor(() -> dialogMessage() != null);
        assertEquals("查無此會員", dialogMessage());
        // On refusal, both the session and the form stay.
        assertEquals(MID, SessionManager.getMid());
        assertTrue(MainActivity.navigator.getCurrentFragment() instanceof AccountDeleteFragment);

        // Accepted: the application is recorded, the member told, logged out and sent home.
        StandInServer.member(MID).addProperty("gid", "G0000000001");
        // The old dialog must be dismissed first. Otherwise dialogMessage() would return its text
        // at once, and waitFor would not wait for the answer to the second submit.
        ShadowDialog.getLatestDialog().dismiss();
        submit.performClick();
        waitFor(() -> dialogMessage() != null);
        // Only the second submit is recorded, so the application is the first entry of
        // service_applications.
        JsonObject application = StandInServer.state().getAsJsonArray("service_applications").get(0).getAsJsonObject();
        assertEquals(MID, application.get("mid").getAsString());
        assertEquals("未填寫", application.get("apply_content").getAsString());
        assertEquals("已收到您的刪除帳號申請", dialogMessage());
        assertNull(SessionManager.getMid());
        // An accepted deletion logs out and switches the host to tab 2, just as logout does.
        assertEquals(2, ((TabHost) host.findViewById(android.R.id.tabhost)).getCurrentTab());
    }

    @Test
    public void deletionReplyThatComesAfterTheFormWasLeftIsDropped() {
        MainActivity host = main(true);
        open(host, R.string.label_account_menu_delete);
        ((CheckBox) host.findViewById(R.id.agree_checkbox)).setChecked(true);
        // A 500 fault on 003023 with a delay argument of 1000 holds the reply back until after the
        // back press below.
        StandInServer.fault("003023", 500, 1000);
        host.findViewById(R.id.submit_button).performClick();
        // Leaves the form while the request is still pending.
        host.getOnBackPressedDispatcher().onBackPressed();
        // This is long enough for the delayed reply to arrive. The request was sent once and the
        // session is still there, so the late reply changed nothing.
        AppRunner.settle(2000);
        assertEquals(1, StandInServer.calls("003023"));
        assertEquals(MID, SessionManager.getMid());
    }

    /**
     * Registers a mail activity for a SENDTO mailto: intent in the shadow package manager, so from
     * now on resolving that intent finds an activity.
     */
    private static void installMailApp() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        shadowOf(AppRunner.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), mail);
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree
     * holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
