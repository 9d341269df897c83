/*
 * Builds the settings page. It shows the app's version name and a notification switch whose state
 * follows whether a "GCM_TOKEN" preference exists. It also has rows that open the service policy,
 * the FAQ or an email composer. Flipping the switch hands it to the host activity through
 * FragmentCallback to register or unregister, but only when the network is reachable. The logout
 * menu appears only for a signed-in user and opens a confirmation lightbox through the host
 * activity.
 */
package veldedex.seven.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.activity.lightbox.WebLightboxActivity;
import veldedex.seven.controller.DataController;
import veldedex.seven.controller.UserController;
import veldedex.seven.utils.Utils;

public class My7SettingsFragment extends GAFragment implements View.OnClickListener {

    private FragmentCallback fragmentCallback;

    /**
     * Stays empty when the package lookup fails, so the version row then shows no text.
     */
    private String versionName = "";

    public interface FragmentCallback {
        void my7SettingsFragmentRegisterGcm(CompoundButton buttonView);
        void my7SettingsFragmentUnregisterGcm(CompoundButton buttonView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fragmentCallback = (FragmentCallback) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Reads the versionName of this app's own package from the PackageManager.
            versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            setHasOptionsMenu(true);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my7_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.fragment_my7_settings_version)).setText(versionName);

        SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.fragment_my7_settings_notification);
        // Only reflects the stored state. It runs before the listener is attached, so no
        // registration call is made here.
        switchCompat.setChecked(DataController.getPreference().contains("GCM_TOKEN"));
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Network access is checked before the host is asked to change registration.
                if (Utils.hasNetworkAccess()) {
                    if (isChecked) {
                        fragmentCallback.my7SettingsFragmentRegisterGcm(buttonView);
                    } else {
                        fragmentCallback.my7SettingsFragmentUnregisterGcm(buttonView);
                    }
                } else {
                    // no network: revert the switch and tell the user
                    buttonView.toggle();
                    MessageLightboxActivity.showDialog(My7SettingsFragment.this.getActivity(), 101);
                }
            }
        });

        view.findViewById(R.id.layout_fragment_my7_settings_policy).setOnClickListener(this);
        view.findViewById(R.id.layout_fragment_my7_settings_faq).setOnClickListener(this);
        view.findViewById(R.id.layout_fragment_my7_settings_feedback).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_fragment_my7_settings_policy:
                // The policy and FAQ rows each open a web page inside a lightbox titled with a
                // localized string.
                WebLightboxActivity.showDialog(getActivity(), getString(R.string.fragment_my7_settings_license), "http://m.portal.example/service/servicepolicy.htm");
                break;
            case R.id.layout_fragment_my7_settings_faq:
                WebLightboxActivity.showDialog(getActivity(), getString(R.string.fragment_my7_settings_faq), "http://m.portal.example/service/faq.htm");
                break;
            case R.id.layout_fragment_my7_settings_feedback:
                // ACTION_SENDTO with a bare mailto URI targets email apps, and EXTRA_EMAIL sets
                // the support recipient.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_EMAIL, new String[]{"faq@support.example"});
                Utils.handleIntent(getContext(), intent, null);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Logged-out users get no logout item.
        if(UserController.hasLoggedIn()){
            inflater.inflate(R.menu.menu_logout, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case R.id.menu_logout:
            case R.id.menu_logout_text:
                Log.e("testing","logout select");
                // The lightbox is started from the activity, so any result goes to the activity
                // rather than to this fragment.
                MessageLightboxActivity.showDialog(this.getActivity(), 105, 105);
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }
}
