/*
 * Runs a store-finder screen. It puts stores from GlobalApplication.itemList on a Google map as
 * clustered markers, searches them by name or address, filters them by services picked in a grid
 * lightbox, and shows a detail panel with distance, opening hours, service icons, dialing,
 * navigation and a favorite toggle that is saved through SessionManager. Control starts in
 * onViewCreated, which binds the views and attaches a SupportMapFragment. onMapReady then either
 * runs a CacheUpdateTask first or calls setupMap at once; setupMap builds the cluster manager and
 * renderer, places the camera and calls refreshStores. searchStores is the one path that refills
 * the markers. Listeners, both adapters and the static updateHandler all read and change shared
 * fields such as selectedStore, currentLocation, lastLatLng, filterServices and favoriteStores.
 * Location fixes arrive asynchronously, so distances and the user marker change only after a fix
 * comes back.
 */
package app.card.ui;

import api.ApiClient;

import app.core2.AnalyticsLogger;
import app.core2.AppLog;
import app.core2.BusinessHours;
import app.core2.CacheUpdateTask;
import app.core2.FlowController;
import app.core2.StoreClusterManager;
import app.core2.ServiceItem;
import app.core2.Store;
import app.core2.TitledFragment;
import veldedex.seven.utils.AnimationManager;

import app.notice.NoticeManager;

import app.response.BaseResponse;

import app.database.SevenContract;

import app.store.MessageDialogs;
import app.store.SessionManager;
import app.store.StoreRepository;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.google.android.gms.location.FusedLocationProviderClient;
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
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.GridLightboxActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.service.DataUpdateWorker;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.view.StoreSearchCancelButton;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 門市查詢操作流程:
 * 1. 輸入名稱、地址查詢，或開啟GPS點擊底部"我的位置"，或點選"門市列表"中的單一項目，會觸發地圖移動
 * 2. 移動後可在地圖上點選marker或是選擇"門市列表"中的單一項目
 * 3. 選取marker後下方會出現"門市詳細資訊"區塊
 * 4. 可點選"電話"，或是"路線導航"觸發GoogleMap APP
 */
