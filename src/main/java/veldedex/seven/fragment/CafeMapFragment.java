/*
 * Shows stores from a local content provider as clustered markers on a map, with a bottom panel
 * for the selected store that offers calling, directions and favorite toggling. The map is added
 * after a short delay in onResume. onMapReady then sets up clustering and connects the location
 * client. The connection callbacks start the store loader once, with a WHERE clause built from the
 * host activity's location and service filters. Each delivered cursor is turned into StoreDetail
 * items on a background task, which fills the cluster manager and may preselect the store whose id
 * came in as ARGS_STORE_ID. currentLocation, currentStoreDetail and the cluster manager are shared
 * state read by the map, loader and click callbacks.
 */
package veldedex.seven.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterManager;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.common.WebController;
import veldedex.seven.common.model.BaseResponse;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.DataController;
import veldedex.seven.model.StoreDetail;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.DefaultClusterRenderer;
import app.core2.AppLog;
import veldedex.seven.utils.MainActivityHandler;
import veldedex.seven.utils.SevenClusterManger;
import veldedex.seven.utils.AppUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Map screen fragment: it is the map-ready callback, the location client's connection callbacks
 * and the click handler for its own buttons. The host activity must implement MainActivityHandler,
 * and a target fragment, if set, must implement FragmentCallback.
 */
