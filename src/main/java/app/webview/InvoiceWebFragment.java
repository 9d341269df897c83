package app.webview;

import android.os.Bundle;
import android.view.View;

import app.notice.NoticeManager;

public class InvoiceWebFragment extends WebPageFragment {

    @Override
    public void U0() {
        super.U0();


        NoticeManager noticeManager = new NoticeManager();
        noticeManager.fetchNotices(r(), new NoticeManager.NoticeCallback() {
            @Override
            public void onComplete() {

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
