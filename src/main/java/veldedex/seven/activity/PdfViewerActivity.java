/*
 * Shows a PDF downloaded from the "PDF_URL" extra. A single-thread executor opens the URL stream,
 * and a main-thread handler passes the stream to PDFView and hides the progress bar 500 ms later.
 * The destroyed flag and pdfStream are shared with onDestroy under a lock on the activity. This
 * ensures a stream opened after destruction is closed at once, and one opened before it is closed
 * by onDestroy.
 */
package veldedex.seven.activity;

import base.ToolbarActivity;
import app.core2.AppLog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.github.barteksc.pdfviewer.PDFView;

import veldedex.seven.R;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PdfViewerActivity  extends ToolbarActivity {
    private static final String TAG = PdfViewerActivity.class.getSimpleName();
    private InputStream pdfStream;
    /**
     * Set only in onDestroy under the activity's lock. Both the worker and the main-thread
     * callback check it before using the stream.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        final PdfViewerActivity activity = this;

        findViewById(R.id.main_btn_left).setOnClickListener(v -> activity.finish());

        PDFView pdfView = findViewById(R.id.pdfView);
        ProgressBar progressBar = findViewById(R.id.progressBar);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                String pdfUrl = getIntent().getStringExtra("PDF_URL");
                InputStream stream = new URL(pdfUrl).openStream();
                // Locks the same object as onDestroy, so the check and the assignment cannot
                // interleave with destruction.
                synchronized (activity) {
                    if (destroyed) {
                        stream.close();
                        return;
                    }
                    pdfStream = stream;
                }

                handler.post(() -> {
                    // Checks again because the activity may have been destroyed after this
                    // callback was posted but before it ran.
                    if (destroyed) {
                        return;
                    }
                    pdfView.fromStream(pdfStream).load();
                    // This handler is created on the main thread, so the progress bar is hidden on
                    // that thread.
                    new Handler().postDelayed(() -> progressBar.setVisibility(View.GONE), 500);
                });
            } catch (Exception e) {
                // Errors such as a missing or unreachable URL are only logged, and the progress
                // bar stays visible.
                AppLog.logDebug(TAG, e.getMessage());
            }
        });
        // Shutting down lets the queued download finish, then the thread ends; no further tasks
        // are accepted.
        executor.shutdown();

        View mAdView = findViewById(R.id.layout_common_banner);
        setupStatusBar(mAdView, findViewById(R.id.toolbarView), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            destroyed = true;
            // A null stream means the download has not opened yet. Since destroyed is now set, the
            // worker will close the stream itself.
            if(pdfStream != null) {
                try {
                    pdfStream.close();
                } catch (Exception e) {
                    AppLog.logDebug(TAG,e.getMessage());
                }
            }
        }
    }
}
