/*
 * Shows a location-aware web page and answers its location requests through the WebAppBridge
 * listener. On view creation it checks WebView support and a pre-member session, picks one of two
 * member type values from FlowController's pending action, and loads a home URL carrying an
 * encrypted blob of session ids and a timestamp. When the page asks for a location, permission is
 * obtained through an activity result launcher. The last known location is tried first, then a
 * fresh fix, and the result is sent back by calling SEGetLocationResult in the page. onResume
 * rechecks the pending action, which can switch the member type and reload, then fetches notices
 * and the maintenance state.
 */
package app.webview;

import api.WebAppBridge;

import app.core2.AesGcmCipher;
import app.core2.AppLog;
import app.core2.FlowController;
import app.core2.FragmentNavigator;
import app.card.ui.AuthFlow;
import app.notice.NoticeManager;
import app.store.MaintenanceManager;
import app.store.MessageDialogs;
import app.store.SessionManager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;

import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.SecureKeyCenter;
import veldedex.seven.welcome.WelcomeFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class LocationWebFragment extends WebPageFragment implements WebAppBridge.LocationListener {
    private static final String logTag = "n";
    /**
     * Created in onAttach, so it exists before the view and before any location request.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Chooses which home path loadHomeUrl uses, and is passed to the maintenance check.
     */
    private String memberType = "IMP00B00P0S0";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * Called from the bridge when the page asks for a location. Without permission it goes through
     * permissionLauncher, whose callback either continues with requestLocation or reports failure.
     */
    @Override
    public void onRequest() {
        AppLog.logVerbose(logTag, "SEGetLocation()");
        if (getActivity() == null) return;

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            requestLocation();
        }
    }

    public void requestLocation() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A null last location means none is cached, so fetchCurrentLocation asks for a new
            // one. The listener is bound to the activity, so it is dropped when the activity
            // stops.
            locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        sendLocationToWeb(true, location.getLatitude(), location.getLongitude());
                    } else {
                        fetchCurrentLocation();
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On an outdated WebView, a dialog that cannot be cancelled is shown and its confirm
        // button goes back. Returning here skips the whole page setup.
        if (AppUtils.isWebViewOutdated(getActivity())) {
            MessageDialogs.getMessageDialog()
                .setMessage("目前裝置系統版本不支援此功能，請先更新裝置系統，謝謝")
                .setListener(new AuthFlow.AuthFlowListener() {
                    @Override
                    public void onConfirm() {
                        FragmentNavigator.getInstance().goBack();

                    }
                })
                .setCanceled(false)
                .show(getParentFragmentManager());
            return;
        }

        if ("IMP00B01P0S0".equals(FlowController.getInstance().getPendingAction())) {
            memberType = "IMP00B01P0S0";
            // Resetting the pending action here keeps resetMemberIfNeeded in onResume from
            // matching it and loading the home URL a second time.
            FlowController.getInstance().reset();
        } else {
            memberType = "IMP00B00P0S0";
        }

        // A missing or empty member id, or a session that is not a pre-member, clears user data
        // and opens the welcome screen, passing memberType as the redirect.
        if (SessionManager.getMid() == null || SessionManager.getMid().isEmpty() || !SessionManager.isPreMember()) {
            SessionManager.clearUserData();
            FragmentNavigator.getInstance().navigateTo(WelcomeFragment.newInstanceWithRedirect(memberType));
            FragmentNavigator.getInstance().resetActionBar();
            return;
        }

        loadWebView(WebAppBridge.ServiceType.BUSINESS);
        // Registers this fragment so the page's location calls reach onRequest.
        jsBridge.setLocationListener(this);
        setShowProgress(Boolean.FALSE);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        loadingLayout = view.findViewById(R.id.loadingLayout);

        ImageView loader = view.findViewById(R.id.loader);

        com.bumptech.glide.Glide.with(LocationWebFragment.this)
                .asGif()
                .load(R.drawable.loader_gif_header_710x140)
                .into(loader);

        loadingLayout.setVisibility(View.VISIBLE);

        loadHomeUrl();
    }

    @Override
    public void onResume() {
        super.onResume();

        resetMemberIfNeeded();

        NoticeManager noticeManager = new NoticeManager();

        // The maintenance check runs only after notices finish loading. Confirming its dialog
        // switches to the home tab.
        noticeManager.fetchNotices(getActivity(), new NoticeManager.NoticeCallback() {
            @Override
            public void onFinished() {
                MaintenanceManager.getInstance().showMaintenanceIfActive(
                    getActivity(),
                    memberType,
                    new MaintenanceManager.MaintenanceCallback() {
                        @Override
                        public void onConfirm() {
                            FragmentNavigator.getInstance().selectHomeTab();
                        }
                    }
                );
            }
        });
    }

    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the fragment is created. A denial reports false with zero coordinates, which become empty
     * strings.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        isGranted -> {
            if (isGranted) {
                requestLocation();
            } else {
                sendLocationToWeb(false, 0, 0);
            }
        }
    );

    /**
     * Asks for one fresh location fix and reports it only when the result is non-null.
     */
    private void fetchCurrentLocation() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            CancellationTokenSource loc = new CancellationTokenSource();
            locationClient
                .getCurrentLocation(100, loc.getToken())
                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            sendLocationToWeb(true, location.getLatitude(), location.getLongitude());
                        }
                    }
                });
        }
    }

    /**
     * A coordinate of exactly zero is sent as an empty string. For example, (true, 25.03, 0)
     * produces SEGetLocationResult(true, '25.03', ''). The script is posted to the WebView so it
     * runs on the UI thread.
     */
    private void sendLocationToWeb(boolean status, double loc_x, double loc_y) {
        String loc_x_str = (loc_x == 0) ? "" : String.valueOf(loc_x);
        String loc_y_str = (loc_y != 0) ? String.valueOf(loc_y) : "";

        String js = String.format(
            "SEGetLocationResult(%b, '%s', '%s');",
            status, loc_x_str, loc_y_str
        );

        AppLog.logVerbose(logTag, js);

        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Consumes the pending action. setMemberType then reloads the home URL if the WebView exists.
     */
    private void resetMemberIfNeeded() {
        if ("IMP00B01P0S0".equals(FlowController.getInstance().getPendingAction())) {
            FlowController.getInstance().reset();
            setMemberType("IMP00B01P0S0");
        }
    }

    public void setMemberType(String member) {
        memberType = member;

        if (webView != null) {
            loadHomeUrl();
        }
    }

    /**
     * Encrypts a JSON object of GID, MID, VCode and a local timestamp with AES-GCM into Base64 and
     * places it in the mid_v parameter. The member type value IMP00B01P0S0 selects the home path;
     * any other value selects the iMap home path. Any exception is only logged, and no page is
     * loaded.
     */
    private void loadHomeUrl() {
        try {
            SimpleDateFormat formatter =
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            String timeStamp = formatter.format(new Date());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("GID", SessionManager.getGid());
            jsonObject.put("MID", SessionManager.getMid());
            jsonObject.put("VCode", SessionManager.getVcode());
            jsonObject.put("TimeStamp", timeStamp);

            String plainText = jsonObject.toString();

            String mid_v = AesGcmCipher.encryptToBase64(
                plainText,
                SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_KEY_FOR_iMAP)
            );

            String url = "";

            if ("IMP00B01P0S0".equals(memberType)) {
                url = String.format(
                    "https://food.shop.example/home?mid_v=%s&gidsource=SHOPAPP",
                    mid_v
                );
            } else {
                url = String.format(
                    "https://food.shop.example/iMap/home?mid_v=%s&gidsource=SHOPAPP",
                    mid_v
                );
            }

            AppLog.logVerbose(logTag, url);
            webView.loadUrl(url);

        } catch (Exception e) {
            AppLog.logDebug(logTag, e.getMessage());
        }
    }
}
