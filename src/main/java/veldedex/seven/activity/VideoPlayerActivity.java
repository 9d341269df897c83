/*
 * Plays one video full-screen in landscape from the AndroidVideoUrl extra and shows the time left.
 * Binding views sets the VideoView's listeners and URI, and onPrepared starts playback. onPrepared
 * also starts one ProgressTicker thread, which reads videoView, countdownText and the running flag
 * of this class. Losing window focus pauses at a saved position, regaining it seeks back and
 * resumes, and completion finishes the activity. onDestroy stops playback and clears running so
 * the ticker loop ends.
 */
package veldedex.seven.activity;

import app.core2.AppLog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import veldedex.seven.R;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener {

    private static String LOG_TAG = VideoPlayerActivity.class.getSimpleName();
    /**
     * Static, so it outlives any one instance; releaseResources sets it back to null.
     */
    public static Handler messageHandler = null;

    // Views
    VideoView videoView;
    ProgressBar progressBar;
    TextView timerLabel, countdownText;
    ImageView thumbnailView;
    Context context;

    String videoUrl;

    Activity activity;

    /**
     * Position in ms saved when the window loses focus and sought to on regain; 0 before the first
     * loss.
     */
    int savedPosition = 0;

    Thread progressThread;

    /**
     * Read by ProgressTicker's loop on its own thread; false stops the loop at its next condition
     * check.
     */
    boolean running = true;

    static String getTag() {
        return LOG_TAG;
    }

    private static void createMessageHandler() {
        // MessageHandlers are associated with the current Thread
        // So we have to create it on the UI thread  with the Looper loop.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every message falls through to default and is ignored.
                switch (msg.what) {
                    default:
                        break;
                }
            }
        };
    }

    private void releaseResources() {
        AppLog.logVerbose(LOG_TAG, "MyDestory");
        videoView.stopPlayback();
        if (messageHandler != null) {
            // Removes pending messages whose what is 0, then drops the static reference.
            messageHandler.removeMessages(0);
            messageHandler = null;
            AppLog.logVerbose(LOG_TAG, " deinit MsgHandler");
        }
        running = false;
    }

    private void bindViews() {
        thumbnailView = (ImageView) findViewById(R.id.video_thumbnail_image);
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadVideo();

            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar55);
        // Progress bar, timer label and countdown start hidden; showLoadingState shows the
        // progress bar, and onPrepared shows the countdown.
        progressBar.setVisibility(View.GONE);

        timerLabel = (TextView) findViewById(R.id.timer_label);
        timerLabel.setVisibility(View.GONE);

        countdownText = (TextView) findViewById(R.id.countdown_clock);
        countdownText.setVisibility(View.GONE);

        videoView = (VideoView) findViewById(R.id.surface_view);

        showLoadingState();
    }

    private void reloadVideo() {
        // Repeats the whole loading setup, including setting the video URI again.
        showLoadingState();
    }

    private void showLoadingState() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        thumbnailView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        setupVideoListeners();
    }

    private void setupVideoListeners() {
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AppLog.logVerbose(LOG_TAG, what);
                AppLog.logVerbose(LOG_TAG, extra);
                // Returning false means this listener does not claim the error, so VideoView's own
                // error handling still runs.
                return false;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer arg0) {
                AppLog.logVerbose(LOG_TAG, "onCompletion");

                // The result is RESULT_OK only if CountdownUpdater saw five seconds or fewer left,
                // otherwise the default RESULT_CANCELED.
                finish();
            }
        });

        videoView.requestFocus();
        videoView.setOnPreparedListener(this);

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start shows the progress bar and buffering end hides it; other info
                // codes only return false.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    AppLog.logVerbose(LOG_TAG, "MEDIA_INFO_BUFFERING_START");
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    AppLog.logVerbose(LOG_TAG, "MEDIA_INFO_BUFFERING_END");
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // Listeners are attached before the URI is set, so they are in place when loading begins.
        videoView.setVideoURI(Uri.parse(videoUrl));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null)
            videoUrl = bundle.getString("AndroidVideoUrl");

        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_video_player);

        // Created here on the UI thread, so the handler binds to the main looper.
        createMessageHandler();

        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.logDebug(LOG_TAG, "onPause");
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();

        AppLog.logVerbose(LOG_TAG, String.valueOf(videoWidth) + "x" + String.valueOf(videoHeight));
        AppLog.logVerbose(LOG_TAG, "onPrepared");

        progressBar.setVisibility(View.GONE);
        // Cleared and shown once playback can start; ProgressTicker then refreshes it every 500
        // ms.
        countdownText.setText("");
        countdownText.setVisibility(View.VISIBLE);

        videoView.start();
        // Read after start, in ms; the ticker counts down to this value and stops there.
        int totalDuration = videoView.getDuration();

        // The null check keeps a second onPrepared, e.g. after reloadVideo, from starting another
        // ticker thread.
        if(progressThread == null) {
            progressThread = new Thread(new ProgressTicker(this, totalDuration));
            progressThread.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logDebug(LOG_TAG, "onResume");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Gaining focus, including when the window first shows, seeks to savedPosition and starts;
        // losing it saves the position and pauses.
        if (hasFocus) {
            videoView.seekTo(savedPosition);
            videoView.start();
        } else {
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }

    }
}
