package veldedex.seven.stores;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.service.DataUpdateWorker;

/**
 * What the store tests share: the store-map file the background update puts in place, a device
 * position, the main screen on a tab, and the stand-in map's markers and the message shown.
 */
public final class StoreRunner {
    /** Beside the store 100001 (北車門市), 15 m away; 100002 is 150 m away, the others kilometres. */
    static final double LAT = 25.0479, LNG = 121.5171;

    private StoreRunner() {
    }

    /** Runs the background update as the welcome screen enqueues it; it copies the store-map file. */
    public static void runDataUpdate() throws Exception {
        WorkManager work = WorkManager.getInstance(AppRunner.app());
        OneTimeWorkRequest request = OneTimeWorkRequest.from(DataUpdateWorker.class);
        work.enqueue(request);
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !work.getWorkInfoById(request.getId()).get().getState().isFinished()) {
            AppRunner.settle(50);
        }
    }

    /** Where the device is: its marker is not a store. */
    private static double device;

    /** The device is at LAT, LNG, GPS on, with the location permission granted or not. */
    public static void locate(boolean granted) {
        locate(granted, LAT, LNG);
    }

    static void locate(boolean granted, double latitude, double longitude) {
        device = latitude;
        if (granted) {
            shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            shadowOf(AppRunner.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        LocationManager manager = AppRunner.app().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);
    }

    static MainActivity mainOnTab(int tab) {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        AppRunner.settle(100);
        return host;
    }

    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Where the stores on the map of a fragment lie (latitudes in order; the device's own marker left
     * out), waiting until there are this many.
     */
    static List<Double> stores(Fragment fragment, int count) {
        List<Double> stores = new ArrayList<>();
        long end = System.currentTimeMillis() + 8000;
        do {
            AppRunner.settle(100);
            stores.clear();
            ViewGroup map = (ViewGroup) fragment.getChildFragmentManager().findFragmentById(R.id.map).getView();
            for (int i = 0; i < map.getChildCount(); i++) {
                View child = map.getChildAt(i);
                if (child.getTag() instanceof Marker && child.getVisibility() == View.VISIBLE) {
                    stores.add(((Marker) child.getTag()).getPosition().latitude);
                }
            }
            stores.removeIf(latitude -> latitude == device);
        } while (stores.size() != count && System.currentTimeMillis() < end);
        stores.sort(null);
        return stores;
    }

    /** Taps the marker at this latitude, as a user taps the map. */
    static void tapMarker(Fragment fragment, double latitude) {
        ViewGroup map = (ViewGroup) fragment.getChildFragmentManager().findFragmentById(R.id.map).getView();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).getTag() instanceof Marker
                    && ((Marker) map.getChildAt(i).getTag()).getPosition().latitude == latitude) {
                map.getChildAt(i).performClick();
                AppRunner.settle(200);
                return;
            }
        }
        throw new AssertionError("no marker at " + latitude);
    }

    /** Taps the open info window, the map view's last child. */
    static void tapInfoWindow(Fragment fragment) {
        ViewGroup map = (ViewGroup) fragment.getChildFragmentManager().findFragmentById(R.id.map).getView();
        map.getChildAt(map.getChildCount() - 1).performClick();
        AppRunner.settle(200);
    }

    /** How many calls of the call function (1) the stand-in counted for a store. */
    static int storeCalls(String storeId) {
        for (JsonElement e : StandInServer.state().getAsJsonArray("stores")) {
            JsonObject store = e.getAsJsonObject();
            if (store.get("store_id").getAsString().equals(storeId) && store.has("calls")) {
                return store.getAsJsonObject("calls").get("1").getAsInt();
            }
        }
        return 0;
    }

    /** The message of the newest message box, or null. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** A row as the older app version kept it: every column filled, the favourite flag as given. */
    public static void oldStore(SQLiteDatabase db, String id, boolean favourite) {
        ContentValues row = new ContentValues();
        try (Cursor columns = db.rawQuery("PRAGMA table_info(store)", null)) {
            while (columns.moveToNext()) {
                row.put(columns.getString(1), columns.getString(2).equals("TEXT") ? "" : "0");
            }
        }
        row.put("_id", id);
        row.put("_favorite", favourite ? 1 : 0);
        db.insertOrThrow("store", null, row);
    }
}
