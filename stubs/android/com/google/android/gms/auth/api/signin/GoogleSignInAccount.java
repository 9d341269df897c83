// Stand-in for Google sign-in's GoogleSignInAccount (a sign-in service): an account read back from the JSON that sign-in stored.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleSignInAccount {
    private final String id;
    private final String email;

    private GoogleSignInAccount(String id, String email) {
        this.id = id;
        this.email = email;
    }

    /** Reads the stored form; a string that is not JSON throws JSONException. */
    public static GoogleSignInAccount fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new GoogleSignInAccount(object.optString("id", null), object.optString("email", null));
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{" + id + ", " + email + "}";
    }
}
