/*
 * Shows a web page inside the lightbox and watches the links opened in it. The launchers pass a
 * title and URL; onCreate sets up the WebView, replaces file-scheme URLs with a blank page and
 * loads the rest. The client checks each navigation: close URLs finish the activity, and links on
 * one fixed host whose query is exactly the three shop parameters end the activity with those
 * values as result extras. Pause, resume and stop are passed on to the WebView.
 */
package veldedex.seven.activity.lightbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import veldedex.seven.utils.AnimationManager;
import veldedex.seven.R;
import veldedex.seven.activity.WebActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class WebLightboxActivity extends BaseLightboxActivity {
    /**
     * Hidden once a page finishes loading; nothing in this class shows it again.
     */
    private ProgressBar progressBar;
    private WebView webView;

    /**
     * No request code, so any result set later is not delivered to this caller.
     */
    public static void showDialog(Activity activity, String title, String url) {
        activity.startActivity(new Intent(activity, WebLightboxActivity.class).putExtra(Intent.EXTRA_TITLE, title).putExtra("EXTRA_URL", url));
        activity.overridePendingTransition(R.anim.lightbox_enter_transition, R.anim.lightbox_exit_transition);
    }

    /**
     * The result, with the pre-order link's extras, goes to the fragment.
     */
    public static void showDialog(Fragment fragment, String title, String url, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), WebLightboxActivity.class).putExtra(Intent.EXTRA_TITLE, title).putExtra("EXTRA_URL", url), requestCode);
        // requireActivity throws if the fragment is detached, unlike getActivity, which would
        // return null.
        fragment.requireActivity().overridePendingTransition(R.anim.lightbox_enter_transition, R.anim.lightbox_exit_transition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492995);
        setLightboxTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
        progressBar = findViewById(R.id.web_lightbox_progress_bar);
        webView = findViewById(R.id.web_lightbox_web_view);
        webView.setWebViewClient(new LightboxWebViewClient());
        WebSettings settings = webView.getSettings();
        // Pinch zoom works but the on-screen zoom buttons stay hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        String url = getIntent().getStringExtra("EXTRA_URL");
        // Trimming first means a URL with leading spaces before "file:" is caught as well; the
        // match ignores case and a URL with no scheme passes through unchanged.
        String scheme = Uri.parse(url.trim()).getScheme();
        if (scheme != null && scheme.equalsIgnoreCase("file")) {
            url = "about:blank";
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        // The WebView is paused along with the activity and resumed in onResume.
        this.webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.webView.onResume();
    }

    @Override
    protected void onStop() {
        // Stops any load still in progress once the activity is no longer visible.
        this.webView.stopLoading();
        super.onStop();
    }

    private class LightboxWebViewClient extends WebViewClient {
        // Returns the three shop parameters to the caller when a matching link is opened
        private boolean handleUrl(WebView view, Uri uri, WebResourceRequest request) {
            String urlString = uri.toString();
            boolean handled = false;
            // A close URL finishes the activity but still goes through the checks below; returning
            // true keeps the WebView from loading it.
            if (urlString != null && WebActivity.isCloseUrl(urlString)) {
                finish();
                handled = true;
            }
            try {
                // Authority of the fixed host that the link has to match.
                String myAutority = new URL("https://711go.7-11.com.tw").getAuthority();
                URL parsedUrl = new URL(urlString);
                String query = parsedUrl.getQuery();
                // Authority comparison is exact and includes any port, so a different port or
                // subdomain does not match.
                if (parsedUrl.getAuthority().equals(myAutority) && query != null) {
                    String[] split = query.split("&");
                    // The query must have exactly three &-separated parts; adding a fourth
                    // parameter, even an unrelated one, stops the match.
                    if (split.length == 3) {
                        String menu_category = null;
                        String pre_sale_no = null;
                        String ibon_item_no = null;
                        for (String part : split) {
                            // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c";
                            // values are not URL-decoded, and a part with no '=' is skipped, which
                            // leaves one key unset.
                            int idx = part.indexOf('=');
                            if (idx < 0) {
                                continue;
                            }
                            String key = part.substring(0, idx);
                            String value = part.substring(idx + 1);
                            // Dispatches on the key's hash and then checks with equals, so a
                            // different key with the same hash leaves the field unset.
                            switch (key.hashCode()) {
                                case -748985882:
                                    if (key.equals("ibon_item_no")) {
                                        ibon_item_no = value;
                                        break;
                                    }
                                    break;
                                case 1058894814:
                                    if (key.equals("menu_category")) {
                                        menu_category = value;
                                        break;
                                    }
                                    break;
                                case 1734737693:
                                    if (key.equals("pre_sale_no")) {
                                        pre_sale_no = value;
                                        break;
                                    }
                                    break;
                            }
                        }
                        // All three keys must be present; a repeated key takes the place of
                        // another one, e.g. "menu_category=1&menu_category=2&pre_sale_no=3" leaves
                        // ibon_item_no null, so nothing is returned.
                        if (!(menu_category == null || pre_sale_no == null)) {
                            if (ibon_item_no != null) {
                                Intent data = new Intent()
                                        .putExtra("EXTRA_MENU_CATEGORY", menu_category)
                                        .putExtra("EXTRA_PREORDER_NUMBER", pre_sale_no)
                                        .putExtra("EXTRA_IBON_NUMBER", ibon_item_no);
                                setResult(RESULT_OK, data);
                                finish();
                                return true;
                            }
                        }
                    }
                }
            } catch (MalformedURLException e) {
                // A URL that java.net.URL cannot parse (an unknown scheme, for example) ends up
                // here, and the close-URL decision still stands.
                e.printStackTrace();
            }
            // false lets the WebView load the URL itself.
            return handled;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hidden after every page finish, including redirects and subframes that report one.
            AnimationManager.animateInvisible(WebLightboxActivity.this.progressBar);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Older callback with only a URL string, so no request object is passed on.
            return handleUrl(view, Uri.parse(url), null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer callback; the URL comes from the request.
            return handleUrl(view, request.getUrl(), request);
        }
    }
}
