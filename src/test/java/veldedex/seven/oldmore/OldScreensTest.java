/*
 * Drives MainActivity screens under Robolectric and checks what they leave behind: provider rows,
 * toasts, started intents and StandInServer's call counts and state. Each test builds MainActivity
 * with main, then switches to a fragment with show. show goes through the static
 * MainActivity.navigator, so it is only called after the activity exists. The tests then press
 * views or call a WebViewClient directly. Database writes and toasts under test arrive
 * asynchronously, so count, toastAfter and the inline loops poll with AppRunner.settle instead of
 * asserting at once.
 */
package veldedex.seven.oldmore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.store.SessionManager;
import standin.StandInServer;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.activity.lightbox.WebLightboxActivity;
import veldedex.seven.common.model.beacon.CouponInfo;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.BeaconDataController;
import veldedex.seven.controller.DataController;
import veldedex.seven.PostedWebView;
import veldedex.seven.fragment.AWSFragment;
import veldedex.seven.fragment.BeaconCouponFragment;
import veldedex.seven.fragment.DebugFragment;
import veldedex.seven.fragment.PreorderFragment;
import veldedex.seven.service.DataUpdateWorker;
import veldedex.seven.welcome.WelcomeActivity;

/**
 * The preorder page, the beacon coupon, the debug screen and the device page, shown in MainActivity.
 */
public class OldScreensTest extends StandInTest {
    /**
     * Base of every shop URL the preorder test loads or routes. The page's first load must be this
     * base plus index.aspx.
     */
    private static final String SHOP = "http://www.store.example/Order/OnlineBooks/app/";

    /**
     * setup() runs create, start and resume, so the activity's views exist when this returns.
     */
    private static MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Settles for 100 ms after navigating, so the fragment's view exists before callers use
     * requireView. The same instance comes back, typed as it was passed in.
     */
    private static <T extends Fragment> T show(T fragment) {
        MainActivity.navigator.navigateTo(fragment, "頁面");
        AppRunner.settle(100);
        return fragment;
    }

