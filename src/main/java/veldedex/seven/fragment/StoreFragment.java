/*
 * Shows stores from the local store table as clustered map markers, filtered by a chosen area, a
 * set of services, or distance from the user's position. Map setup starts in onResume, which adds
 * a SupportMapFragment; onMapReady builds the cluster manager and connects the location client;
 * onConnected restores the saved filters and starts the first store query. Each query goes through
 * StoreLoaderCallback into one of the two parseData methods, which fill storeClusterManager on a
 * background AsyncTask and cluster on the main thread. Filter state lives in the host
 * MainActivityHandler and is saved to shared preferences, so it is restored on the next start.
 * Tapping a marker and then its info window opens a bottom panel with call, directions and
 * favorite actions.
 */
package veldedex.seven.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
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
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener;
import com.google.maps.android.clustering.ClusterManager.OnClusterItemInfoWindowClickListener;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.GridLightboxActivity;
import veldedex.seven.activity.lightbox.ListLightboxActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.common.WebController;
import veldedex.seven.common.model.BaseResponse;
import veldedex.seven.common.model.StoreDetailIndexModel;
import veldedex.seven.config.DatabaseContract.StoreTable;
import veldedex.seven.controller.DataController;
import veldedex.seven.model.StoreDetail;
import veldedex.seven.model.map.InitStoreParser;
import veldedex.seven.model.map.ServiceStoreParser;
import veldedex.seven.model.map.StoreLoaderParser;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.DefaultClusterRenderer;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.utils.Logger;
import veldedex.seven.utils.MainActivityHandler;
import veldedex.seven.utils.SevenClusterManger;
import veldedex.seven.utils.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Fragment that owns the map, its cluster manager and the location client. PROJECTION comes from
 * StoreDetailIndexModel, and parseData reads cursor columns by index against it.
 */
public class StoreFragment extends GAFragment implements View.OnClickListener, OnMapReadyCallback, StoreDetailIndexModel, ConnectionCallbacks, OnConnectionFailedListener {

    /**
     * One kilometre, used both as the nearby-store radius when no area filter is set and as the
     * divisor that turns metres into kilometres in getDistanceText.
     */
    private static final double MAX_DISTANCE = 1000; // METER

    /**
     * Request codes that onActivityResult switches on to tell the area chooser's result from the
     * service chooser's result.
     */
    private static final int REQUEST_COUNTY = 100;
    private static final int REQUEST_SERVICE = 101;

    /**
     * Preferred interval for fused location updates, 10 s; the fastest accepted interval below is
     * 5 s.
     */
    private static final long LOCATION_POLL_INTERVAL = 10000; // MILISECONDS

    private static final long LOCATION_FASTEST_POLL_INTERVAL = 5000; // MILISECONDS

    /**
     * Action that dataChangeReceiver listens for; senders put one of the ACTION_* ints below under
     * EXTRA_ACTION.
     */
    public static final String ACTION_STORE_UPDATE = "ACTION_STORE_UPDATE";
    public static final String EXTRA_ACTION = "EXTRA_ACTION";

    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    private static int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 0;

    /**
     * LOADER_ID is reused by every store query through restartLoader. LOADER_ID_DATA_CHECK is a
     * separate loader that only checks whether the table has any rows.
     */
    private static final int LOADER_ID = 0;
    private static final int LOADER_ID_DATA_CHECK = 1;

    private Button chooseLocal;
    private Button chooseService;

    /**
     * Display titles for the service filter, indexed the same way as the handler's boolean service
     * filter array.
     */
    private String[] serviceTitles;

    private MainActivityHandler mainActivityHandler;
    /**
     * Kept so a running store parse or call-count request can be cancelled before a new one
     * starts, or when the fragment stops or is destroyed.
     */
    private AsyncTask<Void, Void, Void> loadStoresTask;
    private AsyncTask<Void, Void, BaseResponse> updateCallTask;

    private Handler handler;

    /**
     * Holds every store item shown on the map; it is cleared and refilled by the parse tasks.
     */
    private SevenClusterManger storeClusterManager;

    /**
     * The drawer overlay and the top and bottom layouts are swapped by showBottomLayout and
     * closeBottomLayout. The top bar is visible while the store panel is hidden, and the reverse.
     */
    private View drawer;
    private View linearLayoutBottom;
    private View linearLayoutTop;

    private TextView title;
    private TextView address;
    private TextView distance;
    private IconAdapter iconAdapter;
    private ImageView favoriteButton;
    private ImageView myLocation;

    private WebController webController;
    private GoogleMap googleMap;

    private GoogleApiClient googleApiClient;

    private BroadcastReceiver dataChangeReceiver;

    /**
     * Last position from the fused location API; it stays null until permission is granted and a
     * fix exists.
     */
    private Location currentLocation;


    /**
     * Store whose marker was tapped most recently. The info window adapter and the bottom panel
     * actions read it.
     */
    private StoreDetail currentStoreDetail;
    private String gpsNotAvailable;

    /**
     * Custom position marker. It is set back to null whenever googleMap.clear() removes it, so
     * settingMarker adds a new marker instead of moving a removed one.
     */
    private Marker locationMarker;
    private String metersString;
    private String kilometersString;

    /**
     * Store row read once in onCreate. It is used as a camera fallback and as the only marker when
     * there is no location and nothing else matched.
     */
    private StoreDetail headquarter;

    /**
     * Set when a chooser result arrives and cleared by the parse tasks.
     */
    private boolean showStoreCount;

    private ProgressBar progressBar;
    /**
     * Becomes true after the first store load finishes. onConnected uses it so the saved filters
     * and the initial query run only once.
     */
    private boolean initialized;
    /**
     * Values carried under EXTRA_ACTION in ACTION_STORE_UPDATE broadcasts; dataChangeReceiver
     * switches on them.
     */
    public static final int ACTION_DELETE_FAVORITE = 0;
    public static final int ACTION_VIEW_FAVORITE = 1;
    public static final int ACTION_VIEW_CAFE = 2;
    public static final int ACTION_CHANGE_LOCATION_FILTER = 3;
    /**
     * Set when a chooser dialog opens and cleared in onResume, so taps on the chooser buttons are
     * ignored until the fragment comes back.
     */
    private boolean busy;
    /**
     * Position saved with the last area filter, restored in onConnected. changeCameraLocation
     * prefers it over the current location.
     */
    private LatLng lastLatLng;

