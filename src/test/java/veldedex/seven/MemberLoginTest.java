package veldedex.seven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.core2.FlowController;
import app.webview.LocationWebFragment;
import app.store.SessionManager;
import app.store.StoreRepository;
import common.MemberPrefs;
import standin.StandInServer;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.WebOpLoginActivity;
import veldedex.seven.welcome.WelcomeActivity;
import veldedex.seven.welcome.WelcomeFragment;

/**
 * The member's web login (WebOpLoginActivity, request 998) from the welcome pages and from the home
 * tab, and the biometric quick login. The member-auth replies need the SecureKeyCenter keys, which
 * are absent: the page's answer ends on the code's own error path, and what follows it starts from
 * the values the token chain would have stored.
 */
public class MemberLoginTest extends StandInTest {
    private static final String MID = "M0000000001";

    @Test
    public void welcomeLoginOpensTheAuthPageWhoseAnswerCannotBeReadWithoutTheKeys() throws Exception {
        SessionManager.saveLoginSession("GUID-OLD", "M-OLD", "AT-OLD", "1", "VC-OLD", "G-OLD");
        WelcomeActivity welcome = welcomePage();
        CheckBox terms = welcome.findViewById(R.id.checkboxAgree);
        terms.setChecked(false);
        welcome.findViewById(R.id.imgWebLogin).performClick();
        assertNull(shadowOf(welcome).getNextStartedActivityForResult());
        assertEquals(welcome.getString(R.string.common_please_check_terms), ShadowToast.getTextOfLatestToast());

        terms.setChecked(true);
        IntentForResult login = clickLogin(welcome);
        WebOpLoginActivity page = Robolectric.buildActivity(WebOpLoginActivity.class, login.intent).setup().get();
        WebView web = page.findViewById(2131296346);
        String url = login.intent.getStringExtra("EXTRA_URL");
        assertTrue(url.startsWith("https://member-auth.example/MemberAuth/Auth.html?client_id=YOUR_CLIENT_ID&v="));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The page as the web view shows it: the stand-in takes the signed request and the
        // member's phone and password, gives a code and redirects to the app.
        String redirect = submitLoginForm(url, "phone=0912345678&password=seven2026");
        assertEquals(MID, StandInServer.state().getAsJsonObject("auth_codes").entrySet().iterator().next().getValue().getAsString());
        assertTrue(redirect.startsWith("storeapp://?v="));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));

        // Without the keys the answer reads as no code: the stored account is cleared, the member
        // is told, and the page closes.
        assertNull(SessionManager.getMid());
        IntentForResult message = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(9012, message.requestCode);
        assertEquals(page.getString(2131886366), message.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(page).receiveResult(message.intent, Activity.RESULT_OK, null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void storedMemberDecliningQuickLoginReturnsToTheHomeTabsFeature() {
        StoreRepository.getPrefs().edit().putBoolean("FIRST_TIME", false).commit();
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.settle(200);
        WelcomeFragment welcome = (WelcomeFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        IntentForResult login = clickLogin(welcome.requireActivity(), welcome.requireView());
        assertEquals(998, login.requestCode);

        chainStored();
        WebOpLoginActivity page = open(login);
        dialog("請開啟您的手機快速登入，可以加快登入流程").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent result = result(page, true);
        assertEquals("IMP00B00P0S0", result.getStringExtra("EXTRA_REDIRECT_FEATURE_ID"));
        // What the chain's last step stores once the replies can be read.
        SessionManager.saveLoginSession("GUID-0000-0001", MID, "AT0000000001", "1", "VC0001", "G0000000001");
        shadowOf(host).receiveResult(login.intent, Activity.RESULT_OK, result);
        assertEquals(host.getString(R.string.common_success), ShadowToast.getTextOfLatestToast());
        assertEquals("IMP00B00P0S0", FlowController.getInstance().getPendingAction());
        // The home tab goes back to its own page, which now serves the member.
        AppRunner.settle(200);
        assertEquals(LocationWebFragment.class, host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
    }

    @Test
    public void quickLoginSwitchedOnAfterLoginIsCheckedWithTheService() {
        WelcomeActivity welcome = welcomePage();
        IntentForResult login = clickLogin(welcome);
        chainStored();
        WebOpLoginActivity page = open(login);
        biometrics(page, true);
        dialog("請開啟您的手機快速登入，可以加快登入流程").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        awaitDialog("快速登入啟用失敗，稍後可再於我的服務 > APP設定進行確認");

        // The service switched it on for this device; its answer needs the absent keys, so the
        // app keeps quick login off and says so, and the login itself still succeeds.
        assertEquals(1, StandInServer.calls("auth.example/MemberAuth/QueryBiometric.html"));
        assertNotEquals("BIO0001", biometricLogin().get("id").getAsString());
        assertFalse(SessionManager.isBiometricEnabled());
        dialog("快速登入啟用失敗，稍後可再於我的服務 > APP設定進行確認").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(welcome).receiveResult(login.intent, Activity.RESULT_OK, result(page, true));
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(welcome.getString(R.string.common_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void biometricQuickLoginAsksTheServiceForACode() {
        quickLoginOn();
        WelcomeActivity welcome = welcomePage();
        IntentForResult login = clickLogin(welcome);
        WebOpLoginActivity page = open(login);
        biometrics(page, true);
        dialog("是否快速登入以下帳號\n0912***678").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        long end = System.currentTimeMillis() + 5000;
        while (!page.isFinishing() && System.currentTimeMillis() < end) {
            AppRunner.settle(50);
        }

        // The service gave the member a code and a new quick login id; without the keys the app
        // cannot read them, and the login ends unsuccessful.
        assertEquals(MID, StandInServer.state().getAsJsonObject("auth_codes").entrySet().iterator().next().getValue().getAsString());
        assertNotEquals("BIO0001", biometricLogin().get("id").getAsString());
        shadowOf(welcome).receiveResult(login.intent, Activity.RESULT_OK, result(page, false));
        assertEquals(welcome.getString(R.string.common_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAccessTokenReplyThatReadsAsNoTokenEndsTheLoginUnsuccessful() {
        WelcomeActivity welcome = welcomePage();
        IntentForResult login = clickLogin(welcome);
        WebOpLoginActivity page = open(login);
        // The token service's reply, which without the keys decrypts to nothing.
        page.onAccessTokenResult("");
        shadowOf(welcome).receiveResult(login.intent, Activity.RESULT_OK, result(page, false));
        assertEquals(welcome.getString(R.string.common_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickLoginPromptErrorsLeaveThePageOpenForThePassword() {
        quickLoginOn();
        IntentForResult login = clickLogin(welcomePage());
        ActivityController<WebOpLoginActivity> controller = Robolectric.buildActivity(WebOpLoginActivity.class, login.intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // No biometrics on the device: the member is told to use the password.
        biometrics(controller.get(), false);
        dialog("是否快速登入以下帳號\n0912***678").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog("此裝置不支援生物辨識功能，請使用帳號密碼登入");

        // Back on the page with biometrics, too many tries: the lockout is reported, the page stays.
        biometrics(controller.get(), true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        dialog("是否快速登入以下帳號\n0912***678").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "");
        shadowOf(Looper.getMainLooper()).idle();
        dialog("因生物辨識嘗試次數過多，請稍後再試，或請使用帳號密碼登入");
        assertFalse(controller.get().isFinishing());
        assertEquals(0, StandInServer.calls("auth.member.example/MemberAuth/BiometricAuth.html"));
    }

    // ---- helpers ----

    private static WelcomeActivity welcomePage() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((ViewPager2) welcome.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        AppRunner.settle(200);
        return welcome;
    }

    private static IntentForResult clickLogin(Activity activity) {
        return clickLogin(activity, activity.getWindow().getDecorView());
    }

    private static IntentForResult clickLogin(Activity activity, android.view.View root) {
        root.findViewById(R.id.imgWebLogin).performClick();
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebOpLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        return login;
    }

    /** The login page, after the half second it waits before offering quick login. */
    private static WebOpLoginActivity open(IntentForResult login) {
        WebOpLoginActivity page = Robolectric.buildActivity(WebOpLoginActivity.class, login.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return page;
    }

    /** What the token chain stores once the member-auth replies can be read. */
    private static void chainStored() {
        SessionManager.setCachedAccessToken("AT0000000001");
        SessionManager.setCachedMemberId(MID);
        SessionManager.setCachedGid("G0000000001");
        SessionManager.setCachedVcode("VC0001");
        SessionManager.setCachedMobilePhone("0912345678");
        SessionManager.setCachedGuid("GUID-0000-0001");
        MemberPrefs.setStatus("1");
    }

    /** A member who switched quick login on earlier (the stand-in's data has the same). */
    private static void quickLoginOn() {
        SessionManager.setBiometricEnabled(true);
        SessionManager.setBiometricId("BIO0001");
        SessionManager.setBiometricMid(MID);
        SessionManager.setBiometricPhone("0912345678");
    }

    private static void biometrics(Activity activity, boolean enrolled) {
        ShadowBiometricManager shadow = Shadow.extract(activity.getSystemService(BiometricManager.class));
        shadow.setCanAuthenticate(enrolled);
        shadow.setAuthenticatorType(enrolled ? BiometricManager.Authenticators.BIOMETRIC_STRONG : 0);
    }

    private static JsonObject biometricLogin() {
        return StandInServer.state().getAsJsonObject("biometric_logins").getAsJsonObject(MID);
    }

    private static AlertDialog dialog(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return (AlertDialog) dialog;
    }

    private static void awaitDialog(String message) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            AppRunner.settle(50);
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
            if (text != null && message.equals(text.getText().toString())) {
                return;
            }
        }
    }

    private static Intent result(Activity page, boolean success) {
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals(success, result.getBooleanExtra("EXTRA_RESULT", !success));
        return result;
    }

    /** What the web view would do with the page: show its form, send it, and follow the redirect. */
    private static String submitLoginForm(String url, String fields) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        String html = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String action = html.replaceFirst("(?s).*action=\"([^\"]*)\".*", "$1");
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(url), action).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(fields.getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }
}
