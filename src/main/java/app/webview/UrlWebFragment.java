/*
 * Shows one web page given at creation. newInstance stores the URL and the zoom choice as
 * arguments, onCreate copies them into the fragment, and onViewCreated configures the default web
 * view and loads the URL.
 */
package app.webview;

import android.os.Bundle;
import android.view.View;

public class UrlWebFragment extends WebPageFragment {

    private String url;

    public static UrlWebFragment newInstance(String url, boolean allowZoom) {
        UrlWebFragment fragment = new UrlWebFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putBoolean("ALLOW_ZOOM", allowZoom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        loadDefault();

        webView.loadUrl(this.url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.url = getArguments().getString("URL");
            // Set in onCreate so the value is in place when loadDefault applies the zoom settings
            // in onViewCreated.
            setZoomEnabled(getArguments().getBoolean("ALLOW_ZOOM", false));
        }
    }
}
