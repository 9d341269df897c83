/*
 * Shows a menu of service shortcut buttons, wired in bindViews, that scan QR codes, open web pages
 * or apps, or call back to the host activity. On each resume, notices are fetched first, and when
 * that finishes any pending action from FlowController is replayed by clicking the matching button
 * in code, then cleared. The QR scan needs camera permission. A denied request leads to a message
 * whose code, 8001, is the one onActivityResult answers by opening this app's settings page. The
 * host activity must implement ServiceMenuListener.
 */
package app.account.delete;

import static android.Manifest.permission.CAMERA;

import app.card.ui.AuthFlow;
import app.core2.AnalyticsLogger;
import app.core2.FlowController;
import app.notice.NoticeManager;
import app.store.MessageDialogs;

import com.google.zxing.integration.android.IntentIntegrator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import veldedex.seven.R;
import veldedex.seven.activity.QRcodeScannerActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.utils.AppUtils;

public class ServiceMenuFragment extends androidx.fragment.app.Fragment {

    private String logTag = ServiceMenuFragment.class.getSimpleName();
    private ImageView qrCodeButton;
    private ImageView helpButton;
    private ImageView myShipButton;
    private ImageView printButton;
    private ImageView myShipHomeButton;
    private ImageView ticketButton;
    private ImageView foodomoButton;
    private ImageView couponButton;
    private ImageView memberButton;
    private ImageView facebookButton;
    private ImageView lineButton;
    private ImageView instagramButton;
    private ImageView tiktokButton;
    private ImageView youtubeButton;
    private ServiceMenuListener listener;
    /**
     * Set true only by a granted location result and cleared in the notice callback on the next
     * resume.
     */
    private boolean hasLocationPermission;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host doesn't implement ServiceMenuListener.
        listener = (ServiceMenuListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_menu, container, false);
    }

    /**
     * Request code 0 is location and code 1 is camera, the code the QR button uses. Each is
     * handled only when exactly one permission with the expected name comes back; any other shape
     * goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0) {
            if (permissions.length == 1 && grantResults.length == 1 && "android.permission.ACCESS_FINE_LOCATION".equals(permissions[0])) {
                // On camera grant, the scan continues here as if the button had been tapped with
                // permission already held.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasLocationPermission = true;
                } else {
                    AppUtils.showMessage(getActivity(), getString(R.string.message_enable_location), 8001);
                }
                // A handled result returns early and skips the superclass.
                return;
            }
        } else if (requestCode == 1) {
            if (permissions.length == 1 && grantResults.length == 1 && CAMERA.equals(permissions[0])) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCameraPermissionGranted();
                } else {
                    AppUtils.showMessage(getActivity(), getString(R.string.message_enable_camera), 8001);
                }
                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pending click runs only in the callback, so a replayed action waits until the notice
        // fetch has finished.
        new NoticeManager().fetchNotices(getActivity(), new NoticeManager.NoticeCallback() {
            @Override
            public void onFinished() {
                if (hasLocationPermission) {
                    hasLocationPermission = false;
                }
                performPendingMenuClick();
            }
        });
    }

    /**
     * Each action code maps to one button, and an unknown code clicks nothing. A switch on a
     * String throws NullPointerException for null, so this relies on getPendingAction returning a
     * non-null value.
     */
    private void performPendingMenuClick() {
        String action = FlowController.getInstance().getPendingAction();
        switch (action) {
            case "GID01B00P0S0":
                // performClick runs the same listener as a tap, including the camera permission
                // check. It needs bindViews to have set these fields, which onViewCreated does
                // before onResume.
                qrCodeButton.performClick();
                break;
            case "GID01B01P0S0":
                helpButton.performClick();
                break;
            case "GID02B01P0S0":
                myShipButton.performClick();
                break;
            case "GID02B02P0S0":
                printButton.performClick();
                break;
            case "GID02B03P0S0":
                myShipHomeButton.performClick();
                break;
            case "GID02B04P0S0":
                ticketButton.performClick();
                break;
            case "GID02B05P0S0":
                foodomoButton.performClick();
                break;
            case "GID02B06P0S0":
                couponButton.performClick();
                break;
            case "GID02B07P0S0":
                memberButton.performClick();
                break;
            case "GID03B01P0S0":
                facebookButton.performClick();
                break;
            case "GID03B02P0S0":
                lineButton.performClick();
                break;
            case "GID03B03P0S0":
                instagramButton.performClick();
                break;
            case "GID03B04P0S0":
                tiktokButton.performClick();
                break;
            case "GID03B05P0S0":
                youtubeButton.performClick();
                break;
        }
        // Reset in every case, so a pending action is replayed at most once.
        FlowController.getInstance().reset();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 8001) {
                // Opens this app's details page in system settings, as a new task.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getContext().getPackageName());
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // Every other OK result reads ACTION (default 0), a scan returned under
                // IntentIntegrator.REQUEST_CODE included. Only 207 and 208 act, and data must not
                // be null here.
                int action = data.getIntExtra("ACTION", 0);
                switch (action) {
                    case 208:
                        AppUtils.openResourceUrl(getActivity(), R.string.url_weekend_phone);
                        break;
                    case 207:
                        AppUtils.openResourceUrl(getActivity(), R.string.url_revoke_password);
                        break;
                }
            }
        }

    }

    /**
     * Looks up every button and attaches its listener. The fields it sets are used by
     * performPendingMenuClick.
     */
    private void bindViews(View root) {
        qrCodeButton = root.findViewById(R.id.btn_qr_code);
        helpButton = root.findViewById(R.id.btn_help);
        qrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scans at once when the camera is already allowed. Otherwise it asks under code
                // 1, and onRequestPermissionsResult goes on to scan if permission is granted. The
                // analytics event is logged only on the already-allowed path.
                if (ContextCompat.checkSelfPermission(getContext(), CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    AnalyticsLogger.getInstance().logEvent(
                            "click_service",
                            new String[]{"c_section_name", "c_service_name"},
                            new Object[]{"我的服務_常用功能", "掃描QRCode"}
                    );
                    onCameraPermissionGranted();
                } else {
                    requestPermissions(new String[]{CAMERA}, 1);
                }
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openHelp();
            }
        });
        myShipButton = root.findViewById(R.id.btn_my_ship);
        printButton = root.findViewById(R.id.btn_print);
        myShipHomeButton = root.findViewById(R.id.btn_my_ship_home);
        ticketButton = root.findViewById(R.id.btn_tickets);
        // These three buttons open their pages through the update check in their listener classes.
        myShipButton.setOnClickListener(new MyShipClickListener(this));
        printButton.setOnClickListener(new PrintServiceClickListener(this));
        myShipHomeButton.setOnClickListener(new MyShipHomeClickListener(this));
        ticketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the ticket site with a plain ACTION_VIEW intent, without the update check.
                Uri uri = Uri.parse("https://ticket.kiosk.example/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        foodomoButton = root.findViewById(R.id.btn_foodomo);
        couponButton = root.findViewById(R.id.btn_coupon);
        memberButton = root.findViewById(R.id.btn_member);
        foodomoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app link is only opened after the user confirms the dialog, which can also
                // be cancelled.
                MessageDialogs.getMessageDialog()
                        .setMessage("即將前往 foodomo APP 如未安裝則引導至商店下載")
                        .setListener(new AuthFlow.AuthFlowListener() {
                            @Override
                            public void onConfirm() {
                                Uri uri = Uri.parse("https://foodomoapp.page.link/avam");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        }).setTitle(getString(R.string.title_dialog_launch)).setCanceled(true)
                        .setShowCancelButton(true).show(getChildFragmentManager());
            }
        });
        couponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coupon button only shows a coming-soon message through the host.
                listener.showMessage(getString(R.string.label_coming_soon));
            }
        });
        memberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openMemberCenter();
            }
        });

        facebookButton = root.findViewById(R.id.btn_facebook);
        lineButton = root.findViewById(R.id.btn_line);
        instagramButton = root.findViewById(R.id.btn_instagram);
        tiktokButton = root.findViewById(R.id.btn_tiktok);
        youtubeButton = root.findViewById(R.id.btn_youtube);
        // Social buttons open their pages through AppUtils.openUrl with no update check.
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(getActivity(), "https://m.facebook.com/examplestore?refsrc=https%3A%2F%2Fzh-tw.facebook.com%2Fexamplestore");
            }
        });
        lineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(getActivity(), "http://line.naver.jp/ti/p/%40examplestore");
            }
        });
        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(getActivity(), "https://www.instagram.com/examplestore");
            }
        });
        tiktokButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(getActivity(), "https://www.tiktok.com/@examplestore?lang=zh-Hant-TW");
            }
        });
        youtubeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(getActivity(), "https://www.youtube.com/user/examplestore");
            }
        });
    }

    /**
     * Online, it starts a zxing scan with the app's capture activity, and the result comes back to
     * this fragment's onActivityResult. Offline, it opens the message lightbox with flag 101
     * instead.
     */
    private void onCameraPermissionGranted() {
        if (AppUtils.isNetworkConnected()) {
            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
            integrator.setCaptureActivity(QRcodeScannerActivity.class);
            integrator.setRequestCode(IntentIntegrator.REQUEST_CODE);
            integrator.initiateScan();
        } else {
            MessageLightboxActivity.startWithFlag(getActivity(), 101);
        }
    }

    /**
     * Implemented by the host activity; onAttach casts the context to it.
     */
    public interface ServiceMenuListener {

        void openHelp();

        void openMemberCenter();

        void showMessage(String message);
    }
}
