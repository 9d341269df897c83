/*
 * Removes every entry from one named SharedPreferences file; apply() writes the change to disk
 * asynchronously.
 */
package app.alert;

import veldedex.seven.utils.GlobalApplication;

public class PromoPrefs {
   public static void clearPrefs() {
      GlobalApplication.getAppContext().getSharedPreferences("tw.net.pic.m.openpoint.uiux", 0).edit().clear().apply();
   }
}
