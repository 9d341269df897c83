/*
 * Drives three screens through Robolectric against the StandInServer replies: the preorder web
 * page, reached from the main services menu or from a callback link, the cafe delivery page, and
 * the maintenance notice raised at splash. Robolectric does not launch the activities that the app
 * starts, so each test reads the next started intent through started and then builds that activity
 * from the captured intent itself. Tests that need a member save a login session through
 * SessionManager before building their first activity. Messages are closed by handing RESULT_OK
 * back to the activity that opened them.
 */
package veldedex.seven.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.card.ui.AuthFlow;
import app.store.SessionManager;
import standin.StandInServer;
import veldedex.seven.AppRunner;
import veldedex.seven.PostedWebView;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.CafeOnlineActivity;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.MaintainActivity;
import veldedex.seven.activity.SchemeTransActivity;
import veldedex.seven.activity.SplashActivity;
import veldedex.seven.activity.WebViewPreorderActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.utils.GlobalApplication;

/**
 * The preorder site, the cafe delivery page and the maintenance screen, as the program opens them.
 */
public class FeatureActivitiesTest extends StandInTest {
    /**
     * Path of the member-info request as StandInServer counts and faults it; the cafe test expects
     * exactly one call, then makes the request answer 500.
     */
    private static final String MEMBER_INFO = "auth.member-portal.example/SETMemberAuth/QueryMemberInfo.html";

    /**
     * Waits up to 5000 ms for the next activity start and fails unless its component class is
     * exactly type; the intent is returned so the caller can build that activity from it or hand
     * it back as a result.
     */
    private static Intent started(Class<?> type) {
        Intent intent = AppRunner.nextStartedActivity(5000);
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void preorderFromTheServicesMenuRetriesItsLoginAndLightsUpThePinPage() {
        SessionManager.saveLoginSession("GUID-0000-0001", "M0000000001", "AT-0000-0001", "1", "V0000000001", "G0000000001");
        // A system brightness of 102 is what the window must return to after the PIN page, as
        // 102/255 ≈ 0.4.
        Settings.System.putInt(AppRunner.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        // Lets the tab switch and the menu's posted work run before the list is touched.
        AppRunner.settle(300);
        RecyclerView menu = main.findViewById(R.id.recyclerMenu);
        // The list has no real parent layout here, so it is measured and laid out by hand; without
        // a layout pass, findViewHolderForAdapterPosition finds no holder.
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 200);
        // Position 2 of the menu is the entry that started then expects to open
        // WebViewPreorderActivity.
        menu.findViewHolderForAdapterPosition(2).itemView.performClick();

        Intent open = started(WebViewPreorderActivity.class);
        ActivityController<WebViewPreorderActivity> preorder = Robolectric.buildActivity(WebViewPreorderActivity.class, open).setup();
        WebView web = preorder.get().findViewById(R.id.webView);
        // The member's login is posted encrypted under the preorder key (SecureKeyCenter, absent):
        // it ends on the code's own error path and nothing is posted.
        assertTrue(PostedWebView.posts(web).isEmpty());

        // The client is taken from the shadow so that navigations can be offered to
        // shouldOverrideUrlLoading directly, as the page would offer them.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each of the first three LoginFail URLs is intercepted (true); the next one is let
        // through, so retries stop after three.
        for (int retry = 0; retry < 3; retry++) {
            assertTrue(client.shouldOverrideUrlLoading(web, "https://go.shop.example/Home/LoginFail?r=" + retry));
        }
        assertFalse(client.shouldOverrideUrlLoading(web, "https://go.shop.example/Home/LoginFail"));

        // Opening the PIN page sets the window brightness to full (1f); any other page, here
        // Home/Index, restores the system value 102/255.
        client.shouldOverrideUrlLoading(web, "https://go.shop.example/Print/PhonePrintPinCode");
        assertEquals(1f, preorder.get().getWindow().getAttributes().screenBrightness, 0.001f);
        client.shouldOverrideUrlLoading(web, "https://go.shop.example/Home/Index");
        assertEquals(102 / 255f, preorder.get().getWindow().getAttributes().screenBrightness, 0.001f);
        preorder.destroy();
    }

    @Test
    public void preorderCallbackLinkReachesTheOpenPreorderPageOfAVisitor() {
        // Activities that earlier tests in this JVM left undestroyed are still tracked by name.
        ReflectionHelpers.<List<String>>getStaticField(GlobalApplication.class, "activeActivities").clear();
        // createIntent with null opens the start page with only the gid parameters, as
        // getLastLoadedUrl shows.
        ActivityController<WebViewPreorderActivity> preorder = Robolectric.buildActivity(WebViewPreorderActivity.class,
                WebViewPreorderActivity.createIntent(AppRunner.app(), null)).setup();
        WebView web = preorder.get().findViewById(R.id.webView);
        assertEquals("https://go.shop.example?gid=SHOPAPP&gidsource=SHOPAPP", shadowOf(web).getLastLoadedUrl());
        // With no session saved in this test, even the first LoginFail URL is let through.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://go.shop.example/Home/LoginFail"));

        // The finished-order URL travels Uri.encode'd as the last path segment of a storeapp
        // callback link, which SchemeTransActivity turns into a new start of
        // WebViewPreorderActivity.
        String done = "https://go.shop.example/Order/Done?no=A1";
        ActivityController<SchemeTransActivity> link = Robolectric.buildActivity(SchemeTransActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("storeapp://flow.callback/preorder/" + Uri.encode(done)))).setup();
        Intent back = started(WebViewPreorderActivity.class);
        link.destroy();
        // newIntent delivers that start to the page that is already open rather than building a
        // second one; the page then loads the decoded URL.
        preorder.newIntent(back);
        assertEquals(done, shadowOf(web).getLastLoadedUrl());
        preorder.destroy();
    }

