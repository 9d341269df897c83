/*
 * Covers the services tab and the services grid reached from the account tab. Each test starts
 * from a MainActivity built and settled in launch, with whatever it started at launch thrown away.
 * Small helpers read the fragment in R.id.fragment_container, the current tab, the next started
 * activity after a settle, and the message of the latest showing dialog. The static until polls a
 * condition and is reused by DeepLinkTest and WebPagesTest. The update-check tests count requests
 * to VERSION_FILE on StandInServer and change its state or add faults, so the order of steps
 * inside a test matters.
 */
package veldedex.seven.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import api.DeviceInfoWebBridge;
import app.account.delete.ServiceMenuFragment;
import app.store.StoreRepository;
import app.webview.UrlWebFragment;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.QRcodeScannerActivity;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.activity.WebViewPreorderActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;

/**
 * The services tab (the business web home and its menu) and the services grid the account tab
 * opens: QR scan, help, member centre, the links behind the update check, social links.
 */
public class ServicesTest extends StandInTest {
    /**
     * Path of the version file the update check fetches; StandInServer.calls counts requests to
     * it, and StandInServer.fault makes it fail.
     */
    private static final String VERSION_FILE = "cdn.example/APP_Content/APPVersion/APPVersion_Android_ENC.json";

    private MainActivity host;

    @Before
    public void launch() {
        host = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        AppRunner.settle(100);
        // Drains what the main screen started on launch, so started() in each test sees only what
        // that test caused.
        shadowOf(host).getNextStartedActivity();
    }

