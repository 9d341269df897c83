package veldedex.seven.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.ab;

import veldedex.seven.R;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.data.AppStorage;
import veldedex.seven.utils.LogUtils;

/**
 * Posts a notification when an alarm with action "SEVEN_ALARM_MANAGER_ACTION" fires, then removes
 * that alarm from storage.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private String logTag = AlarmReceiver.class.getSimpleName();

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.debug(logTag, "AlarmReceiver onReceive");

        if (action.equals("SEVEN_ALARM_MANAGER_ACTION")) {
            // The request code serves as both the PendingIntent request code and the notification
            // id, so each alarm gets its own notification. It is -1 when the extra is absent.
            int requestCode = intent.getIntExtra(Intent.EXTRA_UID, -1);

            Intent mainIntent = new Intent(context, MainActivity.class);

            final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, mainIntent, PendingIntent.FLAG_ONE_SHOT);

            final ab.c notificationBuilder = new ab.c(context)
                    .a(true)
                    .a(pendingIntent)
                    .b(text)
                    .a((CharSequence) context.getString(R.string.app_name))
                    .a(R.drawable.logo_statusbar)
                    .a(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .c(text);

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify("NOTIFICATION_TAG_NOTE", requestCode, notificationBuilder.a());

            // Removed only after posting, so storage no longer lists an alarm that has already
            // fired.
            AppStorage.removeAlarm(requestCode);
        }
    }
}
