/*
 * Debug screen whose buttons run developer actions against stored data and web services: copying
 * the stored push token, wiping and refetching beacon data, clearing update markers and queuing
 * the data update worker, showing the decrypted profile, opening the welcome screen and resetting
 * the beacon list update time. onCreate builds the web and beacon controllers and, when a session
 * id is stored, the NEC controller. onViewCreated sends eight buttons to the shared onClick, which
 * tells them apart by view id. Network work runs on AsyncTask background threads, and results come
 * back as toasts on the main thread. onStop cancels any web or NEC operation still running.
 */
package veldedex.seven.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;

import veldedex.seven.R;
import veldedex.seven.welcome.WelcomeActivity;
import veldedex.seven.common.BeaconWebController;
import veldedex.seven.common.WebController;
import veldedex.seven.common.model.ProfileResponse;
import veldedex.seven.common.model.beacon.BeaconBaseResponse;
import veldedex.seven.common.model.beacon.BeaconConfigResponse;
import veldedex.seven.common.model.beacon.BeaconListResponse;
import veldedex.seven.common.nec.NecController;
import veldedex.seven.common.nec.model.DeviceInfo;
import veldedex.seven.controller.BeaconDataController;
import veldedex.seven.controller.DataController;
import veldedex.seven.controller.UserController;
import veldedex.seven.service.BeaconUpdateServiceModel;
import veldedex.seven.service.DataUpdateWorker;
import veldedex.seven.utils.AwsAesCipher;
import veldedex.seven.utils.AnimationManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DebugFragment extends Fragment implements View.OnClickListener {

    private WebController webController;
    private NecController necController;
    private BeaconWebController beaconWebController;
    private BeaconUpdateServiceModel updateServiceModel;
    private GoogleApiClient googleApiClient;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same "01" argument is passed to BeaconWebController below.
        webController = new WebController("01");
        SharedPreferences preference = DataController.getPreference();
        // The NEC controller is only built when a session id is stored, so necController stays
        // null otherwise, and onStop checks for that before using it.
        if (preference.contains("NEC_SESSION_ID")) {
            String versionName = null;
            try {
                // If the package lookup fails, versionName stays null and the NecController is
                // still built with that null version.
                versionName = getContext().getPackageManager().
                        getPackageInfo(getContext().getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            necController = new NecController(preference.getString("NEC_SESSION_ID", ""),
                    new DeviceInfo(versionName, Build.DEVICE, Build.VERSION.RELEASE));
        }
        beaconWebController = new BeaconWebController("01");
        // updateServiceModel takes the beacon controller, so this line must run after
        // beaconWebController is assigned.
        updateServiceModel = new BeaconUpdateServiceModel(getActivity(), beaconWebController);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_debug, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Listeners can only be attached once the layout exists, so this runs after onCreateView
        // has inflated it.
        view.findViewById(R.id.btn_test).setOnClickListener(this);
        view.findViewById(R.id.btn_test_copy_gcm_token).setOnClickListener(this);
        view.findViewById(R.id.btn_test_scan_area).setOnClickListener(this);
        view.findViewById(R.id.btn_test_clear_beacons).setOnClickListener(this);
        view.findViewById(R.id.btn_test_force_update).setOnClickListener(this);
        view.findViewById(R.id.btn_test_profile).setOnClickListener(this);
        view.findViewById(R.id.btn_test_welcome).setOnClickListener(this);
        view.findViewById(R.id.btn_test_beacon_coupon).setOnClickListener(this);
    }

    @Override
    public void onStop() {
        // webController is always set after onCreate, but necController may be null, hence the
        // extra null check.
        if (webController.isRunning()) {
            webController.cancelOperation();
        }
        if (necController != null) {
            if (necController.isRunning()) {
                necController.cancelOperation();
            }
        }
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // The click animation plays before the id switch for every button, including btn_test,
        // which has no case below.
        AnimationManager.animateButtonClick(v);
        switch (v.getId()) {
            case R.id.btn_test_copy_gcm_token:
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // With no GCM_TOKEN stored, the fallback puts an empty string on the clipboard
                // instead of failing.
                ClipData data = ClipData.newPlainText("Token", DataController.getPreference().getString("GCM_TOKEN", ""));
                cm.setPrimaryClip(data);
                Toast.makeText(getContext(), "ID 已複製", Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_test_scan_area:
                // This button only shows a toast; no scan is started here.
                Toast.makeText(getContext(), "掃附近優惠商店", Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_test_clear_beacons:
                // Because of the short-circuit &&, the beacon list is only deleted when the config
                // delete removed at least one row. The refetch runs only when both deletes removed
                // rows; otherwise the no-records toast is shown.
                if (BeaconDataController.deleteAllBeaconConfig() > 0 &&
                        BeaconDataController.deleteAllBeaconList() > 0) {
                    debugBeaconClear();
                } else {
                    Toast.makeText(getContext(), "無Beacon記錄", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_test_force_update:
                // Removes the stored update markers and then enqueues DataUpdateWorker, so the
                // update is triggered right away.
                DataController.getPreference().edit()
                        .remove("GENERAL_UPDATE")
                        .remove("DAILY_UPDATE")
                        .remove("NEC_BEACON_UPDATE")
                        .apply();
                WorkManager.getInstance(getContext()).enqueue(OneTimeWorkRequest.from(DataUpdateWorker.class));
                Toast.makeText(getContext(), "強制更新", Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_test_profile:
                // queryProfile blocks, so it runs in doInBackground, and the reply is handled back
                // on the main thread in onPostExecute.
                new AsyncTask<Void, Void, ProfileResponse>() {

                    @Override
                    protected ProfileResponse doInBackground(Void... params) {
                        return webController.queryProfile(UserController.getAccountType(), UserController.getGuid());
                    }

                    @Override
                    protected void onPostExecute(ProfileResponse profileResponse) {
                        // A reply that comes after the screen was left is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        if (profileResponse.isSuccess()) {
                            // Name, email and phone are passed through AwsAesCipher.decrypt with
                            // the key from string resources; gender and birth date are shown as
                            // received.
                            String encryptionKey = getString(R.string.aes_encryption_key);
                            Date date = profileResponse.getBirthDate();
                            String birthdayText = "";
                            // A null birth date leaves birthdayText empty, so the birthday line
                            // shows nothing instead of throwing.
                            if (date != null) {
                                birthdayText += (new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.getDefault())).format(date);
                            }
                            try {
                                Toast.makeText(getContext(), "姓名：" + AwsAesCipher.decrypt(profileResponse.getName(), encryptionKey)
                                        + "\n性別：" + profileResponse.getGender()
                                        + "\n生日：" + birthdayText
                                        + "\nEmail：" + AwsAesCipher.decrypt(profileResponse.getEmail(), encryptionKey)
                                        + "\n手機：" + AwsAesCipher.decrypt(profileResponse.getPhone(), encryptionKey), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                // Any exception while decrypting drops the whole toast; only the
                                // stack trace is printed.
                                e.printStackTrace();
                            }
                        } else {
                            // On failure, the server's message is shown as it arrived.
                            Toast.makeText(getContext(), profileResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
                break;
            case R.id.btn_test_welcome:
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing WelcomeActivity in the task to the
                // top and finishes the activities above it, instead of stacking a new copy.
                Intent welcome = new Intent(getContext(), WelcomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(welcome);
                break;
            case R.id.btn_test_beacon_coupon:
                int res = BeaconDataController.resetBeaconListUpdateTime();
                // The returned count is only written to the log, never shown to the user.
                Log.e("testing", "reset beacon update time result: " + res);
                break;
        }
    }

    /**
     * Formats start and end as year/month/day, then fills them in that order into the
     * valid_date_format resource string.
     */
    private String parseDate(Date startDate, Date endDate) {
        DateFormat simpleDateFormat
                = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        return String.format(
                getString(R.string.valid_date_format),
                simpleDateFormat.format(startDate),
                simpleDateFormat.format(endDate));
    }

    /**
     * Fills usage into the coupon_usage_restrictions_format resource string.
     */
    private String parseUsage(String usage) {
        return String.format(
                getString(R.string.coupon_usage_restrictions_format),
                usage
        );
    }

    /**
     * Refetches the beacon config and list from the web service after the local copies were
     * deleted, and stores both again. It reports success only when both responses succeeded.
     */
    private void debugBeaconClear() {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                HashMap<String, String> config = new HashMap<>();
                // beacon config
                config.put("group_id", "000000");
                BeaconBaseResponse beaconConfigResponse = beaconWebController.beaconConfig(config);
                // The response is cast and its config inserted straight after the call; success is
                // only checked once both requests are done.
                BeaconDataController.insertBeaconConfig(((BeaconConfigResponse) beaconConfigResponse).getConfig());

                // beacon list
                HashMap<String, String> list = new HashMap<>();
                // reset beacon list update time
                list.put("beacon_update_time", "20160101000000");
                BeaconBaseResponse beaconListResponse = beaconWebController.beaconList(list);
                // Same order as for the config: cast, insert, then check success below.
                BeaconDataController.insertBeaconList(((BeaconListResponse) beaconListResponse).getBeaconList());

                // For example, a successful config with a failed list returns false, which shows
                // the refetch-error toast.
                return beaconConfigResponse.isSuccess() && beaconListResponse.isSuccess();
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean) {
                    Toast.makeText(getContext(), "Beacon記錄已刪除", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "Beacon重新取值錯誤", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
