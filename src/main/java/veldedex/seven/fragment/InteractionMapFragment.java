/*
 * Shows the stores on a clustered map and lets the user pick one. When the user is logged in and
 * within 200 m of the picked store, it sets an OK result holding an encrypted check-in request and
 * finishes. Once the map is ready, `setupMap` builds the cluster manager, renderer, icons and
 * listeners, then fills the map from `GlobalApplication.stores` through `refreshList`, waiting for
 * `DataUpdateWorker` when that list is empty. Location comes from the last known fix or else a
 * fresh request, and `onLocationUpdated` stores it in `currentLocation`, which distance text,
 * filtering and the check-in check all read. `selectedStore` is shared by the marker-click,
 * info-window and map-click listeners, which swap marker icons and show or hide the info card.
 */
package veldedex.seven.fragment;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import cache.CacheStrategy;

import cluster.ClusterController;

import clusteralgo.ViewportAlgorithm;

import clusterview.MarkerClusterRenderer;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import core.AppLog;
import core.AppState;
import core.BackgroundTask;
import core.CryptoHelper;
import core.StoreClusterManager;
import core.StoreItem;
import core.StoreTag;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.service.DataUpdateWorker;
import veldedex.seven.utils.GlobalApplication;

import geo.GeoMath;

import helper.DialogHelper;
import helper.MemberHelper;
import helper.PreferenceHelper;

import location.LocationClient;
import location.LocationProviders;

import map.MapCameraUpdate;
import map.MapCameraUpdates;
import map.MapController;
import map.MapInitializer;
import map.MapUiSettings;
import map.OnMapReadyListener;

import marker.MapMarker;
import marker.MarkerIcon;
import marker.MarkerIcons;
import marker.MarkerSpec;

import permission.PermissionGuard;

import tasks.CancelTokenSource;
import tasks.SuccessListener;

import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 附近的門市map 頁.
 */
public class InteractionMapFragment extends Fragment implements OnMapReadyListener, View.OnClickListener {

    private final String logTag = InteractionMapFragment.class.getSimpleName();

    /**
     * Static, so it is shared by every instance. `G0` removes its messages with what 0 and sets it
     * to null.
     */
    public static Handler pendingHandler;
    /**
     * Created in `B0`. `R0` drops every callback and message still queued on it, so `B0` must have
     * run before `R0`.
     */
    private Handler handler;

    /**
     * Built in `B0` with "01" and released in `Z0` only while it is active.
     */
    private PermissionGuard permissionChecker;

    private ImageView locateButton;

    /**
     * Latest fix from `onLocationUpdated`, null until one arrives. While it is null, check-in is
     * refused and the distance text falls back to `noDistanceText`.
     */
    private Location currentLocation;
    private LocationClient locationClient;
    private MapController map;
    /**
     * Despite its name, this is the renderer that creates a marker per `StoreItem`. `getMarker`
     * may return null, so callers check the result before setting an icon.
     */
    private MarkerClusterRenderer<StoreItem> markerManager;
    /**
     * Despite its name, this is the `StoreClusterManager` holding the store items. It stays null
     * until `setupMap` runs, so `filterStores` must not run before that.
     */
    private StoreClusterManager clusterRenderer;
    /**
     * The single user-position marker. Each new one is added only after the old one is removed.
     */
    private MapMarker currentMarker;
    /**
     * `storeIcon` and `selectedIcon` are built once in `setupMap` from scaled bitmaps and reused
     * for every marker.
     */
    private MarkerIcon storeIcon;
    private MarkerIcon selectedIcon;
    private StoreItem selectedStore;
    /**
     * While true, the next rendered marker whose id equals `selectedStore`'s id gets
     * `selectedIcon`, and the flag then resets, so only one render is affected. `selectedStore`
     * must be non-null whenever this is true.
     */
    private boolean needsIconRefresh = false;
    /**
     * Camera target preferred by `moveCamera`, and replaced by every fix in `onLocationUpdated`.
     * Because it starts non-null, `moveCamera`'s `currentLocation` and fixed-coordinate branches
     * run only if it is later set to null.
     */
    private LatLng lastLatLng = new LatLng(25.0470237732f, 121.5665817261f);
    /* 單位 */
    private String meterUnit;
    private String kilometerUnit;
    private String noDistanceText;

