/*
 * Scans invoice QR codes and uploads each new invoice number with its random code in the
 * background. A decoded text longer than 21 characters is read as a two-character prefix at 0–1,
 * eight number characters at 2–9 and a random code at 17–20. The callback ignores a repeat of
 * currentInvoice. It rejects an invoice already in invoiceHistory or outside the card ranges in
 * WebviewInvoiceFootlessActivity.cardList. Otherwise it starts an InvoiceUploadTask, which posts
 * an encrypted JSON payload and, on success, adds the invoice to the history. While uploadTask is
 * set, processing blocks further results, and the back key and home button show a message instead
 * of closing.
 */
package veldedex.seven.activity;

import api.ApiClient;

import app.core2.AppLog;
import app.store.SessionManager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

public class QRcodeInvoiceActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener {
    private DecoratedBarcodeView barcodeView;
    private TextView statusText, resultText;
    private String logTag = QRcodeInvoiceActivity.class.getSimpleName();
    /**
     * Cleared on each early exit from the callback; on the upload path it stays set until
     * onPostExecute, so one upload runs at a time.
     */
    private boolean processing = false;
    private boolean torchOn = false;
    /**
     * Invoices the server accepted during this screen's life; scanning any of them again is
     * refused with a message.
     */
    private List<InvoiceRecord> invoiceHistory = new ArrayList<>();
    /**
     * number holds the integer value of the eight characters, so leading zeros vanish;
     * onPostExecute pads it back with %08d for display.
     */
    private class InvoiceRecord {
        String prefix;
        int number;
    }
    /**
     * Set by matchesCardRange or setCurrentInvoice just before an upload starts; onPostExecute
     * reads it to record or report the outcome.
     */
    private InvoiceRecord currentInvoice = null;
    /**
     * Non-null from the start of an upload until onPostExecute; back and home navigation check it.
     */
    private InvoiceUploadTask uploadTask;
    private class InvoiceUploadTask extends AsyncTask<String, Integer, String> {
        String invoiceNumber;           // 發票號碼
        String invoiceRandomCode;       // 隨機碼
        String os;                      // 作業系統
        String mid;                     // Member ID
        String result = "";
        int status;

        InvoiceUploadTask(String invoiceNumber, String invoiceRandomCode) {
            this.os = "android";
            this.mid = SessionManager.getMid();
            this.invoiceNumber = invoiceNumber;
            this.invoiceRandomCode = invoiceRandomCode;
            // The session's pre-member status must be a numeric string here for Integer.valueOf to
            // parse it.
            this.status = Integer.valueOf(SessionManager.getPreMemberStatus());
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The two-second pause happens on the background thread, so it delays the upload
                // without blocking the scanner view.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                // Builds os, mid, invoiceNumber, invoiceRn and status, for example AB12345678 and
                // 1234, and sends them, encrypted by buildParam, as the single form field
                // encryptData.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("os", os);
                jsonObject.put("mid", mid);
                jsonObject.put("invoiceNumber", invoiceNumber);
                jsonObject.put("invoiceRn", invoiceRandomCode);
                jsonObject.put("status", status);
                String paramEncrypted = WebviewInvoiceFootlessActivity.buildParam(jsonObject.toString());
                String requestUrl = "https://api.retailer.example/invoice/set";
                String requestData = "encryptData=" + paramEncrypted;
                ApiClient apiClient = new ApiClient("01");
                // If building the JSON fails, result stays the empty string, which onPostExecute
                // cannot parse and reports as an error.
                result = apiClient.postFormQuietly(requestUrl, requestData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (QRcodeInvoiceActivity.this == null) {
                uploadTask = null;
                return;
            }

            // Both labels are hidden first; only a successful upload shows resultText again.
            statusText.setVisibility(View.GONE);
            resultText.setVisibility(View.GONE);
            try {
                JSONObject resultObject = new JSONObject(result);
                boolean status = resultObject.optBoolean("status");
                int statusCode = resultObject.optInt("statusCode");
                String message = resultObject.optString("message");
                if (status) {
                    invoiceHistory.add(currentInvoice);
                    // Example: prefix AB with number 1234 displays as AB00001234 followed by the
                    // success text.
                    resultText.setText(String.format("%s%08d 上傳成功", currentInvoice.prefix, currentInvoice.number));
                    resultText.setVisibility(View.VISIBLE);
                } else {
                    // After a server rejection currentInvoice is left unchanged, so rescanning
                    // that same invoice is silently ignored by isCurrentInvoice.
                    AppUtils.showMessageOnce(currentActivity, message);
                }
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
                AppUtils.showMessageOnce(currentActivity, getString(2131886368));
                // Resetting to N/A and -1 lets the same invoice get past isCurrentInvoice and be
                // retried after an unreadable or null response.
                currentInvoice.prefix = "N/A";
                currentInvoice.number = -1;
            }
            // Both are cleared on every outcome, which re-enables scanning and navigation.
            uploadTask = null;
            processing = false;
        }
    }

    /**
     * Static handle to the latest created instance, used through getActivity to show messages from
     * the callbacks.
     */
    private static Activity currentActivity;
    private static Context appContext;
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        // Callers guarantee at least 22 characters, so the substrings are in range; true means the
        // decoder re-read the invoice last accepted.
        private boolean isCurrentInvoice(String strData) {
            if (currentInvoice == null) {
                return false;
            }
            String inputPrefix = strData.substring(0, 2);
            String inputNumber = strData.substring(2, 10);
            int number;
            try {
                number = Integer.valueOf(inputNumber);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // -1 never matches the N/A reset record, because that prefix has three characters
                // and inputPrefix has two.
                number = -1;
            }
            if (currentInvoice.prefix.equals(inputPrefix) && currentInvoice.number == number) {
                return true;
            }
            return false;
        }

