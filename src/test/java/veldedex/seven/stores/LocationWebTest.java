/*
 * Checks the home tab's web page under Robolectric: the URL it loads, the session carried in its
 * mid_v parameter, the bridge's answers to location requests, and a maintenance notice. Each test
 * builds MainActivity after setUp has saved a login session and waits for the LocationWebFragment.
 * It then either reads the shadow WebView's last loaded URL, or calls the bridge directly as the
 * page would and reads the last JavaScript evaluated.
 */
package veldedex.seven.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import api.WebAppBridge;
import app.store.MaintenanceManager;
import app.store.SessionManager;
import app.webview.LocationWebFragment;
import standin.StandInServer;
import veldedex.seven.StandInTest;
import veldedex.seven.AppRunner;
import veldedex.seven.activity.MainActivity;

/**
 * The home tab's member page: its address with the encrypted session, the page's location
 * requests and the maintenance notice.
 */
public class LocationWebTest extends StandInTest {

    /** The stand-in's member, logged in as the web login would have stored it. */
    @Before
    public void setUp() {
        // Argument order matters: the second, sixth and fifth values come back as MID, GID and
        // VCode in the decrypted mid_v.
        SessionManager.saveLoginSession("GUID-0000-0001", "M0000000001", "token", "1", "V001", "G0000000001");
    }

    private static WebView homePage(MainActivity host) {
        AppRunner.settle(300);
        return ((LocationWebFragment) StoreRunner.shown(host)).webView;
    }

    private static WebAppBridge bridge(WebView page) {
        // The object the page reaches under the name SEJsInterface; tests call its methods
        // directly in place of page script.
        return (WebAppBridge) shadowOf(page).getJavascriptInterface("SEJsInterface");
    }

    @Test
    public void memberPageCarriesTheSessionAndGetsTheDevicesPlace() throws Exception {
        StoreRunner.locate(true);
        WebView page = homePage(Robolectric.buildActivity(MainActivity.class).setup().get());
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://food.shop.example/iMap/home?mid_v=") && url.endsWith("&gidsource=SHOPAPP"));
        // mid_v is the session encrypted with the key SecureKeyCenter gives, which is empty here.
        String midV = url.substring(url.indexOf('=') + 1, url.indexOf('&'));
        JSONObject session = new JSONObject(StandInServer.decrypt(midV, ""));
        assertEquals("M0000000001", session.getString("MID"));
        assertEquals("G0000000001", session.getString("GID"));
        assertEquals("V001", session.getString("VCode"));

        bridge(page).SEGetLocation();
        AppRunner.settle(200);
        // The result carries the device point set by locate, 25.0479 and 121.5171.
        assertEquals("SEGetLocationResult(true, '25.0479', '121.5171');", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void aRefusedLocationPermissionIsToldToThePage() {
        StoreRunner.locate(false);
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = homePage(host);
        bridge(page).SEGetLocation();
        AppRunner.settle(200);
        // Replays a denial under the request code the bridge call used, so the activity takes it
        // as the answer to that request.
        int request = shadowOf(host).getLastRequestedPermission().requestCode;
        host.onRequestPermissionsResult(request, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AppRunner.settle(200);
        assertEquals("SEGetLocationResult(false, '', '');", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void theOtherMemberFeatureOpensTheFoodHome() {
        // A link carrying this feature id opens the page at /home instead of /iMap/home.
        Intent link = new Intent(AppRunner.app(), MainActivity.class).putExtra("feature_id", "IMP00B01P0S0");
        WebView page = homePage(Robolectric.buildActivity(MainActivity.class, link).setup().get());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://food.shop.example/home?mid_v="));
    }

    @Test
    public void aMaintenanceNoticeInItsTimeIsShownOnTheHomeTab() {
        // Its start and end times enclose the current time, so the notice applies when the
        // activity starts.
        MaintenanceManager.getInstance().saveMaintainInfo("[{\"id\":\"IMP00B00P0S0\",\"startTime\":\"2020/01/01 00:00:00\","
                + "\"endTime\":\"2099/12/31 23:59:59\",\"message\":\"會員頁維護中\"}]");
        Robolectric.buildActivity(MainActivity.class).setup();
        // It shows once the notices are fetched.
        long end = System.currentTimeMillis() + 5000;
        // Polls in 100 ms steps for at most 5 seconds, and stops as soon as any message dialog has
        // text.
        while (StoreRunner.dialogText() == null && System.currentTimeMillis() < end) {
            AppRunner.settle(100);
        }
        assertEquals("會員頁維護中", StoreRunner.dialogText());
    }
}
