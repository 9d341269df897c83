/*
 * Each test starts on the services tab of a MainActivity, keeps that page's bridge as
 * servicesPage, and calls bridge methods with JSON strings the way page scripts would. Started
 * intents are taken with next; when one names SEWebViewActivity, webScreen builds it into a real
 * screen so that its own bridge can be driven in turn. The shows helper reads view visibility to
 * tell the layouts apart. Posted map answers are checked through PostedWebView.posts, and PDF
 * fetches through StandInServer call counts, which add up within a test. The member page test
 * places a SimpleWebFragment in MainActivity and feeds its web view client URLs to see where each
 * one leads.
 */
package veldedex.seven.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import java.time.Duration;

import api.WebAppBridge;
import app.account.delete.CardListFragment;
import app.coupon.ActivityListFragment;
import app.webview.SimpleWebFragment;
import standin.StandInServer;
import veldedex.seven.AppRunner;
import veldedex.seven.PostedWebView;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.PdfViewerActivity;
import veldedex.seven.activity.SEOpenNaluwanMapActivity;
import veldedex.seven.activity.SEOpenSpringMapActivity;
import veldedex.seven.activity.SEWebViewActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;

/**
 * What the web pages ask of the app through the JS bridge "SEJsInterface": the web view screen in
 * its three layouts, links, sharing, settings, the home tab, the e-cash list, the check-in maps
 * whose answer is posted back into the page, and PDF documents; the member page SimpleWebFragment.
 */
public class WebPagesTest extends StandInTest {
    private static final String GUIDE = "www.shop.example/app/files/guide.pdf";

    private MainActivity host;
    private WebAppBridge servicesPage;

