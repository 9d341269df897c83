package veldedex.seven.oldhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import app.store.StoreRepository;
import app.webview.MissionWebFragment;
import model.Banner;
import standin.StandInServer;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.activity.WebviewInvoiceFootlessActivity;
import veldedex.seven.activity.lightbox.ListLightboxActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.common.model.pojo.PromoteBanner;
import veldedex.seven.controller.DataController;
import veldedex.seven.fragment.BannerFragment;
import veldedex.seven.fragment.BeaconCouponFragment;
import veldedex.seven.fragment.HomeFragment;
import veldedex.seven.fragment.PromoteFragment;

/**
 * The older home page (shortcuts, banner carousel, news page, push and beacon launches, location)
 * and the promotions (list, likes through the older service, detail), shown in MainActivity.
 */
@Config(qualifiers = "h1000dp")
public class HomePromotionsTest extends StandInTest {
    /**
     * The page the home news WebView loads. Page starts under it count as being on the news site,
     * which is what openEmbedded checks.
     */
    private static final String NEWS = "https://www.store-news.example/appnews/news.aspx";

    /**
     * The activity built by the last open. show reuses it and builds a plain one only while it is
     * null.
     */
    private MainActivity main;

    /**
     * Runs before every test, so banners and promotions come only from what the test inserts. With
     * location already granted, home asks for it only in the test that denies it.
     */
    @Before
    public void reset() {
        StoreRepository.clearBanners();
        DataController.deletePromoteBanners();
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private MainActivity open(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppRunner.settle(200);
        return main;
    }

    /**
     * The title is passed to the navigator with the page. The 300 ms settle lets the page attach
     * and load before the test reads it.
     */
    private <T extends Fragment> T show(T page, String title) {
        if (main == null) {
            open(new Intent(AppRunner.app(), MainActivity.class));
        }
        MainActivity.navigator.navigateTo(page, title);
        AppRunner.settle(300);
        return page;
    }

    /**
     * Waits up to 3000 ms for the next activity start and checks its target class.
     */
    private static Intent started(Class<?> type) {
        Intent intent = AppRunner.nextStartedActivity(3000);
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The promotions the update stores from the older service, as the stand-in holds them. */
    private static void storePromotions(String... extraPk) {
        ArrayList<PromoteBanner> rows = new ArrayList<>();
        for (JsonElement e : StandInServer.state().getAsJsonArray("promotions")) {
            JsonObject p = e.getAsJsonObject();
            rows.add(new PromoteBanner(text(p, "PK"), text(p, "IType"), text(p, "APP_BannerTitle"), text(p, "Image"),
                    text(p, "Link"), Integer.parseInt(text(p, "APP_Order")), text(p, "Period"), new Date(0),
                    new Date(System.currentTimeMillis() + 86400000L), "", text(p, "Content"), p.get("LikeCount").getAsInt()));
        }
        for (String pk : extraPk) {
            rows.add(new PromoteBanner(pk, "Event", "舊活動", "", "", 9, "已結束", new Date(0), new Date(86400000L), "", "", 3));
        }
        DataController.insertPromoteBanners(rows);
    }

    private static String text(JsonObject o, String name) {
        return o.get(name).getAsString();
    }

    private static int likes(String pk) {
        for (JsonElement e : StandInServer.state().getAsJsonArray("promotions")) {
            if (text(e.getAsJsonObject(), "PK").equals(pk)) {
                return e.getAsJsonObject().get("LikeCount").getAsInt();
            }
        }
        return -1;
    }

    /**
     * Settles in 50 ms steps, at most 60 times (about 3 s), and then asserts the condition, unlike
     * the My7 tests' version.
     */
    private static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            AppRunner.settle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The event list lives in PromoteFragment's first child fragment.
     */
    private ListView eventList(Fragment promote) {
        Fragment events = promote.getChildFragmentManager().getFragments().get(0);
        return events.getView().findViewById(R.id.fragment_promote_detail_listView);
    }

    /**
     * Reads by laid-out child index, not adapter position, so the row must be on screen.
     */
    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void homeShortcutsOpenTheInvoiceSiteAndTheMissionWall() {
        // Home hides the action bar. iv_home1 starts the invoice web activity, and iv_home6 opens
        // the mission wall, loads its URL and shows the bar again.
        HomeFragment home = show(new HomeFragment(), "home");
        assertFalse(main.getSupportActionBar().isShowing());

        home.getView().findViewById(R.id.iv_home1).performClick();
        started(WebviewInvoiceFootlessActivity.class);

        home.getView().findViewById(R.id.iv_home6).performClick();
        AppRunner.settle(300);
        MissionWebFragment mission = (MissionWebFragment) MainActivity.navigator.getCurrentFragment();
        assertEquals("https://www.store.example/app/task/mission.aspx",
                shadowOf((WebView) mission.getView().findViewById(R.id.kWebViewContent)).getLastLoadedUrl());
        assertTrue(main.getSupportActionBar().isShowing());
    }

    @Test
    public void homeBannersSlideEveryThreeSecondsAndOpenTheirLink() {
        Date from = new Date(0);
        Date to = new Date(System.currentTimeMillis() + 86400000L);
        // The banners are inserted with order 2 first, yet the second dot lights and the tap opens
        // b2 only after the slide. The carousel therefore follows the order field, not the insert
        // order.
        StoreRepository.insertBanners(new ArrayList<>(Arrays.asList(
                new Banner("第二則", "https://img.store.example/b2.png", "https://event.store.example/b2", from, to, 2),
                new Banner("第一則", "https://img.store.example/b1.png", "https://event.store.example/b1", from, to, 1))));
        HomeFragment home = show(new HomeFragment(), "home");
        LinearLayout dots = home.getView().findViewById(R.id.ll_indi);
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.indi_selected, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

        // After 3 s on the looper the carousel has moved one slide: dot 1 is selected and dot 0
        // idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(R.drawable.indi_selected, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.indi_idle, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

        View pager = home.getView().findViewById(R.id.infinViewPager);
        long down = SystemClock.uptimeMillis();
        // A down and up at the same point 50 ms apart is read as a tap. The 400 ms idle lets the
        // click reach the web activity start.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent web = started(WebActivity.class);
        assertEquals("https://event.store.example/b2", web.getStringExtra("EXTRA_URL"));
        assertEquals("第二則", web.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void newsPageOpensEmbeddedLinksOnlyWhileOnTheNewsSite() throws Exception {
        HomeFragment home = show(new HomeFragment(), "home");
        WebView news = home.getView().findViewById(R.id.webView);
        assertEquals(NEWS, shadowOf(news).getLastLoadedUrl());
        // The bridge is registered under AndroidInterface. openEmbedded is called by reflection,
        // as the page's script would call it.
        Object bridge = shadowOf(news).getJavascriptInterface("AndroidInterface");
        java.lang.reflect.Method openEmbedded = bridge.getClass().getMethod("openEmbedded", String.class);
        openEmbedded.setAccessible(true);

        // Entering a page under NEWS, here with ?page=2, allows the link, and its space is encoded
        // as %20. After a page start on another host, the call starts nothing within 300 ms.
        shadowOf(news).getWebViewClient().onPageStarted(news, NEWS + "?page=2", null);
        openEmbedded.invoke(bridge, "https://www.store-news.example/appnews/new items.aspx");
        Intent web = started(WebActivity.class);
        assertEquals("https://www.store-news.example/appnews/new%20items.aspx", web.getStringExtra("EXTRA_URL"));

        shadowOf(news).getWebViewClient().onPageStarted(news, "https://other.example/news.aspx", null);
        openEmbedded.invoke(bridge, "https://other.example/x.aspx");
        assertNull(AppRunner.nextStartedActivity(300));
    }

    @Test
    public void pushAndBeaconLaunchesAreRoutedFromTheHomePage() {
        // Push id STO00B01P0S0 switches MainActivity to tab 1. The second open replaces main with
        // a launch carrying beacon coupon extras, which lands on BeaconCouponFragment.
        open(new Intent(AppRunner.app(), MainActivity.class).putExtra("gcm_function_id", "STO00B01P0S0"));
        show(new HomeFragment(), "home");
        // The store map tab serves the feature (and takes it from FlowController).
        assertEquals(1, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());

        open(new Intent(AppRunner.app(), MainActivity.class).putExtra("coupon_id", "C01").putExtra("sn_no", "S01")
                .putExtra("img_url", "https://img.store.example/c01.png").putExtra("more_url", ""));
        show(new HomeFragment(), "home");
        assertTrue(MainActivity.navigator.getCurrentFragment() instanceof BeaconCouponFragment);
    }

    @Test
    public void homeAsksForLocationAndADenialLeadsToTheAppSettings() {
        // Denied location makes home request it with request code 0. A denial result then starts
        // MessageLightboxActivity with request code 801 and the request_gps text.
        shadowOf(AppRunner.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        show(new HomeFragment(), "home");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);

        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        IntentForResult message = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MessageLightboxActivity.class.getName(), message.intent.getComponent().getClassName());
        assertEquals(801, message.requestCode);
        assertEquals(main.getString(R.string.request_gps), message.intent.getStringExtra(Intent.EXTRA_TEXT));

        // RESULT_OK from that message opens the app details settings for package veldedex.seven.
        shadowOf(main).receiveResult(message.intent, Activity.RESULT_OK, null);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:veldedex.seven", settings.getDataString());
    }

    @Test
    public void promotionsListTheirTypeAndALikeIsCountedByTheService() {
        // Expired promotion 900 is inserted too. The first row shows period 7/1~8/31 and 41 likes,
        // and one like raises it to 42 with exactly one 003003 call.
        storePromotions("900");
        Fragment promote = show(new PromoteFragment(), "promote");
        ListView list = eventList(promote);
        assertEquals(2, list.getCount());
        assertEquals("7/1~8/31", rowText(list, 0, R.id.item_promote_title));
        assertEquals("41", rowText(list, 0, R.id.item_promote_likes));

        list.getChildAt(0).findViewById(R.id.item_promote_thumbsup).performClick();
        await(() -> "42".equals(rowText(eventList(promote), 0, R.id.item_promote_likes)));
        assertEquals(42, likes("101"));
        assertEquals(1, StandInServer.calls("003003"));
    }

    @Test
    public void likesStopAtTheCapAndARefusedOrOfflineLikeChangesNothing() {
        storePromotions();
        DataController.insertPromoteBanners(new ArrayList<>(Arrays.asList(new PromoteBanner("777", "Event", "", "", "",
                3, "下架", new Date(0), new Date(System.currentTimeMillis() + 86400000L), "", "", 8))));
        ListView list = eventList(show(new PromoteFragment(), "promote"));
        // Tapping the like on row 1 makes no service call at all.
        list.getChildAt(1).findViewById(R.id.item_promote_thumbsup).performClick();
        AppRunner.settle(300);
        assertEquals(0, StandInServer.calls("003003"));

        // The like on row 2 reaches the service once, but the shown count stays 8, so a refused
        // like leaves the row unchanged.
        list.getChildAt(2).findViewById(R.id.item_promote_thumbsup).performClick();
        await(() -> StandInServer.calls("003003") == 1);
        AppRunner.settle(300);
        assertEquals("8", rowText(list, 2, R.id.item_promote_likes));

        ConnectivityManager cm = (ConnectivityManager) AppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a like opens the message lightbox with flag 101 and sends
        // nothing, so the count stays at one call.
        shadowOf(cm).setActiveNetworkInfo(null);
        list.getChildAt(0).findViewById(R.id.item_promote_thumbsup).performClick();
        Intent message = started(MessageLightboxActivity.class);
        assertEquals(101, message.getIntExtra("EXTRA_ACTION_FLAG", -1));
        assertEquals(1, StandInServer.calls("003003"));
    }

    @Test
    public void promotionDetailShowsItLikesItOpensMoreInfoAndShares() {
        storePromotions();
        ListView list = eventList(show(new PromoteFragment(), "promote"));
        // Tapping row 0's image opens BannerFragment for promotion 101 under the event title and
        // shows its content text.
        list.getChildAt(0).findViewById(R.id.network_image).performClick();
        AppRunner.settle(300);
        BannerFragment detail = (BannerFragment) MainActivity.navigator.getCurrentFragment();
        assertEquals(101L, detail.getArguments().getLong(BannerFragment.ARGS_ID));
        assertEquals(main.getString(R.string.toolbar_title_event), main.getSupportActionBar().getTitle());
        View page = detail.getView();
        assertEquals("集滿十點換好禮", ((TextView) page.findViewById(R.id.fragment_coupon_content)).getText().toString());

        // The like on the detail page goes through the same service and raises the count to 42.
        page.findViewById(R.id.item_promote_thumbsup).performClick();
        await(() -> "42".equals(((TextView) page.findViewById(R.id.item_promote_likes)).getText().toString()));
        assertEquals(42, likes("101"));

        page.findViewById(R.id.fragment_banner_more_info).performClick();
        Intent web = started(WebActivity.class);
        assertEquals("https://event.store.example/summer", web.getStringExtra("EXTRA_URL"));
        assertEquals("夏日集點", web.getStringExtra(Intent.EXTRA_TITLE));

        // With storage write granted, share starts the list lightbox with flag 203 and the
        // promotion id 101 as EXTRA_UID.
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.findViewById(R.id.fragment_banner_share).performClick();
        Intent share = started(ListLightboxActivity.class);
        assertEquals(203, share.getIntExtra("EXTRA_ACTION_FLAG", -1));
        assertEquals(101L, share.getLongExtra(Intent.EXTRA_UID, -1));

        // The lightbox lists the apps taking a text; the one picked gets the title and link.
        ResolveInfo chat = new ResolveInfo();
        chat.nonLocalizedLabel = "聊天";
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "chat.app";
        chat.activityInfo.name = "chat.app.Share";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        // The box is built from the share intent, lists the one registered text receiver and sends
        // it the title as subject and the title plus link as text, then finishes.
        ListLightboxActivity box = Robolectric.buildActivity(ListLightboxActivity.class, share).setup().get();
        ListView apps = box.findViewById(R.id.LIST_VIEW);
        assertEquals(1, apps.getAdapter().getCount());
        assertEquals("聊天", apps.getAdapter().getItem(0));
        apps.performItemClick(null, 0, 0);
        Intent sent = AppRunner.nextStartedActivity(1000);
        assertEquals("chat.app.Share", sent.getComponent().getClassName());
        assertEquals("夏日集點", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("夏日集點\nhttps://event.store.example/summer", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(box.isFinishing());
    }
}
