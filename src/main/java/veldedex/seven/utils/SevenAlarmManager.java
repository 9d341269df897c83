package veldedex.seven.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import veldedex.seven.R;
import veldedex.seven.model.My7Note;
import veldedex.seven.receiver.AlarmReceiver;
import veldedex.seven.service.DataUpdateService;

import java.util.Calendar;

public class SevenAlarmManager {

    public static void addReminder(My7Note my7Note) {
        Context context = GlobalApplication.getAppContext();
        String text = String.format(context.getString(R.string.fragment_my7_note_remind_me_notification_format), my7Note.getTitle());
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(Intent.EXTRA_UID, my7Note.getId());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The note id is the request code, so each note gets its own PendingIntent. FLAG_ONE_SHOT
        // lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, my7Note.getId(), intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the note time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, my7Note.getTime(), pendingIntent);
    }

    public static void deleteReminder(int id) {
        Context context = GlobalApplication.getAppContext();
        Intent intent = new Intent(context, AlarmReceiver.class);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same component and request code as in addReminder give a matching PendingIntent. Extras
        // are not part of the match, so the bare intent can cancel it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_ONE_SHOT);
        alarmManager.cancel(pendingIntent);
    }

    public static void setDataUpdateSchedule() {
        Context context = GlobalApplication.getAppContext();
        Intent intent = new Intent(context, DataUpdateService.class);
        // A fixed request code with FLAG_UPDATE_CURRENT means each call replaces the pending
        // update alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //set next data update time
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 30);
        Logger.i("Next data update time: " + calendar.getTime().toString());

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Plain RTC does not wake the device; a due alarm waits for the next wake.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }
}
