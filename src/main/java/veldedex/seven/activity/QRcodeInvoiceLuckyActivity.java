/*
 * Runs a continuous camera scan and returns the first QR code of at least 77 characters to the
 * caller, cut to exactly its first 77, as the "qrcode" extra of a RESULT_OK result, then finishes.
 * Shorter codes produce an error message and scanning goes on. The resultHandled flag keeps
 * several decode callbacks from producing more than one result, and onResume clears it. Torch
 * changes reach the activity through the TorchListener callbacks, which store the state in torchOn
 * and rebuild the options menu. The menu then shows only the matching on or off item, and shows
 * neither when the device reports no camera flash.
 */
package veldedex.seven.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

public class QRcodeInvoiceLuckyActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener {
    private String tag = QRcodeInvoiceLuckyActivity.class.getSimpleName();

    private DecoratedBarcodeView barcodeView;

    /**
     * Set on the first accepted scan so later frames from the continuous decoder are ignored
     * before finish takes effect; cleared again on a rejected scan and in onResume.
     */
    private boolean resultHandled = false;
    /**
     * Mirrors the torch state the scanner view reports through onTorchOn and onTorchOff;
     * onCreateOptionsMenu reads it to choose which torch item to show.
     */
    private boolean torchOn = false;


    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (!resultHandled) {
                resultHandled = true;
                String qrcode = result.getText();
                // Only codes of 77 or more characters pass, e.g. a 60-character code is rejected
                // and a 120-character one is kept. The flag is reset before returning so a later
                // frame can still be accepted.
                if (qrcode.length() < 77) {
                    AppUtils.showMessageOnce(QRcodeInvoiceLuckyActivity.this,getString(R.string.error_msg_lucky_draw_only_send_secondary_qrcode));
                    resultHandled = false;
                    return;
                }
                Intent out = new Intent();
                // Everything past the 77th character is dropped, so a 120-character scan returns
                // only its first 77.
                out.putExtra("qrcode", qrcode.substring(0, 77));
                setResult(RESULT_OK, out);
                finish();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void onTorchOff() {
        // Called by the scanner view once the light has changed, not by the menu handler, so
        // torchOn follows the real torch state.
        torchOn = false;
        // Forces onCreateOptionsMenu to run again so the visible torch item matches the new state.
        invalidateOptionsMenu();
    }

    @Override
    public void onTorchOn() {
        torchOn = true;
        invalidateOptionsMenu();
    }

    /**
     * Only asks the scanner view to switch the light; torchOn changes later, when the view reports
     * back through the listener callbacks.
     */
    public void setTorch(boolean on) {
        if (on) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lucky_invoice_barcode_scanner);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        barcodeView.setTorchListener(this);
        barcodeView.decodeContinuous(callback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getString(R.string.title_activity_lucky_invoice_scan));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.barcode_activity, menu);

        // Without a flash both torch items stay hidden, whatever torchOn holds.
        if (hasFlash()) {
            if (this.torchOn) {
                menu.findItem(R.id.menu_torch_on).setVisible(false);
                menu.findItem(R.id.menu_torch_off).setVisible(true);
            } else {
                menu.findItem(R.id.menu_torch_on).setVisible(true);
                menu.findItem(R.id.menu_torch_off).setVisible(false);
            }
        } else {
            menu.findItem(R.id.menu_torch_on).setVisible(false);
            menu.findItem(R.id.menu_torch_off).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Gives the scanner view the first chance at each key press and falls back to default
        // handling only when it declines.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        if (item.getItemId() == R.id.menu_torch_on) setTorch(true);
        if (item.getItemId() == R.id.menu_torch_off) setTorch(false);

        // Torch selections also return false, so they are not reported as consumed.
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
        // Lets a fresh scan be accepted each time the screen comes back into view.
        resultHandled = false;
        barcodeView.resume();
    }
}
