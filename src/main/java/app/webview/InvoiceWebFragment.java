/*
 * Shows the invoice page on top of WebPageFragment. Each resume starts a notice fetch whose
 * completion callback does nothing. View creation configures the default web view, turns off
 * pull-to-refresh and loads the page.
 */
package app.webview;

import android.os.Bundle;
import android.view.View;

import app.notice.NoticeManager;

public class InvoiceWebFragment extends WebPageFragment {

    @Override
    public void onResume() {
        super.onResume();


        NoticeManager noticeManager = new NoticeManager();
        noticeManager.fetchNotices(getActivity(), new NoticeManager.NoticeCallback() {
            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        loadDefault();
        setRefreshEnabled(false);

        webView.loadUrl("https://www.shop.example/app/invoice.aspx");
    }
}
