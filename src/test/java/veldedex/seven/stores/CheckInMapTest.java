/*
 * Tests the check-in maps that a page opens from SEWebViewActivity. setUp saves a login session
 * and runs StoreRunner's data update so that the maps have stores to show. pageAskingForMap builds
 * the screen and calls SEOpenInteractionMap with or without JSON, and naluwanMap follows the
 * intent it started for a result into a built SEOpenNaluwanMapActivity. StoreRunner supplies the
 * device location, the marker taps and the dialog text. One test checks that without a key
 * check-in ends in a log line, the other the refusals for no chosen store and for distance.
 */
package veldedex.seven.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import api.WebAppBridge;
import app.store.SessionManager;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.SEOpenNaluwanMapActivity;
import veldedex.seven.activity.SEOpenSpringMapActivity;
import veldedex.seven.activity.SEWebViewActivity;
import veldedex.seven.fragment.NaluwanMapFragment;

/**
 * The check-in maps a web page opens through the bridge: a store within 200 m is checked in with
 * an AES-GCM payload whose key SecureKeyCenter would give; that key is absent here.
 */
public class CheckInMapTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        // The login session is saved before the data update in setUp.
        SessionManager.saveLoginSession("GUID-0000-0001", "M0000000001", "token", "1", "V001", "G0000000001");
        StoreRunner.runDataUpdate();
    }

    /** An event page in the web view screen, its bridge asked for a check-in map. */
    private static SEWebViewActivity pageAskingForMap(String data) {
        Intent intent = new Intent(AppRunner.app(), SEWebViewActivity.class).putExtra("LAYOUT_TYPE", "DEFAULT")
                .putExtra("URL", "https://event.shop.example/checkin").putExtra("TITLE", "打卡");
        SEWebViewActivity page = Robolectric.buildActivity(SEWebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        WebAppBridge bridge = (WebAppBridge) shadowOf(web).getJavascriptInterface("SEJsInterface");
        // A null argument picks the overload without JSON, which opens the spring map.
        if (data == null) {
            bridge.SEOpenInteractionMap();
        } else {
            bridge.SEOpenInteractionMap(data);
        }
        AppRunner.settle(200);
        return page;
    }

    private static SEOpenNaluwanMapActivity naluwanMap() {
        // map_type 2 is the request that selects the naluwan map.
        Intent map = shadowOf(pageAskingForMap("{\"map_type\":\"2\"}")).getNextStartedActivityForResult().intent;
        assertEquals(SEOpenNaluwanMapActivity.class.getName(), map.getComponent().getClassName());
        return Robolectric.buildActivity(SEOpenNaluwanMapActivity.class, map).setup().get();
    }

    @Test
    public void aPageOpensTheMapWhereCheckInStopsForTheMissingKey() {
        // The device location is set through StoreRunner before any map opens.
        StoreRunner.locate(true);
        Intent spring = shadowOf(pageAskingForMap(null)).getNextStartedActivityForResult().intent;
        assertEquals(SEOpenSpringMapActivity.class.getName(), spring.getComponent().getClassName());

        SEOpenNaluwanMapActivity map = naluwanMap();
        Fragment fragment = StoreRunner.shown(map);
        assertEquals("2", ((NaluwanMapFragment) fragment).getMapType());
        // The listed latitudes are the stores the map shows, and the marker at 25.0478 is tapped
        // to choose that store before check-in.
        assertEquals(Arrays.asList(25.0478, 25.0489), StoreRunner.stores(fragment, 2));
        StoreRunner.tapMarker(fragment, 25.0478);
        map.findViewById(R.id.btn_check_in).performClick();
        AppRunner.settle(200);
        // Without the key no payload is made: the map stays open and gives the page nothing.
        assertTrue(ShadowLog.getLogsForTag("CheckInMapFragment").stream()
                .anyMatch(log -> log.msg.equals("check_in punch error: no key")));
        assertFalse(map.isFinishing());
        assertNull(shadowOf(map).getResultIntent());
    }

    @Test
    public void checkInNeedsAChosenStoreWithin200Metres() {
        // 278 m north of 北車門市.
        StoreRunner.locate(true, 25.0504, StoreRunner.LNG);
        SEOpenNaluwanMapActivity map = naluwanMap();
        Fragment fragment = StoreRunner.shown(map);
        StoreRunner.stores(fragment, 3);
        // With no store chosen, check-in is refused with its own message before any distance is
        // checked.
        map.findViewById(R.id.btn_check_in).performClick();
        AppRunner.settle(200);
        assertEquals(map.getString(R.string.error_no_selected_store_when_check_in), StoreRunner.dialogText());

        // Once a store is chosen, the 278 m distance is past the 200 m limit, so the too-far
        // message shows.
        StoreRunner.tapMarker(fragment, 25.0478);
        map.findViewById(R.id.btn_check_in).performClick();
        AppRunner.settle(200);
        assertEquals(map.getString(R.string.map_location_too_far), StoreRunner.dialogText());
    }
}
