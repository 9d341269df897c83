/*
 * Hosts the screens shown before login, starting with WelcomeFragment in one container and
 * swapping in RegisterFragment, ForgotPasswordFragment or EntryFragment as the fragments call back
 * through the listener interfaces. On creation it asks ServiceApi in the background whether an app
 * update exists, and stores the update text and URL in preferences before showing a message
 * lightbox. Login requests go through a LoginGate. When it reports an authorized UserSession,
 * gateTask logs in, queries and updates the member over ServiceApi, saves the session in
 * SessionStore and opens MainActivity. A member id returned through onActivityResult is checked by
 * MemberCheckTask instead. The busy flag keeps user actions from overlapping, paused and loginDone
 * hold back navigation while the activity is not in the foreground, and onStop cancels the tasks
 * and pending requests.
 */
package veldedex.seven.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.common.e;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.DatePickerLightboxActivity;
import veldedex.seven.activity.lightbox.ListLightboxActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.activity.lightbox.WebLightboxActivity;
import veldedex.seven.common.response.ApiResult;
import veldedex.seven.common.response.AuthManager;
import veldedex.seven.common.response.AppUpdateResponse;
import veldedex.seven.common.response.LoginResponse;
import veldedex.seven.common.response.member.MemberInfo;
import veldedex.seven.common.ServiceApi;
import veldedex.seven.model.UserSession;
import veldedex.seven.storage.AppStorage;
import veldedex.seven.storage.SessionStore;
import veldedex.seven.fragment.EntryFragment;
import veldedex.seven.fragment.LoginFragmentHost;
import veldedex.seven.fragment.WelcomeFragment;
import veldedex.seven.fragment.RegisterFragment;
import veldedex.seven.fragment.ForgotPasswordFragment;
import veldedex.seven.service.MyRefreshTokenJob;
import veldedex.seven.utils.CryptoUtils;
import veldedex.seven.utils.LoginGate;
import veldedex.seven.utils.NetworkUtils;
import veldedex.seven.utils.LogUtils;

/**
 * Each listener callback from the hosted fragments lands here. The callbacks that start network
 * work check connectivity first and show the message lightbox with code 101 when offline.
 */