public class CafeMapFragment
        extends Fragment
        implements View.OnClickListener,
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /* Constant variable */
    public static final String ARGS_STORE_ID = "ARGS_STORE_ID";
    /* Column indexes in PROJECTION */
    public static final int _ID_INDEX = 0;
    public static final int _NAME_INDEX = 1;
    public static final int _ADDRESS_INDEX = 2;
    public static final int _DIAL_CODE_INDEX = 3;
    public static final int _TELEPHONE_INDEX = 4;
    public static final int _LATITUDE_INDEX = 5;
    public static final int _LONGITUDE_INDEX = 6;
    public static final int _PARKING_INDEX = 7;
    public static final int _RESTROOM_INDEX = 8;
    public static final int _ATM_INDEX = 9;
    public static final int _WIFI_INDEX = 10;
    public static final int _CITY_CAFE_INDEX = 11;
    public static final int _ICE_CREAM_INDEX = 12;
    public static final int _DINING_PLACE_INDEX = 13;
    public static final int _SLUPREE_INDEX = 14;
    public static final int _COFFEE_DELIVERY_INDEX = 15;
    public static final int _OPEN_INDEX = 16;
    public static final int _HOTDOG_BAR_INDEX = 17;
    public static final int _FRUIT_INDEX = 18;
    public static final int _HEALTH_STATION_INDEX = 19;
    public static final int _ORGANIC_INDEX = 20;
    public static final int _CORN_INDEX = 21;
    public static final int _MAKEUP_INDEX = 22;
    public static final int _MISTER_DONUT_INDEX = 23;
    public static final int _MUJI_INDEX = 24;
    public static final int _UNION_PAY_INDEX = 25;
    public static final int _FAVORITE_INDEX = 26;
    public static final int _IBON_INDEX = 27;
    public static final int _STARBUCKS_INDEX = 28;
    /**
     * Column order must match the _*_INDEX constants, because parseData reads each column by
     * position. For example, "_open_store" sits at position 16, which is _OPEN_INDEX, and
     * "_starbucks" at 28 is _STARBUCKS_INDEX. Inserting a column shifts every later index.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "_name",
            "_address",
            "_dial_code",
            "_telephone",
            "_latitude",
            "_longitude",
            "_parking",
            "_restroom",
            "_atm",
            "_wifi",
            "_city_cafe",
            "_ice_cream",
            "_dining_place",
            "_slupree",
            "_coffee_delivery",
            "_open_store",
            "_hotdog_bar",
            "_fruit",
            "_health_station",
            "_organic",
            "_corn",
            "_makeup",
            "_mister_donut",
            "_muji",
            "_union_pay",
            "_favorite",
            "_ibon",
            "_starbucks"
    };

    /**
     * The two loaders share one LoaderManager, so they need distinct ids; the data-check loader
     * must not replace the store loader.
     */
    private static final int LOADER_ID = 0;
    private static final int LOADER_ID_DATA_CHECK = 1;
    /**
     * Request code passed to requestPermissions when the my-location button is pressed without the
     * fine location permission.
     */
    private static final int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 0;
    /**
     * Polling intervals in milliseconds for the fused location request: updates every 10 s
     * normally, and no faster than every 5 s.
     */
    private static final long LOCATION_POLL_INTERVAL = 10000;
    private static final long LOCATION_FASTEST_POLL_INTERVAL = 5000;
    /**
     * Radius applied in parseData when no location filter is set. A store is kept only when its
     * getPointOfInterestDistance is above 0 and at most this value, in the units that method
     * returns.
     */
    private static final double MAX_DISTANCE = 1000;

    /**
     * Notified after a favorite is toggled, so the target fragment can react to the changed data.
     */
    private FragmentCallback fragmentCallback;
    /**
     * Host activity, cast in onAttach. It supplies the SQL filters, a saved camera position and a
     * favorite store entry.
     */
    private MainActivityHandler mainActivityHandler;
    /**
     * Runs the delayed map creation. onPause clears it, so a pending creation is dropped if the
     * fragment pauses within the delay.
     */
    private Handler handler;

    private GoogleMap googleMap;
    private Location currentLocation;
    private GoogleApiClient googleApiClient;
    /**
     * Ensures the store loader is initialised only once per fragment instance, even though
     * onConnected runs again on every reconnect after onPause.
     */
    private boolean initialized;
    /**
     * Created in onMapReady and filled from the background task in parseData. The marker click,
     * info window and camera idle events all route through it.
     */
    private SevenClusterManger storeClusterManager;
    /**
     * Store last tapped on the map or preselected from ARGS_STORE_ID. The info window, the bottom
     * panel and the call, directions and favorite buttons all read it.
     */
    private StoreDetail currentStoreDetail;
    private IconAdapter iconAdapter;
    private String metersString;
    private String kilometersString;
    /**
     * Kept so a running parse can be cancelled when a new cursor arrives or the fragment stops.
     */
    private AsyncTask<String, Void, StoreDetail> loadStoresTask;
    private WebController webController;
    private String gpsNotAvailable;
    /**
     * Posts the call count. It is cancelled before a new call and in onDestroy, not in onStop.
     */
    private AsyncTask<Void, Void, BaseResponse> updateCallTask;

    /* Views */
    private View linearLayoutBottom;
    private TextView title;
    private TextView address;
    private TextView distance;
    private ImageView myLocation;
    private ProgressBar progressBar;
    private ImageView favoriteButton;

    /**
     * The cast throws ClassCastException if the host activity does not implement
     * MainActivityHandler.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivityHandler = (MainActivityHandler) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentCallback = (FragmentCallback) getTargetFragment();
        handler = new Handler();
        // This fragment serves as both the connection and the failure callback. The client is
        // connected in onMapReady or onResume and disconnected in onPause.
        googleApiClient = new GoogleApiClient.Builder(getContext(), this, this)
                .addApi(LocationServices.API)
                .build();
        metersString = getString(R.string.meters);
        kilometersString = getString(R.string.kilometers);
        // Shared web client for the call-count request. onStop cancels any operation still running
        // on it.
        webController = new WebController("01");
        gpsNotAvailable= getString(R.string.no_gps);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cafe_map, container, false);
    }

    /**
     * Caches the panel views and wires the call, directions and favorite buttons. The my-location
     * button gets its listener only in StoreLoaderCallback.onLoadFinished, so it does nothing
     * until the first store cursor arrives.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        /* Progress bar */
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_cafe_map_progressBar);

        /* Other views */
        linearLayoutBottom = view.findViewById(R.id.fragment_cafe_map_bottom_layout);
        title = (TextView) view.findViewById(R.id.fragment_cafe_map_title);
        address = (TextView) view.findViewById(R.id.fragment_cafe_map_address);
        distance = (TextView) view.findViewById(R.id.fragment_cafe_map_distance);
        favoriteButton = (ImageView) view.findViewById(R.id.fragment_cafe_map_add_favorite);
        favoriteButton.setOnClickListener(this);
        
        /* Setup grid icons */
        iconAdapter = new IconAdapter();
        myLocation = (ImageView) view.findViewById(R.id.fragment_cafe_map_my_location);
        view.findViewById(R.id.fragment_cafe_map_call).setOnClickListener(this);
        view.findViewById(R.id.fragment_cafe_map_directions).setOnClickListener(this);
        GridView gridView = (GridView) view.findViewById(R.id.fragment_cafe_map_grid_icons);
        gridView.setAdapter(iconAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Separate lightweight loader that only counts store rows. An empty table means the local
        // data is not present yet, so the user is told it is downloading. The store loader itself
        // is started later, from onConnected.
        LoaderManager.getInstance(this).initLoader(LOADER_ID_DATA_CHECK, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getContext(), DatabaseContract.StoreTable.buildUri(), new String[]{"_id"}, null, null, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                if (data.getCount() <= 0) {
                    Toast.makeText(getContext(), R.string.data_downloading, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null map means the map fragment has not delivered a map yet. Creation is delayed by
        // 600 ms. If the network is down, the message lightbox opens, but the map is still added.
        if (googleMap == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!AppUtils.isNetworkConnected()) {
                        MessageLightboxActivity.startWithFlag(getActivity(), 101);
                    }

                    SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.fragment_cafe_map_map_container, supportMapFragment)
                            .commit();
                    // onMapReady is called later on this fragment and finishes the setup.
                    supportMapFragment.getMapAsync(CafeMapFragment.this);
                }
            }, 600);
        } else {
            // The map already exists, so only the location client needs reconnecting after the
            // disconnect in onPause. The progress bar is hidden here, since onMapReady will not
            // run again.
            if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
            myLocation.bringToFront();
            AnimationManager.animateGone(progressBar);
        }
    }

    @Override
    public void onPause() {
        // Disconnecting ends the location updates registered in onConnected. Removing the handler
        // callbacks cancels a map creation that is still pending.
        googleApiClient.disconnect();
        handler.removeCallbacksAndMessages(null);
        if (mainActivityHandler.getFavoriteStore() != null) {
            mainActivityHandler.removeFavoriteStore();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // cancel(true) interrupts the parse. doInBackground treats a RuntimeException caused by
        // the cancellation as a null result instead of rethrowing it.
        if (loadStoresTask != null) {
            AsyncTask.Status status = loadStoresTask.getStatus();
            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                loadStoresTask.cancel(true);
            }
        }
        if (webController.isRunning()) {
            webController.cancelOperation();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The call-count task may outlive onStop so the dialer can still open after the request;
        // it is only cancelled when the fragment is destroyed.
        if (updateCallTask != null) {
            AsyncTask.Status status = updateCallTask.getStatus();
            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                updateCallTask.cancel(true);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_cafe_map_my_location:
                // Without permission, the button only requests it. With permission, the network is
                // checked first and then GPS, and each failure opens the lightbox with its own
                // flag. The camera moves to zoom 16 only when all checks pass and a location is
                // known.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            },
                            REQUEST_PERMISSION_ACCESS_FINE_LOCATION
                    );
                } else {
                    if (!AppUtils.isNetworkConnected()) {
                        MessageLightboxActivity.startWithFlag(getActivity(), 101);
                    } else if (!AppUtils.isGpsEnabled()) {
                        MessageLightboxActivity.startWithFlag(getActivity(), 102);
                    } else {
                        if (currentLocation != null) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 16));
                        }
                    }
                }
                break;

            case R.id.fragment_cafe_map_add_favorite:
                // Flips the model and the button together so they stay in step, stores the new
                // state through DataController, closes the panel, and then notifies the target
                // fragment.
                currentStoreDetail.setFavorite(!currentStoreDetail.isFavorite());
                favoriteButton.setSelected(!favoriteButton.isSelected());
                DataController.updateFavorite(currentStoreDetail.getId(), currentStoreDetail.isFavorite());
                closeBottomLayout();
                fragmentCallback.cafeMapFragmentRestartLoader();
                break;

            case R.id.fragment_cafe_map_call:
                // Online, the call is first counted on the server, and the dialer opens only if
                // that request succeeds. Offline, the dialer opens at once without counting. Any
                // earlier count request still pending is cancelled so only one runs.
                if (AppUtils.isNetworkConnected()) {
                    if (updateCallTask != null) {
                        AsyncTask.Status status = updateCallTask.getStatus();
                        if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                            updateCallTask.cancel(true);
                        }
                    }
                    updateCallTask = new AsyncTask<Void, Void, BaseResponse>() {
                        @Override
                        protected BaseResponse doInBackground(Void... params) {
                            return webController.updateCallCount(String.valueOf(currentStoreDetail.getId()), "2");
                        }

                        @Override
                        protected void onPostExecute(BaseResponse baseResponse) {
                            if (baseResponse.isSuccess()) {
                                closeBottomLayout();
                                // ACTION_DIAL opens the dialer with the number filled in but does
                                // not place the call. The number is the dial code followed by the
                                // telephone: "02" and "12345678" give "tel:0212345678".
                                startActivity(
                                        new Intent(
                                                Intent.ACTION_DIAL,
                                                Uri.parse("tel:" + currentStoreDetail.getDialCode() + currentStoreDetail.getTelephone())
                                        )
                                );
                            } else {
                                AppLog.logError("CafeMapFragment", "WebService error: " + baseResponse.getMessage());
                            }
                        }
                    }.execute();
                } else {
                    startActivity(
                            new Intent(
                                    Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + currentStoreDetail.getDialCode() + currentStoreDetail.getTelephone())
                            )
                    );
                }
                break;

            case R.id.fragment_cafe_map_directions:
                // Builds a view URI from the string resource format, filling it with latitude,
                // longitude and store name. It then hands the URI, together with the maps app
                // package name, to AppUtils.startIntentOrStore.
                LatLng position = currentStoreDetail.getPosition();
                String intent = String.format(
                        getString(R.string.map_string_format),
                        position.latitude,
                        position.longitude,
                        currentStoreDetail.getName()
                );
                AppUtils.startIntentOrStore(getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(intent)), "com.google.android.apps.maps");
                closeBottomLayout();
                break;
        }
    }

    /**
     * Does nothing when the panel is hidden or the view is gone. The whole fragment view fades out
     * and back in. Because AnimatorSet.setDuration applies to each child, that is 300 ms per step,
     * 600 ms in total. The panel is hidden at the end of the fade-out, or on cancel, so it
     * vanishes while the view is transparent.
     */
    private void closeBottomLayout() {
        if (linearLayoutBottom.isShown() && getView() != null) {
            Animator fadeOut = ObjectAnimator.ofFloat(getView(), View.ALPHA, 1.0f, 0.0f);
            Animator fadeIn = ObjectAnimator.ofFloat(getView(), View.ALPHA, 0.0f, 1.0f);
            fadeOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    linearLayoutBottom.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    linearLayoutBottom.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(fadeOut, fadeIn);
            animatorSet.setDuration(300);
            animatorSet.start();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Assigned first because changeCameraLocation and the later callbacks check this field.
        // The first camera placement is a jump, not an animation.
        this.googleMap = googleMap;
        changeCameraLocation(false);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                closeBottomLayout();
            }
        });
        // Connecting here makes onConnected follow map creation, so the map exists when
        // onConnected uses it and starts the store loader.
        googleApiClient.connect();
        final BitmapDescriptor normalIcon = BitmapDescriptorFactory.fromResource(R.drawable.btn_map_711_normal);
        final BitmapDescriptor pressedIcon = BitmapDescriptorFactory.fromResource(R.drawable.btn_map_711_pressed);
        storeClusterManager = new SevenClusterManger(getContext(), googleMap);
        // Every single store marker starts with the normal icon. The pressed icon is applied only
        // through the click listener below.
        final DefaultClusterRenderer<StoreDetail> clusterRenderer = new DefaultClusterRenderer<StoreDetail>(getContext(), googleMap, storeClusterManager, getResources().getColor(R.color.g1)) {
            @Override
            protected void onBeforeClusterItemRendered(StoreDetail item, MarkerOptions markerOptions) {
                markerOptions.icon(normalIcon);
            }
        };
        storeClusterManager.setRenderer(clusterRenderer);
        storeClusterManager.setOnClusterItemClickListener(
                new ClusterManager.OnClusterItemClickListener<StoreDetail>() {
                    @Override
                    public boolean onClusterItemClick(StoreDetail item) {
                        // Restores the previously selected store's marker to the normal icon.
                        // getMarker can return null when that store is currently drawn inside a
                        // cluster, hence the check.
                        if (currentStoreDetail != null && !currentStoreDetail.equals(item)) {
                            Marker marker = clusterRenderer.getMarker(currentStoreDetail);
                            if (marker != null) {
                                marker.setIcon(normalIcon);
                            }
                        }
                        currentStoreDetail = item;
                        // The tapped item was just rendered as a marker, so its marker is expected
                        // to exist here.
                        clusterRenderer.getMarker(item).setIcon(pressedIcon);
                        // Returning false leaves the click unconsumed, so the map's default marker
                        // behaviour, such as opening the info window, still follows.
                        return false;
                    }
                }
        );
        storeClusterManager.setOnClusterItemInfoWindowClickListener(
                new ClusterManager.OnClusterItemInfoWindowClickListener<StoreDetail>() {
                    @Override
                    public void onClusterItemInfoWindowClick(StoreDetail storeDetail) {
                        // Uses currentStoreDetail, which the marker click set just before the info
                        // window could open.
                        showBottomLayout(currentStoreDetail);
                        clusterRenderer.getMarker(storeDetail).hideInfoWindow();
                    }
                }
        );

        // The window is built from currentStoreDetail rather than from the marker argument, which
        // relies on the click listener having updated it first. Returning null from both methods
        // lets the map fall back to its default info window. The layout is inflated fresh each
        // time, so the heart shows only for favorites.
        storeClusterManager.getMarkerCollection().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View view = null;
                if (currentStoreDetail != null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_store_info_window, null, false);
                    ((TextView) view.findViewById(R.id.store_info_window_icon)).setText(currentStoreDetail.getName());
                    ((TextView) view.findViewById(R.id.store_info_window_title)).setText(currentStoreDetail.getAddress());
                    if (currentStoreDetail.isFavorite()) {
                        view.findViewById(R.id.store_info_window_heart).setVisibility(View.VISIBLE);
                    }
                }
                return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // The location layer is turned on only with permission, since enabling it without
        // permission throws a SecurityException.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        /* Register map */
        googleMap.setInfoWindowAdapter(storeClusterManager.getMarkerManager());
        googleMap.setOnMarkerClickListener(storeClusterManager);
        googleMap.setOnInfoWindowClickListener(storeClusterManager);
        googleMap.setOnCameraIdleListener(storeClusterManager);

        // The built-in controls are disabled. The fragment's own my-location ImageView replaces
        // the built-in location button, and bringToFront keeps it above the map.
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setIndoorLevelPickerEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        /* Set up views */
        myLocation.bringToFront();
        AnimationManager.animateGone(progressBar);
    }

    /**
     * Picks the camera target by priority: the camera saved in the host activity, then the current
     * location at zoom 16, then fixed coordinates at zoom 16. On a NullPointerException it
     * initialises MapsInitializer and tries again with the same animate flag.
     */
    private void changeCameraLocation(boolean animate) {
        if (googleMap != null) {
            try {
                CameraUpdate cameraUpdate;
                if (mainActivityHandler.getMapCamera() != null) {
                    cameraUpdate = mainActivityHandler.getMapCamera();
                } else if (currentLocation != null) {
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 16);
                } else {
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(23.5491002, 119.8999838), 16);
                }
                if (animate) {
                    googleMap.animateCamera(cameraUpdate);
                } else {
                    googleMap.moveCamera(cameraUpdate);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                MapsInitializer.initialize(getContext());
                changeCameraLocation(animate);
            }
        }
    }

    /**
     * Fills the panel, with the title formatted as "name (dialCode)telephone", for example "Shop
     * (02)1234". The favorite state is read from currentStoreDetail, and both callers set that
     * field to the same store first. A hidden panel appears through a fade of the whole view. A
     * panel already shown only fades its own content back in to signal the change.
     */
    private void showBottomLayout(StoreDetail storeDetail) {
        title.setText(String.format("%s (%s)%s", storeDetail.getName(), storeDetail.getDialCode(), storeDetail.getTelephone()));
        address.setText(storeDetail.getAddress());
        distance.setText(getDistanceText(storeDetail.getPosition()));
        iconAdapter.swapData(getDrawableIds(storeDetail));
        favoriteButton.setSelected(currentStoreDetail.isFavorite());
        if (!linearLayoutBottom.isShown()) {
            if (getView() != null) {
                Animator fadeOut = ObjectAnimator.ofFloat(getView(), View.ALPHA, 1.0f, 0.0f);
                Animator fadeIn = ObjectAnimator.ofFloat(getView(), View.ALPHA, 0.0f, 1.0f);
                fadeOut.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        linearLayoutBottom.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        linearLayoutBottom.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playSequentially(fadeOut, fadeIn);
                animatorSet.setDuration(300);
                animatorSet.start();
            }
        } else {
            linearLayoutBottom.setAlpha(0f);
            linearLayoutBottom.animate().alpha(1f);
        }
    }

    /**
     * Distances above 1000 m are shown in kilometres with one decimal rounded HALF_UP: 1250 m
     * becomes 1.25 and then "1.3". Up to 1000 m, whole metres are shown: 999.5 becomes "1000".
     * Without a known location, the GPS lightbox opens if GPS is off, and the no-GPS text is
     * returned.
     */
    private String getDistanceText(LatLng end) {
        String distanceString;
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        if (currentLocation != null) {
            double computedDistance = SphericalUtil.computeDistanceBetween(
                    new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                    end
            );
            if (computedDistance > 1000) {
                decimalFormat.applyPattern("#.#");
                computedDistance = computedDistance / 1000;
                distanceString = String.format("%s %s", decimalFormat.format(computedDistance), kilometersString);
            } else {
                decimalFormat.applyPattern("#");
                distanceString = String.format("%s %s", decimalFormat.format(computedDistance), metersString);
            }
        } else {
            if (!AppUtils.isGpsEnabled()) {
                MessageLightboxActivity.startWithFlag(getActivity(), 102);
            }
            distanceString = gpsNotAvailable;
        }
        return distanceString;
    }

    /**
     * Collects the service icons for the grid in a fixed display order. That order sets the grid
     * order and differs in places from the column order in PROJECTION.
     */
    private ArrayList<Integer> getDrawableIds(StoreDetail storeDetail) {
        ArrayList<Integer> drawables = new ArrayList<>();
        if (storeDetail.hasParking()) {
            drawables.add(R.drawable.ic_service_parking);
        }
        if (storeDetail.hasRestroom()) {
            drawables.add(R.drawable.ic_service_wc);
        }
        if (storeDetail.hasAtm()) {
            drawables.add(R.drawable.ic_service_atm);
        }
        if (storeDetail.hasWifi()) {
            drawables.add(R.drawable.ic_service_wifi);
        }
        if (storeDetail.hasCityCafe()) {
            drawables.add(R.drawable.ic_service_cafe);
        }
        if (storeDetail.hasIceCream()) {
            drawables.add(R.drawable.ic_service_icecream);
        }
        if (storeDetail.hasDiningPlace()) {
            drawables.add(R.drawable.ic_service_seat);
        }
        if (storeDetail.hasSlurpee()) {
            drawables.add(R.drawable.ic_service_colddrink);
        }
        if (storeDetail.hasCoffeeDelivery()) {
            drawables.add(R.drawable.ic_service_cafeoutside);
        }
        if (storeDetail.hasOpenStore()) {
            drawables.add(R.drawable.ic_service_open);
        }
        if (storeDetail.hasHotdogBar()) {
            drawables.add(R.drawable.ic_service_hotdog);
        }
        if (storeDetail.hasFruit()) {
            drawables.add(R.drawable.ic_service_fresh);
        }
        if (storeDetail.hasHealthStation()) {
            drawables.add(R.drawable.ic_service_heart);
        }
        if (storeDetail.hasOrganic()) {
            drawables.add(R.drawable.ic_service_organic);
        }
        if (storeDetail.hasCorn()) {
            drawables.add(R.drawable.ic_service_corn);
        }
        if (storeDetail.hasMakeup()) {
            drawables.add(R.drawable.ic_service_beauty);
        }
        if (storeDetail.hasMisterDonut()) {
            drawables.add(R.drawable.ic_service_misterdonut);
        }
        if (storeDetail.hasMuji()) {
            drawables.add(R.drawable.ic_service_muji);
        }
        if (storeDetail.hasIbon()) {
            drawables.add(R.drawable.ic_service_ibon);
        }
        if (storeDetail.hasUnionPay()) {
            drawables.add(R.drawable.ic_service_unionpay);
        }
        return drawables;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The isConnected check matters because onConnectionFailed also calls this method. In that
        // case no location is read, but the store loader below is still started.
        boolean locationGranted = googleApiClient.isConnected() && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (locationGranted) {
            // The last known location may be null right after connecting. The listener below then
            // fills it in.
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            googleMap.setMyLocationEnabled(true);
        }

        if (!initialized) {
            // Joins the location and service filters with " AND ": filters "A" and "B" give "A AND
            // B", and only "B" gives "B". A blank result becomes "", and StoreLoaderCallback turns
            // that into a null selection, so all rows are loaded.
            StringBuilder stringBuilder = new StringBuilder();
            if (mainActivityHandler.getLocationFilterSql() != null) {
                stringBuilder.append(mainActivityHandler.getLocationFilterSql());
            }
            if (mainActivityHandler.getServiceFilterSql() != null) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" AND ");
                }
                stringBuilder.append(mainActivityHandler.getServiceFilterSql());
            }

            String sql;
            if (!stringBuilder.toString().trim().isEmpty()) {
                sql = stringBuilder.toString();
            } else {
                sql = "";
            }

            // initLoader reuses an existing loader with this id, and the initialized flag keeps a
            // later reconnect from reaching this point at all.
            LoaderManager.getInstance(this).initLoader(LOADER_ID, null, new StoreLoaderCallback(sql));
            initialized = true;
        }
        // Without permission or a connection, no location updates are requested; stores are still
        // loaded, but without a current location.
        if (!locationGranted) {
            return;
        }
        LocationRequest locationRequest = new LocationRequest()
                .setFastestInterval(LOCATION_FASTEST_POLL_INTERVAL)
                .setInterval(LOCATION_POLL_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // This listener only refreshes currentLocation and is not removed here; the client is
        // disconnected in onPause. A new listener is registered on every connection that has
        // location permission.
        LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient,
                locationRequest,
                new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        currentLocation = location;
                    }
                }
        );
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only reacts when the network is down. A suspended connection is otherwise left to the
        // client to restore.
        if (!AppUtils.isNetworkConnected()) {
            MessageLightboxActivity.startWithFlag(getActivity(), 101);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!AppUtils.isNetworkConnected()) {
            MessageLightboxActivity.startWithFlag(getActivity(), 101);
        }
        // Falls through to onConnected so the stores load even when location services cannot
        // connect.
        onConnected(null);
    }

    /**
     * A newer cursor supersedes any parse still running, so the old one is cancelled before the
     * cluster manager is rebuilt.
     */
    private void parseData(final Cursor data) {
        if (loadStoresTask != null) {
            AsyncTask.Status status = loadStoresTask.getStatus();
            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                loadStoresTask.cancel(true);
            }
        }
        loadStoresTask = new AsyncTask<String, Void, StoreDetail>() {
            @Override
            protected StoreDetail doInBackground(String... params) {
                StoreDetail detail = null;
                boolean selected = false;
                String storeId = null;
                if (params != null && params[0] != null) {
                    storeId = params[0];
                }
                // The manager is emptied before refilling, so each cursor replaces the previous
                // set of items.
                storeClusterManager.clearItems();
                try {
                // The loop stops at the first position moveToPosition rejects or as soon as the
                // task is cancelled. Service flags are stored as integers, and only 1 counts as
                // true.
                for (int i = 0; !isCancelled() && data.moveToPosition(i); i++) {
                    StoreDetail storeDetail = new StoreDetail(
                            data.getString(_ID_INDEX),
                            data.getDouble(_LATITUDE_INDEX),
                            data.getDouble(_LONGITUDE_INDEX),
                            data.getString(_NAME_INDEX),
                            data.getString(_ADDRESS_INDEX),
                            data.getString(_DIAL_CODE_INDEX),
                            data.getString(_TELEPHONE_INDEX),
                            data.getInt(_PARKING_INDEX) == 1,
                            data.getInt(_RESTROOM_INDEX) == 1,
                            data.getInt(_ATM_INDEX) == 1,
                            data.getInt(_WIFI_INDEX) == 1,
                            data.getInt(_CITY_CAFE_INDEX) == 1,
                            data.getInt(_ICE_CREAM_INDEX) == 1,
                            data.getInt(_DINING_PLACE_INDEX) == 1,
                            data.getInt(_SLUPREE_INDEX) == 1,
                            data.getInt(_COFFEE_DELIVERY_INDEX) == 1,
                            data.getInt(_OPEN_INDEX) == 1,
                            data.getInt(_HOTDOG_BAR_INDEX) == 1,
                            data.getInt(_FRUIT_INDEX) == 1,
                            data.getInt(_HEALTH_STATION_INDEX) == 1,
                            data.getInt(_ORGANIC_INDEX) == 1,
                            data.getInt(_CORN_INDEX) == 1,
                            data.getInt(_MAKEUP_INDEX) == 1,
                            data.getInt(_MISTER_DONUT_INDEX) == 1,
                            data.getInt(_MUJI_INDEX) == 1,
                            data.getInt(_UNION_PAY_INDEX) == 1,
                            data.getInt(_IBON_INDEX) == 1,
                            data.getInt(_STARBUCKS_INDEX) == 1,
                            data.getInt(_FAVORITE_INDEX) == 1
                    );
                    // The distance is measured from the current location, which may still be null
                    // at this point.
                    storeDetail.setPointOfInterestDistance(currentLocation);
                    // Only the first row whose id equals the requested store id is preselected. A
                    // null id matches nothing.
                    if (!selected && storeDetail.getId().equals(storeId)) {
                        detail = storeDetail;
                        selected = true;
                    }
                    // With no location filter, only nearby stores are shown: a distance of 0 is
                    // excluded and exactly MAX_DISTANCE is kept. With a location filter, every
                    // returned row is shown.
                    if (mainActivityHandler.getLocationFilterSql() == null) {
                        if (storeDetail.getPointOfInterestDistance() > 0 && storeDetail.getPointOfInterestDistance() <= MAX_DISTANCE) {
                            storeClusterManager.addItem(storeDetail);
                        }
                    } else {
                        storeClusterManager.addItem(storeDetail);
                    }
                }
                } catch (RuntimeException e) {
                    // A cancelled task may fail while the cursor is closed or replaced, and that
                    // failure is turned into a null result. Any other runtime failure is rethrown.
                    if (isCancelled()) {
                        return null;
                    }
                    throw e;
                }
                return detail;
            }

            @Override
            protected void onPostExecute(StoreDetail storeDetail) {
                // A preselected store opens its panel. Otherwise, an empty result with no location
                // filter shows a no-stores message. In every case the camera animates and the
                // items are clustered.
                if (storeDetail != null) {
                    currentStoreDetail = storeDetail;
                    showBottomLayout(storeDetail);
                } else {
                    if (storeClusterManager.getCount() <= 0 && mainActivityHandler.getLocationFilterSql() == null) {
                        Toast.makeText(getContext(), R.string.fragment_store_no_stores, Toast.LENGTH_SHORT).show();
                    }
                }
                changeCameraLocation(true);
                storeClusterManager.cluster();
            }
        };
        // The requested store id comes from the fragment arguments. A null id, with or without
        // arguments, means nothing is preselected.
        loadStoresTask.execute(getArguments() != null ? getArguments().getString(ARGS_STORE_ID) : null);
    }

    public interface FragmentCallback {
        void cafeMapFragmentRestartLoader();
    }

    /**
     * Grid adapter for the service icons. Until swapData runs, the list is null and getCount
     * returns 0.
     */
    private class IconAdapter extends BaseAdapter {
        private ArrayList<Integer> drawables;

        private void swapData(ArrayList<Integer> newData) {
            drawables = newData;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return drawables != null ? drawables.size() : 0;
        }

        @Override
        public Integer getItem(int position) {
            return drawables.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled ImageView when one is available, and creates and sizes a new one
            // only when none is.
            if (convertView == null) {
                convertView = new ImageView(getContext());
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                ((ImageView) convertView).setAdjustViewBounds(true);
            }
            ((ImageView) convertView).setImageResource(getItem(position));
            return convertView;
        }
    }

    /**
     * Runs the store query with PROJECTION, so the cursor columns line up with the index
     * constants. A null or blank selection is stored as null, which queries every row.
     */
    private class StoreLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        private String where;

        public StoreLoaderCallback(String where) {
            if (where != null && !where.trim().isEmpty()) {
                this.where = where;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(
                    getContext(),
                    DatabaseContract.StoreTable.buildUri(),
                    PROJECTION,
                    where,
                    null,
                    null
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A CursorLoader delivers a fresh cursor whenever the observed data changes, so
            // parseData can run many times. The my-location button becomes active from the first
            // delivery.
            parseData(data);
            myLocation.setOnClickListener(CafeMapFragment.this);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }
}
