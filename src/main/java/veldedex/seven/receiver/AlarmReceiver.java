/*
 * Turns an alarm broadcast into a reminder notification for one note. For
 * SEVEN_ALARM_MANAGER_ACTION it takes the note id from EXTRA_UID and the message from EXTRA_TEXT,
 * posts a notification whose tap opens MainActivity, and then deletes that note through
 * DataController. Other actions are ignored.
 */
package veldedex.seven.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import androidx.core.app.NotificationCompat;

import veldedex.seven.R;
import veldedex.seven.activity.MainActivity;
import app.core2.AppLog;
import veldedex.seven.controller.DataController;

public class AlarmReceiver extends BroadcastReceiver {
    private String logTag = AlarmReceiver.class.getSimpleName();

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.logDebug(logTag, "AlarmReceiver onReceive");

        if (action.equals("SEVEN_ALARM_MANAGER_ACTION")) {
            // Defaults to -1 when EXTRA_UID is absent. The same number serves as the PendingIntent
            // request code, the notification id under the tag NOTIFICATION_TAG_NOTE and the id
            // passed to deleteMy7NoteById, so reminders for different notes post separate
            // notifications instead of replacing each other.
            int requestCode = intent.getIntExtra(Intent.EXTRA_UID, -1);

            Intent mainIntent = new Intent(context, MainActivity.class);

            final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // FLAG_ONE_SHOT lets the tap intent be sent only once.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, mainIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setContentText(text)
                    .setContentTitle((CharSequence) context.getString(R.string.app_name))
                    .setSmallIcon(R.drawable.logo_statusbar)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setTicker(text);

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify("NOTIFICATION_TAG_NOTE", requestCode, notificationBuilder.build());

            DataController.deleteMy7NoteById(requestCode);
        }
    }
}
