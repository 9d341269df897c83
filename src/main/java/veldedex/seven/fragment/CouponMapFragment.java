/*
 * Shows stores from the NecStoreTable content provider as clustered markers on a Google map, with
 * a bottom panel giving a selected store's name, phone, address and distance from the user.
 * Control runs in a chain: onResume posts a delayed task that adds the map, onMapReady sets it up
 * and connects the location client, onConnected starts the store loader once, and each loaded
 * cursor goes to parseData. parseData's background task fills the cluster manager and may
 * preselect the store named by ARGS_STORE_ID. The fields currentLocation and currentStoreDetail
 * are shared by the camera, info window, panel and distance code, and onPause and onStop stop
 * connections, pending posts and running tasks.
 */
package veldedex.seven.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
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
import veldedex.seven.common.nec.model.pojo.NecStore;
import veldedex.seven.config.DatabaseContract.NecStoreTable;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.DefaultClusterRenderer;
import veldedex.seven.utils.AppUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Acts as the click listener for the my-location button and as the target for map-ready and
 * location-client callbacks, so all of them read and write this instance's fields.
 */
public class CouponMapFragment extends Fragment implements
        View.OnClickListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{
    /**
     * Argument key for the id of a store to preselect; parseData compares it with each row's id,
     * and a missing key or no match leaves nothing selected.
     */
    public static final String ARGS_STORE_ID = "ARGS_STORE_ID";

    /**
     * Request code sent with the location permission request made from onClick.
     */
    private static final int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 0;

    /**
     * Location updates are asked for every 10 000 ms (10 s), but may arrive as often as the
     * fastest interval below, 5 000 ms.
     */
    private static final long LOCATION_POLL_INTERVAL = 10 * 1000L;

    private static final long LOCATION_FASTEST_POLL_INTERVAL = 5 * 1000L;

    /**
     * Loader ids must differ: 0 loads full store rows, while LOADER_ID_DATA_CHECK (1) only counts
     * rows to warn while data is still downloading.
     */
    private static final int LOADER_ID = 0;
    /**
     * Column order here fixes the cursor positions used by the index constants below, so adding or
     * reordering a column means changing both together.
     */
    public static final String[] PROJECTION = {

            "_id",
            "_name",
            "_county",
            "_area",
            "_address",
            "_telephone",
            "_latitude",
            "_longitude",
            "_favorite"
    };
    /**
     * Positions in PROJECTION; _LATITUDE_INDEX is 6 and _LONGITUDE_INDEX 7 even though the
     * NecStore constructor takes the favorite flag before the coordinates.
     */
    private static final int _ID_INDEX = 0;
    private static final int _NAME_INDEX = 1;
    private static final int _COUNTY = 2;
    private static final int _AREA = 3;
    private static final int _ADDRESS_INDEX = 4;
    private static final int _TELEPHONE_INDEX = 5;
    private static final int _LATITUDE_INDEX = 6;
    private static final int _LONGITUDE_INDEX = 7;
    private static final int _FAVORITE_INDEX = 8;
    private static final int LOADER_ID_DATA_CHECK = 1;
    private ProgressBar progressBar;
    private GoogleApiClient googleApiClient;
    private GoogleMap googleMap;
    private ImageView myLocation;
    /**
     * Latest known position, set from the last location on connect and then by each update; while
     * null, the camera falls back to the fixed point and the distance text shows the no-GPS
     * message.
     */
    private Location currentLocation;
    private ClusterManager<NecStore> necStoreClusterManager;
    /**
     * Store selected by a marker click or preselected from the arguments; it drives the marker
     * icons, the info window content and the zoom-19 camera target.
     */
    private NecStore currentStoreDetail;

    // 下方內容
    private View linearLayoutBottom;
    private TextView title;
    private TextView address;
    private TextView distance;

    private String kilometersString;
    private String metersString;
    private WebController webController;
    private Handler handler;
    private AsyncTask<String, Void, NecStore> loadStoresTask;
    /**
     * Keeps the store loader from being started again each time the location client reconnects
     * after onResume.
     */
    private boolean initialized;
    private String gpsNotAvailable;
    /**
     * Shared by parseData and its background task, which holds it for the whole cursor read loop.
     */
    private final Object cursorLock = new Object();

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_coupon_map_my_location:
                // Checks run in order: missing permission asks for it, then no network or disabled
                // GPS opens a message screen. The camera moves, at zoom 16, only when all three
                // pass and a location is known; with no location yet, the tap does nothing.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
                {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
                } else if (!AppUtils.isNetworkConnected()){
                    MessageLightboxActivity.startWithFlag(getActivity(), 101);
                } else if (!AppUtils.isGpsEnabled()) {
                    MessageLightboxActivity.startWithFlag(getActivity(), 102);
                } else if (currentLocation != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 16));
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the delayed map setup posted in onResume and its removal in onPause go
        // through the same handler.
        handler = new Handler();
        googleApiClient = new GoogleApiClient.Builder(getContext(), this, this)
                .addApi(LocationServices.API)
                .build();
        metersString = getString(R.string.meters);
        kilometersString = getString(R.string.kilometers);
        webController = new WebController("01");
        gpsNotAvailable = getString(R.string.no_gps);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coupon_map, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_coupon_map_progressBar);
        linearLayoutBottom = view.findViewById(R.id.fragment_coupon_map_bottom_layout);
        title = (TextView) view.findViewById(R.id.fragment_coupon_map_title);
        address = (TextView) view.findViewById(R.id.fragment_coupon_map_address);
        distance = (TextView) view.findViewById(R.id.fragment_coupon_map_distance);
        myLocation = (ImageView) view.findViewById(R.id.fragment_coupon_map_my_location);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Row-count check only: an empty table shows a downloading toast, while the store rows
        // themselves come from the second loader started in onConnected.
        LoaderManager.getInstance(this).initLoader(LOADER_ID_DATA_CHECK, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                String[] projection = {
                        "_id"};
                return new CursorLoader(getContext(), NecStoreTable.buildUri(), projection, null, null, null);            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                if (data.getCount() <=0 ) {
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
        // The first resume, or a resume after a pause that removed the pending post, adds the map
        // after a 600 ms delay. onPause clears the post, so the map is not attached to a paused
        // fragment and the next resume tries again.
        if (googleMap == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!AppUtils.isNetworkConnected()) {
                        MessageLightboxActivity.startWithFlag(getActivity(), 101);
                    }
                    SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.fragment_coupon_map_map_container, supportMapFragment)
                            .commit();
                    // onMapReady follows asynchronously; googleMap stays null until then, so this
                    // branch is taken again on resumes before it arrives.
                    supportMapFragment.getMapAsync(CouponMapFragment.this);
                }
            }, 600);
        } else {
            // The map already exists, so only the location client, disconnected in onPause, needs
            // connecting again; connect is skipped while one is already under way.
            if (!googleApiClient.isConnected() &&
                    !googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }

            myLocation.bringToFront();
            AnimationManager.animateGone(progressBar);
        }
    }

    @Override
    public void onPause() {
        googleApiClient.disconnect();
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Cancelling the parse task and any web operation stops background work from acting on the
        // fragment after it is no longer visible.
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
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Runs before any location or store is known, so this usually jumps to the fixed fallback
        // point; onPostExecute in parseData moves the camera again once stores are loaded.
        changeCameraLocation(false);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                closeBottomLayout();
            }
        });
        // The cluster manager must exist before connect, because onConnected starts the loader
        // whose rows parseData adds to it.
        necStoreClusterManager = new ClusterManager<>(getContext(), googleMap);

        googleApiClient.connect();

        final BitmapDescriptor normalIcon = BitmapDescriptorFactory.fromResource(R.drawable.btn_map_711_normal);
        final BitmapDescriptor pressedIcon = BitmapDescriptorFactory.fromResource(R.drawable.btn_map_711_pressed);
        // Every rendered store marker starts with the normal icon; the colour from R.color.g1 is
        // passed to the renderer.
        final DefaultClusterRenderer<NecStore> clusterRenderer =
                new DefaultClusterRenderer<NecStore>(getContext(), googleMap, necStoreClusterManager, getResources().getColor(R.color.g1)) {
                    @Override
                    protected void onBeforeClusterItemRendered(NecStore item, MarkerOptions markerOptions) {
                        markerOptions.icon(normalIcon);
                    }
                };
        necStoreClusterManager.setRenderer(clusterRenderer);
        // Returning false lets the map's default marker handling run after the icon swap. The
        // previous selection is reset to the normal icon only when a different store is clicked
        // and only if the renderer still has a marker for it.
        necStoreClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<NecStore>() {
            @Override
            public boolean onClusterItemClick(NecStore necStore) {
                if (currentStoreDetail != null && !currentStoreDetail.equals(necStore)) {
                    Marker marker = clusterRenderer.getMarker(currentStoreDetail);
                    if (marker != null) {
                        marker.setIcon(normalIcon);
                    }
                }
                currentStoreDetail = necStore;
                clusterRenderer.getMarker(necStore).setIcon(pressedIcon);
                return false;
            }
        });
        necStoreClusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<NecStore>() {
            @Override
            public void onClusterItemInfoWindowClick(NecStore necStore) {
                showBottomLayout(currentStoreDetail);
                clusterRenderer.getMarker(necStore).hideInfoWindow();
            }
        });
        // The window is built from currentStoreDetail, not from the marker passed in, so it relies
        // on the click listener above having set the selection first; with no selection it returns
        // null and the default window is used.
        necStoreClusterManager.getMarkerCollection().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View view = null;
                if (currentStoreDetail != null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_store_info_window, null, false);
                    ((TextView)view.findViewById(R.id.store_info_window_icon)).setText(currentStoreDetail.getName());
                    ((TextView)view.findViewById(R.id.store_info_window_title)).setText(currentStoreDetail.getCounty() + currentStoreDetail.getArea() + currentStoreDetail.getAddress());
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

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        // These hand map events to the cluster manager, which passes them to its marker collection
        // and re-clusters when the camera settles.
        googleMap.setInfoWindowAdapter(necStoreClusterManager.getMarkerManager());
        googleMap.setOnMarkerClickListener(necStoreClusterManager);
        googleMap.setOnInfoWindowClickListener(necStoreClusterManager);
        googleMap.setOnCameraIdleListener(necStoreClusterManager);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                closeBottomLayout();
            }
        });

        // Built-in controls are switched off; the custom myLocation view is brought to the front
        // over the map in their place.
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setIndoorLevelPickerEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        myLocation.bringToFront();
        AnimationManager.animateGone(progressBar);

    }

    /**
     * Target priority: the selected store at zoom 19, else the current location at zoom 16, else a
     * fixed point at zoom 16. animate picks a smooth animation over an instant jump.
     */
    private void changeCameraLocation(boolean animate) {
        if (googleMap != null) {
            try {
                CameraUpdate cameraUpdate;
                if (currentStoreDetail != null) {
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentStoreDetail.getLatLng(), 19);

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
            } catch (NullPointerException ne) {
                ne.printStackTrace();
                // 可能造成互鎖
                MapsInitializer.initialize(getContext());
                changeCameraLocation(animate); }
        }
    }

    /**
     * Fades the whole fragment view out and back in at 300 ms each, because setDuration applies to
     * every child of the set, 600 ms in total. The panel is hidden when the fade-out ends or is
     * cancelled, so it vanishes while the screen is blank; nothing happens if the panel is already
     * hidden or the view is gone.
     */
    private void closeBottomLayout() {
        if (linearLayoutBottom.isShown() && getView() != null) {
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(getView(), View.ALPHA, 1, 0);
            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(getView(), View.ALPHA, 0, 1);
            objectAnimator1.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    linearLayoutBottom.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    linearLayoutBottom.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(objectAnimator1, objectAnimator2);
            animatorSet.setDuration(300);
            animatorSet.start();
        }
    }

    /**
     * Texts are set before any animation, so they are current whichever branch runs. A hidden
     * panel is revealed with the same whole-view fade out and in as closeBottomLayout, while a
     * panel already showing only fades itself from 0 to full alpha to mark the new content.
     */
    private void showBottomLayout(NecStore NecStore) {
        title.setText(String.format("%s %s", NecStore.getName(), NecStore.getTelephone()));
        address.setText(NecStore.getCounty() + NecStore.getArea() + NecStore.getAddress());
        distance.setText(getDistanceText(NecStore.getPosition()));

        if (!linearLayoutBottom.isShown()) {
            if (getView() != null) {
                ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(getView(), View.ALPHA, 1, 0);
                ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(getView(), View.ALPHA, 0, 1);
                objectAnimator1.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        linearLayoutBottom.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        linearLayoutBottom.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playSequentially(objectAnimator1, objectAnimator2);
                animatorSet.setDuration(300);
                animatorSet.start();
            }
        } else {
            linearLayoutBottom.setAlpha(0);
            linearLayoutBottom.animate().alpha(1);        }

    }

    /**
     * 取得與目前位置之間距離的文字
     * @return 距離文字，無目前位置時為無GPS的提示文字
     */
    private String getDistanceText(LatLng storePosition) {
        String distanceText;
        // Example: 1234.56 m is over 1000, so 1.23456 formatted with #.# and HALF_UP gives 1.2
        // plus the kilometres string; 999.6 m stays in metres and rounds to 1000, and exactly 1000
        // m is not over the limit and also prints in metres.
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        if (currentLocation != null) {
            double distance = SphericalUtil.computeDistanceBetween(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), storePosition);
            if (distance > 1000) {
                decimalFormat.applyPattern("#.#");
                distanceText = String.format("%s %s", decimalFormat.format(distance / 1000), kilometersString);
            } else {
                decimalFormat.applyPattern("#");
                distanceText = String.format("%s %s", decimalFormat.format(distance), metersString);
            }
        } else {
            // Without a location, a disabled GPS also opens the message screen; either way the
            // no-GPS text is returned.
            if (!AppUtils.isGpsEnabled()) {
                MessageLightboxActivity.startWithFlag(getActivity(), 102);
            }
            distanceText = gpsNotAvailable;
        }
        return distanceText;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // isConnected is checked as well because onConnectionFailed calls this method with an
        // unconnected client; then no location or map call is made, and only the loader and
        // request setup run.
        boolean locationGranted = googleApiClient.isConnected() && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (locationGranted) {
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            googleMap.setMyLocationEnabled(true);
        }
        // The store loader starts on the first connection or failed connection; later reconnects
        // leave the existing loader in place.
        if (!initialized) {
            LoaderManager.getInstance(this).initLoader(LOADER_ID, null, new CouponMapLoaderCallback());
            initialized = true;
        }

        LocationRequest locationRequest = new LocationRequest()
                .setFastestInterval(LOCATION_FASTEST_POLL_INTERVAL)
                .setInterval(LOCATION_POLL_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (locationGranted) {
            // Each update overwrites currentLocation, which the camera, the distance text and
            // later parseData runs read.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    currentLocation = location;
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only reports a missing network; connecting again happens in the next onResume, which
        // connects when the client is neither connected nor connecting.
        if (!AppUtils.isNetworkConnected()) {
            MessageLightboxActivity.startWithFlag(getActivity(), 101);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!AppUtils.isNetworkConnected()) {
            MessageLightboxActivity.startWithFlag(getActivity(), 101);
        }
        // Called so the store loader still starts when location services cannot connect;
        // locationGranted is then false.
        onConnected(null);
    }
    /**
     * Replaces any running parse: the old task is cancelled and, through cursorLock, this call
     * waits until that task's read loop has exited before starting a new task on the new cursor.
     */
    private void parseData(final Cursor data) {
        // 非同步執行耗時內容
        if (loadStoresTask != null) {
            AsyncTask.Status status = loadStoresTask.getStatus();
            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                loadStoresTask.cancel(true);
                // Waits for the row being read to finish, since the loader closes the old
                // cursor once this returns.
                synchronized (cursorLock) {
                }
            }
        }
        loadStoresTask = new AsyncTask<String, Void, NecStore>() {
            @Override
            protected NecStore doInBackground(String... params) {
                String id = null;
                // Only the first argument is read; execute passes the ARGS_STORE_ID value, which
                // may be null.
                if (params != null && params[0] != null) {
                    id = params[0];
                }
                int dataIndex = 0;
                NecStore necStore = null;
                boolean specifiedStoreFound = false;

                // Items from any earlier load are removed before the rows are read, so each load
                // replaces rather than adds to the markers.
                necStoreClusterManager.clearItems();
                synchronized (cursorLock) {
                // moveToPosition returns false past the last row, ending the loop, and isCancelled
                // lets a newer parseData stop this one between rows. An empty cursor adds nothing
                // and returns null.
                while (!isCancelled() && data.moveToPosition(dataIndex++)) {
                    // A _favorite value of 1 means favourite; any other value gives false.
                    NecStore store = new NecStore(
                            data.getString(_ID_INDEX),
                            data.getString(_NAME_INDEX),
                            data.getString(_COUNTY),
                            data.getString(_AREA),
                            data.getString(_ADDRESS_INDEX),
                            data.getString(_TELEPHONE_INDEX),
                            data.getInt(_FAVORITE_INDEX) == 1,
                            data.getDouble(_LATITUDE_INDEX),
                            data.getDouble(_LONGITUDE_INDEX));

                    store.setPointOfInterestDistance(currentLocation);

                    // Only the first row whose id matches is kept; a null id never matches, since
                    // equals with null is false.
                    if (!specifiedStoreFound && store.getId().equals(id)) {
                        necStore = store;
                        specifiedStoreFound = true;
                    }
                    necStoreClusterManager.addItem(store);
                }
                }
                return necStore;
            }

            @Override
            protected void onPostExecute(NecStore result) {
                // A matched store becomes the selection and fills the panel before the camera
                // moves, so changeCameraLocation zooms to it at 19; otherwise it goes to the
                // current location or the fallback. cluster() then draws the items added in the
                // background.
                if (result != null) {
                    currentStoreDetail = result;
                    showBottomLayout(result);
                }
                changeCameraLocation(true);
                necStoreClusterManager.cluster();
            }
        };
        // getArguments is null when the fragment was created without a bundle; the task then runs
        // with no store to preselect.
        loadStoresTask.execute(getArguments() != null ? getArguments().getString(ARGS_STORE_ID) : null);
    }

    /**
     * Loads every store row with PROJECTION; each finished load, reloads included, is handed to
     * parseData.
     */
    private class CouponMapLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            return new CursorLoader(getContext(), NecStoreTable.buildUri(), PROJECTION, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            parseData(data);
            // The my-location button responds only after store data has arrived, since its
            // listener is set here.
            myLocation.setOnClickListener(CouponMapFragment.this);

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }
}
