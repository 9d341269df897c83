/*
 * Drives the favourite-stores page under Robolectric. The helper saves a list of store ids and
 * opens the map tab until its two nearby stores show. It then switches to tab 4, clicks the menu
 * entry labelled as favourites, asserts that FavoriteStoreFragment is shown and returns the
 * activity. Tests then edit the list, tap a row, open a page over it by a new intent, or press the
 * empty page's button. The checks read the saved ids in SessionManager, the list adapter's count,
 * the current tab index and the fragment in the container.
 */
package veldedex.seven.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import app.account.delete.FavoriteStoreFragment;
import app.account.delete.ServiceMenuFragment;
import app.card.ui.StoreMapFragment;
import app.store.SessionManager;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.MainActivity;

/**
 * The favourite stores, opened from the account tab: the saved stores, removing one, and a tap that
 * shows the store on the map tab.
 */
public class FavoriteStoreTest extends StandInTest {

    /**
     * Grants the location permission with the device at StoreRunner's point, then waits up to 15
     * seconds for the update worker, so the store-map file is in place before any test opens the
     * map.
     */
    @Before
    public void setUp() throws Exception {
        StoreRunner.locate(true);
        StoreRunner.runDataUpdate();
    }

    /** The account tab's favourites entry, with these stores saved by the map, which was open before. */
    private static MainActivity favourites(String... storeIds) {
        // Marked as taken over first, the flag the map sets once it moves favourites out of the
        // old store table; the map opened below then starts with these ids already saved.
        SessionManager.setConvertedToFavo2022(true);
        SessionManager.saveFavorites(new ArrayList<>(Arrays.asList(storeIds)));
        MainActivity host = StoreRunner.mainOnTab(1);
        StoreRunner.stores(StoreRunner.shown(host), 2);
        ((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        AppRunner.settle(100);
        // Each touchable of the account menu is cast to TextView and matched on the favourites
        // label; the loop does not stop at a match, so every matching entry is clicked.
        for (View entry : host.findViewById(R.id.account_menu).getTouchables()) {
            if (((TextView) entry).getText().toString().equals(host.getString(R.string.label_account_menu_favorites))) {
                entry.performClick();
            }
        }
        AppRunner.settle(300);
        assertEquals(FavoriteStoreFragment.class, StoreRunner.shown(host).getClass());
        return host;
    }

    private static int tab(MainActivity host) {
        return ((TabHost) host.findViewById(android.R.id.tabhost)).getCurrentTab();
    }

    @Test
    public void savedStoresAreListedAndOneCanBeRemoved() {
        // Saved in this order, 100003 is row 0: removing that row leaves only 100001, and tapping
        // it shows 市府門市.
        MainActivity host = favourites("100003", "100001");
        assertTrue(AppRunner.visibleTexts(host).containsAll(Arrays.asList("市府門市", "北車門市")));
        RecyclerView list = host.findViewById(R.id.favorite_list);

        shadowOf(host).clickMenuItem(R.id.edit_favorite);
        AppRunner.settle(1500);
        View remove = list.getChildAt(0).findViewById(R.id.btn_favorite);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        AppRunner.settle(300);
        // Both views of the list shrink together: the saved ids go from [100003, 100001] to
        // [100001], and the adapter goes from 2 rows to 1.
        assertEquals(Arrays.asList("100001"), SessionManager.getFavorites());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aTappedFavouriteIsShownOnTheMapTab() {
        MainActivity host = favourites("100003", "100001");
        ((RecyclerView) host.findViewById(R.id.favorite_list)).getChildAt(0).performClick();
        AppRunner.settle(300);
        assertEquals(1, tab(host));
        assertEquals(StoreMapFragment.class, StoreRunner.shown(host).getClass());
        StoreRunner.stores(StoreRunner.shown(host), 1);
        assertEquals("市府門市", ((TextView) host.findViewById(R.id.store_name_text)).getText().toString());
        assertNull(host.getModel());
    }

    @Test
    public void backFromAPageOpenedOverTheFavouritesListsEachStoreOnce() {
        // Two ids are saved, so after Back the adapter must still hold exactly 2 rows, one per
        // store.
        MainActivity host = favourites("100003", "100001");
        // A notification's link opens the services page over the favourites; Back returns to them.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(host,
                new Intent(host, MainActivity.class).putExtra("feature_id", "GID03B05P0S0"));
        AppRunner.settle(300);
        assertEquals(ServiceMenuFragment.class, StoreRunner.shown(host).getClass());
        host.getOnBackPressedDispatcher().onBackPressed();
        AppRunner.settle(300);
        assertEquals(FavoriteStoreFragment.class, StoreRunner.shown(host).getClass());
        assertEquals(2, ((RecyclerView) host.findViewById(R.id.favorite_list)).getAdapter().getItemCount());
    }

    @Test
    public void withoutFavouritesTheButtonLeadsToTheMap() {
        MainActivity host = favourites();
        assertEquals(View.VISIBLE, host.findViewById(R.id.text_favorite_empty).getVisibility());
        host.findViewById(R.id.btn_add_favorite).performClick();
        AppRunner.settle(300);
        assertEquals(1, tab(host));
    }
}
