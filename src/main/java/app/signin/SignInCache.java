/*
 * Gives process-wide shared access to sign-in data kept in one SharedPreferences file and rebuilds
 * the default Google sign-in account from it. getInstance lazily creates a single instance under a
 * static lock. getSignedInAccount first reads the default account name, then reads the JSON stored
 * under a key built from that name and parses it, with each read guarded by a per-instance lock.
 */
package app.signin;

import common.Preconditions;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInCache {
   private static final Lock LOCK = new ReentrantLock();
   private static SignInCache CACHE;
   private final Lock lock = new ReentrantLock();
   private final SharedPreferences prefs;

   public static SignInCache getInstance(Context context) {
      Preconditions.checkNotNull(context);
      LOCK.lock();

      SignInCache cache;
      try {
         if (CACHE == null) {
            // The application context is used so the cached instance keeps no reference to the
            // caller's own, possibly short-lived, context.
            CACHE = new SignInCache(context.getApplicationContext());
         }

         cache = CACHE;
      } finally {
         LOCK.unlock();
      }

      return cache;
   }

   SignInCache(Context context) {
      this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
   }

   public GoogleSignInAccount getSignedInAccount() {
      String account = this.getString("defaultGoogleSignInAccount");
      if (!TextUtils.isEmpty(account)) {
         // The key is the prefix, a colon, then the name, so a stored name "abc" gives
         // "googleSignInAccount:abc".
         String account1 = this.getString(joinKey("googleSignInAccount", account));
         if (account1 != null) {
            try {
               GoogleSignInAccount signInAccount = GoogleSignInAccount.S(account1);
               return signInAccount;
            } catch (JSONException e) {
               // stored value could not be parsed; treat as no account
            }
         }
      }

      // Null is returned when no default name is stored, its record is missing, or parsing throws
      // JSONException.
      return null;
   }

   private static final String joinKey(String prefix, String name) {
      return prefix + ":" + name;
   }

   /**
    * Returns null when the key is absent, since that is the default passed to getString.
    */
   protected final String getString(String key) {
      Lock lock = this.lock;
      lock.lock();

      String value;
      try {
         value = this.prefs.getString(key, null);
      } finally {
         lock.unlock();
      }

      return value;
   }
}
