package veldedex.seven.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

import base.ToolbarActivity;
import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

public class QRcodeScannerActivity extends ToolbarActivity {
    private String tag = QRcodeScannerActivity.class.getSimpleName();
    private static Context appContext;
    private static Activity activity;

    private CompoundBarcodeView barcodeView;
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Pausing first stops further frames from reaching this callback while the result is
            // handled.
            barcodeView.pause();
            String qrCodeUrl = result.getText();
            if (qrCodeUrl != null) {
                barcodeView.setStatusText(qrCodeUrl);
                if ((qrCodeUrl.toLowerCase().indexOf("http://") == 0) || (qrCodeUrl.toLowerCase().indexOf("https://") == 0)) {
                    WebActivity.openUrlWithTitle(QRcodeScannerActivity.this,"QRCode", qrCodeUrl, true);
                } else {
                    AppUtils.showMessageOnce(QRcodeScannerActivity.getActivity(), "此QR Code不是網址哦！(A22)");
                    // Only the rejected path restarts decoding here; a link leaves it paused.
                    barcodeView.resume();
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Reads the field of the instance passed in, not a static one.
     */
    static CompoundBarcodeView getBarcodeView(QRcodeScannerActivity activity){
        return activity.barcodeView;
    }
    static Activity getActivity(){
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        activity = this;
        setContentView(R.layout.activity_qrcode_scanner);

        barcodeView = (CompoundBarcodeView) findViewById(2131296372);
        barcodeView.decodeContinuous(callback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("");
        }

        setupStatusBar(findViewById(R.id.top), toolbar, null);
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
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
        // Replaces the scanned text that barcodeResult put in the status line with the default
        // hint.
        barcodeView.setStatusText(getString(R.string.hint_scan_qrcode));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have stored itself in its own onCreate; this check keeps an
        // older instance from clearing it.
        if (activity == this) {
            activity = null;
            appContext = null;
        }
    }
}
