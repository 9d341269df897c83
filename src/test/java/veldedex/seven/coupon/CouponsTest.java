/*
 * Robolectric tests of the member's coupon and gift screens. Each test builds MainActivity after
 * member() has stored a session and emptied the two lists' static caches. Screens are reached
 * through the account tab, a web page's rewards link, a deep-link extra, or by handing a list
 * fragment its id directly through show(). The tests wait with until(), which fails after five
 * seconds, and read StandInServer's call counts, the shown fragment, visible texts, started
 * activities and the cached JSON, whose first non-empty value marks a list as loaded. Message
 * boxes are answered by handing RESULT_OK back to the host.
 */
package veldedex.seven.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core2.FlowController;
import app.coupon.ActivityListFragment;
import app.coupon.CouponFragment;
import app.coupon.CouponListFragment;
import app.coupon.GiftDetailFragment;
import app.coupon.GiftListFragment;
import app.coupon.GoodiesListFragment;
import app.coupon.ReceiptDetailFragment;
import app.database.SevenContract;
import app.store.SessionManager;
import app.store.StoreRepository;
import app.webview.LocationWebFragment;
import app.webview.SimpleWebFragment;
import standin.StandInServer;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.WebOpLoginActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;

/**
 * Coupons and gifts of a logged-in member, from the account tab's coupon hub and the rewards link
 * of a web page, against the stand-in's coupon events and bonus activities.
 */
public class CouponsTest extends StandInTest {
    /**
     * Path of the gift-card pin query; its call count shows how many coupons or gifts were
     * checked.
     */
    private static final String PIN_QUERY = "giftcard.store.example/iGiftApi/Query/QueryInfo";

    /**
     * Replaced by each start(), so the helpers act on the latest activity.
     */
    private MainActivity host;

    @Before
    public void member() {
        // The caches are static and outlive a test. Tests treat a non-empty cache as a loaded
        // list, so a leftover value would end their waits early.
        CouponListFragment.cachedJson = "";
        GiftListFragment.cachedJson = "";
        StoreRepository.getPrefs().edit().putBoolean("FIRST_TIME", false).commit();
        // The member session the tests expect; refusedMemberIsSentToLogInOrLeavesTheGifts
        // overwrites it with another GUID.
        SessionManager.saveLoginSession("GUID-0000-0001", "M0000000001", "token", "1", "", "G0000000001");
    }

    private void start(Intent intent) {
        host = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppRunner.settle(200);
    }