    @Before
    public void openServicesTab() {
        host = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        ((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        AppRunner.settle(100);
        servicesPage = (WebAppBridge) shadowOf(page(shown())).getJavascriptInterface("SEJsInterface");
        // Clears what was started at launch, so next returns only what the bridge calls start.
        shadowOf(AppRunner.app()).clearNextStartedActivities();
    }

    private Fragment shown() {
        return host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static WebView page(Fragment fragment) {
        return fragment.getView().findViewById(R.id.webView);
    }

    private static Intent next() {
        return AppRunner.nextStartedActivity(1000);
    }

    /** The web view screen the bridge asked for, as the system starts it. */
    private static SEWebViewActivity webScreen(Intent intent) {
        // Fails at once if the bridge started something other than the web view screen.
        assertEquals(SEWebViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SEWebViewActivity.class, intent).setup().get();
    }

    private static WebAppBridge bridgeOf(Activity screen) {
        return (WebAppBridge) shadowOf((WebView) screen.findViewById(R.id.web_view)).getJavascriptInterface("SEJsInterface");
    }

    private static boolean shows(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pageOpensTheWebViewScreenInItsThreeLayouts() {
        // The frame layout takes a title and shows the close and back buttons but not the default
        // toolbar.
        servicesPage.SEGetFrameLayoutWebview("{\"title\":\"好康活動\",\"url\":\"https://event.shop.example/app/event.aspx\"}");
        SEWebViewActivity framed = webScreen(next());
        assertEquals("好康活動", ((TextView) framed.findViewById(R.id.title)).getText().toString());
        assertTrue(shows(framed, R.id.toolbar_close) && shows(framed, R.id.toolbar_back));
        assertFalse(shows(framed, R.id.toolbar_default));
        assertEquals("https://event.shop.example/app/event.aspx", shadowOf((WebView) framed.findViewById(R.id.web_view)).getLastLoadedUrl());

        // The full layout hides every toolbar and paints the top area with status_bkcolor.
        bridgeOf(framed).SEGetFullLayoutWebview("{\"status_bkcolor\":\"#027E5C\",\"status_fontcolor\":\"1\",\"url\":\"https://event.shop.example/app/full.aspx\"}");
        SEWebViewActivity full = webScreen(next());
        assertFalse(shows(full, R.id.toolbar_default) || shows(full, R.id.toolbar_close) || shows(full, R.id.toolbar_back));
        assertEquals(Color.parseColor("#027E5C"), ((ColorDrawable) full.findViewById(R.id.top).getBackground()).getColor());

        // The file layout shows only the default toolbar, and its back1 button finishes the
        // screen.
        bridgeOf(full).SEGetFileLayoutWebview("{\"url\":\"https://www.shop.example/app/files/terms.htm\"}");
        SEWebViewActivity file = webScreen(next());
        assertTrue(shows(file, R.id.toolbar_default));
        assertFalse(shows(file, R.id.toolbar_close) || shows(file, R.id.toolbar_back));
        file.findViewById(R.id.back1).performClick();
        assertTrue(file.isFinishing());

        // The page closes its own screen, but never the main screen.
        bridgeOf(full).SECloseWebview();
        assertTrue(full.isFinishing());
        servicesPage.SECloseWebview();
        assertFalse(host.isFinishing());

        // Offline, the network box comes instead.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        bridgeOf(framed).SEGetFrameLayoutWebview("{\"title\":\"x\",\"url\":\"https://event.shop.example/app/event.aspx\"}");
        Intent offline = next();
        assertEquals(MessageLightboxActivity.class.getName(), offline.getComponent().getClassName());
        assertEquals(101, offline.getIntExtra("EXTRA_ACTION_FLAG", 0));
    }

    @Test
    public void pageHandsOnLinksSharingSettingsHomeAndTheEcashList() {
        // The URL extra alone, with no layout given, is enough to build a screen whose bridge can
        // be driven.
        SEWebViewActivity screen = webScreen(new Intent(host, SEWebViewActivity.class).putExtra("URL", "https://event.shop.example/app/a.aspx"));
        WebAppBridge bridge = bridgeOf(screen);
        bridge.SEOpenWeb("{\"url\":\"https://www.shop.example/news\"}");
        // SEOpenWeb hands the address to another app as a VIEW intent.
        assertEquals(Uri.parse("https://www.shop.example/news"), next().getData());

        // The content arrives percent-encoded and is shared decoded; the started intent carries
        // the ACTION_SEND intent in EXTRA_INTENT.
        bridge.SEShareContent("{\"content\":\"%E4%BB%8A%E6%97%A5%E5%A5%BD%E5%BA%B7%20https%3A%2F%2Fshop.example\"}");
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("今日好康 https://shop.example", share.getStringExtra(Intent.EXTRA_TEXT));

        // The location-permission request opens this app's details page in settings.
        bridge.SESetLocationPermission();
        Intent settings = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:veldedex.seven"), settings.getData());

        // SERedirectHome starts MainActivity again with CLEAR_TOP and selects tab 2.
        bridge.SERedirectHome();
        Intent home = next();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(2, ((TabHost) host.findViewById(android.R.id.tabhost)).getCurrentTab());

        // A local file is not shown.
        Intent local = new Intent(host, SEWebViewActivity.class).putExtra("URL", "file:///data/data/veldedex.seven/shared_prefs/x.xml");
        // The screen loads about:blank in place of the file: URL.
        assertEquals("about:blank", shadowOf((WebView) webScreen(local).findViewById(R.id.web_view)).getLastLoadedUrl());

        // SEOpenTestEcash replaces the shown fragment with CardListFragment.
        servicesPage.SEOpenTestEcash();
        AppRunner.settle(100);
        assertTrue(shown() instanceof CardListFragment);
    }

    @Test
    public void checkInMapAnswerIsPostedIntoThePage() {
        SEWebViewActivity screen = webScreen(new Intent(host, SEWebViewActivity.class).putExtra("URL", "https://checkin.example/event/map.aspx"));
        // map_type 2 starts SEOpenNaluwanMapActivity for a result, and the call with no argument
        // starts SEOpenSpringMapActivity.
        bridgeOf(screen).SEOpenInteractionMap("{\"map_type\":\"2\"}");
        AppRunner.settle(50);
        Intent map = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SEOpenNaluwanMapActivity.class.getName(), map.getComponent().getClassName());
        bridgeOf(screen).SEOpenInteractionMap();
        AppRunner.settle(50);
        Intent spring = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SEOpenSpringMapActivity.class.getName(), spring.getComponent().getClassName());

        // The map answers with a URL and form data; the screen posts the data to that URL in its
        // web view, and posts records them as the URL and the body joined by a space.
        Intent answer = new Intent().putExtra("URL", "https://checkin.example/event/punchin.aspx").putExtra("POST_DATA", "ck2data=abc&map_type=2");
        shadowOf(screen).receiveResult(map, Activity.RESULT_OK, answer);
        assertEquals(List.of("https://checkin.example/event/punchin.aspx ck2data=abc&map_type=2"),
                PostedWebView.posts(screen.findViewById(R.id.web_view)));
    }

    @Test
    public void pdfDocumentsOpenInThePdfViews() {
        // A PDF URL in the file layout shows pdf_view in place of the web view and fetches the
        // document once, finishing when the progress bar goes.
        servicesPage.SEGetFileLayoutWebview("{\"url\":\"https://" + GUIDE + "\"}");
        SEWebViewActivity screen = webScreen(next());
        assertTrue(shows(screen, R.id.pdf_view));
        assertFalse(shows(screen, R.id.web_view));
        ServicesTest.until(() -> !shows(screen, R.id.progress_bar));
        assertEquals(1, StandInServer.calls(GUIDE));

        // A PDF link in a page: no PDF app here, so the app's own viewer.
        WebView page = page(shown());
        // The web view client claims the PDF link; the viewer it opens fetches the file again, so
        // the count reaches 2.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://" + GUIDE));
        Intent viewer = next();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        Activity pdf = Robolectric.buildActivity(PdfViewerActivity.class, viewer).setup().get();
        ServicesTest.until(() -> !shows(pdf, R.id.progressBar));
        assertEquals(2, StandInServer.calls(GUIDE));

        // A document that is not there: the progress stays.
        StandInServer.state().getAsJsonObject("web_files").remove(GUIDE);
        // The viewer intent is reused after the file is removed from the state. Waiting for the
        // third call shows the fetch was made, and a further second of looper time shows the
        // progress bar stays when the fetch fails.
        Activity missing = Robolectric.buildActivity(PdfViewerActivity.class, viewer).setup().get();
        ServicesTest.until(() -> StandInServer.calls(GUIDE) == 3);
        AppRunner.settle(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shows(missing, R.id.progressBar));

        // Other schemes go to the apps that handle them.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:0800000000"));
        // A tel: link goes out as ACTION_DIAL.
        assertEquals(Intent.ACTION_DIAL, next().getAction());
    }

    @Test
    public void memberPagePostsItsParametersAndFollowsThePagesRequests() {
        SimpleWebFragment simple = new SimpleWebFragment();
        Bundle args = new Bundle();
        // The fragment reads url, v and version from its arguments and posts v and version as form
        // data to url.
        args.putString("url", "https://www.rewards.example/app/member.aspx");
        args.putString("v", "enc123");
        args.putString("version", "5.76.0");
        simple.setArguments(args);
        MainActivity.navigator.navigateTo(simple, "會員");
        AppRunner.settle(100);
        WebView web = simple.getView().findViewById(R.id.kWebViewContent);
        assertEquals(List.of("https://www.rewards.example/app/member.aspx v=enc123&version=5.76.0"), PostedWebView.posts(web));

        // The client watches URLs as they start: ErrCode=002 switches to tab 0, act=GoMyRewards
        // opens ActivityListFragment, and ErrCode=999 switches to tab 2.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.rewards.example/app/member.aspx?ErrCode=002", null);
        AppRunner.settle(50);
        assertEquals(0, ((TabHost) host.findViewById(android.R.id.tabhost)).getCurrentTab());
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.rewards.example/app/done.aspx?act=GoMyRewards", null);
        AppRunner.settle(50);
        assertTrue(shown() instanceof ActivityListFragment);

        // Back leaves the rewards list before the next URL is fed to the member page's client.
        host.getOnBackPressedDispatcher().onBackPressed();
        AppRunner.settle(50);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.rewards.example/app/member.aspx?ErrCode=999", null);
        AppRunner.settle(50);
        assertEquals(2, ((TabHost) host.findViewById(android.R.id.tabhost)).getCurrentTab());
    }
}