public class WelcomeActivity
    extends AppCompatActivity
    implements LoginFragmentHost.Listener,
               WelcomeFragment.Listener,
               RegisterFragment.Listener {

    private static String TAG = WelcomeActivity.class.getSimpleName();

    /**
     * The update check started in onCreate. It is kept in a field so that a later onCreate run or
     * onStop can cancel it while it is pending or running.
     */
    private AsyncTask<Void, Void, AppUpdateResponse> updateTask;
    /**
     * Created anew for each authorization in the LoginGate callback. A newer authorization cancels
     * an older task that is still pending or running, and so does onStop.
     */
    private AsyncTask<Void, Void, ApiResult> gateTask;
    private AsyncTask<Void, Void, ApiResult> checkTask;

    /**
     * Set when a user action starts work (login, skip, a lightbox) and cleared when that work ends
     * or the activity resumes. Handlers check it so that repeated taps start nothing twice.
     */
    private boolean busy;
    private ServiceApi webService;
    private LoginGate loginHelper;
    /**
     * Set in onPause and cleared in onResume. Task callbacks read it to avoid fragment changes and
     * navigation while the activity is not in the foreground.
     */
    private boolean paused;
    /**
     * Main-thread handler for the delayed fragment-manager call made in onResume. onPause removes
     * everything posted to it.
     */
    private Handler handler;
    /**
     * Set by finishLogin when a login succeeds while paused. onResume resets it before navigating,
     * so a later resume does not open MainActivity a second time.
     */
    private boolean loginDone;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 999 with RESULT_OK carries a member id in the "mid" extra, which
        // MemberCheckTask validates off the main thread. Every other result goes to the LoginGate.
        // Request code 100, the value the update check passes to
        // MessageLightboxActivity.showForResult, also closes this activity.
        if ((requestCode == 999) && (resultCode == RESULT_OK)) {
            String memberId = data.getStringExtra("mid");
            new MemberCheckTask().execute(memberId);
        } else {
            loginHelper.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 100) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // ignore the back key while busy
        if (!busy) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        paused = true;
        // Removing every callback drops the delayed call posted in onResume, so that call cannot
        // run after the activity leaves the foreground.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing busy here is what re-enables input after the policy, list and date-picker
        // lightboxes, because those flows set busy and never clear it themselves.
        busy = false;
        paused = false;
        // A login that succeeded while paused is completed here with MainActivity,
        // EXTRA_FIRST_TIME, the success toast and finish. The return skips the EntryFragment check
        // below.
        if (loginDone) {
            loginDone = false;
            startActivity(new Intent(this, MainActivity.class).putExtra("EXTRA_FIRST_TIME", true));
            overridePendingTransition(R.anim.fragment_enter_transition, R.anim.fragment_exit_transition);
            Toast.makeText(this, getString(R.string.login_success), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Fragment visibleFragment = getSupportFragmentManager().findFragmentById(R.id.activity_welcome_container);
        // When EntryFragment fills the container on resume, the fragment manager's c() is called
        // 600 ms later through the handler. An onPause inside that window cancels the call.
        if (visibleFragment instanceof EntryFragment) {
            handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().c();
                    }
                }, 600);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // The handler must exist before onPause or onResume run, because both use it without a
        // null check.
        handler = new Handler();
        // One ServiceApi instance serves the update check, both login tasks and the member check.
        // onStop cancels any request it still has running.
        webService = new ServiceApi("01");

        // The welcome fragment is added only on a fresh start, because after recreation the
        // fragment manager restores the container's fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.activity_welcome_container, new WelcomeFragment())
                .c();
        }

        // The LoginGate must exist before onStop and onActivityResult run, because both call it
        // without a null check.
        initLoginHelper();

        // check for app update
        if (!NetworkUtils.isConnected()) {
            // Offline, the update check is skipped entirely and only the message lightbox with
            // code 101 appears.
            MessageLightboxActivity.show(WelcomeActivity.this, 101);
        } else {
            // An earlier update task that is still pending or running is cancelled before the
            // field is replaced. Both cases fall through to the same cancel, and the empty default
            // lets finished tasks pass untouched.
            if (updateTask != null) {
                switch (updateTask.getStatus()) {
                case PENDING:
                case RUNNING:
                    updateTask.cancel(true);
                default:
                }
            }
            try {
                updateTask = new AsyncTask<Void, Void, AppUpdateResponse>() {
                    // versionName is read while the anonymous task is being constructed. A
                    // NameNotFoundException therefore aborts before execute and is caught below,
                    // and no update check runs.
                    String currentVersion = getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName;

                    @Override
                    protected AppUpdateResponse doInBackground(Void... params) {
                        // Runs on the background thread. The installed version is sent to the
                        // service and the response is returned unchanged to onPostExecute.
                        return checkUpdate(params);
                    }

                    @Override
                    protected void onPostExecute(AppUpdateResponse result) {
                        // onPostExecute runs on the main thread, so handleUpdate may save
                        // preferences and start the lightbox activity.
                        handleUpdate(result);
                    }

                    protected AppUpdateResponse checkUpdate(Void... params) {
                        AppUpdateResponse result = webService.checkAppUpdate(currentVersion);
                        return result;
                    }

                    protected void handleUpdate(AppUpdateResponse result) {
                        try {
                            // The prompt appears only for a successful response with non-empty
                            // update text. UPDATE_URL and APP_UPDATE_TEXT are written to
                            // preferences before the lightbox starts. Empty text stores nothing
                            // and shows nothing.
                            if (result.isSuccess()) {
                                if (!result.getUpdateText().isEmpty()) {
                                    String updateUrl = result.getUpdateUrl();
                                    SharedPreferences.Editor editor = AppStorage.getPreferences().edit();
                                    editor.putString("UPDATE_URL", updateUrl);
                                    editor.putString("APP_UPDATE_TEXT", result.getUpdateText());
                                    editor.apply();
                                    MessageLightboxActivity.showForResult(WelcomeActivity.this,
                                                               100,
                                                               100);
                                }
                            } else {
                                LogUtils.debug(TAG, "WebService error: " + result.getErrorMessage());
                            }
                        } catch (NumberFormatException ex1) {
                            ex1.printStackTrace();
                        }
                    }
                };
                updateTask.execute();
            } catch (PackageManager.NameNotFoundException ex1) {
                ex1.printStackTrace();
            }	
        }
    }

    @Override
    protected void onStop() {
        // Each task still pending or running is cancelled, so its onPostExecute will not run after
        // the stop. gateTask's onCancelled still runs, but because paused is already true it only
        // clears busy.
        if (updateTask != null) {
            switch (updateTask.getStatus()) {
            case PENDING:
            case RUNNING:
                updateTask.cancel(true);
            default:
            }
        }
        if (gateTask != null) {
            switch (gateTask.getStatus()) {
            case PENDING:
            case RUNNING:
                gateTask.cancel(true);
            default:
            }
        }
        if (checkTask != null) {
            switch (checkTask.getStatus()) {
            case PENDING:
            case RUNNING:
                checkTask.cancel(true);
            default:
            }
        }
        // The LoginGate is released and ServiceApi's outstanding requests are cancelled, after the
        // tasks that use them have been cancelled.
        loginHelper.release();
        if (webService.hasRunningRequest()) {
            webService.cancelRequests();
        }
        super.onStop();
    }

    @Override
    public void onInfoSelected() {
    }

    @Override
    public void onRegisterSelected() {
        // The register and forgot-password screens replace the container on the back stack with
        // the welcome animations, so back returns to the welcome fragment. Neither screen sets
        // busy.
        if (NetworkUtils.isConnected()) {
            getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(R.anim.fragment_welcome_enter_transition,
                       R.anim.fragment_welcome_exit_transition,
                       R.anim.fragment_welcome_pop_enter_transition,
                       R.anim.fragment_welcome_pop_exit_transition)
                .replace(R.id.activity_welcome_container, new RegisterFragment())
                .c();
        } else {
            MessageLightboxActivity.show(WelcomeActivity.this, 101);
        }
    }

    @Override
    public void onForgotPasswordSelected() {
        if (NetworkUtils.isConnected()) {
            getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(R.anim.fragment_welcome_enter_transition,
                       R.anim.fragment_welcome_exit_transition,
                       R.anim.fragment_welcome_pop_enter_transition,
                       R.anim.fragment_welcome_pop_exit_transition)
                .replace(R.id.activity_welcome_container, new ForgotPasswordFragment())
                .c();
        } else {
            MessageLightboxActivity.show(WelcomeActivity.this, 101);
        }
    }

    @Override
    public void onLoginSubmitted(String memberId, long dob) {
        if (NetworkUtils.isConnected()) {
            // busy is set before the member id and date of birth go to LoginGate. It stays set
            // until gateTask finishes or is cancelled, or until onFailed or onResume clears it.
            if (!busy) {
                busy = true;
                loginHelper.login(memberId, dob);
            }
        } else {
            MessageLightboxActivity.show(WelcomeActivity.this, 101);
        }
    }

    @Override
    public void onLoginSelected() {
        // Same guard as onLoginSubmitted. Only the LoginGate entry point differs: startLogin here
        // and startAlternativeLogin below.
        if (NetworkUtils.isConnected()){
            if (!busy) {
                busy = true;
                loginHelper.startLogin();
            }
        } else {
            MessageLightboxActivity.show(WelcomeActivity.this, 101);
        }
    }

    @Override
    public void onAlternativeLoginSelected() {
        if (NetworkUtils.isConnected()) {
            if (!busy) {
                busy = true;
                loginHelper.startAlternativeLogin();
            }
        } else {
            MessageLightboxActivity.show(WelcomeActivity.this, 101);
        }
    }

  /**
   * Pushes EntryFragment onto the back stack over whatever is shown, using the popup animations.
   * The login failure paths look for EntryFragment in the container before calling c() on the
   * fragment manager.
   */
  private void showLoginFragment() {
    getSupportFragmentManager()
        .beginTransaction()
        .addToBackStack(null)
        .setCustomAnimations(R.anim.abc_popup_enter,
               R.anim.abc_popup_exit,
               R.anim.abc_popup_enter,
               R.anim.abc_popup_exit)
        .replace(R.id.activity_welcome_container, new EntryFragment())
        .c();
  }

    /**
     * Gets an object from e.a() and asks it for a result code for this context. A nonzero code is
     * passed to api.a(int) and the method returns false. Zero returns true.
     */
    private boolean isPlayServicesAvailable() {
        e api = e.a();
        int resultCode = api.a(this);
        if (resultCode != 0) {
            api.a(resultCode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sets FIRST_TIME to false in preferences before opening MainActivity with EXTRA_FIRST_TIME
     * and finishing. Unlike the login paths, it shows no toast.
     */
    private void goToMain() {
        AppStorage.getPreferences().edit().putBoolean("FIRST_TIME", false).apply();
        startActivity(new Intent(this, MainActivity.class).putExtra("EXTRA_FIRST_TIME", true));
        overridePendingTransition(R.anim.fragment_enter_transition, R.anim.fragment_exit_transition);
        finish();
    }



    @Override
    public void onSkipSelected() {
        if (NetworkUtils.isConnected()) {
            if (!busy) {
                busy = true;

                if (!NetworkUtils.isConnected()) {
                    MessageLightboxActivity.show(WelcomeActivity.this, 101);
                    return;
                }

                // EntryFragment is pushed before navigation starts. The refresh-token job is
                // queued only when isPlayServicesAvailable returns true, and goToMain runs in both
                // cases.
                showLoginFragment();

                // start services
                if (!isPlayServicesAvailable()) {
                    goToMain();
                    return;
                }

                MyRefreshTokenJob.enqueueWork(this, new Intent());
                goToMain();
            }
        } else {
            MessageLightboxActivity.show(WelcomeActivity.this, 101);
        }
    }

    @Override
    public void onServicePolicySelected() {
        // Opens the service policy page in WebLightboxActivity. busy stays set until onResume
        // clears it when the lightbox closes.
        if (!busy) {
            busy = true;
            WebLightboxActivity.start(this,
                                  getString(R.string.lightbox_service_policy_title),
                                  "https://app.example/Service/link/servicepolicy.htm");
        }
    }

    @Override
    public void onListRequested(Fragment callerFragment, int requestCode) {
        if (!busy) {
            busy = true;
            // The result is delivered to callerFragment with the caller's requestCode. busy is
            // cleared by onResume after the lightbox closes, not by any result handling here.
            ListLightboxActivity.startForResult(callerFragment, 200, requestCode);
        }
    }

    @Override
    public void onDatePickerRequested(Fragment callerFragment, int requestCode, long initialDate) {
        if (!busy) {
            busy = true;
            // Works the same way as onListRequested, and also passes initialDate on to the picker.
            DatePickerLightboxActivity.startForResult(callerFragment, 300, requestCode, initialDate);
        }
    }

    /**
     * Creates the LoginGate and installs its callback. onAuthorized runs the server-side login
     * chain in gateTask, and onFailed resets the screen and busy.
     */
    private void initLoginHelper() {
        loginHelper = new LoginGate(this);
        loginHelper.setCallback(new LoginGate.Callback() {
                @Override
                public void onAuthorized(UserSession session) {
                    // A previous gate task that is still pending or running is cancelled, so only
                    // the latest authorization can finish.
                    if (gateTask != null) {
                        switch (gateTask.getStatus()) {
                        case PENDING:
                        case RUNNING:
                            gateTask.cancel(true);
                        default:
                        }
                    }
                    gateTask = new AsyncTask<Void, Void, ApiResult>() {
                            // newSession and memberId are written in login on the background
                            // thread and read in finishLogin on the main thread, where AsyncTask
                            // makes the background writes visible.
                            private UserSession newSession;
                            private String memberId;

                            @Override
                            protected ApiResult doInBackground(Void... params) {
                                return login(params);
                            }

                            @Override
                            protected void onPostExecute(ApiResult result) {
                                finishLogin(result);
                            }

                            protected ApiResult login(Void... params) {
                                // An isCancelled check follows each network step, so a cancel from
                                // onStop or a newer authorization stops the chain between calls.
                                // Every null return leaves the task cancelled, so onCancelled runs
                                // instead of finishLogin.
                                if (isCancelled()) {
                                    return null;
                                }
                                ApiResult result = null;

                                LogUtils.debug(TAG, "gate01");
                                // The key comes from a string resource. Id number, phone and email
                                // are sent encrypted with it, the username as plain text, and the
                                // birthday as yyyy/MM/dd.
                                String code = getString(R.string.aes_encryption_key);
                                String idT = CryptoUtils.encrypt(session.getIdNumber(), code);
                                String username = session.getUsername();
                                // Long.MIN_VALUE marks a session with no birthday, which is sent
                                // as null.
                                String datestr = session.getBirthday() != Long.MIN_VALUE ? session.formatBirthday("yyyy/MM/dd") : null;
                                String phone = CryptoUtils.encrypt(session.getPhone(), code);
                                String email = CryptoUtils.encrypt(session.getEmail(), code);
                                LoginResponse loginResult = webService.login(session.getUid(), idT, username, datestr, phone, email);

                                if (loginResult.isSuccess()) {
                                    LogUtils.debug(TAG, "gate02");
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    try {
                                        // The member id from the login response is kept in the
                                        // field for finishLogin and is also used for the member
                                        // query.
                                        memberId = loginResult.getMemberId();

                                        AuthManager authResult = webService.queryMember(session.getUid(), memberId);
                                        if (authResult.isSuccess()) {
                                            LogUtils.debug(TAG, "gate03");
                                            if (isCancelled()) {
                                                return null;
                                            }
                                            // update session
                                            String idT_new = authResult.getIdNumber() != null
                                                && !authResult.getIdNumber().isEmpty()
                                                ? authResult.getIdNumber() : null;
                                            // A server value counts only when it is non-null and
                                            // non-empty, and phone and email are also trimmed
                                            // first. Null means the session's own value is used
                                            // below. Example: a server phone of "  " is blank
                                            // after trim, so phone_new is null and the session
                                            // phone is sent encrypted.
                                            String username_new = authResult.getUsername() != null
                                                && !authResult.getUsername().isEmpty()
                                                ? authResult.getUsername() : null;
                                            String datestr_new = authResult.getBirthday() != null
                                                ? authResult.formatBirthday("yyyy/MM/dd")
                                                : null;
                                            String phone_new = authResult.getPhone() != null
                                                && !authResult.getPhone().trim().isEmpty()
                                                ? authResult.getPhone() : null;
                                            String email_new = authResult.getEmail() != null
                                                && !authResult.getEmail().trim().isEmpty()
                                                ? authResult.getEmail() : null;

                                            // For each field the server value is sent as returned.
                                            // Otherwise the session value is sent, encrypted for
                                            // id, phone and email, or null when the session lacks
                                            // it.
                                            result = webService.updateMember(session.getUid(),
                                                                   memberId,
                                                                   idT_new != null ? idT_new : session.getIdNumber() != null ? CryptoUtils.encrypt(session.getIdNumber(), code) : null,
                                                                   username_new != null ? username_new : session.getUsername() != null ? session.getUsername() : null,
                                                                   datestr_new != null ? datestr_new : session.getBirthday() != Long.MIN_VALUE ? session.formatBirthday("yyyy/MM/dd") : null,
                                                                   phone_new != null ? phone_new : session.getPhone() != null ? CryptoUtils.encrypt(session.getPhone(), code) : null,
                                                                   email_new != null ? email_new : session.getEmail() != null ? CryptoUtils.encrypt(session.getEmail(), code) : null);

                                            if (result.isSuccess()) {
                                                LogUtils.debug(TAG, "gate04");
                                                if (isCancelled()) {
                                                    return null;
                                                }
                                                // build a new user session
                                                this.newSession = UserSession.create(
                                                                                idT_new != null ? CryptoUtils.decrypt(idT_new, code) : session.getIdNumber(),
                                                                                username_new != null ? username_new : session.getUsername(),
                                                                                email_new != null ? CryptoUtils.decrypt(email_new, code) : session.getEmail(),
                                                                                datestr_new != null ? authResult.getBirthday().getTime() : session.getBirthday(),
                                                                                phone_new != null ? CryptoUtils.decrypt(phone_new, code) : session.getPhone(),
                                                                                session.getUid()
                                                                                );
                                                // getStoredId is read before setMemberId writes the
                                                // new member id.
                                                SessionStore.setPreviousId(SessionStore.getStoredId());
                                                SessionStore.setMemberId(memberId);
                                                // The refresh-token job is queued from the
                                                // background thread, and only after the member
                                                // update has succeeded.
                                                MyRefreshTokenJob.enqueueWork(WelcomeActivity.this, new Intent());
                                                return result;
                                            } else {
                                                reportError(result);
                                                return null;
                                            }
                                        } else {
                                            reportError(authResult);
                                            return null;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        cancel(true);
                                        return null;
                                    }
                                } else {
                                    reportError(loginResult);
                                    return null;
                                }
                            }

                            // Logs the service's error message and cancels this task, which sends
                            // completion to onCancelled instead of finishLogin.
                            private void reportError(ApiResult result) {
                                LogUtils.debug(TAG, "WebService error: " + result.getErrorMessage());
                                cancel(true); 
                            }

                            @Override
                            protected void onPreExecute() {
                                // Runs on the main thread before login starts. Online,
                                // EntryFragment is pushed. Offline, the lightbox is shown and the
                                // task is cancelled, so onCancelled runs instead of finishLogin.
                                if (NetworkUtils.isConnected()) {
                                  showLoginFragment();
                                } else {
                                    MessageLightboxActivity.show(WelcomeActivity.this, 101);
                                    // Cancel the task
                                    cancel(true);
                                }
                            }

                            protected void finishLogin(ApiResult result) {
                                // While paused, no activity is started and no toast is shown; a
                                // successful login opens MainActivity on the next onResume. busy
                                // is still cleared below so the next tap works.
                                if (result.isSuccess()) {
                                    // store session data
                                    SessionStore.saveSession(newSession, memberId, "nec_session_id");
                                }
                                // In the foreground, success opens MainActivity with the success
                                // toast and finishes. Failure logs the service message, calls c()
                                // on the fragment manager only when EntryFragment fills the
                                // container, and shows the failure toast.
                                if (!paused) {
                                    if (result.isSuccess()) {
                                        startActivity(new Intent(WelcomeActivity.this, MainActivity.class).putExtra("EXTRA_FIRST_TIME", true));
                                        overridePendingTransition(R.anim.fragment_enter_transition, R.anim.fragment_exit_transition);
                                        Toast.makeText(WelcomeActivity.this, getString(R.string.login_success), Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        LogUtils.debug(TAG, "WebService error: " + result.getErrorMessage());
                                        Fragment visibleFragment = getSupportFragmentManager().findFragmentById(R.id.activity_welcome_container);
                                        if (visibleFragment instanceof EntryFragment) {
                                          getSupportFragmentManager().c();
                                        }
                                        Toast.makeText(WelcomeActivity.this, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                                    }
                                } else if (result.isSuccess()) {
                                    loginDone = true;
                                }
                                busy = false;
                            }

                            @Override
                            protected void onCancelled() {
                                // Reached for every failed or aborted login. While paused it
                                // changes nothing on screen, but busy is cleared in every case.
                                if (!paused) {
                                    Fragment visibleFragment = getSupportFragmentManager().findFragmentById(R.id.activity_welcome_container);
                                    if (visibleFragment instanceof EntryFragment) {
                                      getSupportFragmentManager().c();
                                    }
                                    Toast.makeText(WelcomeActivity.this, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                                }
                                busy = false;
                            }
                        };
                    gateTask.execute();
                }

                @Override
                public void onFailed() {
                    // Unlike the task paths, this calls c() without checking which fragment is
                    // shown, then shows the failure toast and clears busy.
                    getSupportFragmentManager().c();
                    Toast.makeText(WelcomeActivity.this, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                    busy = false;
                }
            });
    }

    /**
     * Checks a member id from the request-999 result on a background thread. On status "S" it
     * queues the refresh-token job and stores the returned token. Codes 0 and 1 carry the outcome
     * to the main thread.
     */
    private class MemberCheckTask extends AsyncTask<String, Void, Integer> {
        private String memberId;
        private MemberInfo result;

        @Override
        protected Integer doInBackground(String... params) {
            return validateMember(params);
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            handleResult(resultCode);
        }

        protected Integer validateMember(String... params) {
            // The id is kept in a field because handleResult needs it for saveMember after the
            // background step ends.
            memberId = params[0];
            // get data from the web service
            result = webService.checkMember(params[0]);
            // A null response, or any status other than "S", gives code 1.
            if (result != null && result.getStatus().equals("S")) {
                MyRefreshTokenJob.enqueueWork(WelcomeActivity.this, new Intent());
                return 0;
            } else {
                return 1;
            }
        }

        protected void handleResult(Integer resultCode) {
            if (resultCode == 0) {
                // store session data
                String oldIdT = SessionStore.getIdNumber();
                String username = SessionStore.getUsername();
                String email = SessionStore.getEmail();
                // The id number, username and email already in SessionStore are read and written
                // back together with the new token and member id.
                SessionStore.saveMember(result.getToken(),
                                          memberId,
                                          oldIdT,
                                          username,
                                          email);
                // Unlike finishLogin, this navigation does not check paused. busy is not changed
                // anywhere in this task.
                startActivity(new Intent(WelcomeActivity.this, MainActivity.class).putExtra("EXTRA_FIRST_TIME", true));
                overridePendingTransition(R.anim.fragment_enter_transition, R.anim.fragment_exit_transition);
                Toast.makeText(WelcomeActivity.this, getString(R.string.login_success), Toast.LENGTH_SHORT).show();
                finish();
            } else if (resultCode == 1) {
                Fragment visibleFragment = getSupportFragmentManager().findFragmentById(R.id.activity_welcome_container);
                // On failure, c() is called only in the foreground with EntryFragment shown, but
                // the failure toast is shown in both cases.
                if (!paused && visibleFragment instanceof EntryFragment) {
                  getSupportFragmentManager().c();
                }
                Toast.makeText(WelcomeActivity.this, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