    private Fragment shown() {
        return host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private List<String> texts() {
        return AppRunner.visibleTexts(host);
    }

    /**
     * Depth-first search for the first TextView whose text matches exactly, or null.
     * openAccountEntry clicks the result, so a missing label ends in a NullPointerException.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the app and the stand-in work until the condition holds (five seconds at most). */
    private void until(BooleanSupplier condition) {
        // Unlike AccountTabTest.waitFor, this waits by wall-clock time and fails the test through
        // assertTrue when the condition never holds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppRunner.settle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean listed(Class<?> screen, int listId) {
        // The list view is looked up before the screen check; the result is true only when the
        // shown fragment is of this class and its ListView has at least one row.
        View list = host.findViewById(listId);
        if (!screen.isInstance(shown())) {
            return false;
        }
        return list instanceof ListView && ((ListView) list).getCount() > 0;
    }

    private void click(int id) {
        host.findViewById(id).performClick();
        AppRunner.settle(300);
    }

    private void tapRow(int listId, int position) {
        ((ListView) host.findViewById(listId)).performItemClick(null, position, position);
        AppRunner.settle(100);
    }

    /** An entry of the account tab. */
    private void openAccountEntry(int labelId) {
        // Tab index 4 is the account tab; the entry is found by its label text anywhere in the
        // window.
        start(new Intent(AppRunner.app(), MainActivity.class));
        ((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        AppRunner.settle(100);
        find(host.getWindow().getDecorView(), host.getString(labelId)).performClick();
        AppRunner.settle(100);
    }

    /** The account tab's coupons entry, the hub. */
    private void openHub() {
        openAccountEntry(R.string.label_account_menu_coupons);
    }

    /** The account tab's coupon entry: the member's coupon events. */
    private void openEvents() {
        openAccountEntry(R.string.my_coupon_title);
        until(() -> listed(GoodiesListFragment.class, R.id.my7goodies_list));
    }

    /** A web page's link to the member's rewards: the bonus activities, then the first one's gifts. */
    private void openGifts() {
        start(new Intent(AppRunner.app(), MainActivity.class));
        // The web fragment is pushed with the rewards URL. The WebViewClient is then told that a
        // page with act=GoMyRewards started, as following the page's rewards link would report.
        SimpleWebFragment page = new SimpleWebFragment();
        Bundle args = new Bundle();
        args.putString("url", "https://www.rewards.example/");
        page.setArguments(args);
        MainActivity.navigator.navigateTo(page, "");
        AppRunner.settle(100);
        WebView web = host.findViewById(R.id.kWebViewContent);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.rewards.example/?act=GoMyRewards", null);
        // The activity list must have rows before its first row is tapped; the next wait then
        // holds until the pin checks were sent and the gift list cached its JSON.
        until(() -> listed(ActivityListFragment.class, R.id.listReceipt));
        tapRow(R.id.listReceipt, 0);
        until(() -> StandInServer.calls(PIN_QUERY) > 0 && !GiftListFragment.cachedJson.isEmpty());
    }

    /** The next message box the app opened, its answer handed back as the box would. */
    private void answerMessageBox(String expectedText) {
        // Waits up to 3000 for the next started activity, checks that it is the message box with
        // this text, and returns RESULT_OK as the box's OK button would.
        Intent box = AppRunner.nextStartedActivity(3000);
        assertEquals(MessageLightboxActivity.class.getName(), box.getComponent().getClassName());
        assertEquals(expectedText, box.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(host).receiveResult(box, Activity.RESULT_OK, new Intent());
        AppRunner.settle(300);
    }

    @Test
    public void hubOpensItsPagesAndTheCouponEventsAndPurgesExpiredGoodies() {
        // One goodies row expired two days ago and one expires tomorrow, each valid from one day
        // before its expiry. The first is thus valid from three days back and expired two days
        // back. The expiry also makes each barcode text unique.
        long day = 24 * 3600 * 1000L;
        for (long expiry : new long[]{System.currentTimeMillis() - 2 * day, System.currentTimeMillis() + day}) {
            ContentValues row = new ContentValues();
            row.put("_name", "goodies");
            row.put("_stock", 1);
            row.put("_drawed", 0);
            row.put("_valid_date", expiry - day);
            row.put("_expire_date", expiry);
            row.put("_image_url", "");
            row.put("_barcode", "B" + expiry);
            row.put("_barcode_format", 14);
            AppRunner.app().getContentResolver().insert(SevenContract.GoodiesTable.getContentUri(), row);
        }
        openHub();
        // Opening the hub purges the expired row, leaving one row in the table.
        assertTrue(shown() instanceof CouponFragment);
        try (Cursor left = AppRunner.app().getContentResolver()
                .query(SevenContract.GoodiesTable.getContentUri(), null, null, null, null)) {
            assertEquals(1, left.getCount());
        }

        // The receipts and line rows start outside activities whose data is the page URL, while
        // the barcode row loads the coupon URL in an in-app SimpleWebFragment.
        click(R.id.receipts_layout);
        assertEquals("https://www.coupon.example/app/coupon/receipts.html", AppRunner.nextStartedActivity(1000).getDataString());
        click(R.id.line_layout);
        assertEquals("https://www.coupon.example/app/coupon/line.html", AppRunner.nextStartedActivity(1000).getDataString());

        click(R.id.barcode_layout);
        assertTrue(shown() instanceof SimpleWebFragment);
        assertEquals(host.getString(R.string.url_coupon), shadowOf((WebView) host.findViewById(R.id.kWebViewContent)).getLastLoadedUrl());
    }

    @Test
    public void deepLinkOpensTheHubAndPressesTheButtonItNames() {
        // The feature_id extra opens the hub and presses the receipts row; the flow controller's
        // pending action is emptied once it has run.
        start(new Intent(AppRunner.app(), MainActivity.class).putExtra("feature_id", "ACT02B00P0S0"));
        assertTrue(shown() instanceof CouponFragment);
        assertEquals("https://www.coupon.example/app/coupon/receipts.html", AppRunner.nextStartedActivity(1000).getDataString());
        assertEquals("", FlowController.getInstance().getPendingAction());
    }

    @Test
    public void eachCouponEventListsItsOwnCouponsWithTheirRedeemState() {
        openEvents();
        // Both events in StandInServer's state are listed by title.
        assertTrue(texts().containsAll(List.of("春季集點兌換", "夏日飲料優惠")));

        tapRow(R.id.my7goodies_list, 0);
        // The coupon list counts as loaded once its static cache is non-empty.
        until(() -> !CouponListFragment.cachedJson.isEmpty());
        assertTrue(shown() instanceof CouponListFragment);
        // Only the 4/5 coupon flagged "1" is checked; the pin query cannot be read without the
        // gift-card key, so it stays unredeemed. A 1/2/3 code is a plain coupon, the rest redeemed.
        assertEquals(1, StandInServer.calls(PIN_QUERY));
        assertTrue(texts().containsAll(List.of("未兌換", "大杯拿鐵兌換券", "優惠券", "麵包九折券", "已兌換", "御飯糰買一送一")));

        // Back on the events, the second event's list shows its own coupon and not the first
        // event's.
        host.getOnBackPressedDispatcher().onBackPressed();
        AppRunner.settle(300);
        tapRow(R.id.my7goodies_list, 1);
        until(() -> texts().contains("線上商城折扣碼"));
        assertFalse(texts().contains("大杯拿鐵兌換券"));
    }

    @Test
    public void couponsWaitingForTheirCheckAreStillCheckedWhenTheFirstChecksTimeOut() {
        // Thirty coupons to check, more than are checked at once, and a slow gift-card service.
        JsonArray coupons = StandInServer.state().getAsJsonArray("coupon_events").get(0).getAsJsonObject().getAsJsonArray("coupons");
        // For i from 1 to 29, the copies of the first coupon get codes and pin codes ending 11
        // through 39, making thirty coupons in all.
        for (int i = 1; i < 30; i++) {
            JsonObject latte = coupons.get(0).getAsJsonObject().deepCopy();
            latte.addProperty("code", "400123456" + (10 + i));
            latte.addProperty("pin_code", "PIN400123456" + (10 + i));
            coupons.add(latte);
        }
        // A 500 fault on the pin query with a delay argument of 2000, longer than the 1.5 seconds
        // the checks wait.
        StandInServer.fault(PIN_QUERY, 500, 2000);
        openEvents();
        tapRow(R.id.my7goodies_list, 0);
        // Waits until at least twenty checks have gone out; the idle below then lets 1.5 seconds
        // of looper time pass, so those checks time out.
        until(() -> StandInServer.calls(PIN_QUERY) >= 20);

        // The checks that went out give up after 1.5 seconds; the waiting ones still go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        until(() -> !CouponListFragment.cachedJson.isEmpty());
        // Every one of the thirty coupons was queried, the waiting ones after the first checks
        // timed out.
        assertEquals(30, StandInServer.calls(PIN_QUERY));
    }

    @Test
    public void couponDetailShowsBothBarcodesAtFullBrightnessAndSharesAScreenshot() throws Exception {
        // A system brightness of 80 is stored beforehand; the detail page raises the window to 1f,
        // and leaving restores 80/255, about 0.314.
        Settings.System.putInt(AppRunner.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
        openEvents();
        tapRow(R.id.my7goodies_list, 0);
        until(() -> listed(CouponListFragment.class, R.id.listReceipt));
        tapRow(R.id.listReceipt, 0);
        assertTrue(shown() instanceof ReceiptDetailFragment);
        // Both barcode images hold bitmaps.
        assertNotNull(((BitmapDrawable) ((ImageView) host.findViewById(R.id.barcode_image)).getDrawable()).getBitmap());
        assertNotNull(((BitmapDrawable) ((ImageView) host.findViewById(R.id.barcode_image_2)).getDrawable()).getBitmap());
        assertTrue(texts().containsAll(List.of("大杯拿鐵兌換券", "GIFT400123", "i禮贈序號：", "40012345678", "2026/01/01~2026/12/31")));
        // This type has no copy or save button, and so no word of theirs.
        assertEquals(View.GONE, host.findViewById(R.id.copy_button).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.save_button).getVisibility());
        assertFalse(texts().contains(host.getString(R.string.button_copy)) || texts().contains(host.getString(R.string.button_save)));
        assertEquals(1f, host.getWindow().getAttributes().screenBrightness, 0.001f);

        // Share starts a chooser whose inner intent streams a screenshot through the app's
        // FileProvider; the file behind that URI, in the external files directory, is not empty.
        click(R.id.share_button);
        Intent chooser = AppRunner.nextStartedActivity(1000);
        Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("veldedex.seven.fileprovider", image.getAuthority());
        assertTrue(new File(AppRunner.app().getExternalFilesDir(null), image.getLastPathSegment()).length() > 0);

        // The how-to link starts an outside page. Back then leaves the detail page, and the window
        // returns to the system brightness.
        click(R.id.link_info);
        assertEquals("https://www.coupon.example/app/coupon/howto.html", AppRunner.nextStartedActivity(1000).getDataString());
        host.getOnBackPressedDispatcher().onBackPressed();
        AppRunner.settle(300);
        assertEquals(80 / 255f, host.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void rewardsLinkListsTheActivitiesAndTheirGiftsWithExchangeState() {
        openGifts();
        assertTrue(shown() instanceof GiftListFragment);
        // The gift list makes one 003887 call.
        assertEquals(1, StandInServer.calls("003887"));
        // The exchanged type 3 is not checked, nor the type 2 serial; the type 4 is.
        assertEquals(1, StandInServer.calls(PIN_QUERY));
        assertTrue(texts().containsAll(List.of("已兌換", "電影票", "未兌換", "美式咖啡", "優惠券", "購物金序號")));
    }

    @Test
    public void giftDetailShowsTheSerialToCopyAndTheExchangeLink() {
        openGifts();
        // Row 2 is the serial-code gift, and its detail page has no first code image.
        tapRow(R.id.list, 2);
        assertTrue(shown() instanceof GiftDetailFragment);
        assertTrue(texts().containsAll(List.of("購物金序號", "CODE-2000-0001", "2026/01/01~2026/12/31", "於線上商城結帳時輸入序號")));
        assertEquals(View.GONE, host.findViewById(R.id.code_image_one).getVisibility());

        // Tapping the code icon copies the serial to the clipboard.
        click(R.id.code_icon);
        ClipboardManager clipboard = (ClipboardManager) AppRunner.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE-2000-0001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The exchange link starts an outside page.
        click(R.id.exchange_link);
        assertEquals("https://www.coupon.example/app/gift/redeem.html", AppRunner.nextStartedActivity(1000).getDataString());
    }

    @Test
    public void giftCodeThatItsBarcodeCannotHoldIsStillShown() {
        JsonArray gifts = StandInServer.state().getAsJsonArray("bonus_activities").get(0).getAsJsonObject().getAsJsonArray("gifts");
        // A copy of the second gift, with gift_type 12 and code GF120000001, is appended as the
        // fourth gift and shown at row 3.
        JsonObject gift = gifts.get(1).getAsJsonObject().deepCopy();
        gift.addProperty("gift_type", "12");
        gift.addProperty("key_1", "GF120000001");
        gifts.add(gift);
        openGifts();
        tapRow(R.id.list, 3);
        assertTrue(shown() instanceof GiftDetailFragment);
        // The detail page still shows the code as text.
        assertTrue(texts().contains("GF120000001"));
    }

    @Test
    public void memberWithoutCouponsOrActivitiesSeesTheEmptyViews() {
        // Empty event and activity arrays in StandInServer's state.
        StandInServer.state().add("coupon_events", new JsonArray());
        StandInServer.state().add("bonus_activities", new JsonArray());
        openAccountEntry(R.string.my_coupon_title);
        until(() -> host.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, host.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(0, ((ListView) host.findViewById(R.id.my7goodies_list)).getCount());

        // onGoMyRewards opens the activity list directly, and its empty view shows as well.
        host.onGoMyRewards();
        until(() -> shown() instanceof ActivityListFragment
                && host.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
    }

    /** A list the host shows as the program would, for one event or activity id. */
    private void show(Fragment list, String key, String id) {
        Bundle args = new Bundle();
        args.putString(key, id);
        list.setArguments(args);
        MainActivity.navigator.navigateTo(list, "");
    }

    @Test
    public void refusedMemberIsSentToLogInOrLeavesTheGifts() {
        // A different GUID in the session makes the server refuse the member.
        SessionManager.saveLoginSession("GUID-OTHER", "M0000000001", "token", "1", "", "G0000000001");
        start(new Intent(AppRunner.app(), MainActivity.class));
        show(new CouponListFragment(), "event_id", "EV2026001");
        // After the first refusal, the session is cleared and the login page starts.
        answerMessageBox("請先登入會員");
        assertNull(SessionManager.getMid());
        assertEquals(WebOpLoginActivity.class.getName(), AppRunner.nextStartedActivity(1000).getComponent().getClassName());

        // The session is stored again, so the gift list also asks the server, which refuses with
        // another message. After that, the coupon list from before is shown again.
        SessionManager.saveLoginSession("GUID-OTHER", "M0000000001", "token", "1", "", "G0000000001");
        show(new GiftListFragment(), "activity_id", "AC2026001");
        answerMessageBox("授權已失效，請重新登入");
        assertTrue(shown() instanceof CouponListFragment);
    }

    @Test
    public void noAnswerFromTheServiceShowsWhyAndGoesHome() {
        // All three requests fail with 500 and no delay.
        StandInServer.fault("003998", 500, 0);
        StandInServer.fault("003999", 500, 0);
        StandInServer.fault("003888", 500, 0);
        openAccountEntry(R.string.my_coupon_title);
        // The events entry starts a message activity with action flag 0x192.
        assertEquals(0x192, AppRunner.nextStartedActivity(3000).getIntExtra("EXTRA_ACTION_FLAG", 0));

        show(new CouponListFragment(), "event_id", "EV2026001");
        answerMessageBox(host.getString(R.string.msg_server_id_error));
        // The coupon list's failure message sends the host to tab 2.
        assertEquals(2, ((TabHost) host.findViewById(android.R.id.tabhost)).getCurrentTab());

        show(new GiftListFragment(), "activity_id", "AC2026001");
        answerMessageBox(host.getString(R.string.msg_query_failed));
        // The gift list's failure message leaves a LocationWebFragment shown.
        assertTrue(shown() instanceof LocationWebFragment);
    }

    @Test
    public void pinQueriesWithoutAnswerLeaveTheItemsUnredeemedAndTheChecksGoOn() {
        // Pin queries fail at once with 500.
        StandInServer.fault(PIN_QUERY, 500, 0);
        openEvents();
        tapRow(R.id.my7goodies_list, 0);
        until(() -> !CouponListFragment.cachedJson.isEmpty());
        assertTrue(texts().containsAll(List.of("未兌換", "大杯拿鐵兌換券")));
        // Each unchecked coupon keeps state 0 in the cached JSON.
        assertTrue(CouponListFragment.cachedJson.contains("\"state\":0"));

        // The gifts' pin checks fail the same way and still leave the items unredeemed.
        host.onGoMyRewards();
        until(() -> listed(ActivityListFragment.class, R.id.listReceipt));
        tapRow(R.id.listReceipt, 0);
        until(() -> !GiftListFragment.cachedJson.isEmpty());
        assertTrue(texts().containsAll(List.of("未兌換", "美式咖啡")));
    }
}
