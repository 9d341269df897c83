package app.alert;

import android.content.SharedPreferences;

import veldedex.seven.utils.GlobalApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EcashAlertPrefs {
   private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

   public static void markAlerted(int alertId) {
      String key;
      // Id 0 uses the bare key; any other id is appended, e.g. 5 gives "KEY_ECASH_ALERT5".
      // notAlertedToday must build the same key.
      if (alertId == 0) {
         key = "KEY_ECASH_ALERT";
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append("KEY_ECASH_ALERT");
         builder.append(alertId);
         key = builder.toString();
      }

      prefs().edit().putLong(key, (new Date()).getTime()).apply();
   }

   private static SharedPreferences prefs() {
      return GlobalApplication.getAppContext().getSharedPreferences("tw.net.pic.m.openpoint.uiux.infinity", 0);
   }

   // Returns true when the last recorded alert is not later than today's midnight.
   public static boolean notAlertedToday(int alertId) {
      String key;
      if (alertId == 0) {
         key = "KEY_ECASH_ALERT";
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append("KEY_ECASH_ALERT");
         builder.append(alertId);
         key = builder.toString();
      }

      // A missing key reads as 0, so an id that was never marked gives true.
      long lastAlert = prefs().getLong(key, 0L);
      Calendar calendar = Calendar.getInstance();
      // Local midnight today.
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      return lastAlert > calendar.getTime().getTime() ? false : true;
   }
}
