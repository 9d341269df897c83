/*
 * Robolectric tests of the card wallet reached through the account tab, reusing AccountTabTest's
 * static helpers for the host, the menu and the dialogs. Each test starts from the two cards that
 * seedCards() inserts into the store. The tests check the list, the stored row count read through
 * the content provider, StandInServer's count of balance queries under QUERY, and the toasts and
 * dialogs shown. The scanner test feeds decoded barcodes straight into the scanner's callback, so
 * no camera is involved.
 */
package veldedex.seven.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veldedex.seven.account.AccountTabTest.answerDialog;
import static veldedex.seven.account.AccountTabTest.dialogMessage;
import static veldedex.seven.account.AccountTabTest.main;
import static veldedex.seven.account.AccountTabTest.open;
import static veldedex.seven.account.AccountTabTest.waitFor;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import app.account.delete.CardListFragment;
import app.card.ui.CardDetailFragment;
import app.database.SevenContract;
import app.store.StoreRepository;
import standin.StandInServer;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.BarcodeScannerActivity;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.model.Barcode;

/**
 * The e-cash card wallet of the account tab: the list with its balances, the delete mode and the
 * daily alerts, adding a card by scanning its two codes, and one card's barcodes and balance. The
 * gift-card service reads a query only under the key-protector key, which is absent: every balance
 * query is refused, so the cards here are those a scan would have stored.
 */
public class CardsTest extends StandInTest {
    /**
     * Request path whose call count shows how many balance queries the app sent.
     */
    private static final String QUERY = "giftcard.store.example/iGiftApi/Query/QueryCardInfo_Muti";

    /**
     * Runs before every test, so each test finds these two cards stored; the third Barcode
     * argument is the balance that the detail page shows as "500".
     */
    @Before
    public void seedCards() {
        StoreRepository.insertCard(new Barcode("7100000000000001", "AB12CD34", 500));
        StoreRepository.insertCard(new Barcode("7400000000000002", "EF56GH78", 120));
    }

    private static List<String> rows(MainActivity host) {
        return AppRunner.visibleTexts(host);
    }