    /**
     * Single click handler for the chooser buttons, the position button, the drawer overlay and
     * the bottom panel actions. The chooser and position buttons only get this listener after the
     * first load finishes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_store_choose_local:
                if (!busy) {
                    busy = true;
                    // The area chooser needs the network, so without it a message dialog opens
                    // instead. busy stays true in that case until the next onResume.
                    if (!Utils.hasNetworkAccess()) {
                        MessageLightboxActivity.showDialog(getActivity(), 101);

                    } else {
                        ListLightboxActivity.showDialog(this, 201, REQUEST_COUNTY);
                    }
                } else {
                    return;
                }
                break;

            case R.id.fragment_store_choose_service:
                if (!busy) {
                    busy = true;
                    // The service chooser starts with the current selection pre-checked. Its
                    // result comes back under REQUEST_SERVICE in onActivityResult.
                    GridLightboxActivity.showDialog(this, 101, new Intent().putExtra("EXTRA_DEFAULT_CHECKED", mainActivityHandler.getServiceFilterArray()));
                } else {
                    return;
                }
                break;

            case R.id.fragment_store_my_location:

                // Without the permission, the request is made and nothing else happens here; a
                // grant is handled in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_ACCESS_FINE_LOCATION);

                } else {

                    if (!Utils.hasNetworkAccess()) {
                        MessageLightboxActivity.showDialog(getActivity(), 101);
                    } else if (!Utils.hasLocationAccess()) {
                        MessageLightboxActivity.showDialog(getActivity(), 102);
                    } else if (currentLocation != null) {

                        if (currentLocation != null) {
                            // Clearing the map also removes the old position marker, so a new one
                            // is added right away at the current fix.
                            googleMap.clear();
                            LatLng locationLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                            locationMarker = googleMap.addMarker(new MarkerOptions()
                                    .flat(true)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.locate_icon))
                                    .anchor(0.548f, 1f)
                                    .position(locationLatLng));


                            // Resets both filters in the handler and updates the buttons to match.
                            // Passing nulls clears the area text, and a null service array gives
                            // the default button label.
                            mainActivityHandler.setLocationFilterText(null, null);
                            chooseLocal.setText(mainActivityHandler.getLocationFilterText());

                            mainActivityHandler.setServiceFilterArray(null);
                            chooseService.setText(getServiceFilterText());

                            storeClusterManager.clearItems();

                            // Turns off the built-in location dot, so only the custom marker shows
                            // the user.
                            googleMap.setMyLocationEnabled(false);
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, 16));

                            // delete latest filter
                            SharedPreferences.Editor editor = DataController.getPreference().edit();
                            editor.remove("map_last_location_query").commit();
                            editor.remove("map_last_service_query").commit();
                            editor.remove("map_last_lat").commit();
                            editor.remove("map_last_long").commit();
                            editor.remove("map_last_service_sql").commit();

                            // With no filter left, InitStoreParser decides what to load.
                            // restartLoader throws away any earlier query held under the same id.
                            getLoaderManager().restartLoader(LOADER_ID, null, new StoreLoaderCallback(new InitStoreParser(storeClusterManager)));

                        }


                    }
                }
                // The position button always closes the bottom panel, even when the permission or
                // a connection check stopped the reset.
                closeBottomLayout();
                break;

            case R.id.fragment_store_drawer:
                closeBottomLayout();
                break;

            case R.id.fragment_store_add_favorite:

                // The model flag and the button state are flipped separately. They stay in step
                // because showBottomLayout set the button from this same store.
                currentStoreDetail.setFavorite(!currentStoreDetail.isFavorite());

                favoriteButton.setSelected(!favoriteButton.isSelected());

                DataController.updateFavorite(currentStoreDetail.getId(), currentStoreDetail.isFavorite());
                // Tells other screens that the favorites changed; this fragment's own receiver
                // listens for a different action.
                LocalBroadcastManager.getInstance(GlobalApplication.getAppContext()).sendBroadcast(new Intent("ACTION_STORE_DATA_CHANGE"));

                sendAnalyticsEventMsg(new EventBuilder()
                        .setCategory(getString(R.string.ga_bu_myfav_event))
                        .setAction(getString(R.string.ga_buttonpress_action))
                        .setLabel(currentStoreDetail.getId())
                        .setValue(0)
                        .build());
                closeBottomLayout();
                break;

            case R.id.fragment_store_call:
                // With a network, the dialer opens only after the server accepts the call-count
                // update. If the update fails, only an error is logged and no dialer opens.
                // Without a network the dialer opens at once.
                if (Utils.hasNetworkAccess()) {

                    sendAnalyticsEventMsg(new EventBuilder()
                            .setCategory(getString(R.string.ga_bu_bucall_event))
                            .setAction(getString(R.string.ga_buttonpress_action))
                            .setLabel(currentStoreDetail.getId())
                            .setValue(0)
                            .build());

                    // A call request still running from an earlier tap is cancelled, so only the
                    // newest tap can open the dialer.
                    if (updateCallTask != null) {
                        AsyncTask.Status taskStatus = updateCallTask.getStatus();
                        if (taskStatus == AsyncTask.Status.RUNNING || taskStatus == AsyncTask.Status.PENDING) {
                            updateCallTask.cancel(true);
                        }
                    }

                    updateCallTask = new AsyncTask<Void, Void, BaseResponse>() {
                        @Override
                        protected BaseResponse doInBackground(Void... params) {
                            return webController.updateCallCount(String.valueOf(currentStoreDetail.getId()), "1");
                        }

                        @Override
                        protected void onPostExecute(BaseResponse baseResponse) {
                            if (baseResponse.isSuccess()) {
                                closeBottomLayout();
                                // ACTION_DIAL fills the dialer with the store's dial code followed
                                // by its number; the user still has to press call, so no call
                                // permission is needed.
                                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + currentStoreDetail.getDialCode() + currentStoreDetail.getTelephone())));
                            } else {
                                Logger.e("WebService error: " + baseResponse.getMessage());
                            }
                        }
                    }.execute();
                } else {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + currentStoreDetail.getDialCode() + currentStoreDetail.getTelephone())));
                }
                break;

            case R.id.fragment_store_directions:

                LatLng position = currentStoreDetail.getPosition();
                // The format resource gets latitude, longitude and store name in that order.
                // handleIntent receives the Google Maps package as the target for the view intent.
                String uri = String.format(getString(R.string.map_string_format), position.latitude, position.longitude, currentStoreDetail.getName());
                Utils.handleIntent(getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), "com.google.android.apps.maps");
                closeBottomLayout();
                break;
        }
    }

    /**
     * Does nothing unless the panel is visible. Otherwise it hides the drawer overlay, shows the
     * top bar and removes the bottom panel from layout.
     */
    private void closeBottomLayout() {
        if (linearLayoutBottom.isShown()) {
            drawer.setVisibility(View.INVISIBLE);
            linearLayoutTop.setVisibility(View.VISIBLE);
            linearLayoutBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the area and service chooser results. Both clear the map, save the new choice to
     * preferences and restart the store loader. Cancelled results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            SharedPreferences.Editor editor = DataController.getPreference().edit();
            switch (requestCode) {

                case REQUEST_COUNTY:
                    showStoreCount = true;
                    // The chooser returns a county and an area. The handler then builds both the
                    // button text and the location SQL from them.
                    mainActivityHandler.setLocationFilterText(data.getStringExtra("EXTRA_COUNTY"), data.getStringExtra("EXTRA_AREA"));
                    changeCameraLocation(true);
                    if (mainActivityHandler.getLocationFilterSql() != null) {
                        // This combined clause is only logged; the query that runs is built by
                        // InitStoreParser.genSqlWhere() from the handler's state.
                        String where = mainActivityHandler.getLocationFilterSql() + (mainActivityHandler.getServiceFilterSql() != null ? " AND " + mainActivityHandler.getServiceFilterSql() : "");
                        Log.e("testing", "onActivityResult_REQUEST_COUNTY_where: " + where);
                        chooseLocal.setText(mainActivityHandler.getLocationFilterText());

                        // The saved text is read back by setLastStoreFilter, which splits it on
                        // "-" into two parts. Text with no hyphen cannot be restored that way.
                        editor.putString("map_last_location_query", chooseLocal.getText().toString()).commit();
                        if (currentLocation != null) {
                            editor.putString("map_last_lat", Double.toString(currentLocation.getLatitude())).commit();
                            editor.putString("map_last_long", Double.toString(currentLocation.getLongitude())).commit();
                        }
                        googleMap.clear();
                        // googleMap.clear() also removed the position marker, so the reference is
                        // dropped to let settingMarker add a new one.
                        locationMarker = null;
                        getLoaderManager().restartLoader(LOADER_ID, null, new StoreLoaderCallback(new InitStoreParser(storeClusterManager)));
                    }
                    break;

                case REQUEST_SERVICE:
                    showStoreCount = true;
                    // A null SQL result means no service is selected. In that case the saved
                    // clause is removed instead of stored.
                    mainActivityHandler.setServiceFilterSql(data.getStringExtra("EXTRA_SQL_WHERE_CLAUSE"));
                    StringBuilder stringBuilder = new StringBuilder();
                    String lastSql = null;
                    if (mainActivityHandler.getServiceFilterSql() != null) {
                        editor.putString("map_last_service_sql", mainActivityHandler.getServiceFilterSql()).commit();
                        stringBuilder.append(mainActivityHandler.getServiceFilterSql());
                    } else {
                        editor.remove("map_last_service_sql").commit();
                    }
                    // lastSql stays null when there is no service clause. ServiceStoreParser
                    // therefore receives either null or a non-empty string.
                    if (stringBuilder.length() > 0) {
                        lastSql = stringBuilder.toString();
                    }
                    mainActivityHandler.setServiceFilterArray(data.getBooleanArrayExtra("EXTRA_DEFAULT_CHECKED"));
                    chooseService.setText(getServiceFilterText());
                    // Saves the checked array as text. For example {true,false,true} becomes
                    // "true;false;true;", which exchangeString2ServiceArray turns back into the
                    // same array.
                    editor.putString("map_last_service_query", exchangeServiceFilter2String(mainActivityHandler.getServiceFilterArray())).commit();
                    googleMap.clear();
                    locationMarker = null;
                    getLoaderManager().restartLoader(LOADER_ID, null, new StoreLoaderCallback(new ServiceStoreParser(storeClusterManager, lastSql)));
                    break;
            }
        }
    }

