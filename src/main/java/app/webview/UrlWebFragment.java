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
        fragment.J1(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        loadDefault();

        webView.loadUrl(this.url);
    }

    @Override
    public void z0(Bundle savedInstanceState) {
        super.z0(savedInstanceState);

        if (v() != null) {
            this.url = v().getString("URL");
            setZoomEnabled(v().getBoolean("ALLOW_ZOOM", false));
        }
    }
}
