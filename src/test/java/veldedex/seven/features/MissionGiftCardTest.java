/*
 * Shows the mission wall and the gift-card web pages inside MainActivity, each placed there
 * through MainActivity.navigator by show, and follows the activities that their URLs start: the
 * video player, the badge QR scanner and the gift-card barcode scanner. Page events are driven by
 * calling the web view client's onPageStarted with built URLs, and scanners are fed decoded codes
 * through their view's result handler. Results travel back by receiveResult, either on
 * MainActivity for a page or on the scanner for its message. Before each test, openMain saves a
 * session, grants camera permission and builds a fresh MainActivity.
 */
package veldedex.seven.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.store.SessionManager;
import app.webview.GiftCardWebFragment;
import app.webview.LocationWebFragment;
import app.webview.MissionWebFragment;
import standin.StandInServer;
import veldedex.seven.AppRunner;
import veldedex.seven.PostedWebView;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.PrizeCardBarcodeScannerActivity;
import veldedex.seven.activity.QRcodeCollectBadgeActivity;
import veldedex.seven.activity.VideoPlayerActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;

/**
 * The mission wall and the gift-card page, shown in MainActivity as its pages are, for a member
 * whose login session is stored; their scanners and the mission video as the pages start them.
 */
public class MissionGiftCardTest extends StandInTest {
    private static final String MISSION = "https://www.store.example/app/task/mission.aspx";
    private static final String GIFT = "https://event.shop.example/app/GiftCard/index.aspx";

    /**
     * Built anew for each test by openMain; the pages' activity results are delivered through it.
     */
    private MainActivity main;

    @Before
    public void openMain() {
        SessionManager.saveLoginSession("GUID-0000-0001", "M0000000001", "AT-0000-0001", "1", "V0000000001", "G0000000001");
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.settle(300);
    }

