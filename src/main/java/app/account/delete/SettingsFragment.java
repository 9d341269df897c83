/*
 * Builds the app settings screen: device and version details, switches for screen capture, push
 * notifications and biometric quick login, help links, and a member row showing the masked phone
 * number. onAttach takes the host as SettingsCallback, onViewCreated wires every view and starts
 * the member lookup, and onStart syncs the quick-login switch with SessionManager before unmuting
 * its listener. Turning quick login on runs BiometricAuth, whose results come back through
 * onSucceeded and onError. setBiometricChecked changes the switch without re-entering that flow.
 * Password, quick-login and reset actions are handed to the host callback.
 */
package app.account.delete;

import app.remote.BiometricQueryTask;
import app.remote.MemberInfoQuery;
import app.remote.MemberPhoneQuery;
import app.remote.TokenRegisterTask;

import app.webview.UrlWebFragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import app.core2.AnalyticsLogger;
import app.core2.BiometricAuth;
import app.core2.FragmentNavigator;
import app.store.MessageDialogs;
import app.store.SessionManager;
import app.store.StoreRepository;

import veldedex.seven.R;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.service.MyRefreshTokenJob;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;

/**
 * Host context must implement SettingsCallback. listenerEnabled starts false, so the fast-login
 * listener ignores changes until onStart turns it on.
 */
public class SettingsFragment extends Fragment implements BiometricAuth.AuthCallback, View.OnClickListener {

    /**
     * Filled once in onViewCreated with the device model, the OS name, the OS release and the
     * WebView version, in that order.
     */
    private TextView textView;
    private TextView textView2;
    private TextView textView3;
    private TextView textView4;
    private TextView mobileTextView;
    /**
     * Last phone number returned by refreshAccount; it stays null until that query succeeds, and
     * onClick passes it to onQuickLogin.
     */
    private String mobile;

    private SettingsCallback callback;
    /**
     * Created on each attach; onViewCreated registers this fragment as its callback only when
     * biometrics are not UNAVAILABLE.
     */
    private BiometricAuth biometricHelper;
    private SwitchCompat switchCompat;
    /**
     * Quick-login switch; it stays null when biometrics are UNAVAILABLE, which is why onStart and
     * setBiometricChecked check it.
     */
    private SwitchCompat switchCompat2;
    /**
     * Member row, hidden in onViewCreated when no mid or access token is stored.
     */
    private View rl_member;
    private boolean firstCreate;
    private boolean listenerEnabled;

    /**
     * Kept so setBiometricChecked can detach it and reattach it around programmatic changes.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public interface SettingsCallback {
        void onUsePassword();
        void onQuickLogin(String mid);
        void onQuickLoginReset();
    }

    public SettingsFragment() {
        this.firstCreate = true;
        this.listenerEnabled = false;
    }

    /**
     * Gives BiometricExitCallback package-level access to the host callback; it is null before
     * onAttach.
     */
    static SettingsCallback getCallback(SettingsFragment fragment) {
        return fragment.callback;
    }