public class StoreMapFragment
        extends Fragment
        implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Projection for the favorites CursorLoader. onLoadFinished reads index 0 as the store id and
     * index 1 as the name, so those two columns must keep their positions.
     */
    private static final String[] COLUMNS = new String[]{
            "_id",
            "_name",
            "_address",
            "_dial_code",
            "_telephone",
            "_latitude",
            "_longitude"};
    //-------------------------------------
    private final String TAG = StoreMapFragment.class.getSimpleName();
    //-------------------------------------
    private static int locationRequestCode;
    //-------------------------------------
    /**
     * Receives store data update progress messages and updates the progress views.
     */
    public static Handler updateHandler;
    /**
     * Created in onCreate on the UI thread. onPause drops every callback and message still queued
     * on it.
     */
    private Handler mainHandler;
    /**
     * Created in onCreate and matched to the "ACTION_STORE_UPDATE" action. Only EXTRA_ACTION 2 has
     * a visible effect, an animated camera move.
     */
    private BroadcastReceiver updateReceiver;
    /**
     * The attaching activity, cast in onAttach. It supplies a pending store through getModel, and
     * refresh is called on it once that store has been taken.
     */
    private TitledFragment host;
    //-------------------------------------

    //-------------------------------------
    private static final LatLng sDefault = new LatLng(25.04702377319336, 121.56658172607422);
    /**
     * Bound in onViewCreated. Every method that touches these views throws NullPointerException if
     * it runs before that.
     */
    private TextView serviceText;
    private ImageView filterIcon;
    private EditText nameInput;
    private EditText addressInput;
    private StoreSearchCancelButton nameCancelButton;
    private StoreSearchCancelButton addressCancelButton;
    private LinearLayout progressLayout;
    private TextView progressText;
    private ProgressBar progressBar;
    /**
     * Built in onCreate. The dial flow uses it to report the call before dialing, and onStop
     * cancels any request still in flight.
     */
    private ApiClient apiClient;
    /**
     * At most one dial request runs at a time: a new call click cancels a running or pending task
     * before starting another, and onDestroy cancels it as well.
     */
    private AsyncTask<Void, Void, BaseResponse> callTask;
    /**
     * onStop cancels it when it is running or pending.
     */
    private AsyncTask<Void, Void, Void> refreshTask;
    //-------------------------------------
    private GoogleMap map;
    /**
     * Scaled marker images made in each setupMap run. normalIcon marks ordinary stores and
     * selectedIcon marks the current selection.
     */
    private BitmapDescriptor normalIcon;
    private BitmapDescriptor selectedIcon;
    /**
     * Most-recently requested user location.
     */
    private Location currentLocation;
    /**
     * Fused location client created at the end of onViewCreated and used by both location fetch
     * methods.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Renders store markers and gives access to them.
     */
    private DefaultClusterRenderer<Store> clusterRenderer;
    /**
     * Holds the Store items drawn on the map. searchStores clears it, refills it and calls
     * cluster, and every setupMap run replaces it with a new instance.
     */
    private StoreClusterManager markerManager;

    /**
     * Camera target for moveCamera. It starts at sDefault and each location fix in
     * onLocationUpdated replaces it.
     */
    private LatLng lastLatLng = sDefault;
    //-------------------------------------
    private LoaderManager.LoaderCallbacks<Cursor> favoriteLoader;
    /**
     * Service names that a store must all offer to be shown; an empty list means no service
     * filter. It is set from the lightbox result and cleared by onViewCreated and by the
     * my-location button.
     */
    private ArrayList<String> filterServices = new ArrayList<>();
    /**
     * One checked flag per entry of GlobalApplication.nameList, in the same order.
     * getServiceChecked rebuilds it as all false whenever it is null, empty or of a different
     * length.
     */
    private boolean[] serviceChecked;
    //-------------------------------------
    private Store selectedStore;
    /**
     * Set by selectStoreById when the chosen store has no rendered marker yet. The renderer then
     * gives that store's marker selectedIcon once, at its first draw, and clears the flag.
     */
    private boolean selectedHighlighted = false;
    /**
     * Store objects taken from GlobalApplication.itemList whose ids are saved favorites.
     * searchStores marks items against this list, and the favorite button adds or removes the
     * current store.
     */
    private ArrayList<Store> favoriteStores = new ArrayList<>();
    //-------------------------------------
    private View detailPlaceholder;
    private View detailPanel;
    /**
     * Visible while a pending store from the host is being applied.
     */
    private ProgressBar loadingBar;
    private TextView storeNameText;
    private TextView storeAddressText;
    private TextView storeDistanceText;
    private ImageView favoriteButton;
    //-------------------------------------
    private StoreListAdapter resultAdapter;
    /**
     * Shown only when a name or address search finds stores. Picking a row, clearing a search or
     * finding nothing hides it.
     */
    private RecyclerView resultList;
    /**
     * Besides user taps, updateHandler message 8605 clicks this button from code, which runs the
     * full my-location flow.
     */
    private ImageView myLocationButton;
    private ServiceImageAdapter imageAdapter;
    /**
     * showStoreDetail looks up the opening-hours views from this root.
     */
    private View rootView;
    /**
     * Unit labels from resources that formatDistance appends. defaultDistance is shown instead
     * when no location is known.
     */
    private String kmUnit;
    private String mUnit;
    private String defaultDistance;
    /**
     * The user-position marker. Both paths that add one remove the old marker first, so they leave
     * at most one on the map.
     */
    private Marker userMarker;


    /**
     * Empty public constructor, needed so the framework can re-create the fragment.
     */
    public StoreMapFragment() {
    }

    /**
     * Keeps the entries of serviceItems that equal some mainType in GlobalApplication.nameList, in
     * nameList order, with at most one entry added per nameList type because of the break.
     * Example: types [A, B, C] and items [C, X, A] give [A, C]; X is dropped.
     */
    private static List<String> filterServiceNames(List<String> serviceItems) {
        List<String> filtered = new ArrayList<>();
        for (ServiceItem s : GlobalApplication.nameList) {
            for (String serviceItem : serviceItems) {
                if (s.mainType.equals(serviceItem)) {
                    filtered.add(serviceItem);
                    break;
                }
            }
        }
        return filtered;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the fragment manager attaches the
        // returned view.
        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        return rootView;
    }

    /**
     * Cancels the call task and releases the update handler.
     */
    @Override
    public void onDestroy() {
        AppLog.logVerbose(TAG, "onDestroy" + this.toString());
        if (callTask != null) {
            AsyncTask.Status status = callTask.getStatus();
            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                callTask.cancel(true);
            }
        }
        // updateHandler is static. Only messages with what 0 are removed here, and the field is
        // then set to null, so code that reads it afterwards finds no handler for this fragment's
        // views.
        if (updateHandler != null) {
            updateHandler.removeMessages(0);
            updateHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        AppLog.logVerbose(TAG, "onDetach" + this.toString());
        // Pairs with the registration made in onStop.
        LocalBroadcastManager.getInstance(GlobalApplication.getAppContext()).unregisterReceiver(updateReceiver);
        super.onDetach();
    }

    /**
     * Fetches the last known location, or requests a current one if none is known.
     *
     * @param storeEnabled Whether the map should move to the user's location.
     */
    @SuppressWarnings({"MissingPermission"})
    public void fetchLastLocation(boolean storeEnabled) {
        // Without ACCESS_FINE_LOCATION granted, this does nothing and no location is stored.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The listener is scoped to the activity, so it is removed when the activity stops. A
            // null last location falls back to a one-shot current-location request with the same
            // storeEnabled flag.
            locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        onLocationUpdated(location, storeEnabled);
                    } else {
                        // no last location, request a current one
                        requestLocationUpdate(storeEnabled);
                    }
                }
            });
        }
    }

    /**
     * Example: if nameList grows from 5 to 6 entries, the stored 5-element array is replaced by 6
     * false values and the earlier checks are lost.
     */
    public boolean[] getServiceChecked() {
        if (serviceChecked == null || serviceChecked.length == 0
                || serviceChecked.length != GlobalApplication.nameList.size()) {
            serviceChecked = new boolean[GlobalApplication.nameList.size()];
        }
        return serviceChecked;
    }


    @Override
    public void onPause() {
        //清除UI執行緒的handler事件
        mainHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * null is accepted here; the next getServiceChecked call replaces it with an all-false array
     * of the right length.
     */
    public void setServiceChecked(boolean[] serviceChecked) {
        this.serviceChecked = serviceChecked;
    }

    /**
     * The list is stored as given. It must not be null, because searchStores and
     * matchesServiceFilter call size() on it without a check.
     */
    public void setFilterServices(ArrayList<String> filterServices) {
        this.filterServices = filterServices;
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Reacts only when exactly one permission, ACCESS_FINE_LOCATION, comes back for this
        // request code.
        if (requestCode == locationRequestCode) {
            // Request for location permission.

            if (permissions.length == 1 &&
                    grantResults.length == 1 &&
                    Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                // Permission granted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // When permission is granted, the location is fetched with a camera move, and
                    // then any pending flow action is resumed.
                    fetchLastLocation(true);
                    resumeLocationSearch();
                } else {
                    // Request code 8001 comes back through onActivityResult, which opens the app's settings page
                    // on RESULT_OK.
                    AppUtils.showMessage(getActivity(), getString(R.string.location_permission_required), 8001);
                }
            }
        }
    }

    /**
     * Checks for new notices when the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The finished callback is empty, so nothing in this fragment waits on the notice fetch.
        NoticeManager manager = new NoticeManager();
        manager.fetchNotices(getActivity(), new NoticeManager.NoticeCallback() {
            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Unregisters the store update receiver.
     */
    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(GlobalApplication.getAppContext()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onStop() {
        if (refreshTask != null) {
            AsyncTask.Status status = refreshTask.getStatus();
            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                refreshTask.cancel(true);
            }
        }
        // An ApiClient request still open when the fragment stops is cancelled here.
        if (apiClient.isRequesting()) {
            apiClient.cancel();
        }
        // Registered on each onStop. onStart and onDetach both unregister it.
        LocalBroadcastManager.getInstance(GlobalApplication.getAppContext()).registerReceiver(
                updateReceiver, new IntentFilter(
                        "ACTION_STORE_UPDATE"));
        super.onStop();
    }

    /**
     * Binds the views, input filters and listeners, clears the last query state
     * and attaches the map fragment.
     *
     * @param view               the current view
     * @param savedInstanceState not used
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        serviceText = view.findViewById(R.id.service_text);
        // setSelected is what lets a TextView with marquee ellipsizing scroll its text, so long
        // service summaries stay readable on one line.
        serviceText.setText(getServiceSummary());
        serviceText.setSelected(true);
        filterIcon = view.findViewById(R.id.filter_icon);
        nameInput = view.findViewById(R.id.store_name_input);
        addressInput = view.findViewById(R.id.address_input);
        nameCancelButton = view.findViewById(R.id.store_name_cancel_button);
        addressCancelButton = view.findViewById(R.id.address_cancel_button);
        loadingBar = view.findViewById(R.id.loading_bar);
        detailPlaceholder = view.findViewById(R.id.detail_placeholder);
        detailPanel = view.findViewById(R.id.store_detail_pane);
        storeNameText = view.findViewById(R.id.store_name_text);
        storeAddressText = view.findViewById(R.id.store_address_text);
        storeDistanceText = view.findViewById(R.id.store_distance_text);
        favoriteButton = view.findViewById(R.id.favorite_button);
        favoriteButton.setOnClickListener(this);
        // Supplies the service icon grid inside the detail panel.
        imageAdapter = new ServiceImageAdapter();
        myLocationButton = view.findViewById(R.id.my_location_button);
        view.findViewById(R.id.call_button).setOnClickListener(this);
        view.findViewById(R.id.navigation_button).setOnClickListener(this);
        GridView imageGrid = view.findViewById(R.id.service_image_grid);
        imageGrid.setAdapter(imageAdapter);

        resultList = view.findViewById(R.id.result_list);
        // Starts from an empty mutable list, which addStores and clearStores change in place.
        resultAdapter = new StoreListAdapter(getContext(), new ArrayList<Store>());
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultList.setAdapter(resultAdapter);

        progressLayout = view.findViewById(R.id.progress_layout);
        progressText = view.findViewById(R.id.progress_text);
        progressBar = view.findViewById(R.id.progress_bar);
        // Stays hidden until onMapReady or updateHandler message 8601 shows it.
        progressLayout.setVisibility(View.GONE);

        // Rejects a whole inserted chunk unless every character is an ASCII letter, a digit, a
        // hyphen or a CJK ideograph in U+4E00 to U+9FA5. Returning "" drops the chunk and
        // returning null keeps it. Example: typing "7-11" passes, but pasting "7 11" drops all of
        // it because of the space. A deletion arrives with an empty source, which fails the
        // pattern, but replacing nothing with nothing still lets the deletion happen.
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String regEx = "[-0-9a-zA-Z\u4E00-\u9FA5]+";//只允許英數字、減號與中文字
                if (!Pattern.compile(regEx).matcher(source.toString()).matches()) {
                    return "";
                } else {
                    return null;
                }
            }
        };

        nameInput.setFilters(new InputFilter[]{inputFilter});
        // The IME search action runs the name search and consumes the event. Other actions return
        // false and get default handling.
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchByName();
                    result = true;
                }
                return result;
            }
        });
        // 輸入超過長度或包含特殊字元時，還原為變更前的文字
        nameInput.addTextChangedListener(new TextWatcher() {
            // Snapshot taken before each edit so onTextChanged can roll the edit back.
            private String before = "";

            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int before, int after) {
                // this.before is required because the int parameter named before shadows the
                // field.
                this.before = sequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int before, int after) {
                // Text longer than 20 characters, or text that fails AppUtils.hasNoSpecialChars,
                // is replaced by the snapshot with the cursor at the end. The setText call
                // re-enters this watcher with the restored text.
                if (nameInput.getText().length() <= 20) {
                    String first = sequence.toString();
                    if (AppUtils.hasNoSpecialChars(first)) {
                        return;
                    }
                    nameInput.setText(this.before);
                    nameInput.setSelection(nameInput.getText().length());
                } else {
                    nameInput.setText(this.before);
                    nameInput.setSelection(nameInput.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        // Same IME search handling as the name field, but it runs the address search.
        addressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchByAddress();
                    result = true;
                }
                return result;
            }
        });
        // Uses the same character filter as the name field.
        addressInput.setFilters(new InputFilter[]{inputFilter});

        addressInput.addTextChangedListener(new TextWatcher() {
            private String before = "";

            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int before, int after) {
                this.before = sequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int before, int after) {
                // Same rollback as the name field, but with a 100-character limit for addresses.
                if (addressInput.getText().length() <= 100) {
                    String first = sequence.toString();
                    if (AppUtils.hasNoSpecialChars(first)) {
                        return;
                    }
                    addressInput.setText(this.before);
                    addressInput.setSelection(addressInput.getText().length());
                } else {
                    addressInput.setText(this.before);
                    addressInput.setSelection(addressInput.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        // Focusing one field shows its cancel button and empties the other field, so a search uses
        // either the name or the address, never both.
        bindFocusListener(nameInput, nameCancelButton, addressInput);
        bindFocusListener(addressInput, addressCancelButton, nameInput);

        // 清除上次查詢的紀錄
        SharedPreferences.Editor editor = StoreRepository.getPrefs().edit();
        // Each commit writes the editor's pending removal synchronously on the UI thread before
        // the next line runs.
        editor.remove("map_last_location_query").commit();
        editor.remove("map_last_service_query").commit();
        editor.remove("map_last_lat").commit();
        editor.remove("map_last_long").commit();
        editor.remove("map_last_service_sql").commit();
        // Clears the filter checks and recomputes the label, which falls back to the all-services
        // text.
        this.setServiceChecked(null);
        serviceText.setText(getServiceSummary());
        // Runs on the next turn of the UI loop, after onViewCreated returns.
        nameInput.post(new Runnable() {
            @Override
            public void run() {
                nameInput.setText("");
            }
        });
        addressInput.post(new Runnable() {
            @Override
            public void run() {
                addressInput.setText("");
            }
        });
        //---------------

        hideDetailPanel();
        // Emptied so the first searchStores call shows every store.
        filterServices.clear();
        // The map is added as a child fragment, and getMapAsync later calls onMapReady on this
        // fragment once the map is available.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction()
                .add(R.id.map, mapFragment)
                .commit();

        mapFragment.getMapAsync(this);

        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
    }

    /**
     * Refreshes the store data first when an update is due, then sets up the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Inside the download window, the cache update runs before setupMap and the progress
        // layout stays visible until onFinished hides it. Otherwise the map is set up at once.
        boolean isDownloadWindow = AppUtils.isInDownloadWindow();
        if (isDownloadWindow) {

            CacheUpdateTask task = new CacheUpdateTask(new CacheUpdateTask.CacheUpdateListener() {
                @Override
                public void onFinished() {
                    // The bar is set to full just before the layout is hidden.
                    progressBar.setMax(100);
                    progressBar.setProgress(100);
                    progressLayout.setVisibility(View.GONE);
                    setupMap();
                }
            });
            task.execute();
            String message = String.format(
                    "更新門市資料中... 請稍待...");
            progressText.setText(message);
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            setupMap();
        }
    }

    /**
     * Can run more than once, from onMapReady and from handler message 8603, and each run builds a new
     * marker manager and renderer. It does nothing once the fragment has no activity.
     */
    private void setupMap() {
        if (map == null || getActivity() == null) {
            return;
        }
        filterIcon.setOnClickListener(this);
        serviceText.setOnClickListener(this);
        nameCancelButton.setOnClickListener(this);
        addressCancelButton.setOnClickListener(this);
        myLocationButton.setOnClickListener(this);

        // A tap on the map hides the detail panel and turns the selected store's marker back to
        // normalIcon. selectedStore itself stays set.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                hideDetailPanel();
                //點選地圖時，將外資訊視窗關閉，判斷是否需還原被點的門市問題
                if (selectedStore != null) {
                    Marker marker = clusterRenderer.getMarker(selectedStore);
                    if (marker != null) {
                        try {
                            marker.setIcon(normalIcon);
                        } catch (IllegalArgumentException e) {

                            // The exception is logged and swallowed, so a failed icon change never
                            // stops the click handling.
                            AppLog.logDebug(TAG, "Just workaround , Couldn't set icon.");
                        }
                    }
                }

            }
        });
        //initialize map and cluster manager
        markerManager = new StoreClusterManager(getActivity(), map);
        // This algorithm clusters only the items inside the visible region, which is sized from
        // the screen width and height in dp.
        markerManager.setAlgorithm(new NonHierarchicalViewBasedAlgorithm<>(GlobalApplication.screenWidthDp, GlobalApplication.screenHeightDp));
        // The marker images are decoded again on every setupMap run and scaled by scaleMarkerIcon.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seven_marker_1);
        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.seven_marker_2);
        normalIcon = BitmapDescriptorFactory.fromBitmap(scaleMarkerIcon(bitmap));
        selectedIcon = BitmapDescriptorFactory.fromBitmap(scaleMarkerIcon(bitmap2));
        // Every newly drawn marker gets normalIcon, except the store matching selectedStore while
        // selectedHighlighted is set, which gets selectedIcon and clears the flag. The flag is
        // only ever set after selectedStore is assigned, and && short-circuits while it is false,
        // so selectedStore is never read as null here.
        clusterRenderer = new DefaultClusterRenderer<Store>(getContext(), map, markerManager) {
            @Override
            protected void onBeforeClusterItemRendered(Store item, MarkerOptions options) {
                options.icon(normalIcon);
                if (selectedHighlighted && item.storeId.equals(selectedStore.storeId)) {
                    options.icon(selectedIcon);
                    selectedHighlighted = false;
                }

            }
        };
        markerManager.setRenderer(clusterRenderer);
        // The previous selection's marker reverts, and the clicked store becomes selectedStore
        // with selectedIcon and the detail panel hidden. Returning false keeps the default marker
        // behavior, so the map centers on the marker and opens its info window.
        markerManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<Store>() {
            @Override
            public boolean onClusterItemClick(Store item) {
                if (selectedStore != null && !selectedStore.equals(item)) {
                    Marker markerSelected = clusterRenderer.getMarker(selectedStore);
                    if (markerSelected != null) {
                        try {
                            markerSelected.setIcon(normalIcon);
                        } catch (IllegalArgumentException e) {

                            AppLog.logDebug(TAG, "Just workaround , Couldn't set icon.");
                        }
                    }
                }
                selectedStore = item;


                Marker markerClicked = clusterRenderer.getMarker(item);
                if (markerClicked != null) {
                    try {
                        markerClicked.setIcon(selectedIcon);
                        hideDetailPanel();
                    } catch (IllegalArgumentException e) {

                        AppLog.logDebug(TAG, "Just workaround , Couldn't set icon.");
                    }
                }
                return false;
            }
        });
        // Tapping the info window opens the detail panel for selectedStore, which the item click
        // set just before, and then closes the window.
        markerManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<Store>() {
            @Override
            public void onClusterItemInfoWindowClick(Store marker) {
                showStoreDetail(selectedStore);
                Marker mapMarker = clusterRenderer.getMarker(marker);
                mapMarker.hideInfoWindow();
            }
        });

        // getInfoContents fills the default info-window frame from selectedStore and shows the
        // favorite icon for favorites. Returning null from either method falls back to the map's
        // default rendering.
        markerManager.getMarkerCollection().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                 @Override
                                 public View getInfoContents(Marker marker) {

                                     if (selectedStore != null) {
                                         View convertView = LayoutInflater.from(getContext())
                                                 .inflate(R.layout.layout_store_cluster_info, null, false);
                                         TextView title = convertView.findViewById(R.id.store_name);
                                         TextView address = convertView.findViewById(R.id.store_address);
                                         title.setText(selectedStore.storeName);
                                         address.setText(selectedStore.address);
                                         if (selectedStore.isSelected()) {
                                             View favoriteIcon = convertView.findViewById(R.id.info_favorite_icon);
                                             favoriteIcon.setVisibility(View.VISIBLE);
                                         }
                                         return convertView;
                                     }
                                     return null;
                                 }

                                 @Override
                                 public View getInfoWindow(Marker marker) {
                                     return null;
                                 }

                             }
        );

        // Map events go through markerManager so the cluster manager can dispatch marker clicks
        // and info-window taps and re-cluster when the camera stops.
        map.setInfoWindowAdapter(markerManager.getMarkerManager());
        map.setOnMarkerClickListener(markerManager);
        map.setOnInfoWindowClickListener(markerManager);
        map.setOnCameraIdleListener(markerManager);

        // The built-in controls are turned off; the fragment's own my-location button replaces
        // them and is raised above the map.
        UiSettings settings = map.getUiSettings();
        settings.setCompassEnabled(false);
        settings.setIndoorLevelPickerEnabled(false);
        settings.setMapToolbarEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomControlsEnabled(false);
        myLocationButton.bringToFront();
        //移動地圖
        moveCamera(false);
        //確認itemlist是否有資料，若沒有則進行更新
        if (!GlobalApplication.itemList.isEmpty()) {
            refreshStores();
        } else {
            DataUpdateWorker.refreshStoreMapAsync(() -> {
                        refreshStores();
                    }
            );
        }

        // Runs last, so the filter icon already has its click listener when a pending flow action
        // clicks it.
        resumeLocationSearch();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.service_text:
            case R.id.filter_icon:
                // The current checks go to the lightbox as its defaults. Request code 101 brings
                // the choice back through onActivityResult.
                Intent intent = new Intent();
                intent.putExtra("EXTRA_DEFAULT_CHECKED", getServiceChecked());
                GridLightboxActivity.launch(this, 101, intent, GlobalApplication.nameList);
                break;
            case R.id.store_name_cancel_button:
                // The cancel button has two modes. In TEXT mode a tap clears the field, drops
                // focus, hides the list and shows all stores again. In the mode set after a
                // search, a tap clears and refocuses the field and switches the button back to
                // TEXT.
                if (nameCancelButton.getShowType() == StoreSearchCancelButton.ShowType.TEXT) {
                    nameInput.setText("");
                    nameInput.clearFocus();
                    myLocationButton.requestFocus();
                    resultList.setVisibility(View.GONE);
                    searchStores("", "");
                    hideKeyboard();
                } else {
                    nameInput.setText("");
                    nameInput.requestFocus();
                    nameCancelButton.setShowType(StoreSearchCancelButton.ShowType.TEXT);
                }

                break;
            case R.id.address_cancel_button:
                if (addressCancelButton.getShowType() == StoreSearchCancelButton.ShowType.TEXT) {
                    addressInput.setText("");
                    addressInput.clearFocus();
                    myLocationButton.requestFocus();
                    resultList.setVisibility(View.GONE);
                    searchStores("", "");
                    hideKeyboard();
                } else {
                    addressInput.setText("");
                    addressInput.requestFocus();
                    addressCancelButton.setShowType(StoreSearchCancelButton.ShowType.TEXT);
                }
                break;
            case R.id.navigation_button: {
                // Uses selectedStore, fills the URL resource with latitude, longitude and store
                // name, and opens it with the Google Maps app package through startIntentOrStore.
                LatLng position = selectedStore.getPosition();
                String message = getString(R.string.store_map_navigation_url);
                String location = String.format(message, position.latitude, position.longitude, selectedStore.storeName);
                AppUtils.startIntentOrStore(getContext(),
                        new Intent(Intent.ACTION_VIEW, Uri.parse(location)),
                        "com.google.android.apps.maps");
                hideDetailPanel();
                break;
            }
            case R.id.call_button:
                //撥打電話前先向webservice查詢門市，成功後再撥號
                if (AppUtils.isNetworkConnected()) {
                    // A running or pending report task is cancelled first. The new task calls the
                    // web service in the background and handles the result on the UI thread.
                    // Without a network connection, the dialer opens directly and no report is
                    // sent.
                    if (callTask != null) {
                        AsyncTask.Status status = callTask.getStatus();
                        if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                            callTask.cancel(true);
                        }
                    }
                    callTask = new AsyncTask<Void, Void, BaseResponse>() {
                        @Override
                        protected BaseResponse doInBackground(Void... params) {
                            return apiClient.callStoreFunction(String.valueOf(selectedStore.storeId), "1");
                        }

                        @Override
                        protected void onPostExecute(BaseResponse base) {
                            // Only a successful report opens the dialer. Area code and number are
                            // joined, so "02" and "12345678" give "tel:0212345678". A failure is
                            // only logged.
                            if (base.isSuccess()) {
                                hideDetailPanel();
                                startActivity(new Intent(
                                        Intent.ACTION_DIAL,
                                        Uri.parse("tel:" + selectedStore.telArea + selectedStore.telNo)));
                            } else {
                                AppLog.logDebug(TAG, "WebService error: " + base.getMessage());
                            }
                        }
                    };
                    callTask.execute();
                } else {
                    startActivity(new Intent(
                            Intent.ACTION_DIAL,
                            Uri.parse("tel:" + selectedStore.telArea + selectedStore.telNo)));
                }
                break;
            case R.id.my_location_button:
                // Resets the filter, checks, summary and both fields and shows all stores before
                // the location checks. The checks run in order: missing permission requests it, no
                // network shows lightbox 101, GPS off shows lightbox 102, and a known fix redraws
                // the user marker and animates to zoom 16. With no fix yet, the camera does not
                // move.
                filterServices.clear();
                setServiceChecked(null);
                serviceText.setText(getServiceSummary());
                nameInput.setText("");
                addressInput.setText("");
                searchStores("", "");

                if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION},
                            locationRequestCode);
                } else if (!AppUtils.isNetworkConnected()) {
                    //無網路，直接秀出資訊視窗
                    MessageLightboxActivity.startWithFlag(getActivity(), 101);
                } else if (!AppUtils.isGpsEnabled()) {
                    MessageLightboxActivity.startWithFlag(getActivity(), 102);
                } else if (currentLocation != null) {
                    //有GPS並有網路，則移動地圖
                    LatLng latLng = new LatLng(
                            currentLocation.getLatitude(),
                            currentLocation.getLongitude());
                    if (userMarker != null) {
                        userMarker.remove();
                    }
                    userMarker = map.addMarker(new MarkerOptions()
                            .flat(true)
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.ic_user_location))
                            .anchor(0.548f, 1.0f)
                            .position(latLng));
                    map.setMyLocationEnabled(false);
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0F));
                }
                hideDetailPanel();
                break;
            case R.id.favorite_button:
                // Flips both the store's flag and the button state.
                selectedStore.setSelected(!selectedStore.isSelected());
                favoriteButton.setSelected(!favoriteButton.isSelected());

                if (selectedStore.isSelected()) {
                    // The entry is looked up by id in GlobalApplication, so the object added or
                    // removed is the same one loadFavoriteStores collected. The full id list is
                    // then saved again, and only adding a favorite logs an analytics event.
                    Store item = GlobalApplication.findItemByKey(selectedStore.storeId);
                    favoriteStores.add(item);
                    AnalyticsLogger.getInstance().logEvent(
                            "click_store_service",
                            new String[]{"c_section_name", "c_service_item", "c_service_name"},
                            new Object[]{"門市查詢", String.format("%s:%s", selectedStore.storeId, selectedStore.storeName), "收藏門市"});
                } else {
                    Store item = GlobalApplication.findItemByKey(selectedStore.storeId);
                    favoriteStores.remove(item);
                }
                ArrayList<String> favoriteIds = new ArrayList<>();
                for (Store store : favoriteStores) {
                    favoriteIds.add(store.storeId);
                }
                //儲存新建立的收藏服務清單
                SessionManager.saveFavorites(favoriteIds);

                break;
            default:
                break;
        }
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.logVerbose(TAG, "onActivityCreated" + this.toString());
        super.onActivityCreated(savedInstanceState);
        // The handler is created here, after the activity exists, so messages can reach it. If
        // fine location is denied, permission is requested, and the answer comes back through
        // onRequestPermissionsResult.
        createUpdateHandler();
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    locationRequestCode);
        }
    }

    /**
     * Collects results from {@link GridLightboxActivity} and displays summary on
     * service text view. If no services are selected, show all of them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Applies the lightbox choice: the new filter list and checks, a recomputed summary, a
        // cleared address field and a full search. The logged service value goes through
        // formatServiceQuery.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            Object[] params = new Object[3];
            params[0] = "門市查詢";
            setFilterServices(data.getStringArrayListExtra("EXTRA_SQL_WHERE_CLAUSE"));
            setServiceChecked(data.getBooleanArrayExtra("EXTRA_DEFAULT_CHECKED"));
            String serviceList = getServiceSummary();
            serviceText.setText(serviceList);
            addressInput.setText("");
            searchStores("", "");
            //完成點選查詢後，將勾選的服務項目，轉成|分隔的字串

            AnalyticsLogger.getInstance().logEvent(
                    "click_store_service",
                    new String[]{"c_section_name", "c_service_item", "c_service_name"}, new Object[]{
                            params[0],
                            formatServiceQuery(serviceList).toString(),
                            "查詢服務"
                    });
        }
        // RESULT_OK from the permission message opens this app's system details page.
        if (resultCode == Activity.RESULT_OK && requestCode == 8001) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + getContext().getPackageName());
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the activity is not a TitledFragment.
        host = (TitledFragment) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // UI thread.
        mainHandler = new Handler();
        mUnit = getString(R.string.unit_meter);
        kmUnit = getString(R.string.unit_kilometer);
        // EXTRA_ACTION 2 animates the camera to lastLatLng or its fallbacks. Case 0 and any other
        // value change nothing on screen.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("ACTION_STORE_UPDATE")) {
                    AppLog.logVerbose(TAG, "StoreFragment onReceive :" + intent.getIntExtra("EXTRA_ACTION", -1));

                    int extraAction = intent.getIntExtra("EXTRA_ACTION", -1);
                    switch (extraAction) {
                        case 0:
                            intent.getStringExtra(Intent.EXTRA_UID);
                            break;
                        case 2:
                            moveCamera(true);
                            break;
                    }
                }
            }
        };
        apiClient = new ApiClient("01");
        defaultDistance = getString(R.string.store_distance_unknown);
    }


    /**
     * Turns the comma-separated summary into a pipe-separated value. "A,B,C" becomes "A|B|C", one
     * name stays as it is, and null or the all-services text becomes "N/A".
     */
    private StringBuilder formatServiceQuery(String text) {
        String noService = "N/A";
        StringBuilder buffer = new StringBuilder();
        if (text == null || text.equals(getString(R.string.portal_store_location_select_option_all))) {
            return new StringBuilder(noService);
        }

        if (text.contains(",")) {
            String[] items = text.split(",");
            for (int pos = 0; pos < items.length; pos++) {
                buffer.append(items[pos]);
                if (pos < (items.length - 1)) {
                    buffer.append("|");
                }
            }
        } else {
            buffer.append(text);
        }
        return buffer;
    }

    /**
     * Creates the handler that shows store data update progress and reacts
     * to update results.
     */
    private void createUpdateHandler() {
        // Message codes drive the update progress. 8601 sets the bar's maximum from arg1, sets it
        // to zero and shows the layout. 8602 sets progress to arg2 out of arg1. 8603 hides the
        // layout and runs setupMap. 8604 applies the host's pending store. 8605 reloads favorites
        // and clicks the my-location button.
        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 8601:
                        int maxLength = message.arg1;
                        String progress = String.format(
                                "更新門市資料中... 請稍待",
                                maxLength);
                        progressText.setText(progress);
                        progressBar.setMax(maxLength);
                        progressBar.setProgress(0);
                        progressLayout.setVisibility(View.VISIBLE);
                        break;

                    case 8602:
                        maxLength = message.arg1;
                        int current = message.arg2;
                        progress = String.format(
                                "更新門市資料中... 請稍待",
                                current, maxLength);
                        progressText.setText(progress);
                        progressBar.setMax(maxLength);
                        progressBar.setProgress(current);
                        break;

                    case 8603:
                        progressLayout.setVisibility(View.GONE);
                        setupMap();
                        break;

                    case 8604:
                        applyPendingStore();
                        break;

                    case 8605:
                        loadFavoriteStores();
                        myLocationButton.performClick();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Favorites are loaded first so searchStores can mark them. When loadFavorites returns false,
     * the loader fills favoriteStores later, and the marks only appear on the next search. With a
     * pending store, the location is fetched without moving the camera; otherwise the loading bar
     * is hidden and the camera follows the fix.
     */
    private void refreshStores() {
        if (loadFavorites()) {
            loadFavoriteStores();
        }
        searchStores("", "");
        if (hasPendingStore()) {
            /* do not move camera to the user, the pending store moves it */
            fetchLastLocation(false);
            applyPendingStore();
        } else {
            setLoadingVisible(false);
            fetchLastLocation(true);
        }
    }

    /**
     * Loads the favorite store ids from the database unless they are loaded already.
     *
     * @return True if the favorites were loaded before.
     */
    private boolean loadFavorites() {
        // After the one-time conversion, favorites come from SessionManager. Before it, the rows
        // with _favorite equal to "1" are read once through a CursorLoader with id 1.
        if (SessionManager.isConvertedToFavo2022()) {
            return true;
        }
        favoriteLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getContext(), SevenContract.StoreTable.getContentUri(), COLUMNS,
                        "_favorite =?", new String[]{"1"}, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                ArrayList<String> favoriteIds = new ArrayList<>();
                // moveToNext starts from the cursor's position before the first row, so every row
                // is read.
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(0);
                        String name = cursor.getString(1);
                        AppLog.logDebug(TAG, id);
                        AppLog.logDebug(TAG, name);
                        favoriteIds.add(id);
                    }
                }
                // Saves the ids and sets the converted flag, so later calls return true at once.
                // The loader is then reset and destroyed so it does not deliver again.
                SessionManager.saveFavorites(favoriteIds);
                SessionManager.setConvertedToFavo2022(true);
                loadFavoriteStores();
                loader.reset();
                getLoaderManager().destroyLoader(loader.getId());
            }
        };
        getLoaderManager().initLoader(1, null, favoriteLoader);
        return false;
    }


    /**
     * Checks whether the host has a store to show and shows the loading bar if so.
     *
     * @return True if there is a pending store.
     */
    private boolean hasPendingStore() {
        // When this returns true, it also shows the loading bar as a side effect.
        if (host.getModel() != null) {
            setLoadingVisible(true);
            return true;
        } else
            return false;
    }

    /**
     * Takes the pending store from the host and selects it on the map.
     */
    private void applyPendingStore() {
        // selectedStore is first set to the host's object. selectStoreById then resets that
        // store's marker and replaces selectedStore with the matching GlobalApplication entry, if
        // there is one. The loading bar is hidden whenever the host had a store.
        if (host.getModel() != null) {
            Store store = host.getModel();
            host.refresh();
            if (store != null) {
                selectedStore = store;
                selectStoreById(store.storeId);
            }
            setLoadingVisible(false);
        }

    }

    /**
     * Acts only while the panel is shown, so repeated calls change nothing.
     */
    private void hideDetailPanel() {
        if (detailPanel.isShown()) {
            detailPlaceholder.setVisibility(View.VISIBLE);
            detailPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard for both fields' windows, since either field may hold focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);
    }

    /**
     * lastLatLng follows each fix so later moveCamera calls target it. The camera moves only when
     * store is true, but the user marker is redrawn either way.
     */
    private void onLocationUpdated(Location location, boolean store) {
        currentLocation = location;
        lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (store) {
            moveCamera(true);
        }
        updateUserMarker();
    }

    /**
     * A store passes only if it offers every filtered service. With filter [A, B], store items [A,
     * C] count 1 of 2 and fail, while [B, A, D] count 2 and pass. A duplicate filter [A, A]
     * matches a store offering only A, because each filter entry is counted separately.
     */
    private boolean matchesServiceFilter(Store item) {
        if (filterServices.size() == 0) {
            return true;
        }
        int matches = 0;
        for (String service : filterServices) {
            for (String serviceItem : item.serviceItems) {
                if (service.equals(serviceItem)) {
                    matches += 1;
                    break;
                }
            }
        }
        return matches == filterServices.size();
    }

    /**
     * Continues the pending flow state once location permission is granted.
     */
    private void resumeLocationSearch() {
        // Needs an activity and the fine location permission. Any pending action other than
        // "STO00B01P0S0" is reset. For that one, the filter icon is clicked, and the flow resets
        // only if performClick reports that a listener handled the click, so before setupMap sets
        // the listener the action stays pending.
        if (getActivity() != null && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            String state = FlowController.getInstance().getPendingAction();
            if (!state.equals("STO00B01P0S0")) {
                FlowController.getInstance().reset();
                return;
            }
            if (filterIcon != null && filterIcon.performClick()) {
                FlowController.getInstance().reset();
            }
        }
    }

    /**
     * Follows the saved id order. Ids with no matching store in GlobalApplication.itemList are
     * skipped.
     */
    private void loadFavoriteStores() {
        favoriteStores.clear();
        List<String> favoriteIDs = SessionManager.getFavorites();
        for (int pos = 0; pos < favoriteIDs.size(); pos++) {
            String id = favoriteIDs.get(pos);
            for (Store item : GlobalApplication.itemList) {
                if (item.storeId.equals(id)) {
                    favoriteStores.add(item);
                    break;
                }
            }
        }
    }

    /**
     * Puts the stores matching name, address and service filter on the map.
     *
     * @param storeName    part of the store name, empty for any
     * @param storeAddress part of the address, empty for any
     * @return the matching stores
     */
    private List<Store> searchStores(String storeName, String storeAddress) {
        // Needs markerManager from setupMap, or it throws. Empty name and address match every
        // store, and the service filter always applies, so searchStores("", "") still honours
        // filterServices. contains is case-sensitive. Each match gets its distance updated from
        // currentLocation and its favorite mark set before it is added.
        List<Store> results = new ArrayList<>();
        markerManager.clearItems();
        for (int pos = 0; pos < GlobalApplication.itemList.size(); pos++) {
            Store item = GlobalApplication.itemList.get(pos);
            boolean nameMatches = false;
            boolean addressMatches = false;
            boolean serviceMatches = false;

            if (filterServices.size() == 0) {
                serviceMatches = true;
            } else {
                serviceMatches = matchesServiceFilter(item);
            }

            if (storeName.length() == 0) {
                nameMatches = true;
            } else {
                nameMatches = item.storeName.contains(storeName);
            }

            if (storeAddress.length() == 0) {
                addressMatches = true;
            } else {
                addressMatches = item.address.contains(storeAddress);
            }

            if (nameMatches && addressMatches && serviceMatches) {
                item.updateDistance(currentLocation);
                item.markSelected(favoriteStores);
                markerManager.addItem(item);
                results.add(item);
            }
        }
        markerManager.cluster();

        return results;
    }

    /**
     * With no results, the list is hidden, a message is shown and the map is refilled with the
     * unfiltered-by-text search.
     */
    private void showSearchResults(List<Store> results) {
        resultAdapter.clearStores();
        if (results.size() == 0) {
            resultList.setVisibility(View.GONE);
            MessageDialogs.show(getActivity(), "查無此門市");
            searchStores("", "");
        } else {
            resultAdapter.addStores(results);
            resultList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tries lastLatLng first, then currentLocation, then a fixed coordinate, always at zoom 16.
     * lastLatLng starts at sDefault and is only ever given non-null values, so the first branch is
     * the one taken. fromAction chooses an animated move over a jump. On NullPointerException,
     * MapsInitializer is initialized and the move is tried again.
     */
    private void moveCamera(boolean fromAction) {
        if (map != null) {
            CameraUpdate update;
            try {
                if (lastLatLng != null) {
                    AppLog.logDebug(TAG, "last zoom");
                    update = CameraUpdateFactory.newLatLngZoom(lastLatLng, 16.0F);
                } else if (currentLocation != null) {
                    AppLog.logDebug(TAG, "2222");

                    LatLng latLng = new LatLng(
                            currentLocation.getLatitude(),
                            currentLocation.getLongitude());
                    update = CameraUpdateFactory.newLatLngZoom(latLng, 16.0F);
                } else {
                    AppLog.logDebug(TAG, "3333");

                    LatLng latLng = new LatLng(23.5491002, 119.8999838);
                    update = CameraUpdateFactory.newLatLngZoom(latLng, 16.0F);
                }
                if (fromAction) {
                    map.animateCamera(update);
                } else {
                    map.moveCamera(update);
                }
            } catch (NullPointerException e) {
                AppLog.logDebug(TAG, "????");

                e.printStackTrace();
                MapsInitializer.initialize(getContext());
                moveCamera(fromAction);
            }

        }
    }

    private void requestLocationUpdate(boolean storeEnabled) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            CancellationTokenSource tokenSource = new CancellationTokenSource();
            // Priority 100 is the high-accuracy priority in the location API. A null result is
            // ignored, so nothing changes when no fix can be obtained.
            locationClient.getCurrentLocation(100, tokenSource.getToken())
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                onLocationUpdated(location, storeEnabled);
                            }
                        }
                    });
        }
    }

    /**
     * Joins the names of the checked entries with commas. Checks [true, false, true] with names
     * [A, B, C] give "A,C", and no checks give the all-services text. The names array must line up
     * with nameList.
     */
    private String getServiceSummary() {
        String[] serviceList = AppUtils.collectMainNames(GlobalApplication.nameList);
        boolean[] selected = getServiceChecked();
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                if (buffer.length() > 0) {
                    buffer.append(",");
                }
                buffer.append(serviceList[i]);
                AppLog.logDebug(TAG, serviceList[i]);
            }
        }
        if (buffer.length() > 0) {
            return buffer.toString();
        }
        return getString(R.string.portal_store_location_select_option_all);
    }

    /**
     * The width is 10% of the screen width in pixels and the height is 1.25 times that; a 1080 px
     * screen gives a 108 by 135 marker. false turns off bilinear filtering when scaling.
     */
    private Bitmap scaleMarkerIcon(Bitmap original) {
        int width = (int) (GlobalApplication.screenWidthPx * 0.1);
        int height = (int) (width * 1.25);
        return Bitmap.createScaledBitmap(original, width, height, false);
    }

    /**
     * Empty input after trimming only shows a message. Otherwise the keyboard closes, only the
     * name is searched, and the cancel button switches out of TEXT mode before the results are
     * shown.
     */
    private void searchByName() {
        String searchStr = nameInput.getText().toString().trim();
        if (searchStr.length() == 0) {
            AppUtils.showMessageOnce(getActivity(), "您尚未輸入店名。");
            return;
        }
        AppLog.logVerbose(TAG, searchStr);
        hideKeyboard();
        List<Store> stores = searchStores(searchStr, "");
        nameCancelButton.setShowType(StoreSearchCancelButton.ShowType.ICON);
        showSearchResults(stores);
    }

    /**
     * Same flow as the name search, but it matches the address.
     */
    private void searchByAddress() {
        String searchStr = addressInput.getText().toString().trim();
        if (searchStr.length() == 0) {
            AppUtils.showMessageOnce(getActivity(), "請輸入地址！");
            return;
        }
        AppLog.logVerbose(TAG, searchStr);
        hideKeyboard();
        List<Store> stores = searchStores("", searchStr);
        addressCancelButton.setShowType(StoreSearchCancelButton.ShowType.ICON);
        showSearchResults(stores);
    }

    /**
     * Returns false when the store has no individually rendered marker, for example while it sits
     * inside a cluster. selectStoreById turns that into selectedHighlighted so the renderer
     * highlights the marker later.
     */
    private boolean showSelectedMarker(Store store) {
        if (store != null) {
            Marker marker = clusterRenderer.getMarker(store);
            if (marker != null) {
                marker.setIcon(selectedIcon);
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the info window as well as restoring the normal icon.
     */
    private void resetMarkerIcon(Store store) {
        if (store != null) {
            Marker marker = clusterRenderer.getMarker(store);
            if (marker != null) {
                marker.hideInfoWindow();
                marker.setIcon(normalIcon);
            }
        }

    }

    /**
     * Focus shows the cancel button and empties the other field; losing focus hides the button but
     * keeps the text.
     */
    private void bindFocusListener(EditText editText, View cancel, EditText clearText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    cancel.setVisibility(View.VISIBLE);
                    clearText.setText("");
                } else {
                    cancel.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Does nothing until both the map and a fix exist. Otherwise it replaces the previous user
     * marker with one at the current location.
     */
    private void updateUserMarker() {
        if (map == null || null == currentLocation) {
            return;
        }
        LatLng latLng = new LatLng(
                currentLocation.getLatitude(),
                currentLocation.getLongitude());
        if (userMarker != null) {
            userMarker.remove();
        }
        userMarker = map.addMarker(new MarkerOptions()
                .flat(true)
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_user_location))
                .anchor(0.548f, 1.0f)
                .position(latLng));
        userMarker.setPosition(latLng);
    }

    /**
     * Opening hours come from BusinessHours, and any exception there hides the hours group instead
     * of failing. The filtered service list is written back to the Store object itself, so later
     * service filtering sees only known services. The panel's alpha is reset to 0 before animating
     * to 1, so each open fades in.
     */
    private void showStoreDetail(Store store) {
        storeNameText.setText(store.storeName);
        storeAddressText.setText(store.address);
        storeDistanceText.setText(formatDistance(store.getPosition()));
        LinearLayout opHoursGroup = rootView.findViewById(R.id.operation_group);
        TextView opHours = rootView.findViewById(R.id.operation_hours);
        try {
            CharSequence summary = BusinessHours.buildStatusLabel(store.opTime, store.opDay);
            opHours.setText(summary);
            opHoursGroup.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            opHoursGroup.setVisibility(View.GONE);
            AppLog.logDebug(TAG, e.getMessage());
        }
        //keep only the known service items
        store.serviceItems = filterServiceNames(store.serviceItems);
        ServiceImageAdapter.bindStore(imageAdapter, store);
        favoriteButton.setSelected(store.isSelected());
        detailPanel.setAlpha(0f);
        if (!detailPanel.isShown()) {
            detailPanel.setVisibility(View.VISIBLE);
        }
        detailPanel.animate().alpha(1f);
        if (detailPlaceholder.isShown()) {
            detailPlaceholder.setVisibility(View.GONE);
        }
    }

    /**
     * Returns 0 when no location is known. All stores then compare equal, and the stable sort in
     * addStores keeps their original order.
     */
    private double distanceMeters(LatLng storePosition) {
        DecimalFormat formatter = new DecimalFormat();
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        if (currentLocation != null) {
            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            return SphericalUtil.computeDistanceBetween(latLng, storePosition);
        }
        return 0.0;
    }

    /**
     * Over 1000 m the distance is shown in kilometres with one decimal, otherwise in whole metres,
     * rounding HALF_UP. For example, 1234 m gives "1.2" with kmUnit and 999.5 m gives "1000" with
     * mUnit. With no location known, the GPS lightbox opens if GPS is off, and defaultDistance is
     * returned.
     */
    private String formatDistance(LatLng storePosition) {
        DecimalFormat formatter = new DecimalFormat();
        formatter.setRoundingMode(RoundingMode.HALF_UP);

        if (currentLocation != null) {
            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            double meters = SphericalUtil.computeDistanceBetween(latLng, storePosition);
            if (meters > 1000) {
                formatter.applyPattern("#.#");
                return String.format("%s %s", formatter.format(meters / 1000), kmUnit);
            } else {
                formatter.applyPattern("#");
                return String.format("%s %s", formatter.format(meters), mUnit);
            }
        } else {
            if (!AppUtils.isGpsEnabled()) {
                //沒開GPS則跳出提示視窗
                MessageLightboxActivity.startWithFlag(getActivity(), 102);
            }
        }
        return defaultDistance;
    }

    /**
     * An id not found in GlobalApplication does nothing. Otherwise the old marker is reset, the
     * camera animates to zoom 19, and the store is highlighted and shown in the detail panel.
     */
    private void selectStoreById(String storeId) {
        Store store = GlobalApplication.findItemByKey(storeId);
        if (store != null) {
            resetMarkerIcon(selectedStore);
            selectedStore = store;

            CameraUpdate update = CameraUpdateFactory
                    .newLatLngZoom(store.getPosition(), 19.0F);
            map.animateCamera(update);
            selectedHighlighted = !(showSelectedMarker(store));
            showStoreDetail(store);
        }
    }

    /**
     * AnimationManager fades the loading bar in or out.
     */
    private void setLoadingVisible(boolean active) {
        if (active) {
            AnimationManager.animateVisible(loadingBar);
        } else {
            AnimationManager.animateGone(loadingBar);
        }
    }

    /**
     * Holds one image URL per service item of the shown store, looked up with findValueByKey.
     * Glide loads each URL into the grid cell.
     */
    private class ServiceImageAdapter extends BaseAdapter {

        private ArrayList<String> imageUrls;

        private ServiceImageAdapter() {
            imageUrls = new ArrayList<>();
        }


        static void bindStore(ServiceImageAdapter adapter, Store store) {
            adapter.loadServiceImages(store);
        }

        /**
         * URL order follows store.serviceItems, and notifyDataSetChanged redraws the grid.
         */
        private void loadServiceImages(Store store) {
            imageUrls.clear();
            for (String item : store.serviceItems) {
                String url = GlobalApplication.findValueByKey(item);
                imageUrls.add(url);
            }
            notifyDataSetChanged();
        }


        @Override
        public String getItem(int pos) {
            return imageUrls.get(pos);
        }

        @Override
        public int getCount() {
            if (imageUrls != null) {
                return imageUrls.size();
            }
            return 0;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


        @Override
        public View getView(int pos, View item, ViewGroup parent) {
            // A new ImageView is created only when there is no recycled view to reuse.
            if (item == null) {
                item = new ImageView(getContext());
                item.setLayoutParams(
                        new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                ((ImageView) item).setAdjustViewBounds(true);
            }
            String url = getItem(pos);
            // Glide is tied to the activity's lifecycle, caches both source and resized images on
            // disk, and shows the placeholder while loading.
            RequestBuilder request = Glide
                    .with(getActivity())
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_placeholder);
            request.into((ImageView) item);
            return item;
        }
    }

    /**
     * Lists search results sorted by distance. Tapping a row hides the list, puts both cancel
     * buttons back in TEXT mode and selects the store on the map.
     */
    public class StoreListAdapter extends RecyclerView.Adapter<StoreListAdapter.StoreViewHolder> {

        private Context context;
        private List<Store> stores;

        public StoreListAdapter(Context context, List<Store> stores) {
            this.context = context;
            this.stores = stores;
        }

        /**
         * Appends the new stores and then sorts the whole list by distance from currentLocation,
         * nearest first; stores at 300 m and 120 m end up with the 120 m store on top. The list
         * scrolls back to the top afterwards. With no fix and GPS off, the GPS lightbox opens.
         */
        public void addStores(List<Store> items) {
            stores.addAll(items);
            if (currentLocation == null && !AppUtils.isGpsEnabled()) {
                //沒開GPS則跳出提示視窗
                MessageLightboxActivity.startWithFlag(getActivity(), 102);
            }
            Collections.sort(stores, new Comparator<Store>() {
                @Override
                public int compare(Store a, Store b) {
                    double res1 = distanceMeters(a.getPosition());
                    double res2 = distanceMeters(b.getPosition());
                    return Double.compare(res1, res2);
                }

            });
            notifyDataSetChanged();
            resultList.getLayoutManager().scrollToPosition(0);
        }

        public void clearStores() {
            stores.clear();
            notifyDataSetChanged();
        }


        @Override
        public StoreListAdapter.StoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StoreListAdapter.StoreViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.item_store_list, parent, false));
        }

        @Override
        public void onBindViewHolder(StoreListAdapter.StoreViewHolder holder, int position) {
            // The favorite icon is set in both directions because row holders are reused for other
            // stores.
            final Store store = stores.get(position);
            holder.nameText.setText(store.storeName);
            holder.addressText.setText(store.address);
            if (store.isSelected()) {
                holder.favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteIcon.setVisibility(View.GONE);
            }
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resultList.setVisibility(View.GONE);
                    nameCancelButton.setShowType(StoreSearchCancelButton.ShowType.TEXT);
                    addressCancelButton.setShowType(StoreSearchCancelButton.ShowType.TEXT);
                    selectStoreById(store.storeId);
                }
            });
        }


        @Override
        public int getItemCount() {
            return stores.size();
        }

        /**
         * Looks up each row's child views once per inflated row, so binding avoids repeated
         * findViewById calls.
         */
        public class StoreViewHolder extends RecyclerView.ViewHolder {
            public ImageView favoriteIcon;
            public TextView nameText;
            public TextView addressText;
            public ConstraintLayout itemLayout;

            public StoreViewHolder(View view) {
                super(view);
                itemLayout = view.findViewById(R.id.result_list_item);
                nameText = view.findViewById(R.id.result_name);
                addressText = view.findViewById(R.id.result_address);
                favoriteIcon = view.findViewById(R.id.favorite_icon);
            }
        }
    }


}