    /**
     * Reads args as key, value pairs, so ("url", MISSION, "postData", "1") gives two string
     * arguments; an odd count throws on its last key. Mission pages hold their web view under
     * kWebViewContent, the others under web_view.
     */
    private WebView show(Fragment page, String... args) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < args.length; i += 2) {
            bundle.putString(args[i], args[i + 1]);
        }
        page.setArguments(bundle);
        MainActivity.navigator.navigateTo(page, "page");
        // Lets the fragment transaction commit, so that getView is set before the web view is
        // looked up.
        AppRunner.settle(200);
        return page.getView().findViewById(page instanceof MissionWebFragment ? R.id.kWebViewContent : R.id.web_view);
    }

    private static void pageStarts(WebView web, String url) {
        // Fires onPageStarted without any real load, then settles 100 ms so that whatever the page
        // posts in answer runs.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        AppRunner.settle(100);
    }

    /** The camera gives no frames: the decoded code reaches the scanner as the library hands it on. */
    private static void scan(Activity scanner, String text, BarcodeFormat format) {
        DecoratedBarcodeView view = scanner.findViewById(R.id.barcodeView);
        // The private resultHandler of the inner BarcodeView gets the decode-succeeded message
        // with a zxing Result that carries only text and format.
        Handler results = ReflectionHelpers.getField(view.getBarcodeView(), "resultHandler");
        Message.obtain(results, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, format), null)).sendToTarget();
        AppRunner.settle(100);
    }

    private static Intent started(Class<?> type) {
        // Waits up to 3000 ms and requires the exact activity class.
        Intent intent = AppRunner.nextStartedActivity(3000);
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void missionWallAsksTheOfferwallAndStopsAtItsRefusalWithoutTheMissionKey() {
        WebView web = show(new MissionWebFragment(), "url", MISSION, "postData", "1");
        // Polls at most 40 times 100 ms, about 4 s, until the offerwall Auth call is counted, then
        // settles 300 ms more so its reply is handled.
        for (int i = 0; i < 40 && StandInServer.calls("offerwall.example/api/Auth") == 0; i++) {
            AppRunner.settle(100);
        }
        AppRunner.settle(300);

        assertEquals(1, StandInServer.calls("offerwall.example/api/Auth"));
        // The page is set up on this path too (bridge and client), but without an approval
        // nothing is posted to Click.
        assertNotNull(shadowOf(web).getJavascriptInterface("SEJsInterface"));
        assertTrue(PostedWebView.posts(web).isEmpty());
        // A null last loaded URL means that no loadUrl was made either.
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void missionVideoWatchedToItsLastSecondsLoadsTheFinishUrl() {
        // Without postData the page loads its URL directly.
        WebView web = show(new MissionWebFragment(), "url", MISSION);
        assertEquals(MISSION, shadowOf(web).getLastLoadedUrl());

        // The finish address keeps its own escapes: a plus sign in its token stays a plus sign.
        String finish = MISSION + "?done=1&token=a+b";
        // MovieURL and FinishURL are each Uri.encode'd; the player is then given the decoded
        // MovieURL under AndroidVideoUrl.
        pageStarts(web, MISSION + "?act=WatchMovie&MovieURL=" + Uri.encode("https://cdn.example/m.mp4")
                + "&FinishURL=" + Uri.encode(finish));
        Intent video = started(VideoPlayerActivity.class);
        assertEquals("https://cdn.example/m.mp4", video.getStringExtra("AndroidVideoUrl"));

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        VideoView surface = player.findViewById(R.id.surface_view);
        ShadowVideoView playback = shadowOf(surface);
        assertEquals("https://cdn.example/m.mp4", playback.getVideoURIString());
        // A 30000 ms duration, then onPrepared starts the countdown, which shows 00:30 after the
        // 700 ms settle.
        playback.setDuration(30000);
        playback.getOnPreparedListener().onPrepared(new MediaPlayer());
        AppRunner.settle(700);
        TextView countdown = player.findViewById(R.id.countdown_clock);
        assertEquals("00:30", countdown.getText().toString());
        // At the start the player still holds RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());

        // At 25500 ms, 4.5 s remain and the clock shows 00:04, so the seconds are cut off rather
        // than rounded; RESULT_OK is already set before the video ends.
        surface.seekTo(25500);
        AppRunner.settle(700);
        assertEquals("00:04", countdown.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        surface.seekTo(30000);

        // RESULT_OK, given back to MainActivity under the video's intent, makes the page load
        // finish exactly as it was encoded.
        shadowOf(main).receiveResult(video, Activity.RESULT_OK, null);
        assertEquals(finish, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void badgeScanStopsAtTheScannersMessageWithoutTheBadgeKeyAndAResultOpensTheMissionPage() {
        WebView web = show(new MissionWebFragment(), "url", MISSION);
        // act=ScanQRCode starts the badge scanner.
        pageStarts(web, MISSION + "?act=ScanQRCode");
        Intent scan = started(QRcodeCollectBadgeActivity.class);

        QRcodeCollectBadgeActivity scanner = Robolectric.buildActivity(QRcodeCollectBadgeActivity.class, scan).setup().get();
        // The code holds the member id, a bar and an encoded 32-character token; the scanner
        // rejects it with badge_qrcode_invalid and stays open.
        scan(scanner, "M0000000001|" + Uri.encode("q1w2e3r4t5y6u7i8o9p0a1s2d3f4g5h6"), BarcodeFormat.QR_CODE);
        Intent message = started(MessageLightboxActivity.class);
        assertEquals(scanner.getString(R.string.badge_qrcode_invalid), message.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(scanner.isFinishing());

        // The scanner's answer (event and badge) comes back to the page under the scan's request code.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("eventId", "E01").putExtra("itemId", "B07"));
        // Only the prefix is checked: the mission URL reloaded with a v parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(MISSION + "?v="));
    }

    @Test
    public void giftCardPagePostsItsFormAndItsScannerTakesOnlyAnEighteenCharacterCode128() {
        // The string arguments after url are posted in order as the form body, with values kept as
        // given (a%2Bb is not re-encoded); PostedWebView records the URL and the body joined by a
        // space.
        WebView web = show(new GiftCardWebFragment(), "url", GIFT, "v", "a%2Bb", "version", "3");
        assertEquals(List.of(GIFT + " v=a%2Bb&version=3"), PostedWebView.posts(web));

        pageStarts(web, GIFT + "?showScanButton=true&act=ScanGiftCard");
        Intent scan = started(PrizeCardBarcodeScannerActivity.class);
        PrizeCardBarcodeScannerActivity scanner = Robolectric.buildActivity(PrizeCardBarcodeScannerActivity.class, scan).setup().get();

        // A 16-character Code 128 is refused with a message ending in (A25); after that message is
        // answered, the same scanner takes the next code.
        scan(scanner, "1234567890123456", BarcodeFormat.CODE_128);
        Intent a25 = started(MessageLightboxActivity.class);
        assertTrue(a25.getStringExtra(Intent.EXTRA_TEXT).endsWith("(A25)"));
        shadowOf(scanner).receiveResult(a25, Activity.RESULT_OK, null);

        // 18 characters (GC plus 16) are accepted: the scanner returns the code under barcode with
        // RESULT_OK and finishes.
        scan(scanner, "GC0123456789ABCDEF", BarcodeFormat.CODE_128);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("GC0123456789ABCDEF", shadowOf(scanner).getResultIntent().getStringExtra("barcode"));
    }

    @Test
    public void giftCardErrorCodesRetryThePageOrGoHome() {
        // On a posted page, ErrCode=002 posts the same body again, so two identical posts are
        // recorded.
        WebView posted = show(new GiftCardWebFragment(), "url", GIFT, "v", "x", "version", "1");
        pageStarts(posted, GIFT + "?ErrCode=002");
        assertEquals(2, PostedWebView.posts(posted).size());
        assertEquals(PostedWebView.posts(posted).get(0), PostedWebView.posts(posted).get(1));

        WebView loaded = show(new GiftCardWebFragment(), "url", GIFT);
        // about:blank is loaded first so that the check below can only pass on a fresh load of the
        // plain URL that 002 makes on a page without form data.
        loaded.loadUrl("about:blank");
        pageStarts(loaded, GIFT + "?ErrCode=002");
        assertEquals(GIFT, shadowOf(loaded).getLastLoadedUrl());

        // ErrCode=001 leaves the page: MainActivity moves to tab 2, and a LocationWebFragment
        // becomes the current fragment.
        pageStarts(loaded, GIFT + "?ErrCode=001");
        assertEquals(2, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertTrue(MainActivity.navigator.getCurrentFragment() instanceof LocationWebFragment);
    }
}
