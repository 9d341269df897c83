/*
 * Builds a screen of extra services: a three-column grid of service tiles, plus fixed buttons for
 * preorder, cafe, and either a game or an event entry. Each tile's adapter position doubles as its
 * service id, so the SERVICE_ constants, the icon array and the string-array resource must all
 * list services in the same order. A tile click may send an analytics event and then open an
 * in-app web page, an external app or its store page, a host-activity page through
 * FragmentCallback, or the QR scanner. The host activity must implement FragmentCallback. Camera
 * and fine-location permission results are handled here; a location grant is turned into a cafe
 * page opening deferred to onResume.
 */
package veldedex.seven.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.zxing.integration.android.IntentIntegrator;

import veldedex.seven.R;
import veldedex.seven.activity.QRcodeScannerActivity;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.controller.DataController;
import veldedex.seven.utils.Utils;

import java.util.Map;

public class MoreFragment extends GAFragment implements View.OnClickListener {

    /**
     * Service ids equal grid positions. The icon array has eleven entries, positions 0 to 10, so
     * the QR scanner is the last tile.
     */
    public static final int SERVICE_QRCODE = 10;
    private static final int SERVICE_SEVEN_FACEBOOK = 0;
    private static final int SERVICE_SEVEN_LINE = 1;
    private static final int SERVICE_SEVEN_IG = 2;
    private static final int SERVICE_SEVEN_TUBE = 3;
    private static final int SERVICE_COOK = 4;
    private static final int SERVICE_INVOICE = 5;
    private static final int SERVICE_IBON = 6;
    private static final int SERVICE_OPENPOINT = 7;
    private static final int SERVICE_SEVEN_NET = 8;
    private static final int SERVICE_ECASH = 9;
    /**
     * Filled in onCreate and indexed by both grid position and SERVICE_ id. Because the tile count
     * comes from moreServiceIcons, this array needs at least eleven entries.
     */
    public static String[] moreServiceDescription;

    /**
     * Request codes that are passed to requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 1;
    private static final int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 0;

    private FragmentCallback fragmentCallback;
    private int[] moreServiceIcons;
    private String title;

    /**
     * Only one of these two buttons is visible at a time; onResume picks which one from a stored
     * preference.
     */
    private View gameBtn, eventBtn;

    public interface FragmentCallback {
        void moreFragmentPreorderPage(String name);

        void moreFragmentGamePage(String name);

        void moreFragmentCafePage(String name);

        void homeFragmentCafeMainPage();

        void homeEventPage();