    private Fragment shown() {
        return host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private int tab() {
        return ((TabHost) host.findViewById(android.R.id.tabhost)).getCurrentTab();
    }

    /**
     * Settles first because taps hand their work on to AppRunner; the shadow returns null when
     * nothing was started, which one grid test checks with assertNull.
     */
    private Intent started() {
        AppRunner.settle(100);
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * Gives null when no dialog was shown or the latest one is no longer showing, so callers can
     * poll it with until.
     */
    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Lets the app, its timers and the stand-in work until the condition holds (at most 5 s). */
    static void until(BooleanSupplier condition) {
        // Each round runs AppRunner's pending work and moves the main looper on by 50 ms, so 100
        // rounds make the 5 s limit. The condition is read once more after the loop so that a
        // timeout fails the test instead of passing silently.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppRunner.settle(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Looks the view up in whichever fragment is shown now, since the shown fragment changes as
     * the tests navigate.
     */
    private void tap(int id) {
        shown().getView().findViewById(id).performClick();
    }

    /** Opens the services grid from the account tab, as its row does. */
    private void openServicesGrid() {
        ((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        AppRunner.settle(100);
        String label = host.getString(R.string.label_account_menu_services);
        // The code gives the row no id to tap, so each touchable TextView whose text equals the
        // row label is clicked.
        for (View row : shown().getView().getTouchables()) {
            if (row instanceof TextView && label.contentEquals(((TextView) row).getText())) {
                row.performClick();
            }
        }
        AppRunner.settle(300);
        assertTrue(shown() instanceof ServiceMenuFragment);
    }

    @Test
    public void servicesTabShowsTheBusinessHomeWithDeviceInfoAndItsMenu() {
        ((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        AppRunner.settle(200);
        // On tab 0 the business home loads in a web view.
        WebView page = shown().getView().findViewById(R.id.webView);
        assertEquals("https://www.shop.example/app/index.aspx", shadowOf(page).getLastLoadedUrl());

        ((DeviceInfoWebBridge) shadowOf(page).getJavascriptInterface("SEJsInterface")).SEGetDeviceInfo();
        AppRunner.settle(50);
        // SEGetDeviceInfo answers by evaluating a JavaScript callback in the page; only its start
        // and its last two arguments are checked, not the middle argument.
        String reply = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(reply, reply.startsWith("SEGetDeviceInfoResult('Android', '") && reply.endsWith("', 'Android 15', '5.76.0');"));

        RecyclerView menu = shown().getView().findViewById(R.id.recyclerMenu);
        // A RecyclerView built off screen has no child rows until it is measured and laid out, and
        // a 1080 by 200 box holds the three menu rows.
        menu.measure(0, 0);
        menu.layout(0, 0, 1080, 200);
        assertEquals(3, menu.getChildCount());
        // The third row starts the preorder screen.
        menu.getChildAt(2).performClick();
        assertEquals(WebViewPreorderActivity.class.getName(), started().getComponent().getClassName());

        // The home image switches to tab 2.
        tap(R.id.imageHome);
        assertEquals(2, tab());
    }

    @Test
    public void servicesMenuOpensTheOtherAppsOrTheirStorePages() {
        ((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        AppRunner.settle(200);
        RecyclerView menu = shown().getView().findViewById(R.id.recyclerMenu);
        menu.measure(0, 0);
        menu.layout(0, 0, 1080, 200);
        // Each pair is an app's package and the scheme link that app opens with.
        String[][] apps = {{"example.store.points", "storepoints://home"}, {"example.store.mall", "storemall://home"}};
        for (int i = 0; i < apps.length; i++) {
            menu.getChildAt(i).performClick();
            // While no installed activity handles the scheme, the row opens the store page for
            // that package instead.
            assertEquals("market://details?id=" + apps[i][0], started().getDataString());

            // Registers an activity in that package that accepts the scheme, so the package
            // manager now resolves the link.
            IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
            scheme.addDataScheme(Uri.parse(apps[i][1]).getScheme());
            ComponentName app = new ComponentName(apps[i][0], apps[i][0] + ".Main");
            shadowOf(host.getPackageManager()).addActivityIfNotPresent(app);
            shadowOf(host.getPackageManager()).addIntentFilterForActivity(app, scheme);
            menu.getChildAt(i).performClick();
            // The second tap opens the scheme link itself, addressed to that package.
            Intent opened = started();
            assertEquals(apps[i][1], opened.getDataString());
            assertEquals(apps[i][0], opened.getPackage());
        }
    }

    @Test
    public void backOnTheWebHomePassesTheUpdateCheckFirst() {
        TabHost tabs = host.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(0);
        AppRunner.settle(100);
        tap(R.id.imageBack);
        // With the version unchanged, back goes to tab 2 after a single fetch of the version file.
        until(() -> tab() == 2);
        assertEquals(1, StandInServer.calls(VERSION_FILE));

        // A newer version on the CDN: the update box instead of going back.
        StandInServer.state().getAsJsonObject("app_version").getAsJsonObject("file_info").addProperty("version", "5.77.0");
        tabs.setCurrentTab(0);
        AppRunner.settle(100);
        tap(R.id.imageBack);
        // The update box is a MessageLightboxActivity, and the tab stays at 0; the store link
        // behind it is saved in the UPDATE_URL preference.
        Intent update = AppRunner.nextStartedActivity(5000);
        assertEquals(0, tab());
        assertEquals(MessageLightboxActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("https://play.google.com/store/apps/details?id=veldedex.seven",
                StoreRepository.getPrefs().getString("UPDATE_URL", null));

        // The version file missing: a network message and no way on.
        StandInServer.fault(VERSION_FILE, 404, 0);
        // The state still holds 5.77.0, but the 404 fault comes first, so the check ends in the
        // network-error dialog and the tab does not change.
        tap(R.id.imageBack);
        until(() -> dialogMessage() != null);
        assertEquals(0, tab());
        assertEquals(host.getString(R.string.string_update_network_error), dialogMessage());
    }

    @Test
    public void servicesGridOpensHelpMemberCentreAndOutsideLinks() {
        openServicesGrid();
        // Outside links open as VIEW intents for their addresses; the coupon button only shows the
        // coming-soon message.
        tap(R.id.btn_instagram);
        assertEquals(Uri.parse("https://www.instagram.com/examplestore"), started().getData());
        tap(R.id.btn_tickets);
        assertEquals(Uri.parse("https://ticket.kiosk.example/"), started().getData());
        tap(R.id.btn_coupon);
        AppRunner.settle(100);
        assertEquals(host.getString(R.string.label_coming_soon), dialogMessage());

        // This button asks first: nothing starts until the dialog's positive button is pressed.
        tap(R.id.btn_foodomo);
        AppRunner.settle(100);
        assertNull(started());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Uri.parse("https://foodomoapp.page.link/avam"), started().getData());

        // Shipping and print pass the update check first.
        tap(R.id.btn_print);
        // Print waits on the update check, so its link comes later and needs the longer limit; the
        // count of 1 shows this test fetched the version file once.
        assertEquals(Uri.parse("https://print.kiosk.example/printer"), AppRunner.nextStartedActivity(5000).getData());
        assertEquals(1, StandInServer.calls(VERSION_FILE));

        tap(R.id.btn_help);
        AppRunner.settle(200);
        // Help replaces the grid with a UrlWebFragment showing the same FAQ page as the help deep
        // link.
        assertTrue(shown() instanceof UrlWebFragment);
        WebView faq = shown().getView().findViewById(R.id.webView);
        assertEquals("https://app.example/service/link/faq.htm", shadowOf(faq).getLastLoadedUrl());

        // Back returns to the grid before the member button is tapped, and the member centre
        // switches to tab 2.
        host.getOnBackPressedDispatcher().onBackPressed();
        AppRunner.settle(200);
        tap(R.id.btn_member);
        AppRunner.settle(200);
        assertEquals(2, tab());
    }

    @Test
    public void qrScanOpensWebAddressesAndRefusesOtherText() {
        openServicesGrid();
        // With the camera already granted, the QR button starts the scanner directly.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(R.id.btn_qr_code);
        Intent scan = started();
        assertEquals(QRcodeScannerActivity.class.getName(), scan.getComponent().getClassName());

        QRcodeScannerActivity scanner = Robolectric.buildActivity(QRcodeScannerActivity.class, scan).setup().get();
        // The scanner's decoding callback is read from its private field callback and called with
        // a built result, so no camera frames are needed.
        BarcodeCallback decoder = ReflectionHelpers.getField(scanner, "callback");
        decoder.barcodeResult(new BarcodeResult(new Result("HTTPS://shop.example/promo?id=7", null, null, BarcodeFormat.QR_CODE), null));
        Intent web = shadowOf(scanner).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The upper-case scheme HTTPS is still taken as a web address, and the text goes unchanged
        // into EXTRA_URL with the title QRCode.
        assertEquals("HTTPS://shop.example/promo?id=7", web.getStringExtra("EXTRA_URL"));
        assertEquals("QRCode", web.getStringExtra(Intent.EXTRA_TITLE));

        // A tel: text is not a web address, so a message box opens in place of the web screen.
        decoder.barcodeResult(new BarcodeResult(new Result("tel:0800000000", null, null, BarcodeFormat.QR_CODE), null));
        Intent refused = shadowOf(scanner).getNextStartedActivity();
        assertEquals(MessageLightboxActivity.class.getName(), refused.getComponent().getClassName());
        assertEquals("此QR Code不是網址哦！(A22)", refused.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void qrScanAsksForTheCameraFirst() {
        openServicesGrid();
        tap(R.id.btn_qr_code);
        // Without the grant, the button asks for the camera permission first.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().getAction());
        String[] camera = {Manifest.permission.CAMERA};
        // Request code 1 with result -1, the denied value, brings a message box that explains why;
        // confirming it with RESULT_OK opens the app's details page in settings.
        shown().onRequestPermissionsResult(1, camera, new int[]{-1});
        Intent why = started();
        assertEquals(host.getString(R.string.message_enable_camera), why.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(host).receiveResult(why, Activity.RESULT_OK, new Intent());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());

        // Result 0, the granted value, starts the scanner.
        shown().onRequestPermissionsResult(1, camera, new int[]{0});
        assertEquals(QRcodeScannerActivity.class.getName(), started().getComponent().getClassName());
    }
}