    /**
     * Acts only on a single fine-location result for this fragment's request code. A grant starts
     * location updates and reloads with the current filters. A denial shows a snackbar whose
     * action opens this app's system settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_ACCESS_FINE_LOCATION && permissions.length == 1 && grantResults.length == 1 && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
                registerLocationUpdates();
                // Joins the location and service clauses with " AND ". For example "A" and "B"
                // give "A AND B"; only one present gives that one; none gives "", which
                // StoreLoaderCallback turns into a query over every row.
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
                String where = stringBuilder.toString().trim().isEmpty() ? "" : stringBuilder.toString();
                // isInit false means that with no area filter, only stores within MAX_DISTANCE of
                // the user are kept.
                getLoaderManager().restartLoader(LOADER_ID, null, new StoreLoaderCallback(where, false));
            } else {
                Resources resources = getResources();
                Snackbar snackbar = Snackbar.make(getView(), R.string.request_gps, Snackbar.LENGTH_LONG).setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                        startActivity(intent);
                    }
                });

                ((TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text)).setTextColor(resources.getColor(R.color.o3));
                snackbar.setActionTextColor(resources.getColor(R.color.o2));
                snackbar.show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MainActivityHandler, or this cast throws
        // ClassCastException. All filter state is read through this reference.
        mainActivityHandler = (MainActivityHandler) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler on the main thread. It runs the delayed map creation, and onPause removes
        // anything still pending.
        handler = new Handler();

        // The fragment is both the connection and the failure callback. connect() is called later,
        // from onMapReady and onResume, so onConnected always finds a map.
        googleApiClient = new GoogleApiClient.Builder(getContext(), this, this)
                .addApi(LocationServices.API)
                .build();

        metersString = getString(R.string.meters);
        kilometersString = getString(R.string.kilometers);

        // The cases below update one store's marker, move the camera, or reload with the handler's
        // current filters. This receiver is registered in onStop and unregistered in onStart and
        // onDetach.
        dataChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.i("StoreFragment onReceive");

                switch (intent.getIntExtra(EXTRA_ACTION, -1)) {
                    case ACTION_DELETE_FAVORITE: {
                        // The store id arrives as a string under Intent.EXTRA_UID; a broadcast
                        // without it changes nothing.
                        String id = intent.getStringExtra(Intent.EXTRA_UID);
                        if (id != null) {
                            storeClusterManager.updateItem(id);
                        }
                    }
                    break;

                    case ACTION_VIEW_FAVORITE:
                    case ACTION_VIEW_CAFE:
                        changeCameraLocation(true);
                        break;

                    case ACTION_CHANGE_LOCATION_FILTER:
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
                        String where = stringBuilder.toString().trim().isEmpty() ? "" : stringBuilder.toString();
                        // Same filter join as in onRequestPermissionsResult, followed by a reload
                        // and a camera move to whichever target changeCameraLocation picks.
                        getLoaderManager().restartLoader(LOADER_ID, null, new StoreLoaderCallback(where, false));
                        changeCameraLocation(true);
                        break;
                }

            }
        };

        webController = new WebController("01");
        gpsNotAvailable = getString(R.string.no_gps);
        serviceTitles = getResources().getStringArray(R.array.service_list);

        // Queried once and kept for the fragment's whole life; it may be null.
        headquarter = DataController.queryHeadquarter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The chooser buttons and the position button are not given click listeners here.
        // StoreLoaderCallback attaches them after the first load, so they do nothing until the
        // data is shown.
        chooseLocal = (Button) view.findViewById(R.id.fragment_store_choose_local);
        chooseLocal.setText(mainActivityHandler.getLocationFilterText());
        chooseService = (Button) view.findViewById(R.id.fragment_store_choose_service);
        chooseService.setText(getServiceFilterText());
        chooseService.setSelected(true);
        drawer = view.findViewById(R.id.fragment_store_drawer);
        drawer.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_store_progressBar);
        linearLayoutTop = view.findViewById(R.id.fragment_store_top_layout);
        linearLayoutBottom = view.findViewById(R.id.fragment_store_bottom_layout);
        title = (TextView) view.findViewById(R.id.fragment_store_title);
        address = (TextView) view.findViewById(R.id.fragment_store_address);
        distance = (TextView) view.findViewById(R.id.fragment_store_distance);
        favoriteButton = (ImageView) view.findViewById(R.id.fragment_store_add_favorite);
        favoriteButton.setOnClickListener(this);
        iconAdapter = new IconAdapter();
        myLocation = (ImageView) view.findViewById(R.id.fragment_store_my_location);

        view.findViewById(R.id.fragment_store_call).setOnClickListener(this);
        view.findViewById(R.id.fragment_store_directions).setOnClickListener(this);
        ((GridView) view.findViewById(R.id.fragment_store_grid_icons)).setAdapter(iconAdapter);
    }

    /**
     * Joins the titles of the checked services with commas. For example, with checks at indexes 0
     * and 2 it returns "title0,title2". With nothing checked it returns the default label.
     * serviceTitles must be at least as long as the handler's array.
     */
    private String getServiceFilterText() {

        boolean[] serviceFilters = mainActivityHandler.getServiceFilterArray();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < serviceFilters.length; i++) {
            if (serviceFilters[i]) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(",");
                }
                stringBuilder.append(serviceTitles[i]);
                Log.e("testing", serviceTitles[i]);
            }
        }
        return stringBuilder.length() > 0 ? stringBuilder.toString() : getString(R.string.fragment_store_choose_service);
    }

    /**
     * Copies the saved area text and service array into the handler. A missing or empty saved
     * value leaves the handler's current value as it is.
     */
    private void setLastStoreFilter() {

        SharedPreferences preferences = DataController.getPreference();
        String lastLocal = preferences.getString("map_last_location_query", null);
        boolean[] lastServices = exchangeString2ServiceArray(preferences.getString("map_last_service_query", null));

        if (lastLocal != null && !lastLocal.isEmpty()) {
            // The saved text must be "part-part". A string with no "-" has no index 1 after the
            // split.
            String country = lastLocal.split("-")[0];
            String city = lastLocal.split("-")[1];
            mainActivityHandler.setLocationFilterText(country, city);
        }

        if (lastServices != null) {
            mainActivityHandler.setServiceFilterArray(lastServices);

        }
    }

    private void setLastFilterUI() {
        chooseLocal.setText(mainActivityHandler.getLocationFilterText());
        chooseService.setText(getServiceFilterText());
    }

    /**
     * Writes each flag followed by ";". An empty array gives null, which putString stores as a
     * missing value.
     */
    private String exchangeServiceFilter2String(boolean[] serviceFilterArray) {

        String filterString = null;
        if (serviceFilterArray.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < serviceFilterArray.length; i++) {
                builder.append(serviceFilterArray[i]);
                builder.append(";");
            }
            filterString = builder.toString();
        }
        return filterString;
    }

    /**
     * Reverses exchangeServiceFilter2String. split drops the trailing empty piece, so
     * "true;false;" gives two entries. Any text other than "true", ignoring case, reads as false.
     * Null or empty input gives null.
     */
    private boolean[] exchangeString2ServiceArray(String filter) {

        boolean[] serviceArray = null;
        if (filter != null && !filter.isEmpty()) {
            String[] filters = filter.split(";");
            serviceArray = new boolean[filters.length];
            for (int i = 0; i < filters.length; i++) {
                serviceArray[i] = Boolean.parseBoolean(filters[i]);
            }
        }

        return serviceArray;
    }

    /**
     * Returns the saved service SQL, or null if none was saved or the last service choice had no
     * clause.
     */
    private String getLastServiceSql() {
        SharedPreferences preferences = DataController.getPreference();
        return preferences.getString("map_last_service_sql", null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Separate loader that only counts _id rows. An empty table shows a short toast saying the
        // data is still downloading; it does not affect the store query.
        getLoaderManager().initLoader(LOADER_ID_DATA_CHECK, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getContext(), StoreTable.buildUri(), new String[]{"_id"}, null, null, null);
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
    public void onStart() {
        super.onStart();
        // Stops dataChangeReceiver while the fragment is started. onStop registers it again.
        LocalBroadcastManager.getInstance(GlobalApplication.getAppContext()).unregisterReceiver(dataChangeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first time, the map fragment is created 600 ms later on the handler. onPause removes
        // that callback if the fragment pauses first. Once the map exists, resuming only
        // reconnects the client and hides the progress bar.
        if (googleMap == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!Utils.hasNetworkAccess()) {
                        MessageLightboxActivity.showDialog(getActivity(), 101);
                    }
                    SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.fragment_store_map_container, supportMapFragment)
                            .commit();
                    // onMapReady receives the map later and finishes the setup.
                    supportMapFragment.getMapAsync(StoreFragment.this);
                }
            }, 600);
        } else {

            // onStop disconnects the client, so it is reconnected here unless it is already
            // connected or connecting.
            if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()){
                googleApiClient.connect();
            }
            drawer.bringToFront();
            myLocation.bringToFront();
            AnimationManager.animateGone(progressBar);
        }
        busy = false;


        sendAnalyticsScreenMsg(getString(R.string.ga_bu_screen_name), new ScreenViewBuilder().build());


    }

    @Override
    public void onPause() {
        // Removes the delayed map creation if it has not run yet. The favorite store handed over
        // by the host is dropped, so later parses stop adding it.
        handler.removeCallbacksAndMessages(null);
        if (mainActivityHandler.getFavoriteStore() != null) {
            mainActivityHandler.removeFavoriteStore();

        }
        super.onPause();
    }


    @Override
    public void onStop() {

        // Disconnecting stops the fused location updates tied to this client. Any running parse
        // and any web operation are cancelled as well.
        googleApiClient.disconnect();
        if (loadStoresTask != null) {
            AsyncTask.Status taskStatus = loadStoresTask.getStatus();
            if (taskStatus == AsyncTask.Status.RUNNING || taskStatus == AsyncTask.Status.PENDING) {
                loadStoresTask.cancel(true);
            }
        }
        if (webController.isRunning()) {
            webController.cancelOperation();
        }
        // Registered only while stopped, so broadcasts sent while another screen is in front are
        // handled. onStart removes the receiver when the fragment returns.
        LocalBroadcastManager.getInstance(GlobalApplication.getAppContext()).registerReceiver(dataChangeReceiver, new IntentFilter(ACTION_STORE_UPDATE));

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A pending call-count request is cancelled so its onPostExecute cannot start the dialer
        // after the fragment is gone.
        if (updateCallTask != null) {
            AsyncTask.Status taskStatus = updateCallTask.getStatus();
            if (taskStatus == AsyncTask.Status.RUNNING || taskStatus == AsyncTask.Status.PENDING) {
                updateCallTask.cancel(true);
            }
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {

        LocalBroadcastManager.getInstance(GlobalApplication.getAppContext()).unregisterReceiver(dataChangeReceiver);
        super.onDetach();
    }

    /**
     * Needs a connected client and a granted permission. It takes the last known fix at once, then
     * asks for high-accuracy updates every 10 s, and no more often than every 5 s. Later updates
     * only replace currentLocation; the marker is placed once, from the fix known when this runs.
     */
    private void registerLocationUpdates() {
        currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        LocationRequest locationRequest = new LocationRequest()
                .setFastestInterval(LOCATION_FASTEST_POLL_INTERVAL)
                .setInterval(LOCATION_POLL_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                currentLocation = location;
            }
        });
        settingMarker();
    }

    /**
     * Adds the position marker or moves the existing one. Nothing happens while there is no fix.
     * The 0.548/1 anchor puts the marker's bottom edge, just right of centre, on the position.
     */
    private void settingMarker() {
        if (currentLocation != null) {
            LatLng locationLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            if (locationMarker == null) {
                locationMarker = googleMap.addMarker(new MarkerOptions()
                        .flat(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.locate_icon))
                        .anchor(0.548f, 1f)
                        .position(locationLatLng));
            } else {
                locationMarker.setPosition(locationLatLng);
            }

            googleMap.setMyLocationEnabled(false);
        }
    }

    /**
     * Picks the camera target in this order: the camera stored in the handler, the saved
     * lastLatLng, the current fix, the headquarter position, then a fixed coordinate. Every target
     * except the handler's own camera uses zoom 16.
     */
    private void changeCameraLocation(boolean animate) {

        // A local copy is null-checked so no map calls happen before onMapReady.
        GoogleMap googleMap = this.googleMap;
        try {
            if (googleMap != null) {
                CameraUpdate cameraUpdate = null;
                if (mainActivityHandler.getMapCamera() != null) {
                    cameraUpdate = mainActivityHandler.getMapCamera();
                } else if (lastLatLng != null) {
                    Log.e("testing", "last zoom");
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(lastLatLng, 16);
                } else if (currentLocation != null) {
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 16);
                } else if (headquarter != null) {
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(headquarter.getPosition() != null ? headquarter.getPosition() : new LatLng(23.5491002, 119.8999838), 16);
                } else {
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(23.5491002, 119.8999838), 16);
                }
                if (animate) {
                    this.googleMap.animateCamera(cameraUpdate);
                } else {
                    this.googleMap.moveCamera(cameraUpdate);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            MapsInitializer.initialize(getContext());
            changeCameraLocation(animate);
        }
    }


    /**
     * Receives the map from the SupportMapFragment and sets up clustering, marker icons, info
     * windows and gestures. Connecting the client here is what leads to onConnected, and so to the
     * first store query.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // A tap on empty map closes the store panel.
        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                closeBottomLayout();
            }
        });

        storeClusterManager = new SevenClusterManger(getContext(), googleMap);

        googleApiClient.connect();

        final BitmapDescriptor normalIcon = BitmapDescriptorFactory.fromResource(R.drawable.btn_map_711_normal);
        final BitmapDescriptor pressedIcon = BitmapDescriptorFactory.fromResource(R.drawable.btn_map_711_pressed);

        // Every single store marker starts with the normal icon. The pressed icon is set directly
        // on the marker when it is tapped.
        final DefaultClusterRenderer<StoreDetail> clusterRenderer = new DefaultClusterRenderer<StoreDetail>(getContext(), googleMap, storeClusterManager, getResources().getColor(R.color.g1)) {
            @Override
            protected void onBeforeClusterItemRendered(StoreDetail item, MarkerOptions markerOptions) {
                markerOptions.icon(normalIcon);
            }
        };

        storeClusterManager.setRenderer(clusterRenderer);

        // Moves the pressed icon from the previously tapped store to this one, then records this
        // store as currentStoreDetail. Returning false lets the default marker behaviour run,
        // which opens the info window.
        storeClusterManager.setOnClusterItemClickListener(new OnClusterItemClickListener<StoreDetail>() {
            @Override
            public boolean onClusterItemClick(StoreDetail storeDetail) {
                if (currentStoreDetail != null && !currentStoreDetail.equals(storeDetail)) {
                    Marker marker = clusterRenderer.getMarker(currentStoreDetail);
                    if (marker != null) {
                        marker.setIcon(normalIcon);
                    }
                }
                currentStoreDetail = storeDetail;
                clusterRenderer.getMarker(storeDetail).setIcon(pressedIcon);
                return false;
            }
        });

        storeClusterManager.setOnClusterItemInfoWindowClickListener(new OnClusterItemInfoWindowClickListener<StoreDetail>() {
            @Override
            public void onClusterItemInfoWindowClick(StoreDetail storeDetail) {
                // Shows the panel for currentStoreDetail, which the item click listener has
                // already set to this store, then closes the info window.
                showBottomLayout(currentStoreDetail);
                clusterRenderer.getMarker(storeDetail).hideInfoWindow();
            }
        });

        // Builds the whole info window from currentStoreDetail: name, address and a heart if it is
        // a favorite. With no selected store it returns null, so the default window is used.
        storeClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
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

        // The map's marker, info window and camera events all go to the cluster manager, which
        // passes them to the listeners above.
        googleMap.setInfoWindowAdapter(storeClusterManager.getMarkerManager());
        googleMap.setOnMarkerClickListener(storeClusterManager);
        googleMap.setOnInfoWindowClickListener(storeClusterManager);
        googleMap.setOnCameraChangeListener(storeClusterManager);

        // Turns off the built-in map controls and gestures; the fragment supplies its own position
        // button.
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setIndoorLevelPickerEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        drawer.bringToFront();
        myLocation.bringToFront();
        AnimationManager.animateGone(progressBar);
    }

    /**
     * Fills the panel from the given store, but reads the favorite state from currentStoreDetail;
     * every caller passes currentStoreDetail. The panel fades in from alpha 0 even if it was
     * already visible.
     */
    private void showBottomLayout(StoreDetail storeDetail) {
        title.setText(String.format("%s (%s)%s", storeDetail.getName(), storeDetail.getDialCode(), storeDetail.getTelephone()));
        address.setText(storeDetail.getAddress());
        distance.setText(getDistanceText(storeDetail.getPosition()));
        iconAdapter.swapData(getDrawableIds(storeDetail));
        favoriteButton.setSelected(currentStoreDetail.isFavorite());
        linearLayoutBottom.setAlpha(0f);
        if (!linearLayoutBottom.isShown()) {
            linearLayoutBottom.setVisibility(View.VISIBLE);
        }
        linearLayoutBottom.animate().alpha(1f);
        if (linearLayoutTop.isShown()) {
            // The drawer overlay shows while the panel is open; tapping it calls
            // closeBottomLayout.
            drawer.setVisibility(View.VISIBLE);
            linearLayoutTop.setVisibility(View.GONE);
        }
    }

    /**
     * Without a fix, returns the "no GPS" text, and also shows the location dialog when location
     * access is off. With a fix, a distance over 1000 m is shown in kilometres to one decimal,
     * half up: for example 2345 m gives 2.345 and shows "2.3" plus the kilometre label. Otherwise
     * whole metres are shown: 850.6 m shows "851" plus the metre label.
     */
    private String getDistanceText(LatLng storeLatLng) {
        String distance;
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        if (currentLocation != null) {
            LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            double meter = SphericalUtil.computeDistanceBetween(currentLatLng, storeLatLng);

            if (meter > MAX_DISTANCE) {
                decimalFormat.applyPattern("#.#");
                distance = String.format("%s %s", decimalFormat.format(meter / MAX_DISTANCE), kilometersString);
            } else {
                decimalFormat.applyPattern("#");
                distance = String.format("%s %s", decimalFormat.format(meter), metersString);
            }
        } else {
            if (!Utils.hasLocationAccess()) {
                MessageLightboxActivity.showDialog(getActivity(), 102);
            }
            distance = gpsNotAvailable;
        }
        return distance;
    }

    /**
     * Builds the panel's icon list from the store's service flags. The order of the checks below
     * is the order the icons appear in the grid.
     */
    private ArrayList<Integer> getDrawableIds(StoreDetail storeDetail) {
        ArrayList<Integer> drawableIds = new ArrayList<>();
        if (storeDetail.hasParking()) {
            drawableIds.add(R.drawable.ic_service_parking);
        }
        if (storeDetail.hasRestroom()) {
            drawableIds.add(R.drawable.ic_service_wc);
        }
        if (storeDetail.hasAtm()) {
            drawableIds.add(R.drawable.ic_service_atm);
        }
        if (storeDetail.hasWifi()) {
            drawableIds.add(R.drawable.ic_service_wifi);
        }
        if (storeDetail.hasCityCafe()) {
            drawableIds.add(R.drawable.ic_service_cafe);
        }
        if (storeDetail.hasIceCream()) {
            drawableIds.add(R.drawable.ic_service_icecream);
        }
        if (storeDetail.hasDiningPlace()) {
            drawableIds.add(R.drawable.ic_service_seat);
        }
        if (storeDetail.hasSlurpee()) {
            drawableIds.add(R.drawable.ic_service_colddrink);
        }
        if (storeDetail.hasCoffeeDelivery()) {
            drawableIds.add(R.drawable.ic_service_cafeoutside);
        }
        if (storeDetail.hasOpenStore()) {
            drawableIds.add(R.drawable.ic_service_open);
        }
        if (storeDetail.hasHotdogBar()) {
            drawableIds.add(R.drawable.ic_service_hotdog);
        }
        if (storeDetail.hasFruit()) {
            drawableIds.add(R.drawable.ic_service_fresh);
        }
        if (storeDetail.hasHealthStation()) {
            drawableIds.add(R.drawable.ic_service_heart);
        }
        if (storeDetail.hasOrganic()) {
            drawableIds.add(R.drawable.ic_service_organic);
        }
        if (storeDetail.hasCorn()) {
            drawableIds.add(R.drawable.ic_service_corn);
        }
        if (storeDetail.hasMakeup()) {
            drawableIds.add(R.drawable.ic_service_beauty);
        }
        if (storeDetail.hasMisterDonut()) {
            drawableIds.add(R.drawable.ic_service_misterdonut);
        }
        if (storeDetail.hasMuji()) {
            drawableIds.add(R.drawable.ic_service_muji);
        }
        if (storeDetail.hasUnionPay()) {
            drawableIds.add(R.drawable.ic_service_unionpay);
        }

        if (storeDetail.hasIbon()) {
            drawableIds.add(R.drawable.ic_service_ibon);
        }
        if (storeDetail.hasStarBucks()) {
            drawableIds.add(R.drawable.ic_service_starbucks);
        }

        return drawableIds;
    }

    /**
     * With the permission, turns on the location layer, restores the saved position into
     * lastLatLng and starts updates; without it, asks for the permission. The first connection
     * only also restores the saved filters and starts the first store query.
     */
    @Override
    public void onConnected(Bundle bundle) {

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);

            SharedPreferences preferences = DataController.getPreference();
            String lat = preferences.getString("map_last_lat", null);
            String lng = preferences.getString("map_last_long", null);
            // Both values are saved together with an area filter and removed together by the
            // position button. The position is restored only if both are present.
            if (lat!= null&& lng!= null){
                lastLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
            }

            registerLocationUpdates();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
        }

        // Reconnects after onStop skip this block once the first load has set initialized, so the
        // saved filters are not applied again on top of the user's later changes.
        if (!initialized) {

            setLastStoreFilter();
            setLastFilterUI();

            String filters = getLastServiceSql();

            // Moves without animation so the map opens straight at the target. Called before the
            // query starts, so lastLatLng, if restored above, is already used.
            changeCameraLocation(false);

            if (filters != null && !filters.isEmpty()) {
                // initLoader reuses a loader that already exists under LOADER_ID. A saved service
                // clause takes priority over the plain initial load.
                getLoaderManager().initLoader(LOADER_ID, null, new StoreLoaderCallback(new ServiceStoreParser(storeClusterManager, filters)));
            } else {
                getLoaderManager().initLoader(LOADER_ID, null, new StoreLoaderCallback(new InitStoreParser(storeClusterManager)));

                // A favorite store handed over by the host gets its panel opened directly; this
                // only happens on the path with no saved service filter.
                if (mainActivityHandler.getFavoriteStore() != null) {

                    StoreDetail storeDetail = mainActivityHandler.getFavoriteStore();
                    currentStoreDetail = storeDetail;

                    showBottomLayout(currentStoreDetail);
                }
            }
        }
    }

    /**
     * Both connection problems show the network dialog only when the network is down; other causes
     * are not reported.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        if (!Utils.hasNetworkAccess()) {
            MessageLightboxActivity.showDialog(getActivity(), 101);
        }

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        if (!Utils.hasNetworkAccess()) {
            MessageLightboxActivity.showDialog(getActivity(), 101);
        }
    }

    /**
     * Runs one store query on LOADER_ID, either from a ready WHERE clause plus an init flag, or
     * from a parser that builds the clause and handles the rows. Once results arrive, the filter
     * and position buttons become clickable.
     */
    private class StoreLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        private String where;
        private boolean isInit;
        StoreLoaderParser parser;

        public StoreLoaderCallback(String where, boolean isInit) {
            // A blank clause is stored as null, so the query selects every row.
            if (where != null && !where.trim().isEmpty()) {
                this.where = where;
            }
            this.isInit = isInit;
        }

        /**
         * If the parser's clause is null or blank, neither where nor parser is kept. The callback
         * then queries every row and handles them as the non-init path of parseData(Cursor,
         * boolean), since isInit stays false.
         */
        public StoreLoaderCallback(StoreLoaderParser parser) {
            String where = parser.genSqlWhere();
            if (where != null && !where.trim().isEmpty()) {
                this.where = where;
                this.parser = parser;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(getContext(), StoreTable.buildUri(), PROJECTION, where, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (parser == null) {
                parseData(data, isInit);
            } else {
                parseData(data, parser);
            }

            // initialized is set here, right after the parse task starts, not when it finishes.
            initialized = true;

            chooseLocal.setOnClickListener(StoreFragment.this);
            chooseService.setOnClickListener(StoreFragment.this);
            myLocation.setOnClickListener(StoreFragment.this);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    /**
     * Cancels any running parse, then rebuilds the cluster items from the cursor on a background
     * thread. With isInit every row is added. Otherwise, rows are limited to MAX_DISTANCE of the
     * user unless an area filter is set.
     */
    private void parseData(final Cursor data, final boolean isInit) {
        if (loadStoresTask != null) {
            AsyncTask.Status taskStatus = loadStoresTask.getStatus();
            if (taskStatus == AsyncTask.Status.RUNNING || taskStatus == AsyncTask.Status.PENDING) {
                loadStoresTask.cancel(true);
            }
        }
        loadStoresTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void aVoid) {
                if (!isInit) {
                    if (showStoreCount) {
                        showStoreCount = false;
                    }
                    // no location
                    if (currentLocation == null && storeClusterManager.getCount() <= 0 && headquarter != null) {
                        storeClusterManager.addItem(headquarter);
                    } else if (storeClusterManager.getCount() <= 0) {
                        // filter but no result
                        if (mainActivityHandler.getLocationFilterSql() != null) {
                        } else {
                            // no filter
                        }
                    }
                    if (!initialized) {
                        changeCameraLocation(true);
                    }

                }
                // Clustering runs on the main thread once the items are in place; it also runs
                // after a cancelled parse, on the items collected so far.
                storeClusterManager.cluster();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The favorite store handed over by the host is added first, so it appears on the
                // map even when the rows below leave it out.
                storeClusterManager.clearItems();

                //add the favourite item

                if (mainActivityHandler.getFavoriteStore() != null) {
                    Log.e("testing", "favorite gate");
                    storeClusterManager.addItem(mainActivityHandler.getFavoriteStore());
                }

                // Stops early if the task is cancelled; moveToPosition returns false past the last
                // row, which ends the loop.
                for (int i = 0; !isCancelled() && data.moveToPosition(i); i++) {
                    // columns follow StoreDetailIndexModel.PROJECTION
                    StoreDetail storeDetail = new StoreDetail(
                            data.getString(0),
                            data.getDouble(7),
                            data.getDouble(8),
                            data.getString(1),
                            data.getString(4),
                            data.getString(5),
                            data.getString(6),
                            data.getInt(9) == 1,
                            data.getInt(10) == 1,
                            data.getInt(11) == 1,
                            data.getInt(12) == 1,
                            data.getInt(13) == 1,
                            data.getInt(14) == 1,
                            data.getInt(15) == 1,
                            data.getInt(16) == 1,
                            data.getInt(17) == 1,
                            data.getInt(18) == 1,
                            data.getInt(19) == 1,
                            data.getInt(20) == 1,
                            data.getInt(21) == 1,
                            data.getInt(22) == 1,
                            data.getInt(23) == 1,
                            data.getInt(24) == 1,
                            data.getInt(25) == 1,
                            data.getInt(26) == 1,
                            data.getInt(27) == 1,
                            data.getInt(30) == 1,
                            data.getInt(31) == 1,
                            data.getInt(28) == 1
                    );
                    // Must be set before the filter below, which uses the distance to decide
                    // whether the store is kept.
                    storeDetail.setPointOfInterestDistance(currentLocation);
                    if (isInit) {
                        storeClusterManager.addItem(storeDetail);
                    } else {
                        if (mainActivityHandler.getLocationFilterSql() == null) {
                            // Distances of 0 or less are left out as well as those over 1000 m, so
                            // only stores with a positive distance of up to one kilometre are
                            // shown.
                            if (storeDetail.getPointOfInterestDistance() > 0 && storeDetail.getPointOfInterestDistance() <= MAX_DISTANCE) {
                                storeClusterManager.addItem(storeDetail);
                            }
                        } else {
                            storeClusterManager.addItem(storeDetail);
                        }
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Same cancel-then-run order as the other parseData, but the parser decides whether existing
     * items are cleared and how rows become cluster items. parseFinished and getStoreCount are
     * called on the main thread.
     */
    private void parseData(final Cursor data, final StoreLoaderParser parser) {
        if (loadStoresTask != null) {
            AsyncTask.Status taskStatus = loadStoresTask.getStatus();
            if (taskStatus == AsyncTask.Status.RUNNING || taskStatus == AsyncTask.Status.PENDING) {
                loadStoresTask.cancel(true);
            }
        }
        loadStoresTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void aVoid) {
                // parseFinished runs first; the headquarter fallback is added before
                // clustering.
                parser.parseFinished();
                if (showStoreCount) {
                    showStoreCount = false;
                }
                // no location
                if (currentLocation == null && storeClusterManager.getCount() <= 0 && headquarter != null) {
                    storeClusterManager.addItem(headquarter);
                } else if (parser.getStoreCount() <= 0) {
                }
                storeClusterManager.cluster();
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (parser.isClearClusterItems()) {
                    storeClusterManager.clearItems();
                }
                parser.parseData(data);
                return null;
            }
        }.execute();
    }


    /**
     * Keeps only the current cluster items whose position lies inside the bounds passed as the
     * first argument. It snapshots the list, clears the manager and adds back the matching items.
     * Exactly one bounds value must be passed to execute.
     */
    private class DynamicallyAddMarkerTask extends AsyncTask<LatLngBounds, Void, Void> {

        @Override
        protected Void doInBackground(LatLngBounds... params) {
            Log.e("testing", "do dynamic");
            ArrayList<StoreDetail> tmpDetails = storeClusterManager.getStoreDetails();
            storeClusterManager.clearItems();
            for (int i = 0; i < tmpDetails.size(); i++) {
                StoreDetail detail = tmpDetails.get(i);
                if (params[0].contains(detail.getPosition())) {
                    storeClusterManager.addItem(detail);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The re-cluster runs on the main thread, after the filtering in doInBackground.
            storeClusterManager.cluster();
        }
    }

    /**
     * Feeds the panel's icon grid with drawable ids from getDrawableIds. swapData replaces the
     * whole list and refreshes the grid.
     */
    private class IconAdapter extends BaseAdapter {

        private ArrayList<Integer> drawables;

        private void swapData(ArrayList<Integer> drawables) {
            this.drawables = drawables;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Before the first swapData the list is null, and the grid shows no icons.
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
            // Recycled views are reused; only new ones are created as plain image views sized to
            // their content.
            if (convertView == null) {
                convertView = new ImageView(getContext());
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                ((ImageView) convertView).setAdjustViewBounds(true);
            }
            ((ImageView) convertView).setImageResource(getItem(position));
            return convertView;
        }
    }
}
