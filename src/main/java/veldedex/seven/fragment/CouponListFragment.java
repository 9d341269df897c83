/*
 * Lists stores read from a content provider, with favorites first and each row showing its
 * distance from the device's last known location. Connecting the location client in onResume leads
 * to onConnected. That reads the last location (only with fine location permission) and, until a
 * load has finished, starts a cursor loader. Each delivered cursor is turned into store objects on
 * a background task, split into favorites and others, sorted and handed to the adapter. Tapping a
 * row or the map menu item asks the host activity, which must implement FragmentCallback, to open
 * the map page.
 */
package veldedex.seven.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.common.nec.model.pojo.NecStore;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.AppUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CouponListFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Implemented by the hosting activity. necStoreId is the id of the tapped row, or null when
	 * the map is opened from the options menu.
	 */
	public interface FragmentCallback {
		void couponFragmentMapPage(Fragment fragment, String necStoreId, String title);
	}

	/**
	 * Favorites come first already in the query; doInBackground still splits and sorts the rows
	 * itself, so this order only decides the cursor's row order.
	 */
	private static final String ORDER_CLAUSE = "_favorite DESC";
	private static final String[] PROJECTION = {
			"_id",                // 0
			"_name",              // 1
			"_county",            // 2
			"_area",              // 3
			"_address",           // 4
			"_telephone",         // 5
			"_latitude",          // 6
			"_longitude",         // 7
			"_favorite"           // 8
	};
	/**
	 * Each index must match the column's position in PROJECTION; reordering one without the other
	 * makes doInBackground read the wrong columns.
	 */
	private static final int _ID_INDEX            = 0;
	private static final int _NAME_INDEX          = 1;
	private static final int _COUNTY              = 2;
	private static final int _AREA                = 3;
	private static final int _ADDRESS_INDEX       = 4;
	private static final int _TELEPHONE_INDEX     = 5;
	private static final int _LATITUDE_INDEX      = 6;
	private static final int _LONGITUDE_INDEX     = 7;
	private static final int _FAVORITE_INDEX      = 8;

	private static final int LOADER_ID = 0;

	private RecyclerView recyclerView;
	private TextView noData;
	private CafeAdapter cafeAdapter;
	private FragmentCallback fragmentCallback;
	private String title;

	private ImageView moreInfo;

	/**
	 * Set in onLoadFinished, so later reconnects do not call initLoader again.
	 */
	private boolean dataLoaded;
	/**
	 * Cleared after the first non-empty result, so the adapter change animation runs only once.
	 */
	private boolean animate = true;

	private Location currentLocation;
	private GoogleApiClient googleApiClient;
	private String metersString;
	private String kilometersString;
	private String gpsNotAvailable;
	private AsyncTask<Void, Void, List<NecStore>> loadStoresTask;
	/**
	 * Shared by every row: getDistanceText sets the pattern before each format call, so the
	 * pattern left by the previous row never matters.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host does not implement FragmentCallback.
		fragmentCallback = (FragmentCallback) context;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The fragment is registered as both the connection and failure listener, so onConnected
		// or onConnectionFailed follows each connect().
		googleApiClient = new GoogleApiClient.Builder(getContext(), this, this)
				.addApi(LocationServices.API)
				.build();

		cafeAdapter = new CafeAdapter();
		metersString = getString(R.string.meters);
		kilometersString = getString(R.string.kilometers);
		gpsNotAvailable = getString(R.string.no_gps);

		// HALF_UP rounds ties upward, e.g. 1250 m becomes 1.25 km and formats as "1.3".
		decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

		title = getString(R.string.toolbar_title_coupon_list);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_coupon_list, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		moreInfo = (ImageView) view.findViewById(R.id.fragment_coupon_list_more_info);
		noData = (TextView) view.findViewById(R.id.fragment_coupon_list_no_data);

		recyclerView = (RecyclerView) view.findViewById(R.id.fragment_coupon_list_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(cafeAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Connecting on every resume means onConnected runs again and refreshes currentLocation.
		googleApiClient.connect();
	}

	@Override
	public void onPause() {
		googleApiClient.disconnect();

		super.onPause();
	}

	@Override
	public void onStop() {
		// A cancelled AsyncTask skips onPostExecute, so a parse still running when the fragment
		// stops does not touch the adapter or the views.
		if (loadStoresTask != null) {
			AsyncTask.Status status = loadStoresTask.getStatus();

			if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
				loadStoresTask.cancel(true);
			}
		}

		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_map, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.menu_map:
				fragmentCallback.couponFragmentMapPage(this, null, title);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onConnected(Bundle bundle) {
		// When the client is not connected or permission is missing, currentLocation is null and
		// the stores get no distance set.
		currentLocation = googleApiClient.isConnected() && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient) : null;

		// dataLoaded is set only when a result arrives, so a reconnect before then calls
		// initLoader again with the same id, which reuses the existing loader.
		if (!dataLoaded) {
			LoaderManager.getInstance(this).initLoader(LOADER_ID, null, new LoaderManager.LoaderCallbacks<Cursor>() {

				@Override
				public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
					return new CursorLoader(getContext(), DatabaseContract.NecStoreTable.buildUri(), PROJECTION, null, null, ORDER_CLAUSE);
				}

				@Override
				public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
					dataLoaded = true;

					moreInfo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});

					// The cursor belongs to the loader; it is read from the background task
					// started here.
					parseData(cursor);
				}

				@Override
				public void onLoaderReset(Loader<Cursor> loader) { }
			});
		}
	}

	private void parseData(final Cursor data) {
		// Cancels an earlier parse so that only the newest cursor's list reaches the adapter.
		if (loadStoresTask != null) {
			AsyncTask.Status status = loadStoresTask.getStatus();

			if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
				loadStoresTask.cancel(true);
			}
		}

		loadStoresTask = new AsyncTask<Void, Void, List<NecStore>>() {
			@Override
			protected List<NecStore> doInBackground(Void... params) {
				List<NecStore> favoriteStores = new LinkedList<>();
				List<NecStore> stores = new LinkedList<>();

				try {
				// moveToPosition returns false past the last row, so the loop ends at the cursor's
				// count; an empty cursor yields an empty list.
				for (int i = 0; data.moveToPosition(i); i++) {
					// Checked on each row; the null returned here never reaches onPostExecute
					// because a cancelled task does not call it.
					if (isCancelled()) {
						favoriteStores = null;
						return favoriteStores;
					} else {
						NecStore necStore = new NecStore(
								data.getString(_ID_INDEX),
								data.getString(_NAME_INDEX),
								data.getString(_COUNTY),
								data.getString(_AREA),
								data.getString(_ADDRESS_INDEX),
								data.getString(_TELEPHONE_INDEX),
								data.getInt(_FAVORITE_INDEX) == 1,
								data.getDouble(_LATITUDE_INDEX),
								data.getDouble(_LONGITUDE_INDEX));

						if (currentLocation != null) {
							necStore.setPointOfInterestDistance(currentLocation);
						}

						if (necStore.isFavorite()) {
							favoriteStores.add(necStore);
						} else {
							stores.add(necStore);
						}
					}
				}
				} catch (RuntimeException e) {
					// A failure while reading is swallowed only when the task was already
					// cancelled; otherwise it is rethrown.
					if (isCancelled()) {
						return null;
					}
					throw e;
				}

				// Each group is sorted by NecStore's own ordering on its own, so favorites stay
				// ahead of the others whatever that ordering compares.
				Collections.sort(favoriteStores);
				Collections.sort(stores);

				// E.g. favorites [A, B] and others [C] give [A, B, C], which becomes the adapter's
				// order.
				favoriteStores.addAll(stores);

				return favoriteStores;
			}

			@Override
			protected void onPostExecute(List<NecStore> stores) {
				// The data is swapped first so the visibility changes below apply to the new list.
				cafeAdapter.swapData(stores.toArray(new NecStore[stores.size()]));

				// A non-empty result shows the list and hides the empty text; an empty one does
				// the reverse. The isShown checks avoid animating a view that is already in that
				// state.
				if (stores.size() > 0) {
					if (animate) {
						AnimationManager.animateAdapterChange(recyclerView);
						animate = false;
					}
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
		}.execute();
	}

	@Override
	public void onConnectionSuspended(int i) {
		if (!AppUtils.isNetworkConnected()) {
			// The lightbox is opened only when the network is down; with a connection, a
			// suspension is ignored.
			MessageLightboxActivity.startWithFlag(getActivity(), 101);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (!AppUtils.isNetworkConnected()) {
			MessageLightboxActivity.startWithFlag(getActivity(), 101);
		}
		// Falling through to onConnected lets the list load without a location: the client is not
		// connected here, so currentLocation becomes null.
		onConnected(null);
	}

	private String getDistanceText(NecStore necStore) {
		String distanceText;

		// Zero or below shows the no-GPS text. Above 1000 it shows kilometres with one decimal,
		// e.g. 2345 gives "2.3" plus the kilometre word. Otherwise it shows whole metres, e.g.
		// 999.6 rounds to "1000" with the metre word. Exactly 1000 stays in metres.
		if (necStore.getPointOfInterestDistance() <= 0) {
			distanceText = gpsNotAvailable;
		} else if (necStore.getPointOfInterestDistance() > 1000) {
			decimalFormat.applyPattern("#.#");
			distanceText = String.format("%s %s", decimalFormat.format(necStore.getPointOfInterestDistance() / 1000), kilometersString);
		} else {
			decimalFormat.applyPattern("#");
			distanceText = String.format("%s %s", decimalFormat.format(necStore.getPointOfInterestDistance()), metersString);
		}

		return distanceText;
	}

	private class CafeAdapter extends RecyclerView.Adapter<CafeAdapter.ViewHolder> {
		class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			/**
			 * Set on each bind so a tap passes the store currently shown in this row.
			 */
			private String id;
			private TextView name;
			private TextView telephone;
			private TextView address;
			private TextView distance;
			private ImageView heart;

			public ViewHolder(View itemView) {
				super(itemView);

				itemView.setOnClickListener(this);

				name = (TextView) itemView.findViewById(R.id.fragment_coupon_list_store_name);
				telephone = (TextView) itemView.findViewById(R.id.fragment_coupon_list_store_telephone);
				address = (TextView) itemView.findViewById(R.id.fragment_coupon_list_store_address);
				distance = (TextView) itemView.findViewById(R.id.fragment_coupon_list_store_distance);
				heart = (ImageView) itemView.findViewById(R.id.fragment_coupon_list_store_heart);
			}

			@Override
			public void onClick(View v) {
				// The store id shown in this row is passed to the host along with the list's
				// toolbar title.
				fragmentCallback.couponFragmentMapPage(CouponListFragment.this, id, title);
			}
		}

		private NecStore[] necStores;

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_coupon_store, parent, false));
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			holder.id = necStores[position].getId();
			holder.name.setText(necStores[position].getName());
			holder.telephone.setText(necStores[position].getTelephone());
			// County, area and address are joined with no separator between them.
			holder.address.setText(necStores[position].getCounty() + necStores[position].getArea() + necStores[position].getAddress());
			holder.distance.setText(getDistanceText(necStores[position]));

			if (necStores[position].isFavorite()) {
				holder.heart.setVisibility(View.VISIBLE);
			} else {
				holder.heart.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemCount() {
			// necStores is null until the first swapData, so the list has no rows before then.
			return necStores == null ? 0 : necStores.length;
		}

		public void swapData(NecStore[] necStores) {
			this.necStores = necStores;

			// Rebinds every row, since the new array may differ in both length and order.
			notifyDataSetChanged();
		}
	}
}
