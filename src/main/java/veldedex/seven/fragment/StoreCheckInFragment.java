/*
 * Shows every store in GlobalApplication.stores as clustered map markers, lets the user select one
 * to see its name, phone, address, distance and tag icons in an info panel, and dials its number.
 * onViewCreated binds the views and asks for the map; onMapReady leads to setupMap, which builds
 * the cluster manager, renderer, icons and listeners, then loads stores now or once
 * DataUpdateWorker reports it has finished. Location comes from a FusedLocationProviderClient:
 * fetchLastLocation tries the cached fix and falls back to requestLocationUpdate, and both feed
 * onLocationReceived, which sets currentLocation and lastFocusedLocation. selectedStore is shared
 * state, set by marker clicks and read by the info window, the info panel and the call button.
 * When the network is up, the call button records the call on a background AsyncTask and dials
 * only if that succeeds.
 */
package veldedex.seven.fragment;

import C4.WebService;

import J3.SphericalUtil;

import Q4.AppUtils;
import Q4.Logger;
import Q4.MapLoadTask;
import Q4.StoreClusterManager;
import Q4.Store;
import Q4.StoreTag;

import Y1.FusedLocationProviderClient;
import Y1.LocationServices;

import Z1.CameraUpdate;
import Z1.CameraUpdateFactory;
import Z1.GoogleMap;
import Z1.MapsInitializer;
import Z1.OnMapReadyCallback;
import Z1.UiSettings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import b2.BitmapDescriptor;
import b2.BitmapDescriptorFactory;
import b2.Marker;
import b2.MarkerOptions;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.service.DataUpdateWorker;
import veldedex.seven.utils.GlobalApplication;

import E4.WebResult;

import B4.AdHelper;

import h2.CancellationTokenSource;
import h2.OnSuccessListener;

import J4.PreferenceHelper;

import K3.ClusterManager;

import L3.NonHierarchicalViewBasedAlgorithm;

