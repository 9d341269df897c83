/*
 * Bridges page JavaScript dialogs and window requests into the app. alert and confirm calls become
 * app message dialogs whose buttons settle the pending JsResult, and a request for a new window
 * gets a fresh WebView, which is handed back through the transport message.
 */
package api;

import app.store.MessageDialogs;

import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

/**
 * WebView JS 對話框橋接（alert/confirm + 新視窗）。
 */
public class AlertChromeClient extends WebChromeClient {

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView newWebView = new WebView(view.getContext());
        // The transport carried in the message is how WebView receives the window it asked for,
        // and sendToTarget delivers it; returning true reports that a window was supplied.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The alert's single button confirms the result. Returning true tells WebView that the app
        // owns the dialog, so the page waits until confirm runs.
        MessageDialogs.showWithOptions((FragmentActivity) view.getContext(), message, result::confirm, null, false);
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // The two buttons map to confirm and cancel, so the page's confirm() returns true or false
        // to match.
        MessageDialogs.showWithOptions((FragmentActivity) view.getContext(), message, result::confirm,
                result::cancel, false);
        return true;
    }
}
