/*
 * Hosts a PreorderWebFragment under a toolbar and forwards the "extra_param" string of later
 * intents to it. createIntent stores the value, onCreate hands it to the fragment's factory on
 * first creation, and onNewIntent passes a new value to the listener field, which holds the
 * fragment. onCreate must set that listener before onNewIntent can deliver anything.
 */
package veldedex.seven.activity;

import app.core2.AppLog;
import app.webview.PreorderWebFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import base.ToolbarActivity;

import veldedex.seven.R;

public class WebViewPreorderActivity extends ToolbarActivity {

    /**
     * Receives a replacement URL when the already running activity gets a new intent.
     */
    public interface UrlChangeListener {
        void onUrlChanged(String url);
    }

    private UrlChangeListener urlChangeListener;

    /**
     * The value travels under the "extra_param" key, the same key that onCreate and onNewIntent
     * read.
     */
    public static Intent createIntent(Context context, String param) {
        Intent intent = new Intent(context, WebViewPreorderActivity.class);
        intent.putExtra("extra_param", param);
        return intent;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupStatusBar(true);
        setContentView(R.layout.main_activity_webview);
        setupToolbar(findViewById(R.id.app_toolbar), null, null, ContextCompat.getColor(this, R.color.text_black));
        if(savedInstanceState == null){
            Fragment fragment = PreorderWebFragment.newInstance(getIntent().getStringExtra("extra_param"));
            // A freshly created fragment is kept as the listener. After a restore from saved
            // state the restored fragment is looked up by its tag instead.
            urlChangeListener = (PreorderWebFragment) fragment;
            // Using replace rather than add leaves at most one fragment in the container, and the
            // tag is what the restore branch searches for.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "HOM02B03P0S0").commit();
        } else {
            Fragment restored = getSupportFragmentManager().findFragmentByTag("HOM02B03P0S0");
            if (restored instanceof PreorderWebFragment) {
                urlChangeListener = (PreorderWebFragment) restored;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url_ = intent.getStringExtra("extra_param");
        // An intent without the key leaves the current page as it is. Without a listener the value
        // is dropped and only logged.
        if (urlChangeListener != null && url_ != null) {
            urlChangeListener.onUrlChanged(url_);
            AppLog.logVerbose("WebViewPreorderActivity", "onNewIntent: urlChangeListener not null");
        }
        if (urlChangeListener == null) {
            AppLog.logVerbose("WebViewPreorderActivity", "onNewIntent: urlChangeListener is null");
        }
    }
}