    private View infoCard;
    private ProgressBar progressBar;
    private TextView nameText;
    private TextView distanceText;
    /**
     * Feeds the info card's grid with the tag images of the store being shown.
     */
    private ImageAdapter storeAdapter;

    /**
     * Tag ids a store must all carry to pass `filterStores`. An empty list means no tag filter. It
     * is cleared on view creation and by the locate button.
     */
    private ArrayList<String> selectedTags = new ArrayList<String>();

    public InteractionMapFragment() {
        super(R.layout.fragment_interaction_map);
    }

    @Override
    public void G0() {

        // Removes pending messages with what 0 and clears the static reference, so a later
        // instance does not find this one's handler.
        if (pendingHandler != null) {
            pendingHandler.removeMessages(0);
            pendingHandler = null;
        }

        super.G0();
    }

    @Override
    public void R0() {

        // Cancel any pending jobs
        handler.removeCallbacksAndMessages(null);

        super.R0();
    }

    @Override
    public void B0(Bundle savedInstanceState) {

        super.B0(savedInstanceState);

        // Created here, before any view exists, so that `R0` can always clear it.
        handler = new Handler();

        meterUnit = getString(R.string.distance_meter_unit);
        kilometerUnit = getString(R.string.distance_kilometer_unit);

        /* 權限 */
        permissionChecker = new PermissionGuard("01");

        noDistanceText = getString(R.string.distance_not_found);

    }

