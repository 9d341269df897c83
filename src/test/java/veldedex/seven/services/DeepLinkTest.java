/*
 * Drives deep links end to end under Robolectric. The follow helper builds SchemeTransActivity
 * with a VIEW intent for the link, destroys it, and returns the next activity the app started.
 * Each test then checks that intent or feeds it into the next screen. The first test walks a
 * feature link through SplashActivity and MainActivity to the help page. The second checks a
 * callback link's parameter, its return to an open preorder screen, and links that carry no known
 * name. The third has a page's bridge ask the main screen for a feature.
 */
package veldedex.seven.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import api.WebAppBridge;
import app.core2.FlowController;
import app.store.StoreRepository;
import app.webview.UrlWebFragment;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.SchemeTransActivity;
import veldedex.seven.activity.SplashActivity;
import veldedex.seven.activity.WebViewPreorderActivity;

/**
 * Deep links: storeapp://navigate.feature/<name> and storeapp://flow.callback/<name>/<param> go
 * through the splash screen to the main screen, which opens the feature the short name stands for.
 */
public class DeepLinkTest extends StandInTest {

    @Before
    public void notFirstRun() {
        // Marks the app as already run once before every test, so each test starts from the state
        // after a first launch; commit rather than apply writes the value before any activity is
        // built.
        StoreRepository.getPrefs().edit().putBoolean("FIRST_TIME", false).commit();
    }

    /**
     * Runs the scheme activity through its whole lifecycle, then waits, with a limit of 1000, for
     * the activity it started; later asserts inspect that returned intent rather than any screen.
     */
    private Intent follow(String link) {
        Robolectric.buildActivity(SchemeTransActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().destroy();
        return AppRunner.nextStartedActivity(1000);
    }

    @Test
    public void featureLinkOpensHelpThroughSplashAndTheServicesGrid() {
        // The short name help becomes a function id that the splash intent carries in
        // INTENT_FUNCTION_ID; the asserts after the splash screen check that the same id reaches
        // MainActivity's intent.
        Intent splash = follow("storeapp://navigate.feature/help");
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("GID01B01P0S0", splash.getStringExtra("INTENT_FUNCTION_ID"));

        // The splash screen is run for real, and its hand-off to MainActivity gets a much longer
        // limit (15000) than the scheme hop.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Intent main = AppRunner.nextStartedActivity(15000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("GID01B01P0S0", main.getStringExtra("INTENT_FUNCTION_ID"));

        MainActivity host = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The main screen opens the feature after setup returns, so the test polls until the
        // container holds a UrlWebFragment before it reads the tabs or the web view.
        ServicesTest.until(() -> host.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof UrlWebFragment);
        // Help lands on tab index 4, the same tab ServicesTest opens the services grid from.
        assertEquals(4, ((TabHost) host.findViewById(android.R.id.tabhost)).getCurrentTab());
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("https://app.example/service/link/faq.htm",
                shadowOf((WebView) shown.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        // An empty pending action shows the function id was used up here and not left over for a
        // later screen.
        assertEquals("", FlowController.getInstance().getPendingAction());
    }

    @Test
    public void callbackLinkCarriesItsParameterOrReturnsToTheOpenPreorderPage() {
        // The parameter is URL-encoded into the last path segment, and the splash intent must
        // carry it decoded in INTENT_PARAM.
        String link = "storeapp://flow.callback/preorder/" + Uri.encode("https://go.shop.example/Order?no=5");
        Intent splash = follow(link);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("HOM02B03P0S0", splash.getStringExtra("INTENT_FUNCTION_ID"));
        assertEquals("https://go.shop.example/Order?no=5", splash.getStringExtra("INTENT_PARAM"));

        // A preorder screen that is created but not destroyed changes where the same link goes:
        // back to WebViewPreorderActivity with the parameter in extra_param, not to the splash
        // screen. The screen is destroyed only after the link is followed, so the links after it
        // see no open preorder page.
        ActivityController<WebViewPreorderActivity> preorder = Robolectric.buildActivity(WebViewPreorderActivity.class,
                WebViewPreorderActivity.createIntent(AppRunner.app(), null)).create();
        Intent back = follow(link);
        preorder.destroy();
        assertEquals(WebViewPreorderActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("https://go.shop.example/Order?no=5", back.getStringExtra("extra_param"));

        // An unknown feature name still opens the splash screen, only with no function id; a
        // callback link with a name but no parameter gets no id either.
        Intent plain = follow("storeapp://navigate.feature/nosuch");
        assertEquals(SplashActivity.class.getName(), plain.getComponent().getClassName());
        assertNull(plain.getStringExtra("INTENT_FUNCTION_ID"));
        assertFalse(follow("storeapp://flow.callback/help").hasExtra("INTENT_FUNCTION_ID"));
    }

    @Test
    public void pageAsksTheMainScreenForAFeature() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity host = main.get();
        TabHost tabs = host.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(0);
        AppRunner.settle(100);
        // Tab 0 holds the web home, whose web view exposes the bridge as SEJsInterface; the call
        // passes the JSON a page script would send.
        WebView page = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.webView);
        ((WebAppBridge) shadowOf(page).getJavascriptInterface("SEJsInterface"))
                .SEOpenByFeatureID("{\"feature_id\":\"GID03B05P0S0\",\"feature_param\":\"\"}");
        AppRunner.settle(50);
        // The bridge does not open the feature itself but starts MainActivity again with the
        // request, which newIntent then delivers the way the system would to a running main
        // screen.
        Intent asked = AppRunner.nextStartedActivity(1000);
        assertEquals(MainActivity.class.getName(), asked.getComponent().getClassName());

        // Handling the delivered intent starts a VIEW intent for the outside link and switches to
        // tab 4.
        main.newIntent(asked);
        assertEquals(Uri.parse("https://www.youtube.com/user/examplestore"), AppRunner.nextStartedActivity(5000).getData());
        assertEquals(4, tabs.getCurrentTab());
    }
}
