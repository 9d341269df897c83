/*
 * Schedules two kinds of background work. One-shot alarm broadcasts to AlarmReceiver carry My7
 * note reminders and are keyed by note id so each can be cancelled later. A single delayed data
 * update is run by WorkManager.
 */
package veldedex.seven.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.core2.AppLog;
import veldedex.seven.R;
import veldedex.seven.model.My7Note;
import veldedex.seven.receiver.AlarmReceiver;
import veldedex.seven.service.DataUpdateWorker;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class SevenAlarmManager {

    /**
     * The note's id serves as both the request code and an extra, which lets deleteReminder
     * rebuild the same PendingIntent from the id alone.
     */
    public static void addReminder(My7Note my7Note) {
        Context context = GlobalApplication.getAppContext();
        // The notification text is built now from the note title, so it is fixed once the alarm is
        // scheduled.
        String text = String.format(context.getString(R.string.fragment_my7_note_remind_me_notification_format), my7Note.getTitle());
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("SEVEN_ALARM_MANAGER_ACTION");
        intent.putExtra(Intent.EXTRA_UID, my7Note.getId());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, my7Note.getId(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // getTime is read as wall-clock milliseconds; RTC_WAKEUP wakes the device at that time,
        // though set() lets the system defer delivery on newer Android versions.
        alarmManager.set(AlarmManager.RTC_WAKEUP, my7Note.getTime(), pendingIntent);
    }

    /**
     * id must be the note id that was given to addReminder, otherwise the request codes differ and
     * nothing is cancelled.
     */
    public static void deleteReminder(int id) {
        Context context = GlobalApplication.getAppContext();
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("SEVEN_ALARM_MANAGER_ACTION");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same component, action and request code as in addReminder give a matching PendingIntent. Extras
        // are not part of the match, so the bare intent can cancel it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
    }

    public static void setDataUpdateSchedule() {
        Context context = GlobalApplication.getAppContext();
        // One unique work name with REPLACE means each call replaces the pending update instead
        // of adding another.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DataUpdateWorker.class).setInitialDelay(30, TimeUnit.MINUTES).build();

        //set next data update time
        Calendar calendar = Calendar.getInstance();
        // The calendar only feeds the log line; its 30 minutes must be kept equal to the request's
        // initial delay by hand.
        calendar.add(Calendar.MINUTE, 30);
        AppLog.logInfo(SevenAlarmManager.class.getSimpleName(), "Next data update time: " + calendar.getTime().toString());

        WorkManager.getInstance(context).enqueueUniqueWork("DATA_UPDATE_SCHEDULE", ExistingWorkPolicy.REPLACE, request);
    }
}
