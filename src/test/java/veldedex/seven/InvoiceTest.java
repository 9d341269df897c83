/*
 * The tests run the activities against StandInServer: they seed or fault its state, count its
 * calls by key and read its redirects. openSite stores a login session and waits for the site's
 * auto-post form; postForm sends that form straight to the server and returns the redirect;
 * pageStarted plays a page start and returns the rebuilt menu; scan injects a decoded QR code
 * through the barcode view's callback. Each message is checked through the MessageLightboxActivity
 * it starts, by request code.
 */
package veldedex.seven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.store.SessionManager;
import app.webview.InvoiceWebFragment;
import standin.StandInServer;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.QRcodeInvoiceActivity;
import veldedex.seven.activity.WebviewInvoiceFootlessActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;

/**
 * The invoice tab, the e-invoice site (login form, scan and winnings menu, its page rules) and the
 * invoice scanner that uploads each e-invoice QR code it reads.
 */
public class InvoiceTest extends StandInTest {
    /**
     * Where the login redirects a member; on this page the scan menu item shows.
     */
    private static final String SET_INVOICE = "https://invoice.example/Func/SetInvoice";
    /**
     * Key that StandInServer.calls counts and fault fails for invoice uploads.
     */
    private static final String UPLOAD = "api.retailer.example/invoice/set";

