/*
 * Lists the stores matched by the coffee-delivery condition, reading them from the store content
 * provider and putting favorites first. When no area filter is set, stores farther than
 * MAX_DISTANCE from the device are dropped. Connecting the GoogleApiClient on resume ends in
 * onConnected, which reads the last location and starts the first CursorLoader query. Each result
 * cursor goes to parseData, which builds sorted Store objects on an AsyncTask and hands them to
 * CafeAdapter. The area and delivery-period pickers report back through onActivityResult, which
 * rebuilds the WHERE clause and restarts the loader only when that clause differs from
 * lastWhereClause. Tapping the map menu item or a row sets the host's map filter and camera, then
 * opens the map page.
 */
package veldedex.seven.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.ListLightboxActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.activity.lightbox.WebLightboxActivity;
import veldedex.seven.common.WebController;
import veldedex.seven.common.model.BaseResponse;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.DataController;
import veldedex.seven.model.Store;
import veldedex.seven.model.StoreDetail;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.GlobalApplication;
import app.core2.AppLog;
import veldedex.seven.utils.MainActivityHandler;
import veldedex.seven.utils.AppUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The host activity must implement MainActivityHandler and FragmentCallback, because onAttach
 * casts the context to both. The fragment itself serves as the map page's callback, the shared
 * click listener and the Google API connection listener.
 */
