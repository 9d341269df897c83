/*
 * Turns each incoming push message into a status-bar notification that opens MainActivity, but
 * only when the app preferences already hold a "GCM_TOKEN" entry. The message, function id and
 * link fields are copied from the push bundle into extras on the MainActivity intent, which is
 * then wrapped in a PendingIntent and attached to the notification. Any exception in that path is
 * logged, and no notification is posted.
 */
package veldedex.seven.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.b.ah;

import veldedex.seven.R;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.data.AppPrefs;
import veldedex.seven.utils.Logger;

/**
 * GCM receiver that turns push messages into notifications opening MainActivity.
 */
public class SevenGcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
    /**
     * Log tag passed to every Logger call in this class.
     */
    private String tag = SevenGcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        // Returns before building the intent or notification, so pushes that arrive without a
        // stored token are silently dropped.
        if(!AppPrefs.prefs().contains("GCM_TOKEN")) return;//沒有token不處理推播
        Intent intent = new Intent(this, MainActivity.class);

        try {
            String gcmAlertMsg = bundle.getString("message");
            bundle.getString("badge");
            String gcmFunctionId = bundle.getString("fun");
            bundle.getString("cata");
            String gcmHyperLink = bundle.getString("url");

            // 給MainActivity處理用
            intent.putExtra("com.seven.gcm", 999);
            // Bundle.getString returns null for an absent key, so a missing field becomes a null
            // extra rather than an error.
            intent.putExtra("gcm_function_id", gcmFunctionId);
            intent.putExtra("gcm_hyper_link", gcmHyperLink);
            intent.putExtra("gcm_title", gcmAlertMsg);
            Logger.info(tag, "onMessageReceived() funId = " + gcmFunctionId + " ,url = " + gcmHyperLink + " ,alertMsg = " + gcmAlertMsg);

            // Create Notification
            int notificationId = (int) System.currentTimeMillis(); // unique id，可以讓多篇推播文顯示在通知列上
            // The time-based id is also the request code, so each message gets its own
            // PendingIntent. The cast keeps only the low 32 bits of the milliseconds and may be
            // negative; two messages within the same millisecond would share an id.
            PendingIntent pi = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon); // get Bitmap FROM Resource
            android.support.v4.b.ah.d notificationBuilder =
                    new android.support.v4.b.ah.d(this)
                            .a(R.drawable.logo_statusbar)
                            .a(bitmap)
                            .a(true)
                            .a(pi)
                            .b(gcmAlertMsg)
                            .a(getString(R.string.app_name))
                            .a(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .a(new ah.c_2().b(gcmAlertMsg))
                            .c(gcmAlertMsg);
            android.support.v4.b.ah.c_2 inboxStyle = new ah.c_2();
            inboxStyle.b(gcmAlertMsg);
            inboxStyle.a(getString(R.string.app_name));
            notificationBuilder.a(inboxStyle);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notificationBuilder.a());
        } catch (Exception e) {
            // The method returns normally after a failure, so the push is consumed without a
            // notification.
            e.printStackTrace();
            Logger.error(tag, e.getMessage());
        }
    }

}
