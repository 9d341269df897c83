/*
 * Scans prize card barcodes continuously and hands the first acceptable code back to the caller.
 * The scan callback only reacts to CODE_128 results. A text of exactly 18 ASCII letters or digits
 * goes into the result intent under "barcode" with RESULT_OK, and the activity finishes. Any other
 * CODE_128 text turns off result handling and shows a message tied to REQCODE_REDEEM_PRIZE_CARD.
 * Handling comes back on when onActivityResult receives that request code. The scanner view
 * follows onResume and onPause, and onStop cancels a request the ApiClient still has in progress.
 */
package veldedex.seven.activity;

import api.ApiClient;

import app.core2.AppLog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;

import java.util.List;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import base.ToolbarActivity;

public class PrizeCardBarcodeScannerActivity extends ToolbarActivity {
    private CompoundBarcodeView barcodeView;
    private ImageView imageView;
    private ApiClient apiClient;
    private String logTag = BarcodeScannerActivity.class.getSimpleName();
    /**
     * Stays null until a code is accepted; once set, later callback results are ignored even if
     * they arrive before finish takes effect.
     */
    private String scannedCode;
    /**
     * Cleared when a card of the wrong shape is rejected, so the decoder's repeated hits on the
     * same card are dropped while the message is up; only onActivityResult sets it again.
     */
    private boolean scanEnabled = true;

    private static final int REQCODE_REDEEM_PRIZE_CARD = 9012;

    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(final BarcodeResult result) {
            if (!scanEnabled) {
                AppLog.logDebug(logTag, "bEnableScanedProcess skip");
                return;
            }

            String strBarcodeContent = result.getText();
            if (strBarcodeContent != null && scannedCode == null) {
                BarcodeFormat barcodeFormat = result.getBarcodeFormat();
                // Results in any other barcode format are ignored without a message and leave
                // scanEnabled unchanged, so scanning simply continues.
                if (barcodeFormat == BarcodeFormat.CODE_128) {
                    // Example: 18 characters such as AB12CD34EF56GH78IJ pass; 17 characters, or
                    // any dash or space, take the else branch.
                    if (strBarcodeContent.matches("^[A-Za-z0-9]{18}$")) {
                        scannedCode = strBarcodeContent;
                        Intent intent = new Intent();
                        intent.putExtra("barcode", scannedCode);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        scanEnabled = false;
                        AppUtils.showMessage(PrizeCardBarcodeScannerActivity.this, "此卡無參與活動，請確認卡片/卡號是否正確(A25)", REQCODE_REDEEM_PRIZE_CARD);
                    }
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQCODE_REDEEM_PRIZE_CARD:
                // Any result code counts, so however the message is dismissed, scanning resumes.
                scanEnabled = true;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131492900);

        barcodeView = findViewById(R.id.barcodeView);
        // decodeContinuous keeps delivering results to barcodeCallback after the first one, which
        // is why the callback guards with scanEnabled and scannedCode.
        barcodeView.decodeContinuous(barcodeCallback);
        imageView = findViewById(R.id.imageView);
        apiClient = new ApiClient("01");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("");
        }

        setupStatusBar(findViewById(R.id.extended_view), toolbar, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        barcodeView.pause();
    }

    @Override
    protected void onStop() {
        // Cancelling before super.onStop drops a request still pending when the screen is hidden.
        if (apiClient.isRequesting()) {
            apiClient.cancel();
        }

        super.onStop();
    }

}
