/*
 * Scans QR codes to collect a badge and returns an event id and an item id to the caller. A
 * decoded text must contain a '|'. The field between its first and second '|' is URL-decoded, then
 * AES-decrypted with the collect-badge key from SecureKeyCenter. The plain text must split on '|'
 * into exactly four fields; the second and third become the "eventId" and "itemId" extras of a
 * RESULT_OK intent before the activity finishes. The processing flag admits one result at a time.
 * Each rejection shows a one-time message and clears the flag so scanning goes on, and onResume
 * clears it too. The TorchListener callbacks keep torchOn current and rebuild the options menu so
 * it shows the matching torch item.
 */
package veldedex.seven.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core2.AesEcbCipher;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.SecureKeyCenter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

public class QRcodeCollectBadgeActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener {
    private CompoundBarcodeView barcodeView;
    private String logTag = QRcodeCollectBadgeActivity.class.getSimpleName();
    /**
     * Set at the start of each callback and left true after a success so no later result is
     * handled before finish; cleared on every rejection and in onResume.
     */
    private boolean processing = false;
    private boolean torchOn = false;

    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (processing) return;
            processing = true;

            String strData = result.getText();
            if (strData.contains("|")) {    // 規格至少要有這個字串
                // Limit -1 keeps empty trailing fields, so "X|" yields two elements and arrData[1]
                // exists whenever '|' was found; anything after a second '|' is ignored.
                String[] arrData = strData.split("\\|", -1);
                String signInMid = arrData[0];
                String encData = arrData[1];    // 加密資料

                try {
                    // If decoding throws, encData keeps its raw value and decryption is still
                    // attempted on it.
                    encData = URLDecoder.decode(encData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // A null result is handled as a rejection by the checks below.
                String decData = AesEcbCipher.decryptAes(encData, SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_KEY_FOR_COLLECT_BADGE));
                if (decData != null) {
                    Log.d(logTag, decData);
                }

                if (decData != null && decData.contains("|")) {
                    // Without a limit, trailing empty fields are dropped, so "a|b|c|" gives three
                    // fields and fails the length check.
                    String[] paraList = decData.split("\\|");
                    // Example: "w|E01|I02|z" gives four fields and returns eventId E01 and itemId
                    // I02; the first and last fields are not used.
                    if (paraList.length == 4) {
                        String paraEventId = paraList[1];
                        String paraItemId = paraList[2];

                        // 將活動代號、項目代號放入回傳值
                        Intent intent = new Intent();
                        intent.putExtra("eventId", paraEventId);
                        intent.putExtra("itemId", paraItemId);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        AppUtils.showMessageOnce(QRcodeCollectBadgeActivity.this, getString(2131886218));
                        processing = false;
                    }
                } else {
                    AppUtils.showMessageOnce(QRcodeCollectBadgeActivity.this, getString(2131886218));
                    processing = false;
                }
            } else {
                AppUtils.showMessageOnce(QRcodeCollectBadgeActivity.this, getString(2131886218));
                processing = false;
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private boolean hasFlash() {
        // Without a camera flash feature, onCreateOptionsMenu hides both torch items.
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void onTorchOff() {
        torchOn = false;
        // invalidateOptionsMenu makes onCreateOptionsMenu run again, which swaps the visible item
        // between menu_on and menu_off.
        invalidateOptionsMenu();
    }

    @Override
    public void onTorchOn() {
        torchOn = true;
        invalidateOptionsMenu();
    }

    /**
     * Only asks the view to switch; torchOn and the menu change when the view calls back onTorchOn
     * or onTorchOff.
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

        setContentView(2131492901);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        barcodeView = (CompoundBarcodeView) findViewById(R.id.barcodeView);
        barcodeView.setTorchListener(this);
        barcodeView.decodeContinuous(barcodeCallback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getString(2131886518));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131623938, menu);
        if (hasFlash()) {
            if (torchOn) {
                menu.findItem(R.id.menu_on).setVisible(false);
                menu.findItem(R.id.menu_off).setVisible(true);
            } else {
                menu.findItem(R.id.menu_on).setVisible(true);
                menu.findItem(R.id.menu_off).setVisible(false);
            }
        } else {
            menu.findItem(R.id.menu_on).setVisible(false);
            menu.findItem(R.id.menu_off).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets each key first, and only keys it does not handle reach the default
        // handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        if (item.getItemId() == R.id.menu_on) {
            setTorch(true);
        }

        if (item.getItemId() == R.id.menu_off) {
            setTorch(false);
        }

        // Torch items also return false after acting, so the selection is not reported as
        // consumed.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing here lets a result be handled again after returning to this screen, even if the
        // flag was left set.
        processing = false;
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        barcodeView.pause();
    }

}