    @Test
    public void invoiceTabShowsTodaysNoticeAndTheInvoicePage() {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the startup requests finish, so their fetches of the notices are already in
        // fetched.
        AppRunner.settle(300);
        JsonObject notice = new JsonObject();
        notice.addProperty("version", "5.76.0");
        notice.addProperty("source", "01");
        notice.addProperty("msg_id", "N0100");
        notice.addProperty("msg_type", "02");
        notice.addProperty("msg_content", "發票登錄系統維護公告");
        notice.addProperty("msg_start_datetime", "20260101000000");
        notice.addProperty("msg_end_datetime", "20991231235959");
        // Adds a notice of type 02 to the server's msg_info list; its msg_content is what the
        // dialog must show.
        StandInServer.state().getAsJsonObject("notices").getAsJsonArray("msg_info").add(notice);
        // Read after startup, so the later assertion sees exactly the one fetch the tab switch
        // causes.
        int fetched = StandInServer.calls("content.example/AppContent/SysMsg/SysMsg_ENC.json");

        ((TabHost) host.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // Polls up to 100 times 50 ms, about 5 s, for the AuthFlow dialog to appear.
        for (int i = 0; i < 100 && host.getSupportFragmentManager().findFragmentByTag("AuthFlow") == null; i++) {
            AppRunner.settle(50);
        }

        assertEquals(fetched + 1, StandInServer.calls("content.example/AppContent/SysMsg/SysMsg_ENC.json"));
        DialogFragment shown = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("AuthFlow");
        assertEquals("發票登錄系統維護公告",
                ((TextView) shown.getDialog().findViewById(android.R.id.message)).getText().toString());
        // The tab's fragment sits in fragment_container; its webView field is read directly.
        InvoiceWebFragment tab = (InvoiceWebFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("https://www.shop.example/app/invoice.aspx", shadowOf(tab.webView).getLastLoadedUrl());
    }

    @Test
    public void invoiceSiteLogsTheMemberInWithTheTracksAndOpensTheScanner() throws Exception {
        WebviewInvoiceFootlessActivity site = openSite("M0000000001", "1");
        // One call keyed 003889, the source of the tracks: faulting it in the last test leaves
        // cardList empty.
        assertEquals(1, StandInServer.calls("003889"));
        // Only the track whose period holds today.
        assertEquals(1, WebviewInvoiceFootlessActivity.cardList.size());
        // AB is the track the scanner tests accept; CD, whose period is over, is not in the list.
        assertEquals("AB", WebviewInvoiceFootlessActivity.cardList.get(0).getReceiptTrackEng());
        // A member's form carries the tracks as cards fields; the non-member test finds none.
        assertTrue(form(site).contains("cards1"));

        // The login answers with a 302 to SetInvoice.
        String next = postForm(site);
        assertEquals(SET_INVOICE, next);
        Menu menu = pageStarted(site, next);
        // On SetInvoice the menu offers scanning but not confirming winnings.
        assertTrue(menu.findItem(R.id.menu_scan_qrcode).isVisible());
        assertFalse(menu.findItem(R.id.menu_confirm_winnings).isVisible());

        // With the camera granted, the scan item opens the scanner at once instead of asking.
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.CAMERA);
        menu.performIdentifierAction(R.id.menu_scan_qrcode, 0);
        IntentForResult scan = shadowOf(site).getNextStartedActivityForResult();
        assertEquals(QRcodeInvoiceActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner is started for result with ZXing's IntentIntegrator.REQUEST_CODE.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
    }

    @Test
    public void invoiceSiteSendsANonMemberBackAndLogsOut() throws Exception {
        WebviewInvoiceFootlessActivity site = openSite("M0000000404", "0");
        assertFalse(form(site).contains("cards"));
        String next = postForm(site);
        // A non-member's login is redirected to oplogin instead of SetInvoice.
        assertEquals("https://invoice.example/Home/oplogin", next);

        shadowOf(webView(site)).getWebViewClient().shouldOverrideUrlLoading(webView(site), next);
        // Loading oplogin opens a message with request code 9012 whose text fills A20 into
        // toast_needRegisterMessage.
        Intent message = nextMessage(site, 9012);
        assertEquals(String.format(site.getString(R.string.toast_needRegisterMessage), "A20"),
                message.getStringExtra(Intent.EXTRA_TEXT));
        // Confirming that message closes the site.
        shadowOf(site).receiveResult(message, Activity.RESULT_OK, null);
        assertTrue(site.isFinishing());

        site = openSite("M0000000001", "1");
        // The logout address clears the session's mid and closes the site.
        shadowOf(webView(site)).getWebViewClient().shouldOverrideUrlLoading(webView(site), "https://invoice.example/Home/logout");
        assertNull(SessionManager.getMid());
        assertTrue(site.isFinishing());
    }

    @Test
    public void invoiceSiteTimesOutConfirmsWinningsAndAsksForTheCamera() {
        WebviewInvoiceFootlessActivity site = openSite("M0000000001", "1");
        WebViewClient client = shadowOf(webView(site)).getWebViewClient();
        client.onPageStarted(webView(site), SET_INVOICE, null);
        // A page that finishes at 29 s cancels its pending timeout: 5 s more bring no message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        client.onPageFinished(webView(site), SET_INVOICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(site).getNextStartedActivity());
        client.onPageStarted(webView(site), SET_INVOICE, null);
        // A page that does not finish within 30 s of starting gets the network error message with
        // request code 9012.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Intent message = nextMessage(site, 9012);
        assertEquals(site.getString(R.string.message_network_error), message.getStringExtra(Intent.EXTRA_TEXT));

        Menu menu = pageStarted(site, SET_INVOICE);
        // The camera is not granted in this test, so the scan item asks; the denial is handed in
        // directly with request code 1 and answered with message 8001.
        menu.performIdentifierAction(R.id.menu_scan_qrcode, 0);
        site.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        message = nextMessage(site, 8001);
        // Confirming message 8001 opens the app's page in the system settings.
        shadowOf(site).receiveResult(message, Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(site).getNextStartedActivity().getAction());

        // On querymywinning the scan item is hidden; confirming winnings sets RESULT_OK and closes
        // the site.
        menu = pageStarted(site, "https://invoice.example/Func/querymywinning");
        assertFalse(menu.findItem(R.id.menu_scan_qrcode).isVisible());
        menu.performIdentifierAction(R.id.menu_confirm_winnings, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(site).getResultCode());
        assertTrue(site.isFinishing());
    }

    @Test
    public void scannerUploadsInvoicesInTheTracksAndRefusesRepeats() throws Exception {
        QRcodeInvoiceActivity scanner = openScanner();
        // Track AB is in cardList, so this invoice is uploaded.
        scan(scanner, "AB20000123");
        assertEquals("AB20000123 上傳成功", uploaded(scanner));
        // Index 1: the server's invoice list already held an entry at 0, and the upload appended
        // this one with the member id and the QR code's random code.
        JsonObject stored = StandInServer.state().getAsJsonArray("invoices").get(1).getAsJsonObject();
        assertEquals("M0000000001", stored.get("mid").getAsString());
        assertEquals("5678", stored.get("invoiceRn").getAsString());

        // A track whose period is over.
        scan(scanner, "CD30000001");
        // Refused by the scanner itself, as a message started without a request code (-1), with no
        // upload call.
        assertEquals(scanner.getString(R.string.invoice_scan_rejected), nextMessage(scanner, -1).getStringExtra(Intent.EXTRA_TEXT));
        // Registered before by someone else: the server refuses it.
        scan(scanner, "AB20000500");
        // Gives the server's refusal 2.5 s to come back.
        AppRunner.settle(2500);
        assertEquals("此發票已登錄", nextMessage(scanner, -1).getStringExtra(Intent.EXTRA_TEXT));
        // The last invoice uploaded is refused here, without asking the server again.
        scan(scanner, "AB20000123");
        assertEquals(scanner.getString(R.string.invoice_scan_rejected), nextMessage(scanner, -1).getStringExtra(Intent.EXTRA_TEXT));
        // Only AB20000123 and AB20000500 reached the server; the two local refusals made no call.
        assertEquals(2, StandInServer.calls(UPLOAD));
    }

    @Test
    public void scannerWithoutTracksUploadsAnyInvoiceAndGoesOnAfterAFailedUpload() throws Exception {
        // The tracks call answers 500, so cardList stays empty and no track check applies.
        StandInServer.fault("003889", 500, 0);
        QRcodeInvoiceActivity scanner = openScanner();
        assertTrue(WebviewInvoiceFootlessActivity.cardList.isEmpty());
        scan(scanner, "ZZ12345678");
        // ZZ belongs to no track, yet it uploads because there are no tracks to check it against.
        assertEquals("ZZ12345678 上傳成功", uploaded(scanner));

        // From here on, uploads answer 500.
        StandInServer.fault(UPLOAD, 500, 0);
        scan(scanner, "ZZ12345679");
        AppRunner.settle(2500);
        // A failed upload shows message_service_busy.
        assertEquals(scanner.getString(R.string.message_service_busy), nextMessage(scanner, -1).getStringExtra(Intent.EXTRA_TEXT));
        scan(scanner, "ZZ12345680");
        AppRunner.settle(2500);
        // The scanner goes on after the failure: all three scans made an upload call.
        assertEquals(3, StandInServer.calls(UPLOAD));
    }

    // ---- the program's steps ----

    private WebviewInvoiceFootlessActivity openSite(String mid, String preMemberStatus) {
        // GUID, token, code and the last id are fixed; only mid and preMemberStatus differ between
        // tests.
        SessionManager.saveLoginSession("GUID-0000-0001", mid, "token", preMemberStatus, "vcode", "G0000000001");
        WebviewInvoiceFootlessActivity site = Robolectric.buildActivity(WebviewInvoiceFootlessActivity.class).setup().get();
        // The site builds its login form and hands it to loadData; this waits up to about 5 s for
        // that.
        for (int i = 0; i < 100 && shadowOf(webView(site)).getLastLoadData() == null; i++) {
            AppRunner.settle(50);
        }
        return site;
    }

    private QRcodeInvoiceActivity openScanner() throws Exception {
        // Opens the scanner as a member would: site, camera granted, SetInvoice, scan item.
        // Opening the site also fills the static cardList that the scanner tests rely on.
        WebviewInvoiceFootlessActivity site = openSite("M0000000001", "1");
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.CAMERA);
        pageStarted(site, SET_INVOICE).performIdentifierAction(R.id.menu_scan_qrcode, 0);
        Intent scan = shadowOf(site).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(QRcodeInvoiceActivity.class, scan).setup().get();
    }

    private static WebView webView(Activity site) {
        return site.findViewById(R.id.webview);
    }

    private static String form(Activity site) {
        // The HTML last passed to loadData, which is the auto-posting login form.
        return shadowOf(webView(site)).getLastLoadData().data;
    }

    /** The page starts loading as the WebView reports it; the rebuilt toolbar menu. */
    private static Menu pageStarted(Activity site, String url) {
        shadowOf(webView(site)).getWebViewClient().onPageStarted(webView(site), url, null);
        // Runs the main-thread work the page start queued, so the menu read next is the rebuilt
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) site.findViewById(R.id.toolbar)).getMenu();
    }

    /** The WebView submits the auto-posted form; the address the site sends it on to. */
    private static String postForm(Activity site) throws Exception {
        StringBuilder body = new StringBuilder();
        // Collects each hidden input written with single quotes: name='mid' type='hidden'
        // value='M0000000001' adds mid=M0000000001; values are URL-encoded and pairs are joined
        // with &.
        Matcher input = Pattern.compile("name='(\\w+)' type='hidden' value='([^']*)'").matcher(form(site));
        while (input.find()) {
            body.append(body.length() == 0 ? "" : "&").append(input.group(1)).append('=')
                    .append(URLEncoder.encode(input.group(2), StandardCharsets.UTF_8));
        }
        // Posting to this address stands for the WebView submitting the form, so the form's action
        // must be this address.
        assertTrue(form(site).contains("action='https://invoice.example/login'"));
        HttpURLConnection post = (HttpURLConnection) new URL("https://invoice.example/login").openConnection();
        // Redirects are not followed, so the 302 and its Location header come back to the test.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    /** The camera reads an e-invoice QR code: number, date, random code 5678, amounts. */
    private static void scan(QRcodeInvoiceActivity scanner, String number) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.invoice_barcode_view)).getBarcodeView();
        // The private callback field holds what the barcode view calls on a decode; calling it
        // directly skips the camera.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        // The invoice number leads the text; 5678 is the random code the upload test reads back as
        // invoiceRn.
        String text = number + "1151217" + "5678" + "000000640000006400000000" + "12345678";
        ((BarcodeCallback) callback.get(view)).barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        // Lets the main-thread part of the scan handling run before the test checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String uploaded(QRcodeInvoiceActivity scanner) {
        TextView result = scanner.findViewById(R.id.resultText);
        // Waits up to about 5 s for the result text to be shown.
        for (int i = 0; i < 100 && !result.isShown(); i++) {
            AppRunner.settle(50);
        }
        return result.getText().toString();
    }

    /**
     * Request code -1 matches a plain startActivity, which Activity routes through
     * startActivityForResult with -1.
     */
    private static Intent nextMessage(Activity activity, int requestCode) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(MessageLightboxActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }
}
