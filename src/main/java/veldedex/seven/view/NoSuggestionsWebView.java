/*
 * A WebView whose editor info is changed on every input connection it creates, so that keyboards
 * get the no-suggestions and web-password input flags for fields on the page.
 */
package veldedex.seven.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * A WebView that doesn't show suggestions if there is an open TextView-based
 * control on a page.
 */
public class NoSuggestionsWebView extends WebView {

    public NoSuggestionsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // The flags are OR-ed in after super has filled outAttrs, so WebView's own input type bits
        // are kept and these are added on top. The connection object itself is returned untouched.
        outAttrs.inputType |=
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        return inputConnection;
    }
}