    /**
     * 重新取得會員資料
     */
    private void refreshAccount() {
        // The phone lookup comes first; a non-empty number is stored, shown masked, and ends the
        // refresh.
        MemberPhoneQuery.create().queryMemberPhone(mobile -> {
            if (!TextUtils.isEmpty(mobile)) {
                this.mobile = mobile;
                this.mobileTextView.setText(AppUtils.maskMiddle(mobile));
                return;
            }

            // An empty phone falls back to a member info query. A response carrying an access
            // token stores it and restarts refreshAccount, so the phone query runs again with the
            // new token. A null response is ignored.
            MemberInfoQuery.create().queryMemberInfo(memberInfoResp -> {
                if (memberInfoResp != null) {
                    //成功
                    if (memberInfoResp.hasAccessToken()) {
                        SessionManager.saveAccessToken(memberInfoResp.getAccessToken());
                        //重新查詢會員手機
                        refreshAccount();
                        return;
                    }
                    //token過期,要立即登出
                    if(memberInfoResp.getErrorCode().equals("07") && getContext() != null){
                        MessageDialogs.getMessageDialog().setMessage("已在其他裝置登入或登入認證過期，請重新登入。(A27)")
                                .setListener(new BiometricExitCallback(this)).setCanceled(false)
                                .show(getParentFragmentManager());
                    }
                }
            });
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Muting before setChecked keeps the sync with stored state from launching authentication
        // or the disable dialog; onStart runs after onViewCreated, so this is where the listener
        // first goes live.
        this.listenerEnabled = false;
        if (this.switchCompat2 != null) {
            switchCompat2.setChecked(SessionManager.isBiometricEnabled());
        }
        this.listenerEnabled = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement SettingsCallback.
        this.callback = (SettingsCallback) context;
        biometricHelper = BiometricAuth.create(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment receives neither onCreateOptionsMenu nor
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A stored GUID picks the change-password menu; otherwise the password-login menu is used.
        if(SessionManager.hasGuid()){
            inflater.inflate(R.menu.menu_change_password, menu);
        }else {
            inflater.inflate(R.menu.setting_pwd, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item takes this same path, chosen again by whether a GUID is stored; 105 is
        // passed both as request code and as flag.
        if(SessionManager.hasGuid()){
            //修改密碼
            MessageLightboxActivity.startForResultWithFlag(getActivity(), 105, 105);
        }else {
            this.callback.onUsePassword();
        }
        return true;
    }

    @Override
    public void onError(int code, String errString) {
        // 7: 嘗試次數過多暫時鎖定
        if (code == 7) {
            MessageDialogs.show(getActivity(),
                    "因生物辨識嘗試次數過多，請稍後再試");
        }
        // 9: 生物辨識已永久鎖定
        if (code == 9) {
            MessageDialogs.show(getActivity(),
                    "您的生物辨識已遭停用，請先解鎖後再試");
        }
        // Every error, including codes other than 7 and 9, leaves the switch off without
        // triggering its listener.
        setBiometricChecked(false);
    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onSucceeded(BiometricPrompt.AuthenticationResult biometricPrompt) {
        // Local biometric success alone does not enable quick login: the server check decides, and
        // the switch is set to its answer.
        BiometricQueryTask.create().queryBiometric(isOk -> {
            setBiometricChecked(isOk);
            if (!isOk) {
                MessageDialogs.show(getActivity(), "快速登入啟用失敗，稍後可再於我的服務 > APP設定進行確認");
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Version label shown as name(code), for example 2.1.0(210).
        String format = String.format("%s(%s)",  AppUtils.getAppVersionName(),  AppUtils.getVersionCode( GlobalApplication.getAppContext()));
        ((TextView) view.findViewById(R.id.txt_version)).setText(format);
        this.textView = (TextView) view.findViewById(R.id.txt_model_value);
        this.textView2 = (TextView) view.findViewById(R.id.txt_os_value);
        this.textView3 = (TextView) view.findViewById(R.id.txt_os_version_value);
        this.textView4 = (TextView) view.findViewById(R.id.txt_ipaddress_value);
        this.rl_member = view.findViewById(R.id.rl_member);
        this.mobileTextView = (TextView) view.findViewById(R.id.txt_mobile_value);
        this.textView.setText(Build.MODEL);
        this.textView2.setText("Android");
        this.textView3.setText(Build.VERSION.RELEASE);
        this.textView4.setText(AppUtils.getWebViewVersion(getActivity()));
        this.switchCompat = (SwitchCompat) view.findViewById(R.id.switch_capture_screen);
        this.switchCompat.setChecked(SessionManager.isScreenShot());
        this.switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                // Acts only when the new state differs from SessionManager.isScreenShot;
                // setLocationEnabled then maps on to clearing the activity's secure flag and off
                // to setting it.
                if (SessionManager.isScreenShot() != z) {
                    if (z) {
                        SettingsFragment.this.setLocationEnabled(true);
                    } else {
                        SettingsFragment.this.setLocationEnabled(false);
                    }
                }
            }
        });
        final SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.switch_push);
        StoreRepository.getPrefs();
        switchCompat.setChecked(SessionManager.isAcceptNotification());
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                // The event is logged before the network check, so reverted attempts are counted
                // too.
                AnalyticsLogger.getInstance().logEvent("switch_service", new String[]{
                            "c_section_name",
                            "c_service_name",
                            "c_switch"},
                        new Object[]{"我的服務_APP設定", "通知提醒", (z == true ? "開啟" : "關閉")});
                // Without a network nothing is saved: the switch is toggled back and a message
                // lightbox is opened with flag 101.
                if (AppUtils.isNetworkConnected()) {
                    SessionManager.setAcceptNotification(z);
                    // Enabling marks the FCM token to be sent at login and queues a refresh job;
                    // disabling runs TokenRegisterTask, whose failure puts the switch back on.
                    if(z){
                        //註冊
                        SessionManager.setSendFcmTokenWhenLogin(true);
                        //重新註冊FCM TOKEN
                        MyRefreshTokenJob.enqueueWork(getContext(), new Intent());
                    }else{
                        //註銷
                        new TokenRegisterTask(new TokenRegisterTask.TaskCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailure() {
                                switchCompat.setChecked(true);
                            }
                        }).execute();
                    }
                }else {
                    compoundButton.toggle(); //恢復原狀
                    MessageLightboxActivity.startWithFlag(getActivity(), 101);
                }
            }
        });

        // Muted from here until onStart runs, so wiring up the switch below triggers nothing.
        this.listenerEnabled = false;
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_fast_login);
        // When UNAVAILABLE the row is hidden and no listener is wired, so switchCompat2 stays
        // null.
        if (BiometricAuth.checkAvailability() == BiometricAuth.AuthResult.UNAVAILABLE) {
            //實體介面不存在 --> 隱藏「快速登入」功能
            relativeLayout.setVisibility(View.GONE);
        } else {
            relativeLayout.setVisibility(View.VISIBLE);
            biometricHelper.setCallback(this);
            switchCompat2 = (SwitchCompat) view.findViewById(R.id.switch_fast_login);

            checkedChangeListener = (compoundButton, isBiometricOpen) -> {
                if (!listenerEnabled) {
                    return;
                }
                if (isBiometricOpen) {//開啟快速登入
                    // Enabling needs a stored GUID; without one the host is sent to password login
                    // and the switch is left as toggled.
                    if (SessionManager.hasGuid()) {
                        BiometricAuth.AuthResult availability = BiometricAuth.checkAvailability();
                        // SUCCESS starts the prompt, whose outcome arrives in onSucceeded, onError
                        // or onFailed.
                        if (availability == BiometricAuth.AuthResult.SUCCESS) {
                            biometricHelper.authenticate();
                        } else if (availability == BiometricAuth.AuthResult.NONE_ENROLLED) {
                            MessageDialogs.showWithOptions(
                                    MainActivity.getInstance(),
                                    "此裝置尚未登錄生物辨識\n是否前往裝置設定啟用生物辨識功能？",
                                    () -> {
                                        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                                    },
                                    () -> {
                                        setBiometricChecked(false);
                                    },
                                    false
                            );
                        } else {
                            // Any other availability result shows a message and turns the switch
                            // back off.
                            MessageDialogs.show(MainActivity.getInstance(), "此裝置不支援生物辨識功能，請使用帳號密碼登入");
                            setBiometricChecked(false);
                        }
                    } else {
                        callback.onUsePassword();
                    }
                } else {//關閉快速登入
                    // Turning off asks first. Confirming clears the enabled flag, the biometric id
                    // and the mid; cancelling re-checks the switch through setBiometricChecked, so
                    // this listener does not run again.
                    MessageDialogs.showWithOptions(MainActivity.getInstance(),
                            "確認要關閉快速登入？",
                            () -> {
                                SessionManager.setBiometricEnabled(false);
                                SessionManager.setBiometricId("");
                                SessionManager.setBiometricMid("");
                            },
                            () -> {
                                //取消時恢復開啟
                                setBiometricChecked(true);
                            },
                            false);

                }
            };

            switchCompat2.setOnCheckedChangeListener(checkedChangeListener);
        }


        view.findViewById(R.id.rl_privacy).setOnClickListener(this);
        view.findViewById(R.id.rl_faq).setOnClickListener(this);
        view.findViewById(R.id.rl_complain).setOnClickListener(this);
        view.findViewById(R.id.rl_logout).setOnClickListener(this);

        // The member row needs both a mid and an access token; with either one empty, the row is
        // hidden and no lookup runs.
        final String mid = SessionManager.getMid();
        final String accessTokne = SessionManager.getAccessToken();
        if (TextUtils.isEmpty(mid) || TextUtils.isEmpty(accessTokne)) {
            //尚未登為會員
            rl_member.setVisibility(View.GONE);
            return;
        }
        this.refreshAccount();
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rl_privacy) {
            // The privacy and FAQ rows open in-app web pages through FragmentNavigator.
            FragmentNavigator.getInstance().navigateTo(
                    UrlWebFragment.newInstance("https://app.example/service/link/servicepolicy.htm", true));
        } else if (id == R.id.rl_faq) {
            FragmentNavigator.getInstance().navigateTo(
                    UrlWebFragment.newInstance("https://app.example/service/link/faq.htm", true));
        } else  if (id == R.id.rl_complain) {
            // The complaint row builds a mailto intent with a fixed recipient and subject. It is
            // started only if resolveActivity finds an app, so on a device with no mail client the
            // tap does nothing.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            String[] strArr = new String[]{"support@app.example"};
            intent.putExtra(Intent.EXTRA_EMAIL, strArr);
            intent.putExtra(Intent.EXTRA_SUBJECT, "ShopApp 意見回饋");
            intent.setData(Uri.parse("mailto:"));
            if (intent.resolveActivity(MainActivity.getInstance().getPackageManager()) != null) {
                startActivity(intent);
            }
        } else  if (id == R.id.rl_logout) {
            // With a GUID, the host gets onQuickLogin with the last fetched phone, which is still
            // null if refreshAccount has not returned.
            if(SessionManager.hasGuid()){
                callback.onQuickLogin(mobile);
            }else {
                callback.onUsePassword();
            }
        }
    }

    /**
     * Called only from the capture switch: true clears the activity's secure flag through
     * GlobalApplication, and false sets it.
     */
    private void setLocationEnabled(boolean isEnable) {
        if (isEnable) {
            GlobalApplication.clearSecureFlag(getActivity());  //註冊
        } else {
            GlobalApplication.setSecureFlag(getActivity()); //注銷
        }
    }

    /**
     * Detaches the listener before changing the switch, so the quick-login flow does not start
     * again. It does nothing when the switch or the listener is absent, as when biometrics are
     * UNAVAILABLE.
     */
    private void setBiometricChecked(boolean isOpen) {
        if (switchCompat2 != null && checkedChangeListener != null) {
            switchCompat2.setOnCheckedChangeListener(null);
            switchCompat2.setChecked(isOpen);
            switchCompat2.setOnCheckedChangeListener(checkedChangeListener);
        }
    }
}
