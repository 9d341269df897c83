// Stand-in for Firebase Cloud Messaging (needs Play services and Google's servers): the token is made once and kept in the app's SharedPreferences.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The task comes back already complete, with the token read on the caller's thread, unlike the
     * SDK's, which completes after a server reply.
     */
    public Task<String> getToken() {
        try {
            return Tasks.forResult(token());
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private static synchronized String token() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
