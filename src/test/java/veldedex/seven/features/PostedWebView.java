package veldedex.seven.features;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * A WebView that keeps what its page posts ("url body"), as ShadowWebView keeps what it loads.
 */
@Implements(WebView.class)
public class PostedWebView extends ShadowWebView {
    private final List<String> posts = new ArrayList<>();

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        posts.add(url + " " + new String(postData));
    }

    public static List<String> posts(WebView web) {
        return ((PostedWebView) Shadow.extract(web)).posts;
    }
}