    /**
     * Counts every row of the e-cash table through the content resolver; try-with-resources closes
     * the cursor after the count.
     */
    private static int storedCards() {
        try (Cursor c = AppRunner.app().getContentResolver().query(SevenContract.EcashTable.getContentUri(), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void listShowsTheStoredCardsAndAsksForTheirBalances() {
        MainActivity host = main(false);
        assertTrue(open(host, R.string.label_account_menu_cards) instanceof CardListFragment);
        // Waits until the list has sent its balance query before reading the rows.
        waitFor(() -> StandInServer.calls(QUERY) > 0);
        AppRunner.settle(200);
        List<String> texts = rows(host);
        assertTrue(texts.containsAll(List.of(host.getString(R.string.card_type_product), "7100000000000001",
                host.getString(R.string.card_type_balance), "7400000000000002")));
        // Both cards go in one query; it is refused, so no balance is shown and the stored stay.
        assertEquals(1, StandInServer.calls(QUERY));
        assertTrue(texts.contains(host.getString(R.string.card_no_detect_balance)));
        // Once the query fails, the stored balance of 500 is not shown in the list; the no-balance
        // text appears instead.
        assertFalse(texts.contains("500"));
        assertEquals(2, storedCards());
    }

    @Test
    public void balanceAlertThenNetworkAlertOnceADay() {
        MainActivity host = main(false);
        open(host, R.string.label_account_menu_cards);
        // The first visit shows the balance alert, and confirming it leads straight to the network
        // alert.
        waitFor(() -> dialogMessage() != null);
        assertEquals(host.getString(R.string.alert_balance), dialogMessage());
        answerDialog(Dialog.BUTTON_POSITIVE);
        assertEquals(host.getString(R.string.alert_allow_network), dialogMessage());
        answerDialog(Dialog.BUTTON_POSITIVE);

        // Leaving and reopening the list on the same day shows neither alert again, even after
        // settling for 1000.
        MainActivity.navigator.goBack();
        open(host, R.string.label_account_menu_cards);
        AppRunner.settle(1000);
        assertNull(dialogMessage());
    }

    @Test
    public void deleteModeRemovesACard() {
        MainActivity host = main(false);
        open(host, R.string.label_account_menu_cards);
        AppRunner.settle(300);
        // The edit menu item puts the list into delete mode; idling for two seconds lets the rows
        // rebind with their delete buttons visible.
        shadowOf(host).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView list = host.findViewById(R.id.card_list);
        View delete = list.getChildAt(0).findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // A second tap before the list has rebound removes nothing more.
        delete.performClick();
        delete.performClick();
        AppRunner.settle(300);
        // Of the two taps, only one card was removed, both from the store and from the adapter.
        assertEquals(1, storedCards());
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        AppRunner.settle(300);
        assertEquals(0, storedCards());
        // With the last card removed, the empty view is shown.
        assertEquals(View.VISIBLE, host.findViewById(R.id.txt_empty).getVisibility());
    }

    @Test
    public void scanningTheTwoCodesQueriesTheCard() {
        MainActivity host = main(false);
        open(host, R.string.label_account_menu_cards);
        waitFor(() -> StandInServer.calls(QUERY) > 0);
        // Camera permission is granted beforehand, so tapping scan starts BarcodeScannerActivity,
        // as the assertion below checks.
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.CAMERA);
        host.findViewById(R.id.btn_scan).performClick();
        Intent scan = shadowOf(host).getNextStartedActivity();
        assertEquals(BarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());

        // The scanner is built from the intent the list started, so it gets the same extras.
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan).setup().get();
        // ReflectionHelpers reads the private callback field of the barcode view, which lets the
        // test hand results to the decoder without a camera.
        BarcodeCallback decoder = ReflectionHelpers.getField(
                ((CompoundBarcodeView) scanner.findViewById(R.id.barcodeView)).getBarcodeView(), "callback");
        // A bottom code before the top code, or a top code of another format, is not taken.
        decoder.barcodeResult(code("AB12CD34", BarcodeFormat.CODE_128));
        decoder.barcodeResult(code("7100000000000009", BarcodeFormat.EAN_13));
        AppRunner.settle(300);
        // The count is still the single query the list itself sent.
        assertEquals(1, StandInServer.calls(QUERY));

        // A CODE_128 top code followed by a bottom code makes the scanner send one more query;
        // waitFor also waits for a toast mentioning querystr.
        decoder.barcodeResult(code("7100000000000009", BarcodeFormat.CODE_128));
        decoder.barcodeResult(code("ZX98YW76", BarcodeFormat.CODE_128));
        waitFor(() -> StandInServer.calls(QUERY) > 1 && ShadowToast.getTextOfLatestToast().contains("querystr"));
        // The query cannot be read without the key-protector key: the card is not added and the
        // scanner starts over from the top code.
        assertEquals("querystr 無法解密", ShadowToast.getTextOfLatestToast());
        // The two seeded cards are still all that is stored, and the scanner is not finishing, so
        // it stays open for another scan.
        assertEquals(2, storedCards());
        assertFalse(scanner.isFinishing());
        // A bottom code on its own is ignored again, so the count stays at 2.
        decoder.barcodeResult(code("ZX98YW76", BarcodeFormat.CODE_128));
        AppRunner.settle(300);
        assertEquals(2, StandInServer.calls(QUERY));
    }

    @Test
    public void cardDetailShowsBothBarcodesAndTheStoredBalance() {
        MainActivity host = main(false);
        open(host, R.string.label_account_menu_cards);
        waitFor(() -> StandInServer.calls(QUERY) > 0);
        RecyclerView list = host.findViewById(R.id.card_list);
        // Tapping the first row opens that card's detail page.
        list.getChildAt(0).findViewById(R.id.row).performClick();
        AppRunner.settle(300);
        assertTrue(MainActivity.navigator.getCurrentFragment() instanceof CardDetailFragment);
        // 700 milliseconds of looper time let the page draw both barcode images.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("7100000000000001", ((TextView) host.findViewById(R.id.card_number)).getText().toString());
        assertEquals("500", ((TextView) host.findViewById(R.id.card_balance)).getText().toString());
        assertNotNull(((ImageView) host.findViewById(R.id.coupon)).getDrawable());
        assertNotNull(((ImageView) host.findViewById(R.id.scan_code)).getDrawable());
        // The detail page sends its own balance query; after that query is refused, the stored
        // balance is still shown.
        waitFor(() -> StandInServer.calls(QUERY) > 1);
        AppRunner.settle(200);
        assertEquals("500", ((TextView) host.findViewById(R.id.card_balance)).getText().toString());
    }

    /**
     * Builds a decoder result from only text and format, with null raw bytes, result points and
     * source image.
     */
    private static BarcodeResult code(String text, BarcodeFormat format) {
        return new BarcodeResult(new Result(text, null, null, format), null);
    }
}
