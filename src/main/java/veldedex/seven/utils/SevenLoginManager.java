/*
 * Runs sign-in for an Activity through Google+ or Facebook, or builds a user from gender and
 * birthday alone, and reports the outcome to one LoginCompleteListener. Google logins go through
 * GoogleApiClient callbacks; Facebook logins go through LoginManager and a Graph "me" request.
 * Both paths end in success or fail. The host Activity must forward onActivityResult and onStop,
 * because resolution screens and Facebook results come back there. busy is set at the start of
 * each login and cleared by whichever callback finishes it; fail leaves it alone, so each caller
 * of fail clears it.
 */
package veldedex.seven.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import app.core2.AppLog;
import veldedex.seven.controller.UserController;
import veldedex.seven.model.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class SevenLoginManager {
    private Activity context;
    private GoogleApiClient googleApiClient;
    private CallbackManager facebookCallbackManager;
    private LoginCompleteListener loginCompleteListener;
    /**
     * Set once a second permission request has been made, so a repeated email decline ends the
     * login instead of asking again.
     */
    private boolean reauthorized;
    private boolean busy;

    /**
     * Request code under which the Google resolution result returns to onActivityResult.
     */
    private static final int REQUEST_RESOLVE_GOOGLE_LOGIN_ERROR = 0;

    public SevenLoginManager(Activity context) {
        this.context = context;

        //Build GoogleApiClient with Google+ services.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        AppLog.logInfo(SevenLoginManager.class.getSimpleName(), "Google onConnected");

                        // A null profile, a failed birthday parse or any other exception ends in
                        // fail.
                        Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleApiClient);

                        if (currentPerson != null) {
                            try {
                                //Get birthday
                                long birthday = Long.MIN_VALUE;
                                // Long.MIN_VALUE stands for no birthday. The text is parsed as
                                // yyyy-MM-dd in the default time zone, so the value is local
                                // midnight of that day.
                                if (currentPerson.hasBirthday()) {
                                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(sdf.parse(currentPerson.getBirthday()));
                                    birthday = cal.getTimeInMillis();
                                }
                                // Gender comes as a number and is passed as its decimal text; the
                                // account name goes where the Facebook path passes the email.
                                success(User.filter(
                                        currentPerson.getDisplayName(),
                                        String.valueOf(currentPerson.getGender()),
                                        Plus.AccountApi.getAccountName(googleApiClient),
                                        birthday,
                                        null,
                                        "google"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                fail();
                            }
                        } else {
                            fail();
                        }

                        busy = false;
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        AppLog.logInfo(SevenLoginManager.class.getSimpleName(), "Google onConnectionSuspended");
                        fail();
                        busy = false;
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        AppLog.logInfo(SevenLoginManager.class.getSimpleName(), "Google onConnectionFailed");

                        try {
                            // Opens the resolution screen. busy stays true until its result
                            // reaches onActivityResult, which either reconnects or fails.
                            result.startResolutionForResult(context, REQUEST_RESOLVE_GOOGLE_LOGIN_ERROR);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                            fail();

                            busy = false;
                        }
                    }
                })
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .build();

        facebookCallbackManager = CallbackManager.Factory.create();
    }

    private void success(User user) {
        if (loginCompleteListener != null)
            loginCompleteListener.onSuccess(user);
    }

    /**
     * Always logs out of Facebook, even after a Google attempt, then notifies the listener and
     * drops any Google connection, so the next attempt starts fresh.
     */
    private void fail() {
        LoginManager.getInstance().logOut();
        if (loginCompleteListener != null)
            loginCompleteListener.onFail();
        if (googleApiClient.isConnected())
            googleApiClient.disconnect();
    }

    public void setLoginCompleteListener(LoginCompleteListener callback) {
        loginCompleteListener = callback;
    }

    /**
     * A resolution result is handled here: RESULT_OK retries the Google connection and anything
     * else counts as a cancel. Every other request code is passed to the Facebook callback
     * manager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_RESOLVE_GOOGLE_LOGIN_ERROR:
                    /** Resolve the issue this error caused */
                    googleApiClient.connect();
                    return;
            }
        } else {
            switch (requestCode) {
                case REQUEST_RESOLVE_GOOGLE_LOGIN_ERROR:
                    /** The user canceled an authentication dialog */
                    fail();
                    busy = false;
                    return;
            }
        }
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Drops an open Google connection so a later onGoogleLogin connects again.
     */
    public void onStop() {
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    public void onFacebookLogin() {
        busy = true;

        reauthorized = false;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // A saved token that already holds the email permission skips the login dialog and goes
        // straight to the Graph request.
        if (accessToken == null || !accessToken.getPermissions().contains("email")) {
            final LoginManager loginManager = LoginManager.getInstance();
            // The callback is registered on the shared LoginManager against this object's callback
            // manager, which only receives results through onActivityResult.
            loginManager.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AppLog.logInfo(SevenLoginManager.class.getSimpleName(), "Facebook onSuccess");

                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    // If email was declined, permissions are asked once more. A second decline
                    // ends in fail().
                    if (!accessToken.getPermissions().contains("email")) {
                        if (!reauthorized) {
                            loginManager.logInWithReadPermissions(context, new ArrayList<>(Arrays.asList("email", "user_birthday")));
                            reauthorized = true;
                        } else {
                            fail();
                            busy = false;
                        }
                    } else {
                        facebookGraphRequest(accessToken);
                    }
                }

                @Override
                public void onCancel() {
                    AppLog.logInfo(SevenLoginManager.class.getSimpleName(), "Facebook onCancel");

                    fail();
                    busy = false;
                }

                @Override
                public void onError(FacebookException exception) {
                    AppLog.logInfo(SevenLoginManager.class.getSimpleName(), "Facebook onError");
                    exception.printStackTrace();

                    fail();
                    busy = false;
                }
            });
            loginManager.logInWithReadPermissions(context, new ArrayList<>(Arrays.asList("email", "user_birthday")));
        } else {
            facebookGraphRequest(accessToken);
        }
    }

    /**
     * Asks the Graph API for the current user's name, email, gender and birthday and turns the
     * reply into a User.
     */
    private void facebookGraphRequest(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // Throwing here sends a reply without email into the catch block, so
                            // it ends in fail just like a parse error.
                            if (!object.has("email")) throw new UnsupportedOperationException("User deny email access");

                            //Set success
                            long birthday = Long.MIN_VALUE;
                            if (object.has("birthday")) {
                                // Facebook birthdays are read as MM/dd/yyyy; text in another
                                // layout throws ParseException and the whole login fails.
                                DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(sdf.parse(object.optString("birthday")));
                                birthday = cal.getTimeInMillis();
                            }

                            success(User.filter(
                                    object.optString("name"),
                                    object.optString("gender"),
                                    object.optString("email"),
                                    birthday,
                                    null,
                                    "facebook"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            fail();
                        } finally {
                            // Runs after either outcome, so busy is cleared once the reply has
                            // been handled.
                            busy = false;
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Only these fields are requested, and the callback reads exactly these keys with
        // optString, which gives empty text for a missing one.
        parameters.putString("fields", "birthday,email,gender,name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void onGoogleLogin() {
        busy = true;

        // A user already stored with account type google is reported again without contacting
        // Google.
        String type = UserController.getAccountType();
        if (type != null && type.equals("google")) {
            success(UserController.getUser());
            busy = false;
        } else {
            googleApiClient.connect();
        }
    }

    public void onOpenPointLogin() {
    }

    /**
     * True from the start of a login until its final callback, including while a Google resolution
     * screen is open.
     */
    public boolean isBusy() {
        return busy;
    }

    /**
     * Completes at once with no provider account: name and email are null and the type is "other".
     */
    public void onLogin(String gender, long birthday) {
        busy = true;

        success(User.filter(
                null,
                gender,
                null,
                birthday,
                null,
                "other"));
        busy = false;
    }

    /**
     * onFail covers cancels, errors and missing data alike.
     */
    public interface LoginCompleteListener {
        void onSuccess(User user);
        void onFail();
    }
}
