package veldedex.seven.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.l_2;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

import base.ToolbarActivity;
import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;
import t4.b_2;

public class QRcodeScannerActivity extends ToolbarActivity {
    private String tag = QRcodeScannerActivity.class.getSimpleName();
    private static Context appContext;
    private static Activity activity;

    private CompoundBarcodeView barcodeView;
    private t4.a_2 callback = new t4.a_2() {
        @Override
        public void a(b_2 result) {
            barcodeView.f();
            String qrCodeUrl = result.e();
            if (qrCodeUrl != null) {
                barcodeView.setStatusText(qrCodeUrl);
                if ((qrCodeUrl.toLowerCase().indexOf("http://") == 0) || (qrCodeUrl.toLowerCase().indexOf("https://") == 0)) {
                    WebActivity.openUrlWithTitle(QRcodeScannerActivity.this,"QRCode", qrCodeUrl, true);
                } else
                    AppUtils.showMessageOnce(QRcodeScannerActivity.getActivity(), "此QR Code不是網址哦！(A22)");
            }
        }

        @Override
        public void b(List<l_2> resultPoints) {
        }
    };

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
        barcodeView.b(callback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.s(true);
            actionBar.t(true);
            actionBar.w("");
        }

        setupDefaultStatusBar(findViewById(R.id.top), toolbar, null);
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
        barcodeView.f();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.h();
        barcodeView.setStatusText(getString(R.string.hint_scan_qrcode));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