    @Test
    public void cafeDeliveryAsksForTheMembersInfoAndStopsAtTheReplyItCannotDecrypt() {
        SessionManager.saveLoginSession("GUID-0000-0001", "M0000000001", "AT-0000-0001", "1", "V0000000001", "G0000000001");
        // EXTRA_MID names the member, and EXTRA_TITLE is the text expected in main_txt_title.
        Intent open = new Intent(AppRunner.app(), CafeOnlineActivity.class)
                .putExtra("EXTRA_MID", "M0000000001").putExtra(Intent.EXTRA_TITLE, "咖啡外送");
        CafeOnlineActivity cafe = Robolectric.buildActivity(CafeOnlineActivity.class, open).setup().get();
        assertEquals("咖啡外送", ((TextView) cafe.findViewById(R.id.main_txt_title)).getText().toString());

        // Opening the page sends the member-info request at once and reports its failure in a
        // MessageLightboxActivity.
        Intent message = started(MessageLightboxActivity.class);
        assertEquals(1, StandInServer.calls(MEMBER_INFO));
        // The reply is decrypted with the member-auth key (SecureKeyCenter, absent): A24, and the
        // delivery page is never posted.
        assertEquals(String.format(cafe.getString(R.string.message_data_error_ex), "A24"), message.getStringExtra(Intent.EXTRA_TEXT));
        // A null last load data means that loadData never reached the web view.
        assertNull(shadowOf((WebView) cafe.findViewById(R.id.web_webView)).getLastLoadData());
        // Answering the message with RESULT_OK makes the cafe page finish.
        shadowOf(cafe).receiveResult(message, Activity.RESULT_OK, null);
        assertTrue(cafe.isFinishing());

        // With the request failing at status 500, a second cafe page shows message_data_error
        // without a code, instead of the formatted A24 text.
        StandInServer.fault(MEMBER_INFO, 500, 0);
        Robolectric.buildActivity(CafeOnlineActivity.class, open).setup();
        assertEquals(cafe.getString(R.string.message_data_error), started(MessageLightboxActivity.class).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void maintenanceNoticeLeavesOnlyAMessageWhoseOkClosesTheApp() {
        // The first notice in StandInServer's state is rewritten with this build's version name,
        // type 01 and a text, and splash answers it by starting MaintainActivity with that text
        // under msg.
        JsonObject notice = StandInServer.state().getAsJsonObject("notices").getAsJsonArray("msg_info").get(0).getAsJsonObject();
        notice.addProperty("version", veldedex.seven.utils.AppUtils.getVersionName(AppRunner.app()));
        notice.addProperty("msg_type", "01");
        notice.addProperty("msg_content", "系統維護中，預計 06:00 恢復服務");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent open = started(MaintainActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals("系統維護中，預計 06:00 恢復服務", open.getStringExtra("msg"));

        MaintainActivity maintain = Robolectric.buildActivity(MaintainActivity.class, open).setup().get();
        // The message is shown in an AuthFlow dialog fragment under the tag AuthFlow, and back
        // cannot cancel it.
        AuthFlow box = (AuthFlow) maintain.getSupportFragmentManager().findFragmentByTag("AuthFlow");
        assertFalse(box.isCancelable());
        assertEquals("系統維護中，預計 06:00 恢復服務",
                ((TextView) box.getDialog().findViewById(android.R.id.message)).getText().toString());

        // Back neither dismisses the dialog nor finishes the activity; it only moves the task to
        // the back.
        maintain.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(maintain).isTaskMovedToBack());
        assertFalse(maintain.isFinishing());
        ((AlertDialog) box.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle(0) runs the work that the OK click queued; only after that is the activity
        // finishing.
        AppRunner.settle(0);
        assertTrue(maintain.isFinishing());
    }
}
