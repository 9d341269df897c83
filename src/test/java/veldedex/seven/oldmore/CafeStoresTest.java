/*
 * Drives MainActivity's cafe-store and partner-store screens under Robolectric from one fixed GPS
 * fix and five seeded store rows, and checks what each list shows and what its clicks start. Every
 * test begins in seed(), which grants location, simulates the fix and inserts the rows through the
 * content provider before it builds the activity, so the lists read tables that are already
 * filled. Screens open through show(), which hands a fragment to the static
 * MainActivity.navigator. rows() then polls a RecyclerView, forcing layout, until the expected
 * number of rows is bound, and flattens each row into its name, distance and out-of-range or
 * favourite markers. Server-side effects are read back from StandInServer.state(), and database
 * effects through the store table's URI.
 */
package veldedex.seven.oldmore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core2.DatabaseHelper;
import standin.StandInServer;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.lightbox.ListLightboxActivity;
import veldedex.seven.common.nec.model.pojo.NecStoreDetail;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.DataController;
import veldedex.seven.fragment.CafeListFragment;
import veldedex.seven.fragment.CafeMapFragment;
import veldedex.seven.fragment.CouponListFragment;
import veldedex.seven.fragment.CouponMapFragment;
import veldedex.seven.service.DataUpdateWorker;

/**
 * The cafe delivery stores and the partner stores, shown in MainActivity: the lists read the
 * store tables (seeded as the data update would have stored them), the maps open through the
 * host with the store chosen, and the filters go through the host's location and service filters.
 */
public class CafeStoresTest extends StandInTest {
    /**
     * The simulated GPS fix that every expected distance is measured from, for example 0.0026
     * degrees of latitude to store 100002 giving 289 metres.
     */
    private static final double LAT = 25.0264, LNG = 121.5436;
    /**
     * Kept so the county and period tests can pause and resume the host around the lightbox
     * activities they build by hand.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void seed() {
        // The program's one database helper outlives a test's application: each test starts on a new one.
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The GPS provider must be enabled before simulateLocation, or the fix would not be
        // delivered to the app's location requests.
        LocationManager manager = AppRunner.app().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        // A current timestamp keeps the fix from looking stale to code that compares it with the
        // clock.
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);
        // Store 100001 is about 44 m north and 40 m east of the fix, so about 60 m away, which is
        // the distance the list shows.
        store("100001", "大安門市", "大安區", 25.0268, 121.5440, true, false, "上午 07:00-11:00");
        // The only favourite, which is why it heads the default list even though it is farther
        // than 100001.
        store("100002", "復興門市", "大安區", 25.0290, 121.5436, true, true, "下午 13:00-17:00");
        // Store 100003 is about 1.6 km away, and it is only listed once the area filter is
        // applied, with the out-of-range marker.
        store("100003", "公館門市", "大安區", 25.0145, 121.5340, true, false, "上午、下午");
        // Not a delivery store, so no cafe list or filter in these tests shows it.
        store("100004", "師大門市", "大安區", 25.0266, 121.5430, false, false, null);
        // The only store in the other area, so it drops out once the area filter is set.
        store("100005", "板橋門市", "板橋區", 25.0115, 121.4637, true, false, "上午");
        // The activity is built only after the rows and the location exist, so its first load
        // already sees them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** A row of the store table, which only the older app's data update filled (other columns empty). */
    private static void store(String id, String name, String area, double lat, double lng,
                              boolean delivery, boolean favorite, String time) {
        // Every column is first filled from the live schema, so columns this method does not name
        // are never null.
        ContentValues v = new ContentValues();
        try (Cursor c = DatabaseHelper.getInstance(AppRunner.app()).getReadableDatabase().rawQuery("PRAGMA table_info(store)", null)) {
            while (c.moveToNext()) {
                // TEXT columns get an empty string and all other columns get "0".
                v.put(c.getString(1), c.getString(2).equals("TEXT") ? "" : "0");
            }
        }
        v.put("_id", id);
        v.put("_name", name);
        // The single area of store 100005 maps to the other county, and every other area maps to
        // the county the area filter later selects.
        v.put("_county", area.equals("板橋區") ? "新北市" : "台北市");
        v.put("_area", area);
        v.put("_address", name + "路1號");
        v.put("_dial_code", "02");
        // The telephone number is "2700" plus the id after its first two digits, so "100001"
        // becomes 27000001, which is the number the dial intent expects.
        v.put("_telephone", "2700" + id.substring(2));
        v.put("_latitude", lat);
        v.put("_longitude", lng);
        // ContentValues stores booleans as they are, and the provider writes them into the 0/1
        // columns that the filters query.
        v.put("_parking", true);
        v.put("_slupree", true);
        // Only rows with this flag set pass the "_coffee_delivery =1" service filter that the cafe
        // screens use.
        v.put("_coffee_delivery", delivery);
        v.put("_favorite", favorite);
        v.put("_coffee_delivery_time", time);
        // The row goes through the content provider rather than the helper, so observers of the
        // store URI are notified.
        AppRunner.app().getContentResolver().bulkInsert(DatabaseContract.StoreTable.buildUri(), new ContentValues[]{v});
    }