    @Override
    public void v0(Bundle savedInstanceState) {

        super.v0(savedInstanceState);
        // Asks only when the permission is denied. Request code 0 is the only one
        // `onRequestPermissionsResult` acts on.
        if (androidx.core.content.b_2.a(x(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(
                    new String[]{ACCESS_FINE_LOCATION},
                    0); // only check location permission
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only a result for code 0 with exactly one permission and one grant value is handled. Any
        // other shape is ignored.
        if (requestCode == 0
                && permissions.length == 1
                && grantResults.length == 1) {
            String permission = permissions[0];
            if (ACCESS_FINE_LOCATION.equals(permission)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted: fetch the location now and animate the camera to it.
                    refreshLocation(true);
                } else {
                    // Denied: offer a dialog whose confirm action opens this app's system details
                    // page, where the permission can be turned on by hand.
                    // `FLAG_ACTIVITY_NEW_TASK` starts the settings page in its own task.
                    DialogHelper.showConfirm(
                            q(),
                            getString(R.string.store_map_nav_permission_denied),
                            () -> {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + x().getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            });
                }
            }
        }
    }

    @Override
    public void W0() {
        super.W0();
    }

    @Override
    public void Z0() {
        // Releases only while active, so an inactive guard is left alone.
        if (permissionChecker.isActive()) {
            permissionChecker.release();
        }
        super.Z0();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The views are looked up first, because `hideInfoCard` below reads `infoCard`.
        progressBar = view.findViewById(R.id.store_map_progressbar);
        infoCard = view.findViewById(R.id.store_map_info);
        nameText = view.findViewById(R.id.info_name_text);
        distanceText = view.findViewById(R.id.info_distance_text);

        // Image adapter.
        storeAdapter = new ImageAdapter();

        locateButton = view.findViewById(R.id.store_map_locate_icon);
        view.findViewById(R.id.info_fill_data_button).setOnClickListener(this);

        GridView gridView = view.findViewById(R.id.info_gridview);

        gridView.setAdapter(storeAdapter);

        // Removes five saved map query keys, so each visit starts without the previous search.
        // Each `remove` is committed on its own, synchronously.
        SharedPreferences.Editor editor = PreferenceHelper.getPreferences().edit();
        editor.remove("map_last_location_query").commit();
        editor.remove("map_last_service_query").commit();
        editor.remove("map_last_lat").commit();
        editor.remove("map_last_long").commit();
        editor.remove("map_last_service_sql").commit();

        // The card stays hidden until a store's info window is clicked.
        hideInfoCard();

        selectedTags.clear();

        // The map fragment is added into its container. `getMapAsync` calls `onMapReady` later, so
        // `map`, `clusterRenderer` and `markerManager` stay null until then.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        w()
                .p()
                .b(R.id.map_fragment_container, mapFragment)
                .i();

        mapFragment.getMapAsync(this);

        locationClient = LocationProviders.getClient(q());


        // On API 35 and above, the info card's bottom padding follows the window insets through
        // `applyInsets`.
        if (Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(infoCard, (v, insets) -> {
                return applyInsets(v, insets);
            });

        }
    }

    /**
     * Keeps the left, top and right padding and sets only the bottom padding, to the `d` value of
     * the `Insets` read from `windowInsets`. It returns the insets unchanged so other views still
     * receive them.
     */
    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat windowInsets) {
        Insets systemBars = windowInsets.f(WindowInsetsCompat.Type.f());
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), systemBars.d);
        return windowInsets;
    }

    @Override
    public void onMapReady(MapController googleMap) {

        map = googleMap;

        // When `AppState` reports that a preload is required, `setupMap` runs inside a
        // `BackgroundTask` instead of directly.
        if (AppState.isPreloadRequired()) {
            BackgroundTask dht = new BackgroundTask(() -> {

                setupMap();

            });

            dht.execute();

        } else {
            setupMap();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.info_fill_data_button:

                // Check-in needs, in order: a login, a selected store with a non-empty id and
                // name, a known location, and being within 200 m of the store. Each failing step
                // shows its own message and stops.
                if (AppState.isLoggedIn()) {

                    if (selectedStore != null) {
                        if (!TextUtils.isEmpty(selectedStore.id)
                                && !TextUtils.isEmpty(selectedStore.name)) {

                            if (currentLocation == null) {
                                DialogHelper
                                        .showMessage(
                                                q(),
                                                getString(R.string.checkin_2_iteractive_map_need_in_around));
                                return;
                            }
                            LatLng currentPosition = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

                            // The distance is compared against 200. For example, a store 150 away
                            // passes, while one 250 away shows the need-in-around message.
                            double distP2P = GeoMath.computeDistance(currentPosition, selectedStore.getPosition());

                            if (distP2P > 200) { //200 m
                                DialogHelper
                                        .showMessage(
                                                q(),
                                                getString(R.string.checkin_2_iteractive_map_need_in_around));
                                return;
                            }

                            if (q() != null) {
                                try {

                                    // The 14-digit `yyyyMMddHHmmss` timestamp is the first field
                                    // of the plain text.
                                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE);

                                    String formatDate = format.format(new Date());
                                    String userMemberId = MemberHelper.getMemberId();
                                    String userId = AppState.getUserId();
                                    String gid = AppState.getGroupId();

                                    // The plain text is timestamp, member id, store id, store
                                    // name, group id and user id, joined by '|' in that order. The
                                    // empty appends add nothing.
                                    StringBuilder plainTextBuilder = new StringBuilder("").append(formatDate)
                                            .append("").append("|").append(userMemberId)
                                            .append("|").append(selectedStore.id)
                                            .append("|").append(selectedStore.name)
                                            .append("|").append(gid)
                                            .append("|").append(userId);

                                    // The plain text is encrypted with the Base64 form of the key
                                    // string's bytes, then URL-encoded as UTF-8. It passes through
                                    // `AppState.encodeParam` once more when the form body is
                                    // built.
                                    String encryptText = URLEncoder
                                            .encode(
                                                    CryptoHelper
                                                            .encrypt(
                                                                    plainTextBuilder.toString(),
                                                                    Base64.encodeToString("YOUR_CHECKIN_KEY".getBytes(), Base64.NO_WRAP)),
                                                    "utf-8");

                                    StringBuilder postDataBuilder = new StringBuilder("");
                                    postDataBuilder
                                            .append("ck2data=")
                                            .append(AppState.encodeParam(encryptText));

                                    // The result carries a URL extra and a `POST_DATA` extra
                                    // holding the single `ck2data` form field. It is set with
                                    // `RESULT_OK` just before finishing.
                                    Intent result = new Intent();
                                    result.putExtra("URL", "https://checkin.shop.example/app/checkin2/api/punchin.aspx");
                                    result.putExtra("POST_DATA", postDataBuilder.toString());
                                    q().setResult(Activity.RESULT_OK, result);
                                    q().finish();

                                } catch (Exception ex) {
                                    // Any failure while building the request is only logged. The
                                    // screen then stays open and the user sees no message.
                                    AppLog.debug(logTag, ex.getMessage());
                                }
                            }
                        } else {
                            DialogHelper
                                    .showMessage(
                                            q(),
                                            getString(R.string.checkin_2_iteractive_map_need_in_marker));
                        }
                    } else {
                        DialogHelper
                                .showMessage(
                                        q(),
                                        getString(R.string.checkin_2_iteractive_map_need_choice_marker));
                    }

                } else {
                    // Not logged in: shows lightbox 101, the same one the locate button shows.
                    MessageLightboxActivity.show(q(), 101);
                }
                break;
            case R.id.store_map_locate_icon:
                // Locate first drops the tag filter and re-adds every store to the map.
                selectedTags.clear();
                filterStores("", "");

                // Without permission it asks again. With permission, the marker moves only when
                // the user is logged in, location is enabled and a fix is already known.
                if (androidx.core.content.b_2.a(x(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(
                            new String[]{ACCESS_FINE_LOCATION},
                            0); // only check location permission
                } else {
                    if (!AppState.isLoggedIn()) {
                        MessageLightboxActivity.show(q(), 101);
                    } else if (!AppState.isLocationEnabled()) {
                        MessageLightboxActivity.show(q(), 102);
                    } else {
                        if (currentLocation != null) {
                            LatLng locationLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                            if (currentMarker != null) {
                                currentMarker.remove();
                            }
                            // Replaces the user marker. Anchor y 1.0 puts the icon's bottom edge
                            // on the position.
                            currentMarker = map.addMarker(new MarkerSpec().flat(true).icon(MarkerIcons.fromResource(R.drawable.current_location_icon)).anchor(0.548f, 1.0f).position(locationLatLng));
                            // The map's own location layer stays off, because the custom marker
                            // shows the position.
                            map.setMyLocationEnabled(false);
                            map.animateCamera(MapCameraUpdates.newLatLngZoom(locationLatLng, 16.0f));
                        }
                    }
                }

                // Runs after every locate tap, whichever branch ran above.
                hideInfoCard();

                break;

        }
    }

    /**
     * Keeps the given ids that match a tag in `GlobalApplication.storeTags`, in `storeTags` order
     * rather than input order. For example, `storeTags` [a,b,c] and input [c,x,a] give [a,c].
     */
    private static List<String> intersectTags(List<String> tags) {
        List<String> intersected = new ArrayList<String>();
        for (StoreTag item : GlobalApplication.storeTags) {
            for (String temp : tags) {
                if (item.id.equals(temp)) {
                    intersected.add(temp);
                    break;
                }
            }
        }

        return intersected;
    }

    private void showStoreInfo(StoreItem store) {
        // Show store info.
        nameText.setText(store.name);
        distanceText.setText(formatDistance(store.getPosition()));

        // Overwrites the store's own tag list with the filtered one, so unknown ids are dropped
        // for good and later tag filtering sees only known tags.
        store.tags = InteractionMapFragment.intersectTags(store.tags);
        storeAdapter.bindStore(store);

        // Animate show info card.
        infoCard.setAlpha(0);

        // Alpha was set to 0 just before, so the card fades in from transparent every time, even
        // when it is already visible.
        if (!infoCard.isShown()) {
            infoCard.setVisibility(View.VISIBLE);
        }

        infoCard.animate().alpha(1.0f);
    }

    /**
     * Width is 10% of the screen width and height is 1.25 times that, both truncated. For example,
     * a 1080-pixel screen gives 108 × 135. Scaling is done without filtering.
     */
    private Bitmap scaleIcon(Bitmap original) {
        // Calculate scale size.
        int targetWidth = ((int) ((double) GlobalApplication.screenWidth * 0.1));
        int targetHeight = (int) ((double) targetWidth * 1.25);

        // Scale bitmap as target size.
        return Bitmap.createScaledBitmap(original, targetWidth, targetHeight, false);
    }

    /**
     * Shows every store with no filters, hides the progress bar, then fetches the location and
     * zooms to it. Runs from `setupMap`, or later through `DataUpdateWorker`.
     */
    private void refreshList() {
        filterStores("", "");
        progressBar.setVisibility(View.GONE);
        refreshLocation(true);
    }

    // A store matches only when it carries every selected tag.
    private boolean hasAllSelectedTags(StoreItem store) {
        // An empty selection matches every store. Each selected tag counts once when found in the
        // store's tags. For example, selected [a,b] and store [b,c] give a count of 1, which is
        // not 2, so the result is false.
        boolean matched = true;

        if (selectedTags.size() != 0) {
            int matchCount = 0;
            for (String tag : selectedTags) {
                for (String storeTag : store.tags) {
                    if (tag.equals(storeTag)) {
                        matchCount++;
                        break;
                    }
                }
            }

            if (matchCount != selectedTags.size()) {
                matched = false;
            }
        }

        return matched;
    }

    // Rebuilds the clustered markers from the stores passing the tag, name and description filters.
    private List<StoreItem> filterStores(String nameQuery, String descriptionQuery) {
        // Name and description use case-sensitive `contains`, and an empty query disables that
        // check. Each kept store's distance is updated from `currentLocation`, which is null
        // before a fix. `cluster()` runs once, after all items are added.
        List<StoreItem> stores = new ArrayList<StoreItem>();
        clusterRenderer.clearItems();

        for (int i = 0; i < GlobalApplication.stores.size(); i++) {
            StoreItem store = GlobalApplication.stores.get(i);

            boolean tagMatched = selectedTags.size() == 0 ? true : hasAllSelectedTags(store);
            boolean nameMatched = nameQuery.length() == 0 ? true : store.name.contains(nameQuery);
            boolean descriptionMatched = true;
            if (descriptionQuery.length() != 0) {
                descriptionMatched = store.description.contains(descriptionQuery);
            }

            if (tagMatched && nameMatched && descriptionMatched) {
                store.updateDistance(currentLocation);
                clusterRenderer.addItem(store);
                stores.add(store);
            }
        }

        clusterRenderer.cluster();
        return stores;
    }

    /**
     * 設置map參數.
     */
    private void setupMap() {

        // Stops when the map is not ready yet or `q()` gives null.
        if (map == null || this.q() == null) {
            return;
        }

        // The locate button is wired only here, so taps before the map is set up do nothing.
        locateButton.setOnClickListener(this);

        map.setOnMapClickListener(new MapController.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng position) {
                // Any tap on the map hides the card and restores the plain icon on the selected
                // store's marker. `selectedStore` itself is kept.
                hideInfoCard();

                if (selectedStore != null) {
                    MapMarker marker = markerManager.getMarker(selectedStore);

                    if (marker != null) {
                        // `setIcon` may throw `IllegalArgumentException`. It is only logged, and
                        // the marker keeps its old icon.
                        try {
                            marker.setIcon(storeIcon);

                        } catch (IllegalArgumentException ex) {
                            // Just workaround , Couldn't set icon.
                            AppLog.debug(logTag, "Just workaround , Couldn't set icon.");
                        }
                    }
                }
            }
        });

        // Initialize clustering.
        clusterRenderer = new StoreClusterManager(q(), map);
        // The viewport algorithm receives the view width and height held in `GlobalApplication`.
        clusterRenderer.setAlgorithm(new ViewportAlgorithm<>(GlobalApplication.viewWidth, GlobalApplication.viewHeight));

        // Create marker icons.
        Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.map_icon_shop);
        Bitmap originalSelected = BitmapFactory.decodeResource(getResources(), R.drawable.map_icon_shop_selected);

        // Both icons are scaled the same way, so selected and plain markers are the same size.
        storeIcon = MarkerIcons.fromBitmap(scaleIcon(original));
        selectedIcon = MarkerIcons.fromBitmap(scaleIcon(originalSelected));

        markerManager = new MarkerClusterRenderer<StoreItem>(x(), map, clusterRenderer) {
            @Override
            protected void onBeforeClusterItemRendered(StoreItem item, MarkerSpec markerOptions) {

                markerOptions.icon(storeIcon);

                // Every marker starts with `storeIcon`. Only while `needsIconRefresh` is set does
                // the matching store get `selectedIcon`.
                if (needsIconRefresh
                        && item.id.equals(selectedStore.id)) {
                    markerOptions.icon(selectedIcon);

                    needsIconRefresh = false;
                }
            }
        };

        clusterRenderer.setRenderer(markerManager);

        clusterRenderer.setOnClusterItemClickListener(new ClusterController.OnClusterItemClickListener<StoreItem>() {
            @Override
            public boolean onClusterItemClick(StoreItem item) {
                // The previous selection's icon is restored only when a different store is
                // clicked. Clicking the same store again leaves it selected.
                if (selectedStore != null)
                    if (!selectedStore.equals(item)) {

                        MapMarker marker = markerManager.getMarker(selectedStore);
                        if (marker != null) {

                            try {
                                marker.setIcon(storeIcon);

                            } catch (IllegalArgumentException ex) {
                                // Just workaround , Couldn't set icon.
                                AppLog.debug(logTag, "Just workaround , Couldn't set icon.");
                            }
                        }
                    }

                // The selection changes even when no marker is found for the item.
                selectedStore = item;
                MapMarker marker = markerManager.getMarker(item);
                if (marker != null) {
                    try {
                        marker.setIcon(selectedIcon);
                        // Reached only when the marker exists and `setIcon` did not throw.
                        hideInfoCard();

                    } catch (IllegalArgumentException ex) {
                        // Just workaround , Couldn't set icon.
                        AppLog.debug(logTag, "Just workaround , Couldn't set icon.");
                    }
                }

                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        clusterRenderer.setOnClusterItemInfoWindowClickListener(new ClusterController.OnClusterItemInfoWindowClickListener<StoreItem>() {
            @Override
            public void onClusterItemInfoWindowClick(StoreItem item) {
                // Shows `selectedStore` rather than `item`. They match when the item click above
                // has already set the selection.
                showStoreInfo(selectedStore);
                markerManager.getMarker(item).hideInfoWindow();
            }
        });

        clusterRenderer.getMarkerCollection().setInfoWindowAdapter(new MapController.InfoWindowAdapter() {

            @Override
            public View getInfoContents(MapMarker marker) {
                return null;
            }

            @Override
            public View getInfoWindow(MapMarker marker) {
                View view = null;

                // With no selection, the returned view is null.
                if (selectedStore != null) {
                    view = LayoutInflater.from(x()).inflate(R.layout.marker_window, null, false);

                    TextView storeName = view.findViewById(R.id.tv_marker_store_name);
                    storeName.setText(selectedStore.name);

                    TextView description = view.findViewById(R.id.tv_marker_description);
                    description.setText(selectedStore.description);

                    // The favourite box is only ever made visible. Each call inflates a fresh
                    // view, so no earlier state carries over.
                    if (selectedStore.isFavorite()) {
                        view.findViewById(R.id.cb_marker_favor).setVisibility(View.VISIBLE);
                    }

                }

                return view;
            }
        });

        // The map's info-window, camera-idle, marker-click and info-window-click events are handed
        // to `clusterRenderer`, which holds the item listeners set above.
        map.setInfoWindowAdapter(clusterRenderer.getMarkerManager());

        map.setOnCameraIdleListener(clusterRenderer);
        map.setOnMarkerClickListener(clusterRenderer);
        map.setOnInfoWindowClickListener(clusterRenderer);

        MapUiSettings mapSettings = map.getUiSettings();
        // The built-in controls and the rotate and tilt gestures are turned off. The custom locate
        // button takes the place of the my-location button.
        mapSettings.setCompassEnabled(false);
        mapSettings.setMapToolbarEnabled(false);
        mapSettings.setIndoorLevelPickerEnabled(false);
        mapSettings.setMyLocationButtonEnabled(false);
        mapSettings.setRotateGesturesEnabled(false);
        mapSettings.setTiltGesturesEnabled(false);
        mapSettings.setZoomControlsEnabled(false);

        locateButton.bringToFront();
        // Jumps to `lastLatLng` without animation before any store is loaded.
        moveCamera(false);

        //Load stores to map.
        if (!GlobalApplication.stores.isEmpty()) {
            refreshList();
        } else {

            DataUpdateWorker.runAfterUpdate(() -> refreshList());

        }
    }

    private void requestLocationUpdate(boolean withZoom) {

        // Used when the cached last location is null. It asks for a fresh fix with the value 100
        // and a new cancel token, and drops a null result.
        if (androidx.core.content.b_2.a(q(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            CancelTokenSource request = new CancelTokenSource();

            locationClient.getCurrentLocation(100, request.getToken()).addOnSuccessListener(
                    q(),
                    new SuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location result) {
                            if (result != null) {
                                onLocationUpdated(result, withZoom);
                            }
                        }
                    });
        }
    }

    private void moveCamera(boolean withZoom) {

        // Target preference is `lastLatLng`, then `currentLocation`, then fixed coordinates, all
        // at zoom 16. `withZoom` chooses an animated move over an instant one.
        if (map != null) {
            try {
                MapCameraUpdate update;

                if (lastLatLng != null) {
                    AppLog.debug(logTag, "last zoom");
                    update = MapCameraUpdates.newLatLngZoom(lastLatLng, 16);
                } else if (currentLocation != null) {
                    update = MapCameraUpdates.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 16);
                } else {
                    update = MapCameraUpdates.newLatLngZoom(new LatLng(23.5491002, 119.8999838), 16);
                }

                if (withZoom) {
                    map.animateCamera(update);
                } else {
                    map.moveCamera(update);
                }

            } catch (NullPointerException ex) {
                // On `NullPointerException`, it initializes the map library through
                // `MapInitializer` and calls itself again with the same flag.
                ex.printStackTrace();

                MapInitializer.initialize(x());
                moveCamera(withZoom);
            }
        }
    }

    public void refreshLocation(boolean withZoom) {
        // Called after a permission grant and by `refreshList`. It tries the cached last location
        // first and falls back to `requestLocationUpdate` when that is null. Without permission it
        // does nothing.
        if (androidx.core.content.b_2.a(q(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationClient.getLastLocation().addOnSuccessListener(q(), new SuccessListener<Location>() {
                @Override
                public void onSuccess(Location result) {

                    if (result != null) {
                        onLocationUpdated(result, withZoom);
                    } else {

                        requestLocationUpdate(withZoom);
                    }
                }
            });
        }
    }

    private void hideInfoCard() {
        // `isShown` is also false when a parent is hidden. In that case the card's visibility is
        // left unchanged.
        if (infoCard.isShown()) {
            infoCard.setVisibility(View.GONE);
        }
    }

    private void onLocationUpdated(Location location, boolean withZoom) {

        // Both `currentLocation` and `lastLatLng` are set before `moveCamera`, so the camera goes
        // to the new fix. Without zoom, only the user marker moves.
        currentLocation = location;
        lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        if (withZoom) {
            moveCamera(withZoom);
        }

        refreshCurrentMarker();
    }

    private void refreshCurrentMarker() {
        // Needs both the map and a fix, because location callbacks can arrive before the map is
        // ready.
        if (map == null || currentLocation == null) {
            return;
        }

        LatLng locationLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        if (currentMarker != null) {
            currentMarker.remove();
        }

        currentMarker = map.addMarker(new MarkerSpec().flat(true).icon(MarkerIcons.fromResource(R.drawable.current_location_icon)).anchor(0.548f, 1.0f).position(locationLatLng));
        currentMarker.setPosition(locationLatLng);
    }

    private String formatDistance(LatLng destination) {
        DecimalFormat formatter = new DecimalFormat();
        // Above 1000 it shows kilometres with one decimal, rounded `HALF_UP`. For example, 1234
        // gives "1.2" followed by `kilometerUnit`. Up to and including 1000 it shows whole metres,
        // so 850.6 gives "851" followed by `meterUnit`.
        formatter.setRoundingMode(RoundingMode.HALF_UP);

        String formatString = null;

        if (currentLocation != null) {
            LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

            double distance = GeoMath.computeDistance(currentLatLng, destination);

            if (distance > 1000) {
                formatter.applyPattern("#.#");
                formatString = String.format("%s %s", formatter.format(distance / 1000f), kilometerUnit);

            } else { // <= 1000
                formatter.applyPattern("#");
                formatString = String.format("%s %s", formatter.format(distance), meterUnit);
            }

        } else {
            // 沒有定位, 就無法計算距離
            if (!AppState.isLocationEnabled()) {
                // With no fix and location turned off, lightbox 102 is also shown each time a
                // distance is formatted.
                MessageLightboxActivity.show(q(), 102);
            }

            formatString = noDistanceText;
        }

        return formatString;
    }

    /**
     * Backs the info-card grid with one image URL per store tag, resolved through
     * `GlobalApplication.getTagImageUrl`. `bindStore` replaces the list and refreshes the grid.
     */
    private class ImageAdapter extends BaseAdapter {

        private ArrayList<String> tagList = new ArrayList<String>();

        private void bindStore(StoreItem store) {
            tagList.clear();

            String tagId = null;
            String tagName = null;

            // URLs keep the order of the store's tags, which `intersectTags` has already filtered.
            for (String temp : store.tags) {
                tagId = temp;

                tagName = GlobalApplication.getTagImageUrl(tagId);

                tagList.add(tagName);
            }

            notifyDataSetChanged();
        }

        @Override
        public String getItem(int position) {
            return tagList.get(position);
        }

        @Override
        public int getCount() {
            // An empty list gives a count of zero, so the grid shows nothing.
            return tagList != null ? tagList.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Recycled views are reused as they are. New ones wrap their content and keep the
            // image's aspect ratio through `adjustViewBounds`.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new ImageView(x());
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setAdjustViewBounds(true);
            } else {
                imageView = (ImageView) convertView;
            }

            String imgUrl = getItem(position);

            // Glide loads the tag image into the view. The chained `j` and `Y` calls receive
            // `CacheStrategy.ALL` and the default image drawable.
            Glide
                    .with(q())
                    .load(imgUrl)
                    .j(CacheStrategy.ALL)
                    .Y(R.drawable.img_ads_default)
                    .into(imageView);

            return imageView;
        }
    }
}
