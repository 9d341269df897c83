package veldedex.seven.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veldedex.seven.stores.StoreRunner.stores;
import static veldedex.seven.stores.StoreRunner.shown;
import static veldedex.seven.stores.StoreRunner.tapInfoWindow;
import static veldedex.seven.stores.StoreRunner.tapMarker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import app.core2.DatabaseHelper;
import app.store.SessionManager;
import standin.StandInServer;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.lightbox.GridLightboxActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;

/**
 * The store map tab: the stores of the store-map file on the map, a store's detail, call,
 * navigation, favourite, search, service filter and my location.
 */
public class StoreMapTest extends StandInTest {

    /**
     * Runs before any map opens, so the store-map file is in place and the device is at
     * StoreRunner's point with the permission granted.
     */
    @Before
    public void setUp() throws Exception {
        StoreRunner.locate(true);
        StoreRunner.runDataUpdate();
    }

    /** The map tab with the store 北車門市's detail open. */
    private static MainActivity storeDetail() {
        MainActivity host = StoreRunner.mainOnTab(1);
        Fragment map = shown(host);
        stores(map, 2);
        tapMarker(map, 25.0478);
        tapInfoWindow(map);
        return host;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mapShowsTheNearbyStoresAndATappedStoresDetail() {
        MainActivity host = StoreRunner.mainOnTab(1);
        Fragment map = shown(host);
        // 北車門市 and 站前門市; the stores kilometres away are outside the view.
        assertEquals(Arrays.asList(25.0478, 25.0489), stores(map, 2));

        tapMarker(map, 25.0478);
        assertTrue(AppRunner.visibleTexts(host).contains("台北市中正區忠孝西路一段50號"));
        tapInfoWindow(map);
        assertEquals("北車門市", text(host, R.id.store_name_text));
        // StoreRunner places the device 15 m from this store.
        assertEquals("15 公尺", text(host, R.id.store_distance_text));
        assertTrue(text(host, R.id.operation_hours).startsWith("營業中"));
        assertEquals(5, ((GridView) host.findViewById(R.id.service_image_grid)).getAdapter().getCount());
    }

    @Test
    public void callAsksTheServiceFirstThenDials() {
        MainActivity host = storeDetail();
        host.findViewById(R.id.call_button).performClick();
        Intent dial = AppRunner.nextStartedActivity(5000);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0223110001", dial.getDataString());
        assertEquals(1, StoreRunner.storeCalls("100001"));

        // A call the service refuses dials nothing; offline the number is dialled unasked.
        StandInServer.fault("003011", 500, 0);
        host.findViewById(R.id.call_button).performClick();
        assertNull(AppRunner.nextStartedActivity(1500));
        // A null active network leaves the device offline for the third tap.
        shadowOf(AppRunner.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.findViewById(R.id.call_button).performClick();
        assertEquals("tel:0223110001", AppRunner.nextStartedActivity(1000).getDataString());
        // The first tap and the refused one reach the service, but the offline tap does not, which
        // gives 2.
        assertEquals(2, StandInServer.calls("003011"));
    }

    @Test
    public void navigationOpensTheMapsAppOrItsStorePage() {
        MainActivity host = storeDetail();
        host.findViewById(R.id.navigation_button).performClick();
        // No activity yet handles the maps package, so the maps app's store page is opened.
        assertEquals("market://details?id=com.google.android.apps.maps", AppRunner.nextStartedActivity(1000).getDataString());

        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        shadowOf(AppRunner.app().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        // Registers a maps activity that answers geo VIEW intents, so the second tap routes to it.
        shadowOf(AppRunner.app().getPackageManager()).addIntentFilterForActivity(maps, geo);
        host.findViewById(R.id.navigation_button).performClick();
        Intent route = AppRunner.nextStartedActivity(1000);
        assertEquals("com.google.android.apps.maps", route.getPackage());
        // Coordinates are written with six decimals, so 25.0478 becomes 25.047800, and the label
        // is the store name.
        assertEquals("geo:25.047800,121.517000?q=25.047800,121.517000(北車門市)", route.getDataString());
    }

    @Test
    public void favouriteTogglesTheSavedStoreList() {
        MainActivity host = storeDetail();
        View favourite = host.findViewById(R.id.favorite_button);
        favourite.performClick();
        assertTrue(favourite.isSelected());
        // The first tap saves the store's id and the second removes it, leaving an empty list.
        assertEquals(Arrays.asList("100001"), SessionManager.getFavorites());
        favourite.performClick();
        assertFalse(favourite.isSelected());
        assertTrue(SessionManager.getFavorites().isEmpty());
    }

    @Test
    public void searchByNameListsTheMatchesAndShowsTheChosenStore() {
        MainActivity host = StoreRunner.mainOnTab(1);
        Fragment map = shown(host);
        stores(map, 2);
        EditText name = host.findViewById(R.id.store_name_input);
        // Only one store name contains this text, so the result list holds one row.
        name.setText("市府");
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = host.findViewById(R.id.result_list);
        AppRunner.settle(100);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getAdapter().getItemCount());
        results.getChildAt(0).performClick();
        AppRunner.settle(200);
        assertEquals("市府門市", text(host, R.id.store_name_text));
        // The distance is measured from the device, not from the camera, which now sits on the
        // store.
        assertEquals("4.8 公里", text(host, R.id.store_distance_text));
        // The camera moved to the store, so only it is on the map.
        assertEquals(Arrays.asList(25.0375), stores(map, 1));

        // No match: the message, and every store back on the map.
        EditText address = host.findViewById(R.id.address_input);
        // The address field is searched next; with no match, the message box appears and the
        // result list is hidden.
        address.requestFocus();
        address.setText("高雄");
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRunner.settle(200);
        assertEquals("查無此門市", StoreRunner.dialogText());
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void serviceFilterKeepsTheStoresOfferingEveryChosenService() {
        MainActivity host = StoreRunner.mainOnTab(1);
        Fragment map = shown(host);
        stores(map, 2);
        host.findViewById(R.id.filter_icon).performClick();
        Intent request = AppRunner.nextStartedActivity(1000);
        // The filter opens a lightbox for a result; the test builds it from that same intent and
        // plays its part.
        assertEquals(GridLightboxActivity.class.getName(), request.getComponent().getClassName());

        GridLightboxActivity grid = Robolectric.buildActivity(GridLightboxActivity.class, request).setup().get();
        RecyclerView cells = grid.findViewById(R.id.RECYCLER);
        cells.getChildAt(0).findViewById(R.id.IMAGE).performClick(); // ATM
        AppRunner.settle(100);
        cells.getChildAt(4).findViewById(R.id.IMAGE).performClick(); // CAFE
        grid.findViewById(R.id.STATUS).performClick();
        assertTrue(grid.isFinishing());
        // Hands the lightbox's result intent back to the map, as if the lightbox had returned it.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, shadowOf(grid).getResultIntent());
        AppRunner.settle(200);

        // Both chosen services are named, joined by a comma.
        assertEquals("ATM 提款機,現煮咖啡", text(host, R.id.service_text));
        // 北車門市 has no cafe: only 站前門市 remains.
        assertEquals(Arrays.asList(25.0489), stores(map, 1));
    }

    @Test
    public void myLocationBringsTheMapBackToTheDevice() {
        MainActivity host = StoreRunner.mainOnTab(1);
        Fragment map = shown(host);
        stores(map, 2);
        EditText name = host.findViewById(R.id.store_name_input);
        name.setText("松山");
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRunner.settle(100);
        ((RecyclerView) host.findViewById(R.id.result_list)).getChildAt(0).performClick();
        // The single 松山 result moves the camera, leaving only the store at 25.0502 on the map.
        assertEquals(Arrays.asList(25.0502), stores(map, 1));

        host.findViewById(R.id.my_location_button).performClick();
        // My location returns the camera to the device, so the first view's two stores show again.
        assertEquals(Arrays.asList(25.0478, 25.0489), stores(map, 2));

        // With GPS off, the button starts a message lightbox instead, with the flag 102.
        shadowOf(AppRunner.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.findViewById(R.id.my_location_button).performClick();
        Intent notice = AppRunner.nextStartedActivity(1000);
        assertEquals(MessageLightboxActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(102, notice.getIntExtra("EXTRA_ACTION_FLAG", 0));
    }

    @Test
    public void favouritesOfTheOldStoreTableAreTakenOverOnce() {
        // The helper's database is fetched before the activity exists, so the old rows are there
        // when the map first opens.
        SQLiteDatabase db = DatabaseHelper.getInstance(AppRunner.app()).getWritableDatabase();
        try {
            StoreRunner.oldStore(db, "100002", true);
            StoreRunner.oldStore(db, "100005", false);
            MainActivity host = StoreRunner.mainOnTab(1);
            stores(shown(host), 2);
            assertTrue(SessionManager.isConvertedToFavo2022());
            // Only the row with the favourite flag set is taken over, and the converted flag is
            // set.
            assertEquals(Arrays.asList("100002"), SessionManager.getFavorites());
        } finally {
            // The helper is one for the process, so its rows would outlive this test.
            db.delete("store", null, null);
        }
    }
}
