/*
 * Shows invoice web pages in a WebView inside an activity with a toolbar and an options menu.
 * onCreate sets up the views, web settings and clients, then fetches receipt records in the
 * background. On the result it loads a generated HTML form that posts RSA-encrypted parameters to
 * the login page as soon as it loads. The WebViewClient drives a 30-second load timeout and a
 * progress bar, intercepts some URLs, and sets two flags from the page URL that decide which menu
 * items show. Static fields share the live activity and context with the static helpers, and
 * onDestroy clears the activity reference so late callbacks do nothing.
 */
package veldedex.seven.activity;

import api.AlertChromeClient;
import api.ApiClient;

import app.response.CardInfo;
import app.response.ReceiptInfo;
import app.response.ReceiptListResponse;

import app.core2.AppLog;
import app.core2.RsaEncryptor;

import app.store.SessionManager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebviewInvoiceFootlessActivity extends AppCompatActivity {

  private String tag = WebviewInvoiceFootlessActivity.class.getSimpleName();

  private View contentView;
  /**
   * Set in onCreate and read by the static buildParam, so buildParam needs an activity to have
   * been created first.
   */
  private static Context hostContext;
  /**
   * Cleared in onDestroy; the background task and the permission and scan paths read it to reach
   * the live activity.
   */
  private static Activity currentActivity;

  private WebView webView;
  private ProgressBar progressBar;

  /**
   * Set in onPageStarted from the page URL and read in onCreateOptionsMenu to show or hide menu
   * items.
   */
  private boolean canAddCard = false;
  private boolean canQueryWinning = false;
  public static List<ReceiptInfo> cardList;

  /**
   * Created on the main thread, so the no-argument constructor binds it to the main looper and
   * timeoutTask runs there.
   */
  private Handler timeoutHandler = new Handler();
  private final int timeoutSeconds = 30;
  /**
   * Fires when a load has not finished within timeoutSeconds: it stops loading and shows a network
   * error with request code 9012, whose result onActivityResult turns into finish().
   */
  private Runnable timeoutTask = new Runnable() {
      @Override
      public void run() {
          webView.stopLoading();
          AppUtils.showMessage(getCurrentActivity(), getString(R.string.message_network_error), 9012);
      }
  };

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);

      // Code 102 closes the activity only on RESULT_OK. Code 9012, used for the timeout and login
      // prompts, closes it whatever the result.
      switch (requestCode) {
          case 102: {
              if (resultCode == RESULT_OK) {
                  finish();
              }
              break;
          }
          case 9012: {
              finish();
              break;
          }
      }

      // 8001 belongs to the camera-denied message; an OK result opens this app's system settings
      // page so the permission can be granted there.
      if (resultCode == RESULT_OK && requestCode == 8001) {
          Intent intent1 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          intent1.setData(Uri.parse("package:" + GlobalApplication.getAppContext().getPackageName()));
          intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent1);
      }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      hostContext = this;
      currentActivity = this;

      setContentView(R.layout.activity_webview_invoice_footless);

      // Toolbar
      Toolbar toolbar = findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);

      // ActionBar
      ActionBar actionBar = getSupportActionBar();
      if(actionBar != null){
          actionBar.setDisplayHomeAsUpEnabled(true);
          actionBar.setDisplayShowHomeEnabled(true);
          actionBar.setHomeAsUpIndicator(R.drawable.back_icon);
          actionBar.setTitle("");
      }

      initViews();
      configureWebSettings();
      setupWebClients();

      // WebView設定完成後提前發送 request
      new AsyncTask<String, Integer, ReceiptListResponse>() {
          @Override
          protected ReceiptListResponse doInBackground(String... params) {
              ApiClient apiClient = new ApiClient("01");
              return apiClient.queryReceiptTracks();
          }

          @Override
          protected void onPostExecute(ReceiptListResponse result) {
              super.onPostExecute(result);
              // onPostExecute runs on the main thread. A null currentActivity means onDestroy has
              // run, so the result is dropped rather than touching a released WebView.
              if (getCurrentActivity() == null) {
                  return;
              }
              // The list starts empty, so it is never null after the request, even when the call
              // returns nothing or has no records.
              cardList = new ArrayList<ReceiptInfo>();

              if (result != null && result.getRecords() != null) {
                  cardList = result.getRecords();
              }
              // Pre-member status "0" posts the form without card fields. Any other status builds
              // a separate one-entry local list, which becomes a single cards1 field.
              if (SessionManager.getPreMemberStatus().equals("0")) {
                  loadCardsForm(null);
              } else {
                  List<CardInfo> cardList = new ArrayList<>();
                  CardInfo cardInfo = new CardInfo();
                  cardInfo.setCard("1111111111111111");
                  cardInfo.setType("01");
                  cardList.add(cardInfo);
                  loadCardsForm(cardList);
              }
          }

          @Override
          protected void onPreExecute() {
              super.onPreExecute();
              // The spinner shows from before the request until the page posted by the form
              // finishes loading.
              progressBar.setVisibility(View.VISIBLE);
          }
      }.execute(SessionManager.getMid(), SessionManager.getGuid());
  }

  /**
   * 集中初始化所有 View 參考。
   */
  private void initViews() {
      contentView = findViewById(android.R.id.content);
      webView = (WebView) findViewById(R.id.webview);
      progressBar = (ProgressBar) findViewById(R.id.progressBar);
      progressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * 設定 WebViewClient 與 WebChromeClient。
   */
  private void setupWebClients() {
      webView.setWebViewClient(new WebViewClient() {
          /**
           * 統一處理特殊 URL：外站連結、登出、登入提示。
           * @return true 表示已攔截處理，不需要 WebView 繼續載入。
           */
          private boolean handleUrl(Uri uri) {
              String url = uri.toString();

              // Only an exact, case-insensitive match on this address leaves the app, opening in
              // an external viewer. The WebView will not load it, so the timeout the caller just
              // started is cancelled and the spinner hidden here.
              if (url.equalsIgnoreCase("https://www.rewards.example")) {
                  Intent intent = new Intent(Intent.ACTION_VIEW);
                  intent.setData(Uri.parse(url));
                  startActivity(intent);
                  cancelTimeout();
                  progressBar.setVisibility(View.INVISIBLE);
                  return true;
              }
              // Logout and redirect URLs clear the session and close the activity, but still
              // return false, so the WebView goes on with the load while finishing.
              if (url.contains("logout") || url.contains("/home/redirect_inv")) {
                  SessionManager.clearUserData();
                  finish();
              }
              if (url.contains("oplogin")) {
                  // The "A20" value is formatted into the register prompt; request code 9012 makes
                  // its result close the activity through onActivityResult.
                  AppUtils.showMessage(getCurrentActivity(), String.format(getString(R.string.toast_needRegisterMessage), "A20"), 9012);
              }
              return false;
          }

          @Override
          public void onLoadResource(WebView view, String url) {
              super.onLoadResource(view, url);
              AppLog.logInfo(tag, url);
          }

          @Override
          public void onPageFinished(WebView view, String url) {
              super.onPageFinished(view, url);
              progressBar.setVisibility(View.INVISIBLE);
              cancelTimeout();
              AppLog.logInfo(tag, url);
          }

          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
              super.onPageStarted(view, url, favicon);
              startTimeout();
              progressBar.setVisibility(View.VISIBLE);

              // Both flags are recomputed on every page start, so leaving either exact URL turns
              // its menu items off again; invalidateOptionsMenu then rebuilds the menu through
              // onCreateOptionsMenu.
              if(url.equalsIgnoreCase("https://invoice.example/Func/SetInvoice")){
                  canAddCard = true;
              }else{
                  canAddCard = false;
              }
              if(url.equalsIgnoreCase("https://invoice.example/Func/querymywinning")){
                  canQueryWinning = true;
              }else{
                  canQueryWinning = false;
              }
              invalidateOptionsMenu();
              AppLog.logInfo(tag, url);
          }

          // The String overload serves older WebView versions and the WebResourceRequest one newer
          // versions. Both restart the timeout before handleUrl decides, so an intercepted URL
          // must cancel it itself.
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
              AppLog.logInfo(tag, url);
              startTimeout();
              progressBar.setVisibility(View.VISIBLE);
              return handleUrl(Uri.parse(url));
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
              startTimeout();
              progressBar.setVisibility(View.VISIBLE);
              return handleUrl(request.getUrl());
          }
      });

      webView.setWebChromeClient(new AlertChromeClient());
  }

  /**
   * 配置 WebView 設定。
   */
  private void configureWebSettings() {
      WebSettings webSettings = webView.getSettings();
      webSettings.setSupportZoom(false);
      webSettings.setBuiltInZoomControls(false);
      webSettings.setDisplayZoomControls(false);
      // JavaScript is needed for the body onload handler that submits the form built in
      // loadCardsForm.
      webSettings.setJavaScriptEnabled(true);
      webSettings.setLoadWithOverviewMode(true);
      webSettings.setUseWideViewPort(true);

      webSettings.setAllowFileAccess(false);
      webSettings.setSupportMultipleWindows(true);
      // Blocks HTTP subresources on HTTPS pages.
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
  }

  /**
   * 停止逾時計時並釋放 WebView。
   */
  private void clearWebView() {
      // The pending timeout is removed before the WebView is released, because timeoutTask calls
      // stopLoading on webView and would fail once it is null.
      timeoutHandler.removeCallbacks(timeoutTask);
      if (webView != null) {
          webView.removeAllViews();
          webView.destroy();
          webView = null;
      }
      System.gc();
      AppLog.logVerbose("!!", " deinit MsgHandler");
  }

  @Override
  protected void onDestroy() {
      super.onDestroy();
      clearWebView();
      currentActivity = null;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Request code 1 is the one onOptionsItemSelected uses, and the checks require exactly the
      // single camera permission. A denial shows a message with 8001, which onActivityResult turns
      // into the settings page.
      if (requestCode == 1 && permissions.length == 1 && grantResults.length == 1 && Manifest.permission.CAMERA.equals(permissions[0])) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              startQrScanner();
          } else {
              AppUtils.showMessage(currentActivity, getString(R.string.message_permission_camera_fail), 8001);
          }
      }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
      // Back walks the WebView history first and closes the activity only when there is nothing to
      // go back to. Returning true keeps the default back handling from also running.
      if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
          switch (keyCode) {
              case KeyEvent.KEYCODE_BACK:
                  if (webView.canGoBack()) {
                      webView.goBack();
                  } else {
                      finish();
                  }
                  return true;
          }

      }
      return super.onKeyDown(keyCode, keyEvent);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      // All four items start hidden and are shown in pairs: scan and add-card on the SetInvoice
      // page, confirm and finish on the winnings page.
      getMenuInflater().inflate(R.menu.menu_webview_footless, menu);
      menu.findItem(R.id.menu_scan_qrcode).setVisible(false);
      menu.findItem(R.id.menu_add_card).setVisible(false);
      menu.findItem(R.id.menu_confirm_winnings).setVisible(false);
      menu.findItem(R.id.menu_finish).setVisible(false);
      if(canAddCard){
          menu.findItem(R.id.menu_scan_qrcode).setVisible(true);
          menu.findItem(R.id.menu_add_card).setVisible(true);
      }
      if(canQueryWinning){
          menu.findItem(R.id.menu_confirm_winnings).setVisible(true);
          menu.findItem(R.id.menu_finish).setVisible(true);
      }
      return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Scan and add-card both open the QR scanner, asking for the camera permission first when it
      // is not granted; the answer arrives in onRequestPermissionsResult.
      if (item.getItemId() == R.id.menu_scan_qrcode || item.getItemId() == R.id.menu_add_card) {
          if (ContextCompat.checkSelfPermission(GlobalApplication.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
              startQrScanner();
          } else {
              ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.CAMERA}, 1);
          }
          return true;
      }
      else if (item.getItemId() == R.id.menu_confirm_winnings || item.getItemId() == R.id.menu_finish) {
          // Confirm and finish return RESULT_OK to the caller before closing.
          setResult(RESULT_OK);
          finish();
          return true;
      }
      else{
          // Any other item, such as the toolbar's up arrow, closes the activity; the super call
          // still runs afterwards.
          finish();
      }
      return super.onOptionsItemSelected(item);
  }

  /**
   * 啟動 QRCode 掃描器，跳轉至相機掃描介面。
   */
  private void startQrScanner() {
      IntentIntegrator sib = new IntentIntegrator(currentActivity);
      // Scanning runs in QRcodeInvoiceActivity, and its result comes back to onActivityResult
      // under IntentIntegrator.REQUEST_CODE.
      sib.setCaptureActivity(QRcodeInvoiceActivity.class);
      sib.setRequestCode(IntentIntegrator.REQUEST_CODE);
      sib.initiateScan();
  }

  public static String buildParam(String code){
      // Encrypts a value with the public key in the raw resources, reached through hostContext;
      // every form value passes through here.
      return new RsaEncryptor(hostContext).encrypt(code, R.raw.public_key);
  }

  private static Activity getCurrentActivity() {
      return currentActivity;
  }

  /**
   * A null cardList means no card fields. Otherwise the cards are serialized and encrypted in
   * groups, so no single field carries more than five.
   */
  private void loadCardsForm(List<CardInfo> cardList) {
      String os = buildParam("android");
      String mid = buildParam(SessionManager.getMid());
      String[] cards = null;
      if (cardList != null) {
          // 每 5 張卡片組成一個 JSON 陣列後加密
          int length = (int) Math.ceil(cardList.size() / 5.0f);
          String[] json_cards = new String[length];
          cards = new String[length];
          for (int j = 0; j < length; j++) {
              // For 12 cards, ceil(12 / 5.0) = 3 groups start at 0, 5 and 10; the k < size bound
              // stops the last group after two cards.
              int pos = j * 5;
              JSONArray jsonArray = new JSONArray();
              for (int k = pos; k < pos + 5 && k < cardList.size(); k++) {
                  CardInfo cardInfo = ((CardInfo) cardList.get(k));
                  try {

                      JSONObject jsonObject = new JSONObject();
                      jsonObject.put("card", cardInfo.getCard());
                      jsonObject.put("cardType", cardInfo.getType());
                      jsonArray.put(jsonObject);

                  } catch (JSONException e) {
                      // A card whose fields fail to serialize is left out of its group, and the
                      // other cards continue.
                      e.printStackTrace();
                  }
              }
              AppLog.logVerbose(tag, jsonArray.toString());
              json_cards[j] = jsonArray.toString();
              cards[j] = buildParam(json_cards[j]);
          }
      }

      // 以載入後自動送出的表單 POST 加密參數
      StringBuilder htmlBuilder = new StringBuilder();
      htmlBuilder.append("<html><head></head>");
      htmlBuilder.append("<body onload='form1.submit()'>");
      htmlBuilder.append(String.format("<form id='form1' action='%s' method='%s'>", "https://invoice.example/login", "post"));
      htmlBuilder.append(String.format("<input name='%s' type='hidden' value='%s'/>", "os", os));
      htmlBuilder.append(String.format("<input name='%s' type='hidden' value='%s'/>", "mid", mid));

      if (cardList != null) {
          for (int j = 0; j < cards.length; j++) {
              // Field names are 1-based (cards1, cards2 and so on), one per group in order.
              htmlBuilder.append(String.format("<input name='%s' type='hidden' value='%s'/>", String.format("cards%d", j + 1), cards[j]));
          }
      }
      htmlBuilder.append("</form></body></html>");

      // The null check covers a call arriving after clearWebView has released the view.
      if(webView!=null) webView.loadData(htmlBuilder.toString(), "text/html", "UTF-8");
  }

  private void startTimeout() {
      timeoutHandler.removeCallbacks(timeoutTask);
      // Each start replaces any pending timeout, so repeated page starts push the deadline 30000
      // ms past the latest one.
      timeoutHandler.postDelayed(timeoutTask, timeoutSeconds * 1000L);
  }

  private void cancelTimeout() {
      timeoutHandler.removeCallbacks(timeoutTask);
  }
}