        // Uses the same parse as isCurrentInvoice and returns true when an earlier successful
        // upload has the same prefix and number.
        private boolean isInHistory(String strData) {
            String inputPrefix = strData.substring(0, 2);
            String inputNumber = strData.substring(2, 10);
            int number;
            try {
                number = Integer.valueOf(inputNumber);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                number = -1;
            }
            for (int i = 0; i < invoiceHistory.size(); i++) {
                if (invoiceHistory.get(i).prefix.equals(inputPrefix) && invoiceHistory.get(i).number == number) {
                    AppLog.logVerbose(logTag, number);
                    return true;
                }
            }
            return false;
        }

        // With a null or empty cardList every scan passes, even one whose digits became -1.
        // Otherwise the first card with the same prefix and an inclusive range holding the number
        // wins. Example: card AB 1000–1999 accepts AB00001500 but not AB00002000. On false,
        // currentInvoice is left untouched.
        private boolean matchesCardRange(String strData) {
            String inputPrefix = strData.substring(0, 2);
            String inputNumber = strData.substring(2, 10);
            int number;
            try {
                number = Integer.valueOf(inputNumber);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                number = -1;
            }
            // 若為 [] 或 null，則回傳 true
            if (WebviewInvoiceFootlessActivity.cardList == null) {
                return setCurrentInvoice(inputPrefix, number);
            }
            if (WebviewInvoiceFootlessActivity.cardList.size() == 0) {
                return setCurrentInvoice(inputPrefix, number);
            }
            for (int i = 0; i < WebviewInvoiceFootlessActivity.cardList.size(); i++) {
                String cardPrefix = WebviewInvoiceFootlessActivity.cardList.get(i).getReceiptTrackEng();
                int startNumber = Integer.valueOf(WebviewInvoiceFootlessActivity.cardList.get(i).getReceiptTrackNumStart());
                int endNumber = Integer.valueOf(WebviewInvoiceFootlessActivity.cardList.get(i).getReceiptTrackNumEnd());
                if (cardPrefix.equals(inputPrefix) && startNumber <= number && number <= endNumber) {
                    currentInvoice = new InvoiceRecord();
                    currentInvoice.prefix = inputPrefix;
                    currentInvoice.number = number;
                    return true;
                }
            }
            return false;
        }

        // Always returns true, so the null and empty-list branches can return its result directly.
        private boolean setCurrentInvoice(String prefix, int number) {
            currentInvoice = new InvoiceRecord();
            currentInvoice.prefix = prefix;
            currentInvoice.number = number;
            return true;
        }

        @Override
        public void barcodeResult(final BarcodeResult result) {
            if (processing) return;
            processing = true;

            String strDataContent = result.getText();
            if (strDataContent == null) {
                processing = false;
                return;
            }

            // Texts of 21 characters or fewer are dropped without a message; requiring 22 or more
            // keeps every substring below in range.
            if (strDataContent.length() <= 21) {
                processing = false;
                return;
            }

            // This check runs before the history check, so the decoder re-reading a just-uploaded
            // code stays silent instead of showing the duplicate message.
            if (isCurrentInvoice(strDataContent)) {
                processing = false;
                return;
            }

            if (isInHistory(strDataContent)) {
                AppUtils.showMessageOnce(getActivity(), getString(2131886161));
                processing = false;
                return;
            }

            if (!matchesCardRange(strDataContent)) {
                AppUtils.showMessageOnce(getActivity(), getString(2131886161));
                processing = false;
                return;
            }

            // Example: for AB12345678 then seven unused characters then 1234 and more, the number
            // is AB12345678 and the random code is 1234.
            String invoiceNumber = strDataContent.substring(0, 10);
            String invoiceRandomCode = strDataContent.substring(17, 21);
            uploadTask = new InvoiceUploadTask(invoiceNumber, invoiceRandomCode);
            // processing stays true here, so no other scan is handled until onPostExecute clears
            // it along with uploadTask.
            uploadTask.execute();

            statusText.setText("上傳中...");
            statusText.setVisibility(View.VISIBLE);
            resultText.setVisibility(View.GONE);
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
        torchOn = false;
        invalidateOptionsMenu();
    }

    @Override
    public void onTorchOn() {
        torchOn = true;
        invalidateOptionsMenu();
    }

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

        appContext = this;
        currentActivity =  this;

        setContentView(2131492902);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        barcodeView = (DecoratedBarcodeView) findViewById(2131297168);
        barcodeView.setTorchListener(this);
        barcodeView.decodeContinuous(barcodeCallback);

        statusText = (TextView) findViewById(R.id.statusText);
        resultText = (TextView) findViewById(R.id.resultText);
        statusText.setText("");
        resultText.setText("");
        statusText.setVisibility(View.GONE);
        resultText.setVisibility(View.GONE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getString(2131886527));
        }

        // 上傳中時攔截返回鍵
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (uploadTask != null) {
                    AppUtils.showMessageOnce(getActivity(), getString(2131886161));
                } else {
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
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
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Same rule as the back callback, so the toolbar home button cannot leave during an
            // upload either.
            if (uploadTask != null) {
                AppUtils.showMessageOnce(currentActivity, getString(2131886161));
            } else {
                finish();
            }
            return true;
        }

        if (item.getItemId() == R.id.menu_on) {
            setTorch(true);
        }

        if (item.getItemId() == R.id.menu_off) {
            setTorch(false);
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        processing = false;
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        barcodeView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance's static references when an older instance is
        // destroyed later.
        if (currentActivity == this) {
            currentActivity = null;
            appContext = null;
        }
    }

    private static Activity getActivity() {
        return currentActivity;
    }

}