    private static NecStoreDetail nec(String id, String name, double lat, double lng, boolean favorite) {
        // Every partner store gets the same telephone, so the map title differs between stores
        // only by name.
        NecStoreDetail store = new NecStoreDetail(id, id, name, name, "", "", "", lat, lng, "106", "台北市", "大安區",
                "復興南路" + id, "", "02-27001234", "", "", "", "", "", "", "", "", true, 0, favorite);
        // The favourite flag is given both to the constructor and through the setter.
        store.setFavorite(favorite);
        return store;
    }

    private <T extends Fragment> T show(T fragment) {
        // The static navigator replaces the current fragment of the live activity.
        MainActivity.navigator.navigateTo(fragment, "咖啡門市");
        // Settling lets the fragment reach its view and start its load before the caller reads
        // requireView().
        AppRunner.settle(100);
        return fragment;
    }

    /** Each row's name, distance and whether it is out of range or a favourite, once there are this many. */
    private static List<String> rows(RecyclerView list, int count, int name, int distance, int heart) {
        List<String> rows = new ArrayList<>();
        // Polls up to 100 times, about 3 s, until the adapter count and the rows read both equal
        // count; if that never happens, the last read is returned and the caller's assertion shows
        // it.
        for (int i = 0; i < 100 && (list.getAdapter().getItemCount() != count || rows.size() != count); i++) {
            AppRunner.settle(30);
            // Measure and layout at 1000 by 3000 pixels bind enough view holders for every
            // expected row; without them findViewHolderForAdapterPosition would return null.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            // Each pass reads again from scratch, so rows bound on an earlier pass are not counted
            // twice.
            rows.clear();
            for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
                View row = list.findViewHolderForAdapterPosition(p).itemView;
                // Not every row layout has the out-of-range view, so a missing view counts the
                // same as a hidden one.
                String out = row.findViewById(R.id.fragment_cafe_out_range_txt) != null
                        && row.findViewById(R.id.fragment_cafe_out_range_txt).getVisibility() == View.VISIBLE ? " 超出" : "";
                // A row reads as "name distance", then " 超出" if out of range, then " ♥" if the
                // heart is visible.
                rows.add(((TextView) row.findViewById(name)).getText() + " " + ((TextView) row.findViewById(distance)).getText()
                        + out + (row.findViewById(heart).getVisibility() == View.VISIBLE ? " ♥" : ""));
            }
        }
        return rows;
    }

    private static List<String> cafeRows(CafeListFragment list, int count) {
        // Binds rows() to the cafe list's own view ids.
        return rows(list.requireView().findViewById(R.id.fragment_cafe_list), count,
                R.id.fragment_cafe_store_name, R.id.fragment_cafe_store_distance, R.id.fragment_cafe_store_heart);
    }

    private static View row(Fragment fragment, int listId, int position) {
        // Valid only after rows() has laid the list out, since positions that are not laid out
        // have no view holder.
        return ((RecyclerView) fragment.requireView().findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, so posted delays and animations up to that length run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void nearbyDeliveryStoresListFavouritesFirstAndACallIsCountedBeforeTheDialler() {
        CafeListFragment list = show(new CafeListFragment());
        // Only the two delivery stores within range show: the favourite 100002 first, then 100001.
        assertEquals(List.of("復興門市 289 公尺 ♥", "大安門市 60 公尺"), cafeRows(list, 2));

        // Row 1 is store 100001.
        row(list, R.id.fragment_cafe_list, 1).findViewById(R.id.fragment_cafe_call).performClick();
        // Waits up to 5 s, because the dial starts only after the call has been reported to the
        // server.
        Intent dial = AppRunner.nextStartedActivity(5000);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(02)27000001", dial.getData().toString());
        // The server counts the call under the store id and the key "2".
        assertEquals(1, StandInServer.state().getAsJsonObject("store_calls").getAsJsonObject("100001").get("2").getAsInt());

        // An unknown store is refused by the service: nothing is dialled.
        StandInServer.state().getAsJsonObject("store_calls").remove("100002");
        // Row 0 is store 100002, whose entry the server no longer has.
        row(list, R.id.fragment_cafe_list, 0).findViewById(R.id.fragment_cafe_call).performClick();
        AppRunner.settle(1000);
        // The full second of settling gives a refused call time to fail before the check that
        // nothing was started.
        assertEquals(null, shadowOf(AppRunner.app()).getNextStartedActivity());
    }

    @Test
    public void aRowOpensTheCafeMapOnItsStoreWhoseFavouriteReordersTheList() {
        CafeListFragment list = show(new CafeListFragment());
        cafeRows(list, 2);
        // Row 1, store 100001, opens the map.
        row(list, R.id.fragment_cafe_list, 1).performClick();
        AppRunner.settle(50);
        CafeMapFragment map = (CafeMapFragment) MainActivity.navigator.getCurrentFragment();
        // The map keeps the list as its target fragment, so going back returns to that same list.
        assertEquals(list, map.getTargetFragment());
        boolean[] services = main.getServiceFilterArray();
        for (int i = 0; i < services.length; i++) {
            // Opening from the cafe list turns on the service at index 8 only, and that flag
            // becomes the SQL below.
            assertEquals(i == 8, services[i]);
        }
        assertEquals("_coffee_delivery =1", main.getServiceFilterSql());

        // The map needs 700 ms before it starts filling its title, and the loop then polls until
        // the title is no longer empty.
        idle(700);
        for (int i = 0; i < 100 && text(map, R.id.fragment_cafe_map_title).isEmpty(); i++) {
            AppRunner.settle(30);
        }
        idle(1000);
        assertEquals("大安門市 (02)27000001", text(map, R.id.fragment_cafe_map_title));
        // The map shows the same 60 m as the list row.
        assertEquals("60 公尺", text(map, R.id.fragment_cafe_map_distance));
        assertEquals(View.VISIBLE, map.requireView().findViewById(R.id.fragment_cafe_map_bottom_layout).getVisibility());

        map.requireView().findViewById(R.id.fragment_cafe_map_directions).performClick();
        Intent directions = AppRunner.nextStartedActivity(1000);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());

        // Marking a favourite writes straight to the store table, which the query below reads
        // back.
        map.requireView().findViewById(R.id.fragment_cafe_map_add_favorite).performClick();
        try (Cursor c = main.getContentResolver().query(DatabaseContract.StoreTable.buildUri(),
                new String[]{"_favorite"}, "_id =?", new String[]{"100001"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
        MainActivity.navigator.goBack();
        AppRunner.settle(100);
        // Both stores are now favourites, so they order by distance, and 100001 at 60 m moves
        // ahead of 100002.
        assertEquals(List.of("大安門市 60 公尺 ♥", "復興門市 289 公尺 ♥"), cafeRows(list, 2));
    }

    @Test
    public void withoutTheLocationPermissionTheCafeMapStillShowsTheChosenStore() {
        // The user has not allowed the location: the list has no distances and the map no position.
        shadowOf(AppRunner.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CafeListFragment list = show(new CafeListFragment());
        // Without a position, all four delivery stores list with no distance and no range filter;
        // favourite 100002 is still first.
        cafeRows(list, 4);
        // Row 0 is therefore store 100002, which the title below confirms.
        row(list, R.id.fragment_cafe_list, 0).performClick();
        AppRunner.settle(50);
        CafeMapFragment map = (CafeMapFragment) MainActivity.navigator.getCurrentFragment();

        idle(700);
        for (int i = 0; i < 100 && text(map, R.id.fragment_cafe_map_title).isEmpty(); i++) {
            AppRunner.settle(30);
        }
        assertEquals("復興門市 (02)27000002", text(map, R.id.fragment_cafe_map_title));
        // The store panel shows even though the map has no position of its own.
        assertEquals(View.VISIBLE, map.requireView().findViewById(R.id.fragment_cafe_map_bottom_layout).getVisibility());
    }

    @Test
    public void countyAreaAndPeriodFiltersListTheAreaAndItsMapFollowsThem() throws Exception {
        // The regions come with the data update.
        OneTimeWorkRequest update = OneTimeWorkRequest.from(DataUpdateWorker.class);
        WorkManager.getInstance(main).enqueue(update);
        // Waits up to 300 polls of 50 ms for the worker to finish, since the county and area lists
        // come from it.
        for (int i = 0; i < 300 && !WorkManager.getInstance(main).getWorkInfoById(update.getId()).get().getState().isFinished(); i++) {
            AppRunner.settle(50);
        }
        CafeListFragment list = show(new CafeListFragment());
        cafeRows(list, 2);
        // The options button opens the detail layout that holds the area and period choices.
        list.requireView().findViewById(R.id.fragment_cafe_list_options).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, list.requireView().findViewById(R.id.fragment_cafe_list_detail_layout).getVisibility());

        list.requireView().findViewById(R.id.fragment_cafe_list_choose_local).performClick();
        ShadowActivity.IntentForResult countyRequest = shadowOf(main).getNextStartedActivityForResult();
        Intent counties = countyRequest.intent;
        // Pausing the host matches the real order, where the lightbox covers the main screen.
        controller.pause();
        ListLightboxActivity county = Robolectric.buildActivity(ListLightboxActivity.class, counties).setup().get();
        ListView countyList = county.findViewById(R.id.LIST_VIEW);
        // The worker supplied four counties, and index 0 is the county of stores 100001 to 100004.
        assertEquals(4, countyList.getAdapter().getCount());
        countyList.performItemClick(null, 0, 0);
        // Choosing a county opens the area list as a second lightbox started by the county one.
        Intent areas = shadowOf(county).getNextStartedActivity();
        ListLightboxActivity area = Robolectric.buildActivity(ListLightboxActivity.class, areas).setup().get();
        ListView areaList = area.findViewById(R.id.LIST_VIEW);
        // Index 1 of the area list is the area of stores 100001 to 100004.
        assertEquals("大安區", areaList.getAdapter().getItem(1));
        areaList.performItemClick(null, 1, 1);
        // The area's result is handed back to the county activity, which then finishes with its
        // own result.
        shadowOf(county).receiveResult(areas, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
        assertTrue(county.isFinishing());
        // (The area list's intent equals the county list's to Robolectric: the result goes by request code.)
        main.getActivityResultRegistry().dispatchResult(countyRequest.requestCode, Activity.RESULT_OK, shadowOf(county).getResultIntent());
        // The resume lets the list reload with the new location filter.
        controller.resume();

        assertEquals("台北市-大安區", text(list, R.id.fragment_cafe_list_choose_local));
        // The area filter replaces the default range limit, so 100003 at 1.6 km joins the list
        // with the out-of-range marker, and 100005 in the other area stays out.
        assertEquals(List.of("復興門市 289 公尺 ♥", "大安門市 60 公尺", "公館門市 1.6 公里 超出"), cafeRows(list, 3));

        list.requireView().findViewById(R.id.fragment_cafe_choose_list_period).performClick();
        // The period list is started through the host, so its result goes to main below.
        Intent periods = AppRunner.nextStartedActivity(1000);
        controller.pause();
        ListLightboxActivity period = Robolectric.buildActivity(ListLightboxActivity.class, periods).setup().get();
        ((ListView) period.findViewById(R.id.LIST_VIEW)).performItemClick(null, 0, 0);
        shadowOf(main).receiveResult(periods, Activity.RESULT_OK, shadowOf(period).getResultIntent());
        controller.resume();
        assertEquals("上午時段", text(list, R.id.fragment_cafe_choose_list_period));
        // Store 100002's time string holds only the other period, so it drops out; the rest keep
        // their order.
        assertEquals(List.of("大安門市 60 公尺", "公館門市 1.6 公里 超出"), cafeRows(list, 2));

        // The map menu: the area's centre at zoom 16, every delivery store of the area.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map));
        AppRunner.settle(50);
        assertTrue(MainActivity.navigator.getCurrentFragment() instanceof CafeMapFragment);
        // A camera has been set on the host for the map to open at.
        assertNotNull(main.getMapCamera());
        // The map shares the host's location filter, the same county and area that the list used.
        assertEquals("_county ='台北市' AND _area ='大安區'", main.getLocationFilterSql());
    }

    @Test
    public void partnerStoresListFavouritesFirstAndARowOpensItsMap() {
        // Inserted after the activity is up, so the partner list reads these rows on its first
        // load.
        DataController.insertNecStores(new NecStoreDetail[]{
                nec("N01", "咖啡夥伴", 25.0300, 121.5436, false),
                nec("N02", "書店夥伴", 25.0270, 121.5436, false),
                nec("N03", "花店夥伴", 25.0400, 121.5436, true)});
        CouponListFragment list = show(new CouponListFragment());
        // Favourite N03 comes first at about 1.5 km; then by distance come N02, 0.0006 degrees
        // north or about 67 m, and N01, 0.0036 degrees or about 400 m.
        assertEquals(List.of("花店夥伴 1.5 公里 ♥", "書店夥伴 67 公尺", "咖啡夥伴 400 公尺"),
                rows(list.requireView().findViewById(R.id.fragment_coupon_list_list), 3, R.id.fragment_coupon_list_store_name,
                        R.id.fragment_coupon_list_store_distance, R.id.fragment_coupon_list_store_heart));

        // Row 2 is N01, the nearest store that is not a favourite.
        row(list, R.id.fragment_coupon_list_list, 2).performClick();
        AppRunner.settle(50);
        CouponMapFragment map = (CouponMapFragment) MainActivity.navigator.getCurrentFragment();
        // The partner map gets the store id through its arguments, not through the host.
        assertEquals("N01", map.requireArguments().getString(CouponMapFragment.ARGS_STORE_ID));
        idle(700);
        for (int i = 0; i < 100 && text(map, R.id.fragment_coupon_map_title).isEmpty(); i++) {
            AppRunner.settle(30);
        }
        // The title joins the name and the telephone that nec() gives every partner store.
        assertEquals("咖啡夥伴 02-27001234", text(map, R.id.fragment_coupon_map_title));
        assertEquals("400 公尺", text(map, R.id.fragment_coupon_map_distance));
        assertFalse(text(map, R.id.fragment_coupon_map_address).isEmpty());
    }
}