        void moreFragmentECashPage(String name);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each branch requires exactly one permission and one result that match the request code;
        // any other combination is passed to the superclass.
        if (requestCode == REQUEST_PERMISSION_ACCESS_FINE_LOCATION &&
                permissions.length == 1 &&
                grantResults.length == 1 && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The grant is only flagged here. onResume opens the cafe page the next time it
                // runs and then clears the flag.
                pendingTransition = true;
            } else {
                // On denial, a snackbar's OK action opens this app's system details screen, where
                // the user can grant the permission by hand.
                Resources resources = getResources();
                Snackbar snackbar = Snackbar.make(getView(), R.string.request_gps, Snackbar.LENGTH_LONG)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.parse("package:" + getContext().getPackageName());
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                // The text view is looked up by the design library's own id so the snackbar text
                // can be recoloured.
                TextView tv = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                tv.setTextColor(resources.getColor(R.color.o3));
                snackbar.setActionTextColor(resources.getColor(R.color.o2));
                snackbar.show();
            }
        } else if (requestCode == REQUEST_PERMISSION_CAMERA
                && permissions.length == 1
                && grantResults.length == 1
                && Manifest.permission.CAMERA.equals(permissions[0])) {
            // A camera grant continues straight to the scanner, completing the tile click that
            // asked for the permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchQRCodeScannerActivity();
            } else {
                Resources resources = getResources();
                Snackbar snackbar = Snackbar.make(getView(), R.string.request_camera, Snackbar.LENGTH_LONG)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.parse("package:" + getContext().getPackageName());
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                TextView tv = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                tv.setTextColor(resources.getColor(R.color.o3));
                snackbar.setActionTextColor(resources.getColor(R.color.o2));
                snackbar.show();
            }
        } else {
            // Request codes or result shapes this fragment doesn't recognise go to the default
            // handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentCallback; any other context makes this cast throw
        // ClassCastException.
        fragmentCallback = (FragmentCallback) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded here because getResources needs the fragment to be attached.
        moreServiceDescription = getResources().getStringArray(R.array.fragment_more_services);

        // Entry i is the icon for service id i, and the length of this array sets the number of
        // tiles.
        moreServiceIcons = new int[]{
                R.drawable.ic_logo1_more,
                R.drawable.ic_logo2_more,
                R.drawable.ic_logo3_more,
                R.drawable.ic_logo4_more,
                R.drawable.ic_logo5_more,
                R.drawable.ic_logo6_more,
                R.drawable.ic_logo7_more,
                R.drawable.ic_logo8_more,
                R.drawable.ic_logo9_more,
                R.drawable.ic_logo10_more,
                R.drawable.ic_logo11_more
        };

        title = getString(R.string.toolbar_title_more);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View comingSoon = view.findViewById(R.id.preorder);
        comingSoon.setOnClickListener(this);
        view.findViewById(R.id.cafe).setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_fragment_more_service);
        // Three columns hold the eleven tiles in four rows, with two tiles in the last row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(new MoreAdapter());

        gameBtn = view.findViewById(R.id.game);
        eventBtn = view.findViewById(R.id.event);

        gameBtn.setOnClickListener(this);
        eventBtn.setOnClickListener(this);
    }

    /**
     * Set when the location permission is granted, and consumed once in onResume.
     */
    private boolean pendingTransition;

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the flag after the callback stops later resumes from opening the cafe page
        // again.
        if (pendingTransition) {
            fragmentCallback.moreFragmentCafePage(title);
            pendingTransition = false;
        }

        // The preference defaults to false, so the game button shows unless "action_mark" has been
        // stored as true.
        boolean isEvent = DataController.getPreference().getBoolean("action_mark", false);

        if (isEvent) {
            gameBtn.setVisibility(View.GONE);
            eventBtn.setVisibility(View.VISIBLE);

            eventBtn.setOnClickListener(this);
        } else {
            eventBtn.setVisibility(View.GONE);
            gameBtn.setVisibility(View.VISIBLE);

            gameBtn.setOnClickListener(this);
        }

        // This event is sent on every resume, including returns from screens opened by this
        // fragment.
        sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.ga_moreservice_event))
                .setAction(getString(R.string.ga_buttonpress_action))
                .setValue(0).build());
    }

    private void launchQRCodeScannerActivity() {
        // Without network access, the scanner is not started; instead the message lightbox is
        // shown with the code 101.
        if (Utils.hasNetworkAccess()) {
            // Use our own scanner activity instead of the default one.
            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
            integrator.setCaptureActivity(QRcodeScannerActivity.class);
            // Only QR codes are accepted by the scan.
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
            integrator.initiateScan();
        } else {
            MessageLightboxActivity.showDialog(getActivity(), 101);
        }

    }

    @Override
    public void onClick(View view) {
        // Only the fixed buttons route through here; grid tiles use MoreClickListener instead.
        switch (view.getId()) {
            case R.id.preorder:
                fragmentCallback.moreFragmentPreorderPage(title);
                sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_moreservice_reorderclick_event))
                        .setAction(getString(R.string.ga_buttonpress_action))
                        .setValue(0).build());
                break;
            case R.id.cafe:
                fragmentCallback.homeFragmentCafeMainPage();
                break;
            case R.id.game:
                fragmentCallback.moreFragmentGamePage(title);
                break;
            case R.id.event:
                fragmentCallback.homeEventPage();
                break;
        }
    }

    /**
     * Bound to one tile, this listener keeps the tile's grid position and treats it as the service
     * id to dispatch on.
     */
    private class MoreClickListener implements View.OnClickListener {

        private int serviceId;

        private MoreClickListener(int serviceId) {
            this.serviceId = serviceId;
        }

        @Override
        public void onClick(View view) {
            switch (serviceId) {

                // Web-page tiles send their analytics event first, then open a URL in WebActivity
                // titled with the tile's description.
                case SERVICE_SEVEN_FACEBOOK:
                    sendMoreServiceEvent(R.string.ga_moreservice_fb_event);
                    WebActivity.openWebView(getActivity(), moreServiceDescription[SERVICE_SEVEN_FACEBOOK], "https://m.facebook.com/711open?refsrc=https%3A%2F%2Fzh-tw.facebook.com%2F711open");
                    break;

                case SERVICE_SEVEN_LINE:
                    // This tile targets an external app by package name through
                    // Utils.handleIntent, and requires network access first.
                    if (Utils.hasNetworkAccess()) {
                        sendMoreServiceEvent(R.string.ga_moreservice_line_event);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse ("http://line.naver.jp/ti/p/%407-eleven_tw")).setPackage("jp.naver.line.android");
                        Utils.handleIntent(getContext(), intent, "jp.naver.line.android");
                    } else {
                        MessageLightboxActivity.showDialog(getActivity(), 101);
                    }
                    break;
                // This tile sends no analytics event before opening.
                case SERVICE_SEVEN_IG:
                    openIGApp(R.string.fragment_more_ig_scheme, R.string.fragment_more_ig_package_name);
                    break;
                case SERVICE_SEVEN_TUBE:
                    sendMoreServiceEvent(R.string.ga_moreservice_youtube_event);
                    WebActivity.openWebView(getActivity(), moreServiceDescription[SERVICE_SEVEN_TUBE], "https://www.youtube.com/user/Channel7eleven");
                    break;
                case SERVICE_COOK:
                    sendMoreServiceEvent(R.string.ga_moreservice_food_event);
                    WebActivity.openWebView(getActivity(), moreServiceDescription[SERVICE_COOK], "https://www.7-11.com.tw/711/1_Ricerolls/index.asp");
                    break;
                case SERVICE_INVOICE:
                    sendMoreServiceEvent(R.string.ga_moreservice_receipt_event);
                    WebActivity.openWebView(getActivity(), moreServiceDescription[SERVICE_INVOICE], "http://www.7-11.com.tw/mobile/Invoice_m.asp");
                    break;
                case SERVICE_IBON:
                    sendMoreServiceEvent(R.string.ga_moreservice_ibonlife_event);
                    // These tiles try to open another app by URI scheme, falling back to a store
                    // URL; both values come from string resources.
                    openAnotherApp(R.string.fragment_more_ibon_scheme, R.string.fragment_more_ibon_store_url);
                    break;
                case SERVICE_OPENPOINT:
                    sendMoreServiceEvent(R.string.ga_moreservice_openpoing_event);
                    openAnotherApp(R.string.fragment_more_openpoint_scheme, R.string.fragment_more_openpoint_store_url);
                    break;
                case SERVICE_SEVEN_NET:
                    sendMoreServiceEvent(R.string.ga_moreservice_ibonmart_event);
                    WebActivity.openWebView(getActivity(), moreServiceDescription[SERVICE_SEVEN_NET], "http://mmart.ibon.com.tw/");
                    break;
                case SERVICE_ECASH:
                    sendMoreServiceEvent(R.string.ga_moreservice_wallet_event);
                    // The wallet page is opened by the host activity, not by this fragment.
                    fragmentCallback.moreFragmentECashPage(title);
                    break;
                case SERVICE_QRCODE:
                    // If the camera permission is missing, it is requested here, and the flow
                    // continues in onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        launchQRCodeScannerActivity();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
                    }
                    break;
            }
        }
    }

    /**
     * The category comes from the given string resource id; the action is always the button-press
     * action, and the value is 0.
     */
    protected void sendMoreServiceEvent(int event) {
        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(getString(event))
                .setAction(getString(R.string.ga_buttonpress_action))
                .setValue(0).build();

        sendAnalyticsEventMsg(params);
    }

    /**
     * Starts a VIEW intent on the app's URI scheme. If no activity can handle it,
     * ActivityNotFoundException sends the user to the store URL instead.
     */
    protected void openAnotherApp(final int action, final int storeUrl) {
        try {
            Intent it = new Intent("android.intent.action.VIEW", android.net.Uri.parse(getString(action)));
            this.getActivity().startActivity(it);
        } catch (android.content.ActivityNotFoundException e) {
            // App not installed: open its store page instead
            Intent it = new Intent("android.intent.action.VIEW", android.net.Uri.parse(getString(storeUrl)));
            this.getActivity().startActivity(it);
        }

    }

    /**
     * Unlike openAnotherApp, this checks whether the package is installed before launching,
     * instead of catching the failure. Without the app, the public profile opens in WebActivity.
     */
    protected void openIGApp(final int action, final int packageName) {

        Uri uri = Uri.parse(getString(action));
        Intent insta = new Intent(Intent.ACTION_VIEW, uri);
        insta.setPackage(getString(packageName));
        if (isAppInstalled(getActivity(), getString(packageName))) {
            startActivity(insta);
        } else {
            WebActivity.openWebView(getActivity(), moreServiceDescription[SERVICE_SEVEN_IG], "https://www.instagram.com/7eleventw"); //IG url
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot find, which is mapped to
     * false.
     */
    private boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean appInstalled;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    private class MoreAdapter extends RecyclerView.Adapter<MoreAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_more_service, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // A new listener is made on each bind, so a recycled holder always carries its current
            // position.
            holder.item.setOnClickListener(new MoreClickListener(position));
            holder.description.setCompoundDrawablesWithIntrinsicBounds(0, moreServiceIcons[position], 0, 0);
            holder.description.setText(moreServiceDescription[position]);
        }

        @Override
        public int getItemCount() {
            // The tile count follows the icon array; onBindViewHolder also indexes
            // moreServiceDescription with the same positions.
            return moreServiceIcons.length;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            FrameLayout item;
            TextView description;

            public ViewHolder(View itemView) {
                super(itemView);
                item = (FrameLayout) itemView.findViewById(R.id.item_more_service);
                description = (TextView) itemView.findViewById(R.id.more_service_description);
            }
        }
    }
}
