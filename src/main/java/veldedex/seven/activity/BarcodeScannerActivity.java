/*
 * Runs a two-step card scan on a camera preview. The first accepted barcode is a 16-digit top
 * code, which is held in topCode and swaps the status image; the second is an 8-character bottom
 * code. When the screen was opened from the gift-card web page, both codes go back to the caller
 * as a result. Otherwise the top code is looked up through CardBalanceQuery; a success stores the
 * card and closes the screen, and an error clears topCode and restarts scanning from the first
 * step.
 */
package veldedex.seven.activity;

import api.ApiClient;
import api.DeviceRecord;

import base.ToolbarActivity;
import app.core2.AppLog;
import app.core2.CardBalanceQuery;
import app.response.TransactionListResponse;
import app.store.StoreRepository;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.model.Barcode;
import veldedex.seven.utils.AppUtils;

import java.util.List;

public class BarcodeScannerActivity extends ToolbarActivity {
    private String tag = BarcodeScannerActivity.class.getSimpleName();
    private CompoundBarcodeView barcodeView;
    private ImageView status_image;
    /**
     * Created in onCreate and used only in onStop, which cancels it if a request is still running.
     */
    private ApiClient timer;
    /**
     * Holds the accepted top code between the two scans; null means the scanner is still waiting
     * for the first barcode.
     */
    private String topCode;
    private boolean isFromScanGiftCard;


    /**
     * Called for every decoded frame because onCreate uses decodeContinuous, so the same barcode
     * can arrive many times and the checks below must ignore repeats.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            String code = result.getText();
            if (code != null) {
                // Both barcodes must be CODE_128. For example, "1234567890123456" is accepted as
                // the top code only while topCode is still null. Scanning it again afterwards
                // fails both branches and is ignored.
                if (topCode == null && code.matches("^[0-9]{16}$") && result.getBarcodeFormat() == BarcodeFormat.CODE_128) {
                    topCode = code;
                    status_image.setImageResource(R.drawable.index_click02);
                } else if (topCode != null && !topCode.equals(code) && code.matches("^[A-Za-z0-9]{8}$") && result.getBarcodeFormat() == BarcodeFormat.CODE_128) {
                    if (!isFromScanGiftCard) {
                        DeviceRecord deviceRecord = new DeviceRecord(topCode, code);
                        queryCardBalance(code, deviceRecord);
                    } else {

                        // A gift-card caller gets both codes under the "top" and "bottom" extras,
                        // and no balance lookup is made.
                        Intent intent = new Intent();
                        intent.putExtra("top", topCode);
                        intent.putExtra("bottom", code);
                        setResult(RESULT_OK, intent);
                        finish();

                    }

                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    /**
     * Created on the first lookup and reused for any later lookups on this screen.
     */
    private CardBalanceQuery inquiryClient;

    /**
     * 以 IGTC API 查詢掃描到的卡片，成功後存入卡片並結束頁面
     *
     * @param cardNo 掃描到的下碼
     * @param record 包含上下碼的 DeviceRecord
     */
    private void queryCardBalance(String cardNo, DeviceRecord... record) {
        // Pausing stops further callbacks while the lookup runs. Only onError resumes the scanner;
        // success closes the screen instead.
        barcodeView.pause();
        Toast.makeText(this, R.string.add_virtual_card_searching, Toast.LENGTH_SHORT).show();

        // 取得 16 碼上碼作為查詢用
        String fullCardNo = record[0].getCardNo();

        AppLog.logInfo(tag, "✓ 使用新版 i禮贈 2.0 IGTC API 查詢（掃描新增卡）");

        if (inquiryClient == null) {
            inquiryClient = new CardBalanceQuery(this);
        }

        inquiryClient.queryCard(fullCardNo, new CardBalanceQuery.QueryCallback() {
            @Override
            public void onSuccess(TransactionListResponse.TransactionItem cardInfo) {
                // The balance stays 0 when getLastAmount is not a whole number. For example,
                // "1500" parses to 1500, while "15.5" or null throws NumberFormatException and
                // leaves 0.
                int balanceInt = 0;
                try {
                    balanceInt = Integer.parseInt(cardInfo.getLastAmount());
                } catch (NumberFormatException e) {
                    AppLog.logDebug(tag, "無法解析餘額: " + cardInfo.getLastAmount());
                }
                // Stores the card number returned by the lookup, not the scanned top code,
                // together with the scanned bottom code.
                StoreRepository.insertCard(new Barcode(cardInfo.getCardNo(), cardNo, balanceInt));
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                // Resets the image and topCode so the next scan must begin again with a top code.
                status_image.setImageResource(R.drawable.index_click);
                topCode = null;
                barcodeView.resume();

                // A null or empty error falls back to the fixed message. Messages that contain
                // either of the two network-related phrases are also replaced with that same
                // message.
                String displayMessage = errorMessage != null && !errorMessage.isEmpty()
                        ? errorMessage
                        : "卡號不存在，建議移除該卡片重新掃描(A08)";

                if (displayMessage.contains("網路連線異常") || displayMessage.contains("Network operation")) {
                    displayMessage = "卡號不存在，建議移除該卡片重新掃描(A08)";
                }

                Toast.makeText(BarcodeScannerActivity.this, displayMessage, Toast.LENGTH_LONG).show();

                // The lightbox is opened only when there is no network connection, in addition to
                // the toast.
                if (!AppUtils.isNetworkConnected()) {
                    MessageLightboxActivity.startWithFlag(BarcodeScannerActivity.this, 101);
                }

                AppLog.logDebug(tag, "IGTC API error: " + displayMessage);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_barcode_scanner);

        barcodeView = findViewById(R.id.barcodeView);
        barcodeView.decodeContinuous(barcodeCallback);
        status_image = findViewById(R.id.status_image);
        timer = new ApiClient("01");

        isFromScanGiftCard = getIntent().getBooleanExtra("isFromScanGiftCardWebview",false);

        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("");
        }

        View mAdView = findViewById(R.id.layout_common_banner);
        setupStatusBar(mAdView, myChildToolbar, null);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar's up arrow is handled here; every other item returns false.
        if (item.getItemId() == android.R.id.home) {

            finish();

            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the camera preview while the screen is not in front; onResume restarts it.
        barcodeView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onStop() {

        if (timer.isRequesting()) {

            timer.cancel();
        }

        super.onStop();

    }
}
