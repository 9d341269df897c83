/*
 * Shows a non-cancellable message while the system is under maintenance. The message comes from
 * the "msg" extra, or a default text when that extra is missing or empty. Confirming the dialog
 * calls finishAffinity, which closes this activity and the activities below it in the task. The
 * back button moves the app to the background instead of leaving this screen.
 */
package veldedex.seven.activity;

import app.core2.AppLog;
import app.store.MessageDialogs;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import veldedex.seven.R;

public class MaintainActivity extends AppCompatActivity {

    private static String TAG = MaintainActivity.class.getSimpleName();

    static String getTag() {

        return MaintainActivity.TAG;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maintain);

        String msg = getIntent().getStringExtra("msg");

        if (msg == null || msg.length() == 0) {

            msg = "系統維護中";

        }

        // setCanceled(false) keeps the dialog on screen until its listener runs finishAffinity.
        MessageDialogs.getMessageDialog()
                .setMessage(msg)
                .setListener(this::finishAffinity)
                .setCanceled(false)
                .show(getSupportFragmentManager());

        // 返回鍵改為將 App 移至背景
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            // Because this callback is enabled, back presses never finish the activity; they only
            // send the task to the background.
            @Override
            public void handleOnBackPressed() {
                AppLog.logDebug(getTag(), "onBackPressed");
                moveTaskToBack(true);
            }
        };

        // 接收返回事件
        getOnBackPressedDispatcher().addCallback(this, callback);

    }

}
