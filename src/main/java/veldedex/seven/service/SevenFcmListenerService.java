/*
 * Receives Firebase messages and turns data-only messages into notifications. A tap opens
 * MainActivity with the message's function ID, link and text as extras. onMessageReceived does
 * nothing until an FCM_TOKEN preference exists, skips messages that carry a notification part, and
 * reads the message, fun, img and url keys. When img starts with "http", Glide loads the image and
 * the notification is posted from the load callback; otherwise a text notification is posted at
 * once. onNewToken queues MyRefreshTokenJob to register the new token.
 */
package veldedex.seven.service;

import app.core2.AppLog;
import app.store.StoreRepository;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import veldedex.seven.R;
import veldedex.seven.activity.MainActivity;

import java.util.Map;

public class SevenFcmListenerService extends FirebaseMessagingService {

    private String TAG = SevenFcmListenerService.class.getSimpleName();

    /**
     * The notification is posted from the callback that receives the bitmap. If the image
     * fails to load, a text notification is posted instead.
     */
    private void loadImageAndNotify(final String title, final String alertMsg, final String funId, final String url, String imgURL) {

        final Bitmap[] image = {null};
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(imgURL)
                .into(new CustomTarget<Bitmap>() {

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {

                        showNotification(title, alertMsg, funId, url, null);

                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                        image[0] = resource;
                        showNotification(title, alertMsg, funId, url, resource);

                    }
                });
    }

    private void showNotification(String title, String alertMsg, String funId, String url, Bitmap image) {
        Intent intent = new Intent(this, MainActivity.class);
        try {

            getString(R.string.app_title);
            String channelId = getString(R.string.default_notification_channel_id);

            // MainActivity reads these extras. The alert text is passed as the title extra.
            intent.putExtra("com.seven.gcm", 999);
            intent.putExtra("gcm_function_id", funId);
            intent.putExtra("gcm_hyper_link", url);
            intent.putExtra("gcm_title", alertMsg);

            AppLog.logVerbose(TAG, "onMessageReceived() funId = " + funId + " ,url = " + url + " ,alertMsg = " + alertMsg);

            // requestCode 要每一次都不一樣才會更新 intent 的 extras，同一值也作為通知 ID。
            int requestCode = (int) System.currentTimeMillis();

            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // build
            Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
            // The app logo is the default large icon. With an image, the image replaces it in the
            // collapsed view, and the logo returns in the expanded big-picture view.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(largeIconBitmap)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setContentText(alertMsg)
                    .setContentTitle(getString(R.string.app_title))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setTicker(alertMsg);
            if (image != null) {
                builder.setLargeIcon(image);
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(image);
                bigPictureStyle.bigLargeIcon(largeIconBitmap);
                builder.setStyle(bigPictureStyle);
            } else {
                // Without an image, the big-text style shows the full alert text when expanded
                // instead of a single truncated line.
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(alertMsg);
                bigTextStyle.setBigContentTitle(getString(R.string.app_title));
                builder.setStyle(bigTextStyle);
            }

            // 建立通知項目
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // If the manager is unavailable, nothing is shown and no error is logged.
            if (notificationManager != null) {
                notificationManager.notify(requestCode, builder.build());
            }

        } catch (Exception e) {
            // Any failure while building or posting is logged, and the message produces no
            // notification.
            e.printStackTrace();
            AppLog.logDebug(TAG, e.getMessage());

        }

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Until an FCM_TOKEN preference exists, no message of any kind produces a notification.
        if (!StoreRepository.getPrefs().contains("FCM_TOKEN")) {

            return;

        } else if (message.getNotification() != null) {
            // 通知類訊息不在此處理

        } else {
            // 處理 data payload
            String messageText = "";
            String fun = "";
            String link = "";
            String source = "";

            // Keys other than message, fun, img and url are ignored. A missing key leaves its
            // empty string, so a payload with no "message" shows an empty text.
            for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                AppLog.logVerbose(TAG,  "key, " + key + " value " + value);
                if (key.equals("message")) {
                    messageText = value;
                } if (key.equals("fun")) {
                    fun = value;
                } if (key.equals("img")) {
                    source = value;
                } if (key.equals("url")) {
                    link = value;
                }
            }

            // indexOf == 0 means the value starts with "http", which also covers "https" URLs. An
            // empty or relative value leads to the text-only notification.
            if (source.indexOf("http") == 0) {
                loadImageAndNotify("訊息", messageText, fun, link, source);
            } else {
                showNotification( "訊息", messageText, fun, link, null);
            }

        }

    }

    /**
     * 取得新 token 時向 server 重新註冊推播通知 token
     */
    @Override
    public void onNewToken(String token) {

        super.onNewToken(token);
        // No token is passed along. The job fetches the current token from FirebaseMessaging
        // itself and compares it with the stored one.
        MyRefreshTokenJob.enqueueWork(this, new Intent());

    }
    
}
