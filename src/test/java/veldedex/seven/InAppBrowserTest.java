/*
 * Each test builds MainActivity from a push intent, takes the activity it starts for result and
 * builds WebActivity from that intent, then calls the WebView client directly. A false from
 * shouldOverrideUrlLoading means the WebView loads the page itself; true means the browser handled
 * it otherwise.
 */
package veldedex.seven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.store.StoreRepository;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.WebActivity;

/**
 * The in-app browser (WebActivity) as a push's link opens it from the main screen: its title, its
 * page, the links it hands to other apps and the page that closes it.
 */
public class InAppBrowserTest extends StandInTest {

    /**
     * Runs before each test so MainActivity starts with FIRST_TIME set to false in the app's
     * preferences.
     */
    @Before
    public void notFirstRun() {
        StoreRepository.getPrefs().edit().putBoolean("FIRST_TIME", false).commit();
    }

    private static WebActivity openPush(String link) {
        // The extras MainActivity reads as a push: com.seven.gcm 999, the link and a title.
        Intent push = new Intent(AppRunner.app(), MainActivity.class).putExtra("com.seven.gcm", 999)
                .putExtra("gcm_hyper_link", link).putExtra("gcm_title", "咖啡第二杯半價");
        MainActivity host = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
        // The browser must be started for result, with the push's 999 as request code.
        assertEquals(999, open.requestCode);
        return Robolectric.buildActivity(WebActivity.class, open.intent).setup().get();
    }

    @Test
    public void pushLinkOpensTheBrowserAndItsLinksGoWhereTheySay() {
        WebActivity browser = openPush("https://event.shop.example/coffee");
        assertEquals("咖啡第二杯半價", ((TextView) browser.findViewById(R.id.title_label)).getText().toString());
        WebView web = browser.findViewById(R.id.web_view);
        // The push link is loaded exactly as given.
        assertEquals("https://event.shop.example/coffee", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A page link stays in the browser; a phone number and mail go to the apps for them.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://event.shop.example/coffee/menu"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0800123456"));
        // tel: starts a dial intent and mailto: a send-to intent, and the browser stays open after
        // both.
        assertEquals(Intent.ACTION_DIAL, shadowOf(browser).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:service@shop.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(browser).getNextStartedActivity().getAction());
        assertFalse(browser.isFinishing());

        // The service's closing page ends the browser.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.store-app.example/Home/REDIRECT711?r=1"));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void storeLinkAndLocalFilesDoNotStayInTheBrowser() {
        WebActivity browser = openPush("file:///data/data/veldedex.seven/shared_prefs/x.xml");
        WebView web = browser.findViewById(R.id.web_view);
        // A file: link is not loaded; the WebView gets about:blank instead.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

        // A market: link goes to another app through a view intent and also closes the browser,
        // unlike tel: and mailto:.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=veldedex.seven"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(browser).getNextStartedActivity().getAction());
        assertTrue(browser.isFinishing());
    }
}