    /**
     * A null selection counts every row. try-with-resources closes the cursor even when getCount
     * throws.
     */
    private static int count(Uri table, String selection) {
        try (Cursor c = AppRunner.app().getContentResolver().query(table, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Polls in 50 ms steps until some toast exists or the budget runs out, so 5000 ms allows at
     * most 100 settles. It returns the latest text, which may be null. A toast shown before the
     * call ends the wait at once, which is why callers reset ShadowToast first.
     */
    private static String toastAfter(int millis) {
        for (int i = 0; i < millis / 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            AppRunner.settle(50);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void preorderPageCollectsCartLinksAndStoresTheQueriedItemsWhenLeft() {
        main(null);
        PreorderFragment page = show(new PreorderFragment());
        WebView web = page.requireView().findViewById(R.id.fragment_preorder_web_view);
        assertEquals(SHOP + "index.aspx", shadowOf(web).getLastLoadedUrl());
        // The client is read from the shadow, so links can be routed without real page loads.
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The app takes over a detail link (true) and opens a lightbox whose title comes from the
        // link's ibna parameter.
        assertTrue(client.shouldOverrideUrlLoading(web, SHOP + "detail.aspx?sn=7&ibno=I2001&ibna=%E5%9C%98%E5%9C%93%E5%B9%B4%E8%8F%9C"));
        Intent detail = AppRunner.nextStartedActivity(1000);
        assertEquals(WebLightboxActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("團圓年菜", detail.getStringExtra(Intent.EXTRA_TITLE));
        // In the detail lightbox a shop link whose query has a part without a value is not an order.
        WebLightboxActivity box = Robolectric.buildActivity(WebLightboxActivity.class, detail).setup().get();
        WebView boxWeb = box.findViewById(R.id.web_lightbox_web_view);
        assertFalse(shadowOf(boxWeb).getWebViewClient().shouldOverrideUrlLoading(boxWeb,
                "https://711go.7-11.com.tw/item.aspx?menu_category=01&pre_sale_no=P1001&share"));
        // Because the link was not taken over, the lightbox stays open.
        assertFalse(box.isFinishing());

        String cart = SHOP + "cart.aspx?menu_category=01&pre_sale_no=P1001&ibon_item_no=I2001";
        // The same cart link twice: the first adds the item to the collection, the second only
        // reports that it is already there. Duplicates are not stored twice.
        assertTrue(client.shouldOverrideUrlLoading(web, cart));
        assertEquals("已加入我的收藏", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(web, cart));
        assertEquals("此商品已在我的收藏中", ShadowToast.getTextOfLatestToast());
        // A second, distinct cart link is collected as well, so two items await the query.
        assertTrue(client.shouldOverrideUrlLoading(web, SHOP + "cart.aspx?menu_category=01&pre_sale_no=P1002&ibon_item_no=I2002"));
        // Non-cart shop pages are left to load in the web view.
        assertFalse(client.shouldOverrideUrlLoading(web, SHOP + "list.aspx?page=2"));

        // Leaving the page starts the lookup of the collected items. The loop waits up to 100 × 30
        // ms for the first stored row.
        MainActivity.navigator.goBack();
        for (int i = 0; i < 100 && count(DatabaseContract.PreorderTable.buildUri(), null) == 0; i++) {
            AppRunner.settle(30);
        }
        // Both collected items go to the server in a single 003008 call.
        assertEquals(1, StandInServer.calls("003008"));
        // The season's item is kept; the other one's order period is over.
        try (Cursor c = AppRunner.app().getContentResolver().query(DatabaseContract.PreorderTable.buildUri(),
                new String[]{"_name", "_preorder_number", "_price"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("團圓年菜組", c.getString(0));
            assertEquals("P1001", c.getString(1));
            // The price is stored as an integer column.
            assertEquals(1288, c.getInt(2));
        }
    }

    @Test
    public void aBeaconCouponIsShownCountedAndForgottenAndItsLinkOpens() {
        // The coupon row the fragment reads. Dates are given as yyyyMMdd and shown below as
        // yyyy/MM/dd, for example 20260101 becomes 2026/01/01.
        BeaconDataController.insertBeaconCoupons(new Gson().fromJson("{sn_no:'C0001',coupon_id:'CP01',coupon_name:'咖啡買一送一',"
                + "notification_message:'門市優惠',coupon_action_date_s:'20260101',coupon_action_date_e:'20261231',"
                + "coupon_discription:'大杯美式買一送一',coupon_alert_condition:'每人限用一次',coupon_see_more_url:'https://event.shop.example/coupon/cp01'}", CouponInfo.class));
        // The coupon_id and sn_no extras match the stored coupon record.
        MainActivity main = main(new Intent(AppRunner.app(), MainActivity.class).putExtra("coupon_id", "CP01")
                .putExtra("sn_no", "C0001").putExtra("img_url", "https://cdn.example/beacon/cp01.png")
                .putExtra("more_url", "https://event.shop.example/coupon/cp01"));
        BeaconCouponFragment coupon = show(new BeaconCouponFragment());
        // Polls up to 100 × 30 ms until the server counts a click on its first beacon coupon.
        // Showing the coupon is what records that click.
        for (int i = 0; i < 100 && StandInServer.state().getAsJsonArray("beacon_coupons").get(0)
                .getAsJsonObject().get("clicks").getAsInt() == 0; i++) {
            AppRunner.settle(30);
        }
        assertEquals("咖啡買一送一", ((TextView) coupon.requireView().findViewById(R.id.fragment_coupon_title)).getText().toString());
        assertEquals("2026/01/01 ~ 2026/12/31", ((TextView) coupon.requireView().findViewById(R.id.fragment_coupon_date)).getText().toString());
        assertEquals("大杯美式買一送一", ((TextView) coupon.requireView().findViewById(R.id.fragment_coupon_content)).getText().toString());
        // The alert condition is shown after a fixed notice prefix.
        assertEquals("注意事項：每人限用一次", ((TextView) coupon.requireView().findViewById(R.id.fragment_coupon_usage)).getText().toString());
        // The local coupon row is gone once the coupon has been shown.
        assertEquals(0, count(DatabaseContract.BeaconCouponTable.buildUri(), null));

        // The more-info button opens WebActivity with the coupon's link as EXTRA_URL and its name
        // as the title.
        coupon.requireView().findViewById(R.id.fragment_coupon_more_info_btn).performClick();
        Intent link = AppRunner.nextStartedActivity(1000);
        assertEquals(WebActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://event.shop.example/coupon/cp01", link.getStringExtra("EXTRA_URL"));
        assertEquals("咖啡買一送一", link.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void debugButtonsRefetchTheBeaconsAndShowTheProfileTokenAndUpdate() throws Exception {
        // The profile button further down works under this saved login session.
        SessionManager.saveLoginSession("GUID-0000-0001", "M0000000001", "AT-0000-0001", "1", "V0000000001", "G0000000001");
        // Seeds the token the copy button reads and a GENERAL_UPDATE mark that force update must
        // remove.
        DataController.getPreference().edit().putString("GCM_TOKEN", "token-0001").putLong("GENERAL_UPDATE", 5L).commit();
        MainActivity main = main(null);
        DebugFragment debug = show(new DebugFragment());

        debug.requireView().findViewById(R.id.btn_test_clear_beacons).performClick();
        // With nothing stored, clearing only reports that no beacon records exist.
        assertEquals("無Beacon記錄", ShadowToast.getTextOfLatestToast());

        // Seeds one config under group 000001 and one beacon, so the next clear has something to
        // delete.
        BeaconDataController.insertBeaconConfig(List.of(new Gson().fromJson("{group_id:'000001',push_time_spen:'10',suspend_push_start_time:'',suspend_push_end_time:'',coupon_picture_url:''}",
                veldedex.seven.common.model.beacon.Config.class)));
        BeaconDataController.insertBeaconList(List.of(new Gson().fromJson("{sn:'OLD',group_id:'000001',store_id:'100009',beacon_major:'9',beacon_minor:'9',beacon_uuid:'u',beacon_status:'1'}",
                veldedex.seven.common.model.beacon.BeaconList.class)));
        ShadowToast.reset();
        debug.requireView().findViewById(R.id.btn_test_clear_beacons).performClick();
        // After the asynchronous clear, the tables hold what was fetched again: one config in
        // group 000000 and two beacons.
        assertEquals("Beacon記錄已刪除", toastAfter(5000));
        assertEquals(1, count(DatabaseContract.BeaconConfigTable.buildUri(), "_group_id = '000000'"));
        assertEquals(2, count(DatabaseContract.BeaconListTable.buildUri(), null));
        debug.requireView().findViewById(R.id.btn_test_beacon_coupon).performClick();
        // The coupon test button resets the last update time of both beacons to '0'.
        assertEquals(2, count(DatabaseContract.BeaconListTable.buildUri(), "_beacon_last_update_time = '0'"));

        debug.requireView().findViewById(R.id.btn_test_copy_gcm_token).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("token-0001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The profile's name, mail and phone are decrypted with SecureKeyCenter's keys (absent): empty.
        ShadowToast.reset();
        debug.requireView().findViewById(R.id.btn_test_profile).performClick();
        // Gender and birthday come through; the birthday is formatted as year, month and day.
        assertEquals("姓名：\n性別：M\n生日：1990 年 05 月 20 日\nEmail：\n手機：", toastAfter(5000));

        // Force update removes the GENERAL_UPDATE mark and enqueues work tagged with
        // DataUpdateWorker's class name.
        debug.requireView().findViewById(R.id.btn_test_force_update).performClick();
        assertFalse(DataController.getPreference().contains("GENERAL_UPDATE"));
        List<WorkInfo> work = WorkManager.getInstance(main).getWorkInfosByTag(DataUpdateWorker.class.getName()).get();
        assertFalse(work.isEmpty());

        debug.requireView().findViewById(R.id.btn_test_welcome).performClick();
        Intent welcome = AppRunner.nextStartedActivity(1000);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
    }

    @Test
    public void profileReplyThatComesAfterTheDebugPageWasLeftIsDropped() {
        SessionManager.saveLoginSession("GUID-0000-0001", "M0000000001", "AT-0000-0001", "1", "V0000000001", "G0000000001");
        main(null);
        DebugFragment debug = show(new DebugFragment());
        StandInServer.fault("003009", 500, 1000);
        debug.requireView().findViewById(R.id.btn_test_profile).performClick();
        // Leaves the page while the profile reply is still pending.
        MainActivity.navigator.goBack();
        ShadowToast.reset();
        AppRunner.settle(2000);
        // The request was still sent once; only its result is dropped, so no toast appears.
        assertEquals(1, StandInServer.calls("003009"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceIdPageIsPostedEncryptedAndItsCloseLinkEndsTheScreen() throws Exception {
        // Pins ANDROID_ID so the posted value can be compared after decryption.
        Settings.Secure.putString(AppRunner.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c31d0e4b778");
        MainActivity main = main(null);
        AWSFragment page = show(new AWSFragment());
        WebView web = page.requireView().findViewById(R.id.activity_web_view);
        // The page posts exactly once when shown.
        List<String> posts = PostedWebView.posts(web);
        assertEquals(1, posts.size());
        // Each recorded post is split into URL and body at " euuid=". The limit of 2 keeps the
        // rest of the value whole.
        String[] post = posts.get(0).split(" euuid=", 2);
        assertEquals("http://service-host.example/SN/get", post[0]);
        // Decrypting with the aws_prod RSA key gives back the ANDROID_ID, so the device id is
        // posted RSA-encrypted.
        assertEquals("5f2a9c31d0e4b778", StandInServer.decryptRsa("aws_prod", post[1]));

        // Other links on the service host load inside the web view and leave the screen open.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://service-host.example/SN/next"));
        assertFalse(main.isFinishing());
        // The REDIRECT711 link is taken over and finishes MainActivity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://service-host.example/Home/REDIRECT711"));
        assertTrue(main.isFinishing());
    }
}