import M3.DefaultClusterRenderer;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StoreCheckInFragment extends Fragment
        implements OnMapReadyCallback, View.OnClickListener {

    private final String logTag = StoreCheckInFragment.class.getSimpleName();

    // location permission request code
    private static int locationPermissionRequestCode;

    private View infoPanel;
    private ProgressBar progressBar;
    private Handler handler;
    private GoogleMap map;
    /**
     * Created in setupMap; filterStores dereferences it, so store filtering only works once
     * setupMap has run.
     */
    private StoreClusterManager clusterManager;
    private TextView storeNameText;
    private TextView storeAddressText;
    private TextView storeDistanceText;
    private StoreCheckInAdapter tagAdapter;
    /**
     * At most one call-recording task is tracked: onClick cancels a running or pending one before
     * starting another, and onDestroy cancels it as well.
     */
    private AsyncTask<Void, Void, WebResult> callTask;
    /**
     * Null until the first fix arrives; formatDistance, updateLocationMarker and the locate button
     * each take a different path while it is null.
     */
    private Location currentLocation;
    private ImageView locationButton;
    private String meterUnit;
    private String kilometerUnit;
    /**
     * The store whose marker was clicked last; the info window, the info panel and the call button
     * all read it instead of taking a store argument.
     */
    private Store selectedStore;
    /**
     * Text shown in place of a distance while there is no location fix.
     */
    private String defaultDistance;
    private WebService webService;
    /**
     * Only one location marker reference is held; updateLocationMarker and the locate button both
     * replace it.
     */
    private Marker locationMarker;

    // last location of the map focused
    private LatLng lastFocusedLocation = new LatLng(25.04702377319336, 121.56658172607422);
    /**
     * Static, so it is shared by every instance of this fragment; onDestroy removes its what-0
     * messages and drops the reference.
     */
    public static Handler messageHandler;
    /**
     * Built in setupMap from scaled bitmaps; storeIcon is the normal marker and selectedStoreIcon
     * is swapped onto the marker of the clicked store.
     */
    private BitmapDescriptor storeIcon;
    private BitmapDescriptor selectedStoreIcon;
    /**
     * Used to look up the live Marker for a Store so its icon can be swapped; the icon-swapping
     * lookups are null-checked before use.
     */
    private DefaultClusterRenderer<Store> clusterRenderer;

    /**
     * Tag ids a store must all carry to be shown; an empty list disables the tag filter entirely.
     */
    private ArrayList<String> selectedTags = new ArrayList<>();
    /**
     * Created at the end of onViewCreated; fetchLastLocation and requestLocationUpdate both call
     * through it.
     */
    private FusedLocationProviderClient locationClient;

    /**
     * Passing the layout id lets the androidx Fragment inflate the view itself, so onViewCreated
     * receives it ready.
     */
    public StoreCheckInFragment() {
        super(R.layout.fragment_store_check_in);
    }

    /**
     * Resolves the unit and fallback strings once and creates the web service used by the call
     * button and by onStop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onPause clears every callback and message on this handler.
        handler = new Handler();

        meterUnit = getString(R.string.distance_unit_meter);
        kilometerUnit = getString(R.string.distance_unit_kilometer);
        webService = new WebService("01");
        defaultDistance = getString(R.string.default_store_distance);
    }

    /**
     * Cancelling the call task here means AsyncTask runs onCancelled instead of onPostExecute, so
     * the dialer is not started for a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        Logger.info(logTag, "onDestroy" + toString());
        AsyncTask<Void, Void, WebResult> asyncTask = callTask;
        if (asyncTask != null) {
            // Only running or pending tasks are cancelled; a finished task needs nothing.
            AsyncTask.Status status = asyncTask.getStatus();
            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                callTask.cancel(true);
            }
        }
        if (messageHandler != null) {
            messageHandler.removeMessages(0);
            messageHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // A null token makes Handler drop all pending callbacks and messages at once.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Results for other request codes, or anything other than exactly one fine-location entry,
        // are ignored.
        if (requestCode != locationPermissionRequestCode ||
                permissions.length != 1 ||
                grantResults.length != 1 ||
                !Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            return;
        }
        // On grant, the location is fetched and the camera moved; on denial, a dialog is shown
        // with request code 8001, which onActivityResult later matches to open the app settings.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // refresh location
            fetchLastLocation(true);
        } else {
            // point the user to the app settings
            AppUtils.showPermissionDeniedDialog(r(), getString(R.string.store_location_permission_denied_hit),
                    8001);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(logTag, "Tab2 1111 2222");

        // Shows an ad each time the fragment resumes; the dismiss listener does nothing.
        new AdHelper().show(r(), new AdHelper.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    @Override
    public void onStop() {
        // Cancels an in-flight web service call when the fragment stops, but only if one is
        // running.
        if (webService.isRunning()) {
            webService.cancel();
        }
        super.onStop();
    }

    /**
     * Picks the camera target in priority order: lastFocusedLocation, then currentLocation, then a
     * fixed fallback coordinate, always at zoom 16. onLocationReceived passes animated as true,
     * setupMap passes false.
     */
    private void moveCameraToLocation(boolean animated) {
        if (map != null) {
            try {
                CameraUpdate cameraUpdatePosition;
                if (lastFocusedLocation != null) {

                    Logger.debug(logTag, "last zoom");

                    cameraUpdatePosition = CameraUpdateFactory.newLatLngZoom(lastFocusedLocation, 16);
                } else if (currentLocation != null) {

                    Logger.debug(logTag, "2222");

                    cameraUpdatePosition = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 16);
                } else {

                    Logger.debug(logTag, "3333");

                    cameraUpdatePosition = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(23.5491002, 119.8999838), 16);
                }

                if (animated)
                    map.b(cameraUpdatePosition);
                else
                    map.f(cameraUpdatePosition);

            } catch (NullPointerException npe) {

                // A NullPointerException while building or applying the update leads to
                // MapsInitializer.initialize, after which the method calls itself again with the
                // same flag.
                Logger.debug(logTag, "????");

                npe.printStackTrace();

                // initialize the maps API
                MapsInitializer.initialize(x());
                // re-attempt to get CameraUpdate
                moveCameraToLocation(animated);
            }
        }
    }

    /**
     * Sets GONE only when the panel is currently shown; isShown is also false while any ancestor
     * is hidden.
     */
    private void hideInfoPanel() {
        if (infoPanel.isShown()) {
            infoPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The new fix also becomes the focus point, so any later moveCameraToLocation centers on it;
     * the location marker is refreshed whether or not the camera moves.
     */
    private void onLocationReceived(Location location, boolean moveCamera) {
        currentLocation = location;
        lastFocusedLocation = new LatLng(location.getLatitude(), location.getLongitude());
        if (moveCamera) {
            moveCameraToLocation(true);
        }
        updateLocationMarker();
    }

    /**
     * Measures the great-circle distance from the current fix with SphericalUtil and rounds
     * HALF_UP. Above 1000 m it shows kilometres to one decimal, otherwise whole metres: 1234 m
     * gives 1.2 plus kilometerUnit, while 999.6 m stays in the metre branch and gives 1000 plus
     * meterUnit. Exactly 1000 m is not above 1000, so it shows 1000 metres.
     */
    private String formatDistance(LatLng position) {
        String distance;
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        if (currentLocation != null) {
            double dis = SphericalUtil.computeDistanceBetween(
                    new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), position);
            if (dis > 1000) {
                decimalFormat.applyPattern("#.#");
                distance = String.format("%s %s",
                        decimalFormat.format(dis / 1000),
                        kilometerUnit);
            } else {
                decimalFormat.applyPattern("#");
                distance = String.format("%s %s",
                        decimalFormat.format(dis),
                        meterUnit);
            }
        } else {
            // With no fix, it opens the same code-102 lightbox that onClick uses when location is
            // off, and then returns defaultDistance.
            if (!AppUtils.isLocationEnabled()) {
                MessageLightboxActivity.start(r(),
                        102);
            }
            distance = defaultDistance;
        }
        return distance;
    }

    /**
     * Shows every store with empty filters and hides the spinner before asking for a location.
     * Distances are therefore refreshed with whatever currentLocation holds at that moment.
     */
    private void refreshStores() {
        filterStores("", "");
        progressBar.setVisibility(View.GONE);
        fetchLastLocation(true);
    }

    /**
     * Counts how many selected tags occur in store.tags, and returns true only if all of them do.
     * The break counts each selected tag once: selected [a, b] against store [a, a, c] counts 1,
     * so it returns false.
     */
    private boolean matchesSelectedTags(Store store) {
        int satisfiedNum = 0;
        if (selectedTags.size() == 0) return true;

        for (String selectedTag : selectedTags) {
            for (String storeTag : store.tags) {
                if (selectedTag.equals(storeTag)) {
                    satisfiedNum++;
                    break; // found matched tag
                }
            }
        }
        return satisfiedNum == selectedTags.size();
    }

    /**
     * Rebuilds the cluster items from GlobalApplication.stores. A store is kept only if all three
     * checks pass: tags, store.name containing pharmacyName, and store.address containing points.
     * An empty string disables its check, and contains is case-sensitive.
     */
    private List<Store> filterStores(String pharmacyName, String points) {
        List<Store> filteredStores = new ArrayList<>();
        // Clearing first keeps repeated calls from stacking duplicate markers.
        clusterManager.clearItems();
        for (int i = 0; i < GlobalApplication.stores.size(); i++) {
            Store store = GlobalApplication.stores.get(i);

            boolean serviceContained = (selectedTags.size() == 0) || matchesSelectedTags(store);
            boolean nameContained = (pharmacyName.length() == 0) || store.name.contains(pharmacyName);
            boolean pointSufficient = (points.length() == 0) || store.address.contains(points);
            if (serviceContained && nameContained && pointSufficient) {
                // Each kept store's distance is recomputed against the current fix before it is
                // added.
                store.updateDistance(currentLocation);
                clusterManager.addItem(store);
                filteredStores.add(store);
            }
        }
        // Markers are re-rendered once, after all adds, rather than per item.
        clusterManager.cluster();
        return filteredStores;
    }

    /**
     * Does nothing until onMapReady has stored the map. The cluster manager must exist before the
     * renderer and listeners that wrap it, and the stores are loaded last.
     */
    private void setupMap() {
        if (map == null) return;
        locationButton.setOnClickListener(this);

        // A tap on empty map hides the panel and restores the normal icon on the selected marker;
        // selectedStore itself stays set.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                hideInfoPanel();
                if (selectedStore != null) {
                    Marker markerMap = clusterRenderer.getMarker(selectedStore);
                    if (markerMap != null) {
                        try {
                            markerMap.setIcon(storeIcon);
                        } catch (IllegalArgumentException e) {
                            // A failed icon swap is only logged, so the marker keeps whatever icon
                            // it had.
                            Logger.debug(logTag, "Just workaround , Couldn't set icon.");
                        }
                    }
                }
            }
        });

        clusterManager = new StoreClusterManager(r(), map);
        // The clustering algorithm is sized to the screen dimensions held in GlobalApplication.
        clusterManager.setAlgorithm(new NonHierarchicalViewBasedAlgorithm<>(
                GlobalApplication.screenWidth,
                GlobalApplication.screenHeight));

        Bitmap carmarkupIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_carmarkup);
        Bitmap refresh = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_refresh);

        // Both icons go through scaleIcon, so they share the same on-screen size whatever the
        // source bitmaps measure.
        storeIcon = BitmapDescriptorFactory.fromBitmap(scaleIcon(carmarkupIcon));
        selectedStoreIcon = BitmapDescriptorFactory.fromBitmap(scaleIcon(refresh));

        // Every individual store marker is first drawn with storeIcon; the selected icon is
        // applied only afterwards, by the click listeners.
        clusterRenderer = new DefaultClusterRenderer<Store>(x(), map, clusterManager) {
            @Override
            protected void onBeforeClusterItemRendered(Store store, MarkerOptions markerOptions) {
                markerOptions.icon(storeIcon);
            }
        };
        clusterManager.setRenderer(clusterRenderer);
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<Store>() {
            @Override
            public boolean onClusterItemClick(Store store) {
                // The previous selection's icon is restored only when a different store is
                // clicked, so re-clicking the same store keeps it highlighted.
                if (selectedStore != null && !selectedStore.equals(store)) {
                    Marker markerMap = clusterRenderer.getMarker(selectedStore);
                    if (markerMap != null) {
                        try {
                            markerMap.setIcon(storeIcon);
                        } catch (IllegalArgumentException e) {
                            Logger.debug(logTag, "Just workaround , Couldn't set icon.");
                        }
                    }
                }

                // selectedStore is set here, before the info window asks for its contents, which
                // is why getInfoContents can read it.
                selectedStore = store;
                Marker markerMap = clusterRenderer.getMarker(selectedStore);
                if (markerMap != null) {
                    try {
                        markerMap.setIcon(selectedStoreIcon);
                        hideInfoPanel();
                    } catch (IllegalArgumentException e) {
                        Logger.debug(logTag, "Just workaround , Couldn't set icon.");
                    }
                }
                // Returning false leaves the click unconsumed, so the map's default marker
                // handling, such as opening the info window, still runs.
                return false;
            }
        });

        clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<Store>() {
            @Override
            public void onClusterItemInfoWindowClick(Store store) {
                // Uses selectedStore, which was set by the preceding marker click, rather than the
                // store argument.
                showStoreInfo(selectedStore);

                final Marker marker = clusterRenderer.getMarker(store);
                marker.d();
            }
        });

        //-----------subtitle view
        clusterManager.getMarkerCollection().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Returning null here makes the map use its default window frame and ask
            // getInfoContents for the body.
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // With no selection this stays null and the default contents are shown. A fresh
                // view is inflated each time, and the promotion badge is made visible only when
                // hasPromotion is true.
                View infoContentView = null;
                if (selectedStore != null) {
                    infoContentView = LayoutInflater.from(x()).inflate(R.layout.layout_store_check_in_info_window, null, false);
                    // update with store's info
                    ((TextView) infoContentView.findViewById(R.id.title)).setText(selectedStore.name);
                    ((TextView) infoContentView.findViewById(R.id.subtitle)).setText(selectedStore.address);
                    if (selectedStore.hasPromotion()) {
                        infoContentView.findViewById(R.id.promotion_service).setVisibility(View.VISIBLE);
                    }
                }
                return infoContentView;
            }
        });

        // Info-window requests go through the cluster manager's marker manager, which hands them
        // to the marker collection adapter set above.
        map.setInfoWindowAdapter(clusterManager.getMarkerManager());
        map.m(clusterManager);
        map.j(clusterManager);
        map.i(clusterManager);

        UiSettings uiSettings = map.getUiSettings();

        // turn off all map UI settings
        uiSettings.a(false);
        uiSettings.b(false);
        uiSettings.c(false);
        uiSettings.d(false);
        uiSettings.e(false);
        uiSettings.f(false);
        uiSettings.g(false);

        // Keeps the locate button drawn above the map view.
        locationButton.bringToFront();

        // The camera is placed without animation before any stores are drawn.
        moveCameraToLocation(false);
        if (GlobalApplication.stores.size() > 0) {
            refreshStores();
        } else {
            // wait for the store data to be loaded
            DataUpdateWorker.setOnFinishedListener(() -> refreshStores());
        }
    }

    /**
     * Keeps only the service tags whose id appears in GlobalApplication.storeTags, in storeTags
     * order rather than input order. With storeTags [x, y] and input [y, z, x], the result is [x,
     * y] and z is dropped.
     */
    static private List<String> filterKnownTags(List<String> serviceTags) {
        List<String> fTags = new ArrayList<>();
        for (StoreTag tag : GlobalApplication.storeTags) {
            for (String serviceTag : serviceTags) {
                if (tag.id.equals(serviceTag)) {
                    fTags.add(serviceTag);
                    break; // found matched tag
                }
            }
        }
        return fTags;
    }

    /**
     * Requests a single fresh fix only when fine location is granted; a null result is ignored, so
     * nothing changes.
     */
    private void requestLocationUpdate(final boolean moveCamera) {
        if (ContextCompat.checkSelfPermission(r(),
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
            // 100: high accuracy priority
            locationClient.getCurrentLocation(
                    100,
                    cancellationTokenSource.getToken())
                    .addOnSuccessListener(r(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                onLocationReceived(location, moveCamera);
                            }
                        }
                    });
        }
    }

    // Resize icon markup
    private Bitmap scaleIcon(Bitmap bitmap) {
        // The width is 10% of widthPixels and the height is 1.25 times that, whatever the source
        // aspect: 1080 px gives 108 by 135. Passing false skips bilinear filtering.
        int targetWidth = (int) (GlobalApplication.widthPixels * 0.1);
        int targetHeight = (int) (targetWidth * 1.25);
        return Bitmap.createScaledBitmap(
                bitmap, targetWidth, targetHeight, false);
    }

    /**
     * Needs both the map and a fix, and replaces any earlier location marker with one at the
     * current fix.
     */
    private void updateLocationMarker() {
        if (map == null || currentLocation == null) return;
        LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        if (locationMarker != null) {
            locationMarker.f();
        }

        locationMarker = map.addMarker(new MarkerOptions()
                .g(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_marker))
                .d(0.5480f, 1.0f)
                .position(latLng));

        locationMarker.setPosition(latLng);
    }

    private void showStoreInfo(Store store) {
        // update store info on the info panel
        storeNameText.setText(String.format("%s (%s)%s", store.name, store.areaCode, store.phone));
        storeAddressText.setText(store.address);
        storeDistanceText.setText(formatDistance(store.getPosition()));

        // filter known tags
        store.tags = filterKnownTags(store.tags);
        // store.tags was just overwritten on the shared Store object, so the grid,
        // matchesSelectedTags and later calls see only known tags.
        tagAdapter.setStore(store);

        // fade in info panel view
        infoPanel.setAlpha(0.0f);
        // Alpha is reset to 0 first, so the panel fades in from transparent even when it was
        // already visible.
        if (!infoPanel.isShown()) {
            infoPanel.setVisibility(View.VISIBLE);
        }
        infoPanel.animate().alpha(1.0f);
    }

    /**
     * Binds the panel and button views, clears the saved map-query preferences and the tag
     * selection, then asks for the map. getMapAsync registers this fragment, so setupMap runs only
     * later, from onMapReady.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progressBar);
        infoPanel = view.findViewById(R.id.store_info_panel);
        storeNameText = view.findViewById(R.id.store_name);
        storeAddressText = view.findViewById(R.id.store_address);
        storeDistanceText = view.findViewById(R.id.store_distance);
        tagAdapter = new StoreCheckInAdapter();
        locationButton = view.findViewById(R.id.update_map_location_button);

        // call store button
        view.findViewById(R.id.store_call_number_button).setOnClickListener(this);
        GridView storeTagsView = view.findViewById(R.id.store_tags);
        storeTagsView.setAdapter(tagAdapter);

        // Each key is removed and committed synchronously on its own commit call.
        SharedPreferences.Editor editor = PreferenceHelper.getPreferences().edit();
        editor.remove("map_last_location_query").commit();
        editor.remove("map_last_service_query").commit();
        editor.remove("map_last_lat").commit();
        editor.remove("map_last_long").commit();
        editor.remove("map_last_service_sql").commit();

        // hide infoPanel
        hideInfoPanel();

        // With the selection empty, every store passes the tag check in filterStores.
        selectedTags.clear();

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        w().beginTransaction().b(R.id.map, mapFragment).i();
        mapFragment.getMapAsync(this);

        // create Google Location API client
        locationClient = LocationServices.getFusedLocationProviderClient(r());
    }

    /**
     * Asks for fine location only when it is denied; the answer arrives in
     * onRequestPermissionsResult.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Logger.info(logTag, "onActivityCreated" + toString());

        super.onActivityCreated(savedInstanceState);
        // check location permission (AndroidManifest.xml)
        if (ContextCompat.checkSelfPermission(x(),
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_DENIED) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    locationPermissionRequestCode);
        }
    }

    /**
     * Code 8001 comes from the permission-denied dialog; on OK it opens this app's system details
     * page in a new task.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == Activity.RESULT_OK) &&
                (requestCode == 8001)) {
            final Intent settingIntent =
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingIntent.setData(Uri.parse("package:" + x().getPackageName()));
            settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(settingIntent);
        }
    }

    /**
     * Stores the map, then runs setupMap either at once or after MapLoadTask reports it has
     * loaded, as AppUtils.shouldLoadMapAsync decides.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (AppUtils.shouldLoadMapAsync()) {
            MapLoadTask mapLoadTask = new MapLoadTask(
                    new MapLoadTask.OnLoadedListener() {
                        @Override
                        public void onLoaded() {
                            setupMap();
                        }
                    });
            mapLoadTask.execute();
        } else {
            setupMap();
        }
    }

    /**
     * Tries the cached last fix first and falls back to a fresh request when that is null; without
     * permission it does nothing.
     */
    public void fetchLastLocation(final boolean moveCamera) {
        if (ContextCompat.checkSelfPermission(r(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationClient.getLastLocation().addOnSuccessListener(r(), new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        onLocationReceived(location, moveCamera);
                    } else {
                        requestLocationUpdate(moveCamera);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // With the network up, the call is recorded first and the dialer opens only on success; a
        // failure is just logged. Offline, it dials straight away. ACTION_DIAL opens the dialer
        // with the area code and phone joined, without placing the call.
        if (vid == R.id.store_call_number_button) {
            if (AppUtils.isNetworkAvailable()) {
                // An older task is cancelled so only the latest click can open the dialer.
                if (callTask != null) {
                    final AsyncTask.Status status = callTask.getStatus();
                    if (status == AsyncTask.Status.RUNNING ||
                            status == AsyncTask.Status.PENDING) {
                        callTask.cancel(true);
                    }
                }

                callTask = new AsyncTask<Void, Void, WebResult>() {
                    @Override
                    protected WebResult doInBackground(Void... voids) {
                        // Runs off the main thread and reads selectedStore when it runs, not when
                        // the button was clicked.
                        WebResult result = webService.recordStoreCall(
                                String.valueOf(selectedStore.id),
                                "1");
                        return result;
                    }

                    @Override
                    protected void onPostExecute(WebResult webResult) {
                        String message;
                        // onPostExecute runs on the main thread, so starting the activity here is
                        // allowed.
                        if (webResult.isSuccess()) {
                            hideInfoPanel();
                            startActivity(new Intent(Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + selectedStore.areaCode + selectedStore.phone)));
                        } else {
                            message = webResult.getMessage();
                            Logger.debug(logTag, "WebService error: " + message);
                        }
                    }
                };
                callTask.execute();
            } else {
                startActivity(new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + selectedStore.areaCode + selectedStore.phone)));
            }

        } else if (vid == R.id.update_map_location_button) {
            // The tag filter is reset and all stores are shown before the checks. Then the first
            // failing condition wins, in order: permission, network, location services, fix. Only
            // when all pass is the marker replaced and a zoom-16 camera update built for the fix.
            selectedTags.clear();
            filterStores("", "");

            if (ContextCompat.checkSelfPermission(x(), Manifest.permission
                    .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        locationPermissionRequestCode);
            } else if (!AppUtils.isNetworkAvailable()) {
                MessageLightboxActivity.start(r(),
                        101);
            } else if (!AppUtils.isLocationEnabled()) {
                MessageLightboxActivity.start(r(),
                        102);
            } else if (currentLocation != null) {
                // mark the current location
                final LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                if (locationMarker != null) {
                    locationMarker.f();
                }
                locationMarker = map.addMarker(new MarkerOptions()
                        .g(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_marker))
                        .d(0.5480f, 1.0f)
                        .position(latLng));
                map.h(false);
                map.b(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            }

            // hide stores info
            hideInfoPanel();

        }

    }

    /**
     * Backs the tag grid: one image per tag of the shown store, each from the icon URL that
     * GlobalApplication gives for that tag id.
     */
    private class StoreCheckInAdapter extends BaseAdapter {

        private ArrayList<String> iconUrls = new ArrayList<>();

        private void setStore(final Store store) {
            // The list is rebuilt in the order of store.tags, and notifyDataSetChanged redraws the
            // grid.
            iconUrls.clear();
            for (String tag : store.tags) {
                String serviceName =
                        GlobalApplication.getServiceIconUrl(tag);
                iconUrls.add(serviceName);
            }
            notifyDataSetChanged();
        }

        @Override
        public String getItem(int position) {
            return iconUrls.get(position);
        }

        @Override
        public int getCount() {
            return iconUrls != null ? iconUrls.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles convertView when given; otherwise it creates a wrap-content ImageView that
         * keeps its aspect ratio. Glide then loads the URL into it with a blank placeholder, and
         * loading into a recycled view replaces that view's earlier request.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new ImageView(x());
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.WRAP_CONTENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
                convertView.setLayoutParams(lp);
                ((ImageView) convertView).setAdjustViewBounds(true);
            }
            String url = getItem(position);
            Glide.with(r())
                    .load(url)
                    .i(J0.a_2.b)
                    .Y(R.drawable.ic_blank_placeholder)
                    .into((ImageView) convertView);
            return convertView;
        }
    }
}