public class CafeListFragment extends GAFragment implements CafeMapFragment
        .FragmentCallback, View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String ACTION_STORE_DATA_CHANGE = "ACTION_STORE_DATA_CHANGE";
    /**
     * Request codes passed to the list lightboxes, so that onActivityResult can tell a county pick
     * from a delivery-period pick.
     */
    private static final int REQUEST_COUNTY = 100;
    private static final int REQUEST_COFFEE_DELIVERY_PERIOD = 101;
    /**
     * Every list query reuses LOADER_ID, so restarting it replaces the previous query instead of
     * running a second one beside it. LOADER_ID_DATA_CHECK is used only to count the stored rows.
     */
    private static final int LOADER_ID = 0;
    private static final int LOADER_ID_DATA_CHECK = 1;
    /**
     * The position of each column here must match the _*_INDEX constants below, which parseData
     * uses to read the cursor. Reordering one without the other reads the wrong columns.
     */
    private static final String[] PROJECTION = {"_id", "_name", "_address", "_dial_code", "_telephone", "_latitude",
            "_longitude", "_favorite", "_coffee_delivery_time"};
    /**
     * Puts favorites first in the cursor. parseData still splits and sorts favorites and
     * non-favorites itself.
     */
    private static final String ORDER_CLAUSE = "_favorite DESC";
    /**
     * Base condition that every list query starts with. The same string is handed to the host as
     * the map's service filter SQL.
     */
    private static final String WHERE_CLAUSE = "_coffee_delivery =1";
    /**
     * Compared against Store.getPointOfInterestDistance() only when no area filter is active.
     * getDistanceText treats distances up to 1000 as meters, so this limit is in meters.
     */
    private static final double MAX_DISTANCE = 1000;
    /**
     * Position in the host's service filter array that setMapServiceFilter leaves enabled. It is
     * unrelated to _COFFEE_DELIVERY_TIME_INDEX, which is a cursor column, even though both equal
     * 8.
     */
    private static final int SERVICE_COFFEE_DELIVERY_INDEX = 8;
    private static final int _ID_INDEX = 0;
    private static final int _NAME_INDEX = 1;
    private static final int _ADDRESS_INDEX = 2;
    private static final int _DIAL_CODE_INDEX = 3;
    private static final int _TELEPHONE_INDEX = 4;
    private static final int _LATITUDE_INDEX = 5;
    private static final int _LONGITUDE_INDEX = 6;
    private static final int _FAVORITE_INDEX = 7;
    private static final int _COFFEE_DELIVERY_TIME_INDEX = 8;

    private GoogleApiClient googleApiClient;
    private TextView noData;
    private ImageView moreInfo;
    private RecyclerView recyclerView;
    private Button chooseLocal, choosePeriod;
    private LinearLayout mainOptions, detailOptions;
    private CafeAdapter cafeAdapter;
    private Location currentLocation;
    /**
     * Holds the callbacks for the latest list query, so that cafeMapFragmentRestartLoader can
     * rerun the same selection.
     */
    private LoaderManager.LoaderCallbacks loaderCallbacks;
    /**
     * Kept so a running cursor parse can be cancelled by a newer parseData call or in onStop, and
     * so a running call-count update can be cancelled by a new call tap or in onDestroy.
     */
    private AsyncTask<Void, Void, List<Store>> loadStoresTask;
    private AsyncTask<Void, Void, BaseResponse> updateCallTask;
    private FragmentCallback fragmentCallback;
    private MainActivityHandler mainActivityHandler;
    private String title;
    /**
     * WHERE clause of the last query whose results were delivered. onActivityResult compares its
     * new clause with this one and skips the reload when they are equal.
     */
    private String lastWhereClause;
    private WebController webController;
    private String[] coffeeDeliveryPeriods;
    private String[] coffeeDeliveryPeriodsButtonText;
    /**
     * Optional LIKE condition on _coffee_delivery_time. It is null when no period applies, and
     * resetting to "my local" also sets it back to null.
     */
    private String periodWhereClause;
    private String gpsNotAvailable;
    /**
     * When true, the next non-empty result plays the adapter change animation once. Each new query
     * sets it back to true.
     */
    private boolean animate = true;
    /**
     * busy blocks repeated taps while an animation runs or a lightbox is open. dataLoaded stops
     * onConnected from starting the initial query again after the first result has arrived.
     */
    private boolean busy, dataLoaded;
    private String metersString, kilometersString;
    /**
     * One formatter is shared by all rows. getDistanceText sets its pattern again before each use.
     */
    private DecimalFormat decimalFormat = new DecimalFormat();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host does not implement both interfaces.
        mainActivityHandler = (MainActivityHandler) context;
        fragmentCallback = (FragmentCallback) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu is called and the map menu item appears.
        setHasOptionsMenu(true);

        // build google api client
        googleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        cafeAdapter = new CafeAdapter();
        metersString = getString(R.string.meters);
        kilometersString = getString(R.string.kilometers);
        coffeeDeliveryPeriods = getResources().getStringArray(R.array.coffee_delivery_period_sql);
        coffeeDeliveryPeriodsButtonText = getResources().getStringArray(R.array.coffee_delivery_period_button_text);
        gpsNotAvailable = getString(R.string.no_gps);
        webController = new WebController("01");

        // With HALF_UP, 850.5 m formats as "851" and 1.25 km as "1.3", rather than using the
        // default half-even rounding.
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

        title = getString(R.string.toolbar_title_cafe);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cafe_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        (view.findViewById(R.id.fragment_cafe_list_choose_my_local)).setOnClickListener(this);

        moreInfo = (ImageView) view.findViewById(R.id.fragment_cafe_list_more_info);

        chooseLocal = (Button) view.findViewById(R.id.fragment_cafe_list_choose_local);
        chooseLocal.setOnClickListener(this);
        chooseLocal.setText(mainActivityHandler.getLocationFilterText());
        chooseLocal.setSelected(true);

        choosePeriod = (Button) view.findViewById(R.id.fragment_cafe_choose_list_period);
        choosePeriod.setOnClickListener(this);
        choosePeriod.setSelected(true);

        (view.findViewById(R.id.fragment_cafe_list_options)).setOnClickListener(this);

        mainOptions = (LinearLayout) view.findViewById(R.id.fragment_cafe_list_main_layout);
        detailOptions = (LinearLayout) view.findViewById(R.id.fragment_cafe_list_detail_layout);

        noData = (TextView) view.findViewById(R.id.fragment_cafe_list_no_data);

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_cafe_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(cafeAdapter);

        // If the host already has an area filter, the panel opens on the detail options instead of
        // the main options, matching the filtered query that onConnected will build.
        if (mainActivityHandler.getLocationFilterSql() != null) {
            mainOptions.setVisibility(View.GONE);
            detailOptions.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // check data loaded
        LoaderManager.getInstance(this).initLoader(LOADER_ID_DATA_CHECK, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getContext(), DatabaseContract.StoreTable.buildUri(), new String[] {"_id"},
                        null, null, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                if (data.getCount() <= 0) {
                    Toast.makeText(getContext(), R.string.data_downloading,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {}
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The connection result, success or failure, is what starts the first list query.
        googleApiClient.connect();

        // Picker and web lightbox taps set busy and never clear it themselves. Clearing it here
        // re-enables taps once the fragment is back in front.
        busy = false;
    }

    @Override
    public void onPause() {
        googleApiClient.disconnect();

        super.onPause();
    }

    @Override
    public void onStop() {
        // Cancelling with interrupt makes doInBackground return null at its next isCancelled()
        // check, and onPostExecute is not called.
        if (loadStoresTask != null) {
            AsyncTask.Status status = loadStoresTask.getStatus();

            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                loadStoresTask.cancel(true);
            }
        }

        // Stops any request WebController still has running when the fragment leaves the screen.
        if (webController.isRunning()) {
            webController.cancelOperation();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The call-count task is not cancelled in onStop. It is cancelled only here, when the
        // fragment is destroyed.
        if (updateCallTask != null) {
            AsyncTask.Status status = updateCallTask.getStatus();

            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                updateCallTask.cancel(true);
            }
        }

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsume;

        // Both the icon and the text menu entries open the map page.
        if (item.getItemId() == R.id.menu_map || item.getItemId() == R.id.menu_map_text) {
            // set all but coffee delivery disable
            setMapServiceFilter();

            // camera move to a proper location
            String sqlQuery = mainActivityHandler.getLocationFilterSql();

            // Camera target priority: first the coordinate from the area filter query, then the
            // device's last location, then the headquarters position, with a fixed coordinate if
            // that position is null. The camera is left alone when no headquarters is found.
            if (sqlQuery != null) {
                mainActivityHandler.setMapCamera(DataController.queryCoordinate(sqlQuery), 16);
            } else if (currentLocation != null) {
                mainActivityHandler.setMapCamera(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude
                        ()), 16);
            } else {
                StoreDetail headquarter = DataController.queryHeadquarter();

                if (headquarter != null) {
                    mainActivityHandler.setMapCamera((headquarter.getPosition() != null ? headquarter.getPosition() :
                            new LatLng(23.5491002, 119.8999838)), 16);
                }
            }

            // Limits the map to the same coffee-delivery stores that this list shows.
            mainActivityHandler.setServiceFilterSql(WHERE_CLAUSE);

            // A null store id tells the map page that no single store is selected.
            fragmentCallback.cafeFragmentMapPage(this, null, title);

            isConsume = true;
        } else {
            isConsume = super.onOptionsItemSelected(item);
        }

        return isConsume;
    }

    /**
     * Writes into the array returned by getServiceFilterArray, leaving only index 8 true. For
     * example, a 10-entry array becomes all false except position 8.
     */
    private void setMapServiceFilter() {
        boolean[] filterArray = mainActivityHandler.getServiceFilterArray();

        for (int i = 0; i < filterArray.length; i++) {
            filterArray[i] = (i == SERVICE_COFFEE_DELIVERY_INDEX);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_cafe_list_choose_local:
                if (!busy) {
                    busy = true;

                    // The chosen county comes back through onActivityResult with REQUEST_COUNTY.
                    ListLightboxActivity.showDialog(CafeListFragment.this, 201, REQUEST_COUNTY);
                }

                break;
            case R.id.fragment_cafe_choose_list_period:
                if (!busy) {
                    busy = true;

                    ListLightboxActivity.showDialog(CafeListFragment.this, 204,
                            REQUEST_COFFEE_DELIVERY_PERIOD);
                }

                break;
            case R.id.fragment_cafe_list_choose_my_local:
                if (!busy) {
                    busy = true;

                    // The panels slide by the full screen width. Detail options leave to the left
                    // while main options enter from the right, and both run together.
                    float width = getResources().getDisplayMetrics().widthPixels;
                    ObjectAnimator outAnim = ObjectAnimator.ofFloat(detailOptions, View.TRANSLATION_X, 0,
                                                                    -width);
                    outAnim.setInterpolator(new DecelerateInterpolator());
                    ObjectAnimator inAnim = ObjectAnimator.ofFloat(mainOptions, View.TRANSLATION_X, width, 0);
                    inAnim.setInterpolator(new DecelerateInterpolator());

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The filters are reset and the query restarted when the animation
                            // starts, so the list reloads while the panels slide.
                            mainActivityHandler.setLocationFilterText(null, null);
                            chooseLocal.setText(R.string.fragment_store_choose_local);
                            choosePeriod.setText(R.string.fragment_cafe_outside_time);
                            periodWhereClause = null;

                            animate = true;

                            // restartLoader is used because LOADER_ID already exists with an older
                            // selection, and initLoader would keep that old query.
                            loaderCallbacks = new LoaderCallbacks(PROJECTION, WHERE_CLAUSE, null,
                                    ORDER_CLAUSE) {
                                @Override
                                public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                                    lastWhereClause = WHERE_CLAUSE;

                                    moreInfo.setOnClickListener(CafeListFragment.this);

                                    parseData(cursor);
                                }
                            };
                            LoaderManager.getInstance(CafeListFragment.this).restartLoader(LOADER_ID, null, loaderCallbacks);

                            // notify the map of the store update
                            LocalBroadcastManager.getInstance(GlobalApplication.getAppContext())
                                    .sendBroadcast(
                                            new Intent("ACTION_STORE_UPDATE").putExtra("EXTRA_ACTION", 3));

                            // Made visible at the start so the sliding-in panel can be seen.
                            // Hiding detailOptions waits until the end or a cancel.
                            mainOptions.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            detailOptions.setVisibility(View.GONE);
                            busy = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            mainOptions.setVisibility(View.VISIBLE);
                            detailOptions.setVisibility(View.GONE);

                            busy = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                    animatorSet.playTogether(outAnim, inAnim);

                    animatorSet.start();
                }

                break;
            case R.id.fragment_cafe_list_options:
                if (!busy) {
                    busy = true;

                    // The reverse slide: main options leave to the right while detail options
                    // enter from the left.
                    float width = getResources().getDisplayMetrics().widthPixels;
                    ObjectAnimator outAnim = ObjectAnimator.ofFloat(mainOptions, View.TRANSLATION_X, 0, width);
                    outAnim.setInterpolator(new DecelerateInterpolator());
                    ObjectAnimator inAnim = ObjectAnimator.ofFloat(detailOptions, View.TRANSLATION_X, -width, 0);
                    inAnim.setInterpolator(new DecelerateInterpolator());

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                detailOptions.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mainOptions.setVisibility(View.GONE);
                                busy = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                detailOptions.setVisibility(View.VISIBLE);
                                mainOptions.setVisibility(View.GONE);

                                busy = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                    });
                    animatorSet.playTogether(outAnim, inAnim);
                    animatorSet.start();
                }

                break;
            case R.id.fragment_cafe_list_more_info:
                if (!busy) {
                    // busy stays set while the web lightbox is open and is cleared by onResume.
                    busy = true;

                    WebLightboxActivity.showDialog(getActivity(), getString(R.string.lightbox_coffee_takeout_title),
                            "http://m.coffee.example/service/link/coffeetakeout.htm");
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The last location is read only while connected and with fine location permission.
        // Otherwise currentLocation keeps its previous value, possibly null, and the rows show the
        // GPS-unavailable text.
        if (googleApiClient.isConnected() && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }

        // Runs only until the first result arrives. Later reconnects from onResume reuse the
        // loader's existing data instead of querying again.
        if (!dataLoaded) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(WHERE_CLAUSE);

            // prepare data
            if (mainActivityHandler.getLocationFilterSql() != null) {
                // For example, with an area filter X the selection becomes "_coffee_delivery =1
                // AND X".
                stringBuilder.append(" AND ").append(mainActivityHandler.getLocationFilterSql());
            }

            loaderCallbacks = new LoaderCallbacks(PROJECTION, stringBuilder.toString(), null,
                    ORDER_CLAUSE) {
                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                    // Setting dataLoaded here, in the result, rather than when the query starts,
                    // lets a reconnect before the first load start it again.
                    dataLoaded = true;

                    // The more-info icon becomes clickable only after data has loaded.
                    moreInfo.setOnClickListener(CafeListFragment.this);

                    parseData(cursor);
                }
            };

            // initLoader reuses an existing LOADER_ID loader if there is one.
            LoaderManager.getInstance(this).initLoader(LOADER_ID, null, loaderCallbacks);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The message lightbox appears only when the suspension comes with no network.
        if (!AppUtils.isNetworkConnected()) {
            MessageLightboxActivity.startWithFlag(getActivity(), 101);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!AppUtils.isNetworkConnected()) {
            MessageLightboxActivity.startWithFlag(getActivity(), 101);
        }

        // Loads the list even without location services. Because isConnected() is false here,
        // currentLocation is not refreshed and the query still runs.
        onConnected(null);
    }

    private void parseData(final Cursor cursor) {
        // check task
        if (loadStoresTask != null) {
            AsyncTask.Status status = loadStoresTask.getStatus();

            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                loadStoresTask.cancel(true);
            }
        }

        loadStoresTask = new AsyncTask<Void, Void, List<Store>>() {
            @Override
            protected List<Store> doInBackground(Void... params) {
                List<Store> favoriteStores = new LinkedList<>();
                List<Store> notFavoriteStores = new LinkedList<>();

                try {
                // moveToPosition returns false past the last row, which ends the loop. An empty
                // cursor gives no iterations and an empty list.
                for (int i = 0; cursor.moveToPosition(i); i++) {
                    // Checked on every row so that a cancel stops the parse quickly.
                    if (isCancelled()) {
                        favoriteStores = null;
                        return favoriteStores;
                    }

                    Store store = new Store(cursor.getString(_ID_INDEX),
                            cursor.getString(_NAME_INDEX),
                            cursor.getString(_ADDRESS_INDEX),
                            cursor.getString(_DIAL_CODE_INDEX),
                            cursor.getString(_TELEPHONE_INDEX),
                            cursor.getString(_COFFEE_DELIVERY_TIME_INDEX),
                            cursor.getInt(_FAVORITE_INDEX) == 1,
                            cursor.getDouble(_LATITUDE_INDEX),
                            cursor.getDouble(_LONGITUDE_INDEX));

                    // calculate distance from location
                    if (currentLocation != null) {
                        store.setPointOfInterestDistance(currentLocation);
                    }

                    // The distance limit applies only to the nearby view. With an area filter,
                    // every row in the area is kept whatever its distance.
                    if (mainActivityHandler.getLocationFilterSql() == null) {
                        if (store.getPointOfInterestDistance() <= MAX_DISTANCE) {
                            if (store.isFavorite()) {
                                favoriteStores.add(store);
                            } else {
                                notFavoriteStores.add(store);
                            }
                        }
                    } else {
                        if (store.isFavorite()) {
                            favoriteStores.add(store);
                        } else {
                            notFavoriteStores.add(store);
                        }
                    }
                }
                } catch (RuntimeException e) {
                    if (isCancelled()) {
                        return null;
                    }
                    throw e;
                }

                // Each group is sorted by Store's natural ordering, then non-favorites are
                // appended. The result lists favorites first, each group in its own order.
                Collections.sort(favoriteStores);
                Collections.sort(notFavoriteStores);
                favoriteStores.addAll(notFavoriteStores);

                return favoriteStores;
            }

            @Override
            protected void onPostExecute(List<Store> stores) {
                // stores is not null here: a cancelled task, the only path that returns null, gets
                // onCancelled instead of onPostExecute.
                cafeAdapter.swapData(stores.toArray(new Store[0]));

                if (stores.size() > 0) {
                    // Only the first non-empty result after a new query animates. Later results
                    // for the same query just swap the data.
                    if (animate) {
                        AnimationManager.animateAdapterChange(recyclerView);
                        animate = false;
                    }

                    // The list and the empty text are switched only when their visibility actually
                    // has to change, so an animation does not replay on a view already in place.
                    if (noData.isShown()) {
                        AnimationManager.animateGone(noData);
                    }

                    if (!recyclerView.isShown()) {
                        AnimationManager.animateVisible(recyclerView);
                    }
                } else {
                    if (recyclerView.isShown()) {
                        AnimationManager.animateGone(recyclerView);
                    }

                    if (!noData.isShown()) {
                        AnimationManager.animateVisible(noData);
                    }
                }
            }
        };
        loadStoresTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the filters and the query as they are.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_COUNTY:
                    mainActivityHandler.setLocationFilterText(data.getStringExtra("EXTRA_COUNTY"),
                            data.getStringExtra("EXTRA_AREA"));

                    // The query changes only if the chosen county gives an area filter. The period
                    // condition, if any, is appended after it.
                    if (mainActivityHandler.getLocationFilterSql() != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(WHERE_CLAUSE).append(" AND ");

                        if (periodWhereClause != null) {
                            stringBuilder.append(mainActivityHandler.getLocationFilterSql()).append(" AND ")
                                    .append(periodWhereClause);
                        } else {
                            stringBuilder.append(mainActivityHandler.getLocationFilterSql());
                        }

                        final String where = stringBuilder.toString();

                        // diff last query
                        if (!where.equals(lastWhereClause)) {
                            animate = true;
                            chooseLocal.setText(mainActivityHandler.getLocationFilterText());

                            loaderCallbacks = new LoaderCallbacks(PROJECTION, where, null,
                                    ORDER_CLAUSE) {
                                @Override
                                public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                                    // Recorded only once results arrive, so a query that never
                                    // completes does not block a later attempt with the same
                                    // clause.
                                    lastWhereClause = where;

                                    moreInfo.setOnClickListener(CafeListFragment.this);

                                    parseData(cursor);
                                }
                            };
                            LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, loaderCallbacks);
                        }
                    }

                    // notify the map of the store update
                    LocalBroadcastManager.getInstance(GlobalApplication.getAppContext())
                            .sendBroadcast(new Intent("ACTION_STORE_UPDATE").putExtra("EXTRA_ACTION", 3));

                    break;

                case REQUEST_COFFEE_DELIVERY_PERIOD:
                    // -1 means no period was returned, and nothing changes.
                    final int index = data.getIntExtra("EXTRA_COFFEE_DELIVERY_PERIOD", -1);

                    if (index != -1) {
                        // The index selects the button text and the SQL fragment from two resource
                        // arrays, which must have matching order.
                        choosePeriod.setText(coffeeDeliveryPeriodsButtonText[index]);

                        // Index 2 clears the period condition instead of adding a LIKE.
                        if (index == 2) {
                            periodWhereClause = null;
                        } else {
                            // Builds a substring match. For example, if the array entry at the
                            // chosen index is P, the condition is "_coffee_delivery_time LIKE
                            // '%P%'".
                            periodWhereClause = "_coffee_delivery_time LIKE '%" +
                                    coffeeDeliveryPeriods[index] + "%'";
                        }

                        // Joined in the order base, area, then period. For example, with area X
                        // and period condition Y: "_coffee_delivery =1 AND X AND Y".
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(WHERE_CLAUSE);

                        if (mainActivityHandler.getLocationFilterSql() != null) {
                            stringBuilder.append(" AND ").append(mainActivityHandler.getLocationFilterSql());
                        }

                        if (periodWhereClause != null) {
                            stringBuilder.append(" AND ").append(periodWhereClause);
                        }

                        final String where = stringBuilder.toString();

                        // diff last query
                        if (!where.equals(lastWhereClause)) {
                            animate = true;

                            loaderCallbacks = new LoaderCallbacks(PROJECTION, where, null,
                                    ORDER_CLAUSE) {
                                @Override
                                public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                                    lastWhereClause = where;

                                    moreInfo.setOnClickListener(CafeListFragment.this);

                                    parseData(cursor);
                                }
                            };
                            LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, loaderCallbacks);
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called by the map page to rerun whatever selection loaderCallbacks last held.
     */
    @Override
    public void cafeMapFragmentRestartLoader() {
        LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, loaderCallbacks);
    }

    /**
     * Implemented by the host activity to switch to the map page. storeId is null when no single
     * store is focused.
     */
    public interface FragmentCallback {
        void cafeFragmentMapPage(Fragment currentFragment, String storeId, String title);
    }

    /**
     * Adapter over the array that parseData produces. swapData replaces the whole array and
     * redraws every row.
     */
    private class CafeAdapter extends RecyclerView.Adapter<CafeAdapter.ViewHolder> {
        private Store[] stores;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_cafe_store, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The id is kept on the holder for the call-count request and for the map page.
            holder.id = stores[position].getId();
            holder.name.setText(stores[position].getName());
            // For example, dial code 02 and number 1234 display as "(02)1234". The call button
            // later dials this exact text.
            holder.telephone.setText(String.format("(%s)%s", stores[position].getDialCode(),
                                                   stores[position].getTelephone()));
            holder.address.setText(stores[position].getAddress());
            holder.distance.setText(getDistanceText(stores[position]));
            // Uses the same 1000 threshold as getDistanceText, so the out-of-range label appears
            // exactly when the distance is shown in kilometers.
            holder.outRangeTxt.setVisibility(isOutRange(stores[position]) ? View.VISIBLE : View.GONE);
            holder.time.setText(stores[position].getCoffeeDeliveryTime());

            if (stores[position].isFavorite()) {
                holder.heart.setVisibility(View.VISIBLE);
            } else {
                holder.heart.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Zero before the first swapData call, so the list is empty until a parse finishes.
            return stores == null ? 0 : stores.length;
        }

        public void swapData(Store[] stores) {
            this.stores = stores;

            notifyDataSetChanged();
        }

        /**
         * 0 or below means no location, so the GPS-unavailable text is shown. Over 1000 is shown
         * in km to one decimal: 1234 becomes 1.234, which formats as "1.2". Up to 1000 is shown as
         * whole meters: 850.5 becomes "851", and exactly 1000 stays "1000" meters.
         */
        private String getDistanceText(Store store) {
            String distanceText;

            if (store.getPointOfInterestDistance() <= 0) {
                distanceText = gpsNotAvailable;
            } else if (store.getPointOfInterestDistance() > 1000) {
                decimalFormat.applyPattern("#.#");
                distanceText = String.format("%s %s", decimalFormat.format(
                        store.getPointOfInterestDistance() / 1000), kilometersString);
            } else {
                decimalFormat.applyPattern("#");
                distanceText = String.format("%s %s", decimalFormat.format(
                        store.getPointOfInterestDistance()), metersString);
            }

            return distanceText;
        }

        private boolean isOutRange(Store store) {
            return store.getPointOfInterestDistance() > 1000;
        }

        /**
         * Row view holder. Tapping the row opens the map focused on the store, and the call icon
         * logs the call and then dials.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private String id;
            private ImageView heart, call;
            private TextView name, telephone, time, address, distance, outRangeTxt;

            public ViewHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);

                name = (TextView) itemView.findViewById(R.id.fragment_cafe_store_name);
                telephone = (TextView) itemView.findViewById(R.id.fragment_cafe_store_telephone);
                address = (TextView) itemView.findViewById(R.id.fragment_cafe_store_address);
                distance = (TextView) itemView.findViewById(R.id.fragment_cafe_store_distance);
                time = (TextView) itemView.findViewById(R.id.fragment_cafe_store_time);
                // Selected state is set on the time text, as on the picker buttons.
                time.setSelected(true);
                outRangeTxt = (TextView) itemView.findViewById(R.id.fragment_cafe_out_range_txt);
                call = (ImageView) itemView.findViewById(R.id.fragment_cafe_call);
                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a network, a new tap cancels any call-count task still pending and
                        // starts a fresh one.
                        if (AppUtils.isNetworkConnected()) {
                            // check task
                            if (updateCallTask != null) {
                                AsyncTask.Status status = updateCallTask.getStatus();

                                if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                                    updateCallTask.cancel(true);
                                }
                            }

                            updateCallTask = new AsyncTask<Void, Void, BaseResponse>() {
                                @Override
                                protected BaseResponse doInBackground(Void... params) {
                                    // Runs off the main thread. The result's isSuccess() decides
                                    // whether the dialer opens.
                                    return webController
                                            .updateCallCount(String.valueOf(id), "2");
                                }

                                @Override
                                protected void onPostExecute(BaseResponse result) {
                                    // ACTION_DIAL only opens the dialer with the number filled in.
                                    // When the web call is not successful, the error is logged and
                                    // the dialer does not open.
                                    if (result.isSuccess()) {
                                        // dial the phone
                                        startActivity(new Intent(Intent.ACTION_DIAL,
                                                                 Uri.parse("tel:" + telephone.getText())));
                                    } else {
                                        AppLog.logError("CafeListFragment", "WebService error: " + result.getMessage());
                                    }
                                }
                            };
                            updateCallTask.execute();
                        } else {
                            // dial the phone
                            startActivity(new Intent(Intent.ACTION_DIAL,
                                                     Uri.parse("tel:" + telephone.getText())));
                        }
                    }
                });

                heart = (ImageView) itemView.findViewById(R.id.fragment_cafe_store_heart);
            }

            /**
             * Broadcasts the store update, limits the map to coffee delivery, and centers the
             * camera on this store at zoom 19, closer than the menu's 16, before switching to the
             * map page.
             */
            @Override
            public void onClick(View v) {
                // notify the map of the store update
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_STORE_UPDATE")
                        .putExtra("EXTRA_ACTION", 2));

                // set all but coffee delivery disable
                setMapServiceFilter();

                // getLayoutPosition indexes the array that is currently bound, which swapData may
                // have replaced since this row was created.
                mainActivityHandler.setMapCamera(stores[getLayoutPosition()].getLatLng(), 19);
                mainActivityHandler.setServiceFilterSql(WHERE_CLAUSE);
                fragmentCallback.cafeFragmentMapPage(CafeListFragment.this, id, title);
            }
        }
    }

    /**
     * Each instance captures one query. Subclasses add only onLoadFinished, so changing the
     * selection means building a new instance and restarting LOADER_ID.
     */
    private abstract class LoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        private String[] projection, selectionArgs;
        private String selection;
        private String sortOrder;

        public LoaderCallbacks(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            this.projection = projection;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.sortOrder = sortOrder;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The query runs against the store table URI with the captured projection, selection
            // and sort order, and no selection arguments are passed by any caller shown.
            return new CursorLoader(getContext(), DatabaseContract.StoreTable.buildUri(), projection, selection,
                                    selectionArgs, sortOrder);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}
    }
}
