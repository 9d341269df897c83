/*
 * Shows check-in stores on a map, tracks the phone's position, and lets the user check in at a
 * store close enough to them. Map setup starts in onMapReady, optionally after a cache refresh. It
 * wires a cluster manager, custom icons and an info window, then fills the map from the shared
 * store list and asks for a location fix. A store becomes selected by tapping its marker; tapping
 * the info window opens the bottom panel with distance and tag images. The check-in button
 * encrypts a pipe-joined payload and hands a URL plus form body back to the host activity as its
 * result.
 */
package app.card.ui;

import api.ApiClient;

import app.core2.AesGcmCipher;
import app.core2.AppLog;
import app.core2.CacheUpdateTask;
import app.core2.StoreClusterManager;
import app.core2.ServiceItem;
import app.core2.Store;

import app.store.MessageDialogs;
import app.store.SessionManager;
import app.store.StoreRepository;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.service.DataUpdateWorker;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.utils.SecureKeyCenter;

import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply only the fallback map type through getDefaultMapType; everything else,
 * including the layout used by the no-argument constructor, is shared.
 */
public abstract class CheckInMapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {
	/**
	 * Form field names of the check-in body built in onClick, which has the shape
	 * ck2data=<encoded>&map_type=<type>.
	 */
	private static final String POST_KEY = "ck2data";
	private static final String POST_PARAM = "map_type";
	private static final String CHECK_IN_MAP_URL = "https://checkin.example/app/checkin2/api/punchin.aspx";
	/**
	 * 可簽到資訊點，選取及一般狀態的 google map marker 圖片
	 */
	private static final int STORE_MARKER_IMAGE_NORMAL_RES_ID = R.drawable.normal_default_v2;
	private static final int STORE_MARKER_IMAGE_SELECTED_RES_ID = R.drawable.pick_default_v2;
	/**
	 * 可簽到場域資訊點圖片縮放比例，目前為螢幕的1/10
	 */
	private static final double SCALE_ICON_RATE = 0.10;
	/**
	 * 資訊點圖片長寬縮放比例，目前為1.0:1.25
	 */
	private static final double SCALE_ICON_ASPECT_RATIO = 1.25;
	/**
	 * 手機目前位置的 google map marker 之圖片
	 */
	private static final int CURRENT_POSITION_IMAGE_RES_ID = R.drawable.bg_map_current_location;
	/**
	 * 手機位置圖資的錨點比例
	 */
	private static final float MARKER_ANCHOR_FRACTION_U = 0.548f;
	/**
	 * A V fraction of 1.0 puts the bottom edge of the position image on the coordinate; U shifts
	 * the anchor slightly right of centre.
	 */
	private static final float MARKER_ANCHOR_FRACTION_V = 1.000f;
	/**
	 * Static and shared across instances; onDestroy clears its messages with what 0 and nulls it,
	 * so any holder must check for null.
	 */
	public static Handler sharedHandler;
	private final String logTag = CheckInMapFragment.class.getSimpleName();
	/**
	 * Instance handler whose pending callbacks are all dropped in onPause.
	 */
	private Handler handler;
	private DefaultClusterRenderer<Store> markerRenderer;
	private GoogleMap map;
	/**
	 * Its in-flight request is cancelled in onStop.
	 */
	private ApiClient checkInTracker;
	private View infoPanel;
	private TextView nameText, distanceText;
	private StoreImageAdapter storeAdapter;
	private String meterUnit, kilometerUnit, noLocationText;
	private BitmapDescriptor normalIcon, selectedIcon;
	/**
	 * Starts at a fixed default so moveCamera has a target before any fix; updateLocation
	 * overwrites it with each new position.
	 */
	private LatLng lastLatLng = new LatLng(25.04702377319336, 121.56658172607422);
	private FusedLocationProviderClient locationClient;
	private Location currentLocation;
	private StoreClusterManager clusterManager;
	/**
	 * Despite the name, holds the phone-position marker; updateMarker and the locate button remove
	 * it before adding a new one, so at most one exists.
	 */
	private Marker selectedMarker;
	/**
	 * The store whose marker was last tapped; read by the info window, the info panel and
	 * check-in.
	 */
	private Store selectedStore;
	/**
	 * Tags a store must all carry to stay on the map; cleared on view creation and on each locate
	 * tap.
	 */
	private ArrayList<String> selectedTags = new ArrayList<>();
	/**
	 * When true, the renderer draws the selected store with the selected icon once and then clears
	 * the flag.
	 */
	private boolean highlightPending = false;
	private ImageView locateButton;
	private ProgressBar progressBar;

	public CheckInMapFragment (int contentLayoutId) {
		super(contentLayoutId);
	}

	public CheckInMapFragment () {
		super(R.layout.fragment_check_in_map);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here rather than in a field initializer so it binds to the thread running
		// onCreate.
		handler = new Handler();
		meterUnit = getString(R.string.map_measure_unit_meter);
		kilometerUnit = getString(R.string.map_measure_unit_kilometer);
		checkInTracker = new ApiClient("01");
		noLocationText = getString(R.string.map_no_location);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		// Views are looked up before hideInfoPanel and setupMap run, because both dereference
		// these fields.
		progressBar = view.findViewById(R.id.progress);

		// find views / 找view物件
		infoPanel = view.findViewById(R.id.info_panel);
		nameText = view.findViewById(R.id.txt_store_name);
		distanceText = view.findViewById(R.id.txt_distance);
		storeAdapter = new StoreImageAdapter();
		locateButton = view.findViewById(R.id.btn_locate);
		View checkInButton = view.findViewById(R.id.btn_check_in);
		checkInButton.setOnClickListener(this);
		GridView storeTagView = view.findViewById(R.id.tags);
		storeTagView.setAdapter(storeAdapter);

		// 清除上一次儲存的地圖查詢參數
		SharedPreferences.Editor editor = StoreRepository.getPrefs().edit();
		// Each removal is committed on its own, so every key is gone even if a later step throws.
		editor.remove("map_last_location_query").commit();
		editor.remove("map_last_service_query").commit();
		editor.remove("map_last_lat").commit();
		editor.remove("map_last_long").commit();
		editor.remove("map_last_service_sql").commit();

		hideInfoPanel();
		selectedTags.clear(); // 確保為空

		// The map is added as a child fragment and reports back through onMapReady.
		SupportMapFragment mapFragment = SupportMapFragment.newInstance();
		getChildFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
		mapFragment.getMapAsync(this);

		locationClient = LocationServices.getFusedLocationProviderClient(getActivity());

		// Pad the bottom of the info panel with the window insets
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			// From API 35, padding the panel bottom by the system-bar inset keeps its content
			// above the navigation bar; the insets are returned unconsumed so other views still
			// receive them.
			ViewCompat.setOnApplyWindowInsetsListener(infoPanel, (v, windowInsets) ->
			{
				Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				v.setPadding(
					v.getPaddingLeft(),
					v.getPaddingTop(),
					v.getPaddingRight(),
					systemBars.bottom
				);
				return windowInsets;
			});
		}
	}

	@Override
	public void onMapReady(final GoogleMap map) {
		this.map = map;

		// Inside the download window, the store cache is refreshed first and setupMap runs only
		// from the task's onFinished callback.
		if (AppUtils.isInDownloadWindow()) {
			CacheUpdateTask cacheUpdateTask = new CacheUpdateTask(new CacheUpdateTask.CacheUpdateListener() {
				@Override
				public void onFinished() {
					setupMap();
				}
			});

			cacheUpdateTask.execute();
		} else {
			setupMap();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// A null token removes every pending callback and message, so nothing posted here runs
		// after the fragment is paused.
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (sharedHandler != null) {
			sharedHandler.removeMessages(0);
			sharedHandler = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// Stopping mid check-in abandons the request rather than letting it complete in the
		// background.
		if (checkInTracker.isRequesting()) {
			checkInTracker.cancel();
		}

		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A result of -1 means denied; the request answers in onRequestPermissionsResult with
		// request code 0.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == -1)
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only a single fine-location request with code 0 is handled; other results are ignored.
		if (requestCode == 0 && permissions.length == 1 && grantResults.length == 1 && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				loadLocation(true);
			} else {
				// On denial, confirming the dialog opens this app's system settings page in a new
				// task so the user can grant the permission there.
				MessageDialogs.showWithCallback(getActivity(), getString(R.string.dialog_location_permission_denied),
						new AuthFlow.AuthFlowListener() {
							@Override
							public void onConfirm() {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.parse("package:" + getContext().getPackageName());
								intent.setData(uri);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						});
			}
		}
	}

	/**
	 * 載入手機目前的位置，定位成功後更新位置跟地圖中心點
	 *
	 * @param updateMapCenter 是否要移動地圖中心點
	 */
	@SuppressLint ("MissingPermission")
	private void handleRequestLocation(final boolean updateMapCenter){
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			CancellationTokenSource builder = new CancellationTokenSource();
			// Asks for a fresh fix with a cancellation token that is never cancelled; a null
			// result is dropped without retrying.
			locationClient.getCurrentLocation(100, builder.getToken())
					.addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location location) {
							if (location != null)
								updateLocation(location, updateMapCenter);
						}
					});
		}
	}


	/**
	 * 載入手機目前的位置，定位成功後更新位置跟地圖中心點
	 *
	 * @param moveMapCenter 是否要移動地圖中心點
	 */
	@SuppressLint ("MissingPermission")
	public void loadLocation(final boolean moveMapCenter) {
		// Uses the cached last location first and falls back to handleRequestLocation only when
		// that cache is empty; without the permission nothing happens.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					if (location != null)
						updateLocation(location, moveMapCenter);
					else
						handleRequestLocation(moveMapCenter);
				}
			});
	}

	/**
	 * 更新手機目前的位置，並視需要移動地圖中心點
	 *
	 * @param location 手機目前的位置
	 */
	private void updateLocation(Location location, boolean onMapCenter) {
		// Both fields are written before the camera moves, because moveCamera reads lastLatLng and
		// updateMarker reads currentLocation.
		this.currentLocation = location;
		this.lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());

		// 是否需要移動地圖中心點
		if (onMapCenter) {
			moveCamera(true);
		}

		updateMarker();
	}

	/**
	 * 移動地圖中心點
	 */
	private void moveCamera(boolean animate) {
		if (map != null) {
			try {
				CameraUpdate cameraUpdate;
				// Always zooms to level 16; the later branches are fallbacks for when lastLatLng
				// is absent.
				if (lastLatLng != null) {
					AppLog.logDebug(logTag, "last zoom");
					cameraUpdate = CameraUpdateFactory.newLatLngZoom(lastLatLng, 16);
				} else {
					if (currentLocation != null) {
						cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 16);
					} else {
						cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(23.5491002, 119.8999838), 16);
					}
				}

				// animateCamera is used when animate is true, and moveCamera when it is false.
				if (animate) {
					map.animateCamera(cameraUpdate);
				} else {
					map.moveCamera(cameraUpdate);
				}

			} catch (NullPointerException e) {
				e.printStackTrace();
				// On a null pointer the Maps SDK is initialized and the move retried with the same
				// animate flag.
				MapsInitializer.initialize(this.getContext());
				moveCamera(animate);
			}
		}
	}

	private void setupMap() {
		// Requires both the map and an attached activity; if either is missing the map stays
		// unconfigured and no stores are loaded.
		if (map != null && getActivity() != null) {
			locateButton.setOnClickListener(this);
			// Tapping empty map closes the panel and restores the normal icon on the selected
			// store's marker. The selection itself is kept, so check-in still targets it.
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					hideInfoPanel();
					if (selectedStore != null) {
						Marker marker = markerRenderer.getMarker(selectedStore);

						if (marker != null) {
							try {
								marker.setIcon(normalIcon);
							} catch (IllegalArgumentException e) {
								AppLog.logDebug(logTag, "Just workaround , Couldn't set icon.");
							}
						}
					}
				}
			});

			// 初始化 marker 管理器
			clusterManager = new StoreClusterManager(getActivity(), map);
			// 傳入螢幕的寬跟高
			clusterManager.setAlgorithm(new NonHierarchicalViewBasedAlgorithm<>(GlobalApplication.screenWidthDp, GlobalApplication.screenHeightDp));
			// 讀取並設定 marker 圖片
			Bitmap markerIconNormal = BitmapFactory.decodeResource(getResources(), STORE_MARKER_IMAGE_NORMAL_RES_ID);
			Bitmap markerIconSelected = BitmapFactory.decodeResource(getResources(), STORE_MARKER_IMAGE_SELECTED_RES_ID);
			// Both icons are scaled once here and reused for every marker, so resizing depends on
			// the screen width read at setup.
			normalIcon = BitmapDescriptorFactory.fromBitmap(scaleIcon(markerIconNormal));
			selectedIcon = BitmapDescriptorFactory.fromBitmap(scaleIcon(markerIconSelected));
			// new marker manager
			markerRenderer = new DefaultClusterRenderer<Store> (getContext(), map, clusterManager) {
				@Override
				protected void onBeforeClusterItemRendered(Store store, MarkerOptions markerOptions) {
					// Every store is drawn with the normal icon unless a pending highlight matches
					// its id.
					markerOptions.icon(normalIcon);
					if (highlightPending && store.storeId.equals(selectedStore.storeId)) {
						markerOptions.icon(selectedIcon);
						highlightPending = false;
					}
				}
			};
			clusterManager.setRenderer(markerRenderer);
			// set listener for new marker manager
			clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<Store>() {
				// Resets the previous marker's icon only when a different store is tapped, then
				// marks the new one. A failing setIcon is logged and skipped, which also skips
				// hiding the panel.
				@Override
				public boolean onClusterItemClick(Store item) {
					// step1: reset previous marker
					if (selectedStore != null && !selectedStore.equals(item)) {
						Marker marker = markerRenderer.getMarker(selectedStore);

						if (marker != null) {
							try {
								marker.setIcon(normalIcon);
							} catch (IllegalArgumentException e) {
								AppLog.logDebug(logTag, "Just workaround , Couldn't set icon.");
							}
						}
					}

					// step2: replace selected store
					selectedStore  = item;

					// step3: change icon of selected marker and then hide info panel
					Marker marker = markerRenderer.getMarker(item);

					if (marker != null) {
						try {
							marker.setIcon(selectedIcon);
							hideInfoPanel();
						} catch (IllegalArgumentException e) {
							AppLog.logDebug(logTag, "Just workaround , Couldn't set icon.");
						}
					}

					// Returning false lets the map run its default marker behaviour, showing the
					// info window built by the adapter below.
					return false;
				}
			});

			clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<Store>() {
				@Override
				public void onClusterItemInfoWindowClick(Store store) {
					// Uses selectedStore, which the preceding marker click has set to this store.
					showStoreInfo(selectedStore);
					markerRenderer.getMarker(store).hideInfoWindow();
				}
			});

			// The adapter renders the selected store, not the marker argument; with no selection
			// the map falls back to its default contents.
			clusterManager.getMarkerCollection().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

				@Override
				public View getInfoContents(Marker marker) {
					if (selectedStore != null) {
						View view = LayoutInflater.from(CheckInMapFragment.this.getContext())
								.inflate (R.layout.info_map_highlightstore,null,false);
						TextView linearStoreName = view.findViewById(R.id.txt_info_store_name);
						linearStoreName.setText(selectedStore.storeName);
						TextView linearStoreAddress = view.findViewById(R.id.txt_info_store_address);
						linearStoreAddress.setText(selectedStore.address);

						// The discount row is only ever made visible here, never hidden, so its
						// default visibility comes from the layout.
						if (selectedStore.isSelected()) {
							view.findViewById (R.id.linear_discount).setVisibility(View.VISIBLE);
						}

						return view;
					} else {

						return null;
					}
				}

				@Override
				public View getInfoWindow(Marker marker) {
					// Returning null keeps the default window frame and places getInfoContents
					// inside it.
					return null;
				}
			});

			// Routing clicks, info windows and camera-idle events through the cluster manager lets
			// it recluster after each pan or zoom and dispatch item clicks.
			map.setInfoWindowAdapter(clusterManager.getMarkerManager());
			map.setOnMarkerClickListener(clusterManager);
			map.setOnInfoWindowClickListener(clusterManager);
			map.setOnCameraIdleListener(clusterManager);
			UiSettings settings = map.getUiSettings();
			// disable build in map functions
			settings.setCompassEnabled(false);
			settings.setIndoorLevelPickerEnabled(false);
			settings.setMapToolbarEnabled(false);
			settings.setMyLocationButtonEnabled(false);
			settings.setRotateGesturesEnabled(false);
			settings.setTiltGesturesEnabled(false);
			settings.setZoomControlsEnabled(false);
			locateButton.bringToFront();
			// Jumps without animation to the default or last known position before any stores
			// appear.
			moveCamera(false);

			// If the shared store list is empty, a refresh runs first and the list is rebuilt in
			// its callback; either way resetStoreList also hides the progress bar and requests
			// location.
			if (!GlobalApplication.itemList.isEmpty()) {
				resetStoreList();
			} else {
				DataUpdateWorker.refreshStoreMapAsync(() -> {
					resetStoreList();
				});
			}
		}
	}

	/**
	 * Shows one image per tag of the selected store in the panel grid; each item is a tag image
	 * path or URL looked up from a service code.
	 */
	private class StoreImageAdapter extends BaseAdapter {

		private ArrayList<String> tagNames  = new ArrayList<>(); // tag名稱條列

		@Override
		public int getCount() {
			// Guards against a null list, although the field is initialized and only cleared and
			// refilled.
			return tagNames != null ? tagNames.size()  : 0;
		}

		@Override
		public String getItem(int position) {
			return tagNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled views are reused as is; new ones are plain ImageViews sized to their
			// content.
			if (view == null) {
				ImageView image = new ImageView(CheckInMapFragment.this.getContext());
				image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
				image.setAdjustViewBounds(true);
				view = image;
			}

			String imageFile = getItem(position);
			// Glide caches both source and transformed images on disk and shows a placeholder
			// until the image loads.
			Glide.with(getActivity()).load(imageFile).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_store_tagss).into((ImageView) view);

			return view;
		}

		private void loadStoreTags(Store store) {
			tagNames.clear();

			// Order follows the store's service list; a code with no mapping adds whatever
			// findValueByKey returns for it.
			for (String storeNumber : store.serviceItems) {
				String tagName = GlobalApplication.findValueByKey(storeNumber);
				tagNames.add(tagName);
			}
			notifyDataSetChanged();
		}
	}

	private void showStoreInfo(Store store) {
		nameText.setText(store.storeName);
		distanceText.setText(formatDistance(store.getPosition()));
		// Overwrites the store's own service list with only known codes, so the shared Store
		// object keeps the filtered list for later tag matching.
		store.serviceItems = filterKnownTags(store.serviceItems);
		storeAdapter.loadStoreTags(store);
		// Alpha is reset to 0 before fading to 1, so each call replays the fade even when the
		// panel is already visible.
		infoPanel.setAlpha(0);
		if (!infoPanel.isShown()) {
			infoPanel.setVisibility(View.VISIBLE);
		}
		infoPanel.animate().alpha(1);
	}

	/**
	 * 過濾未註冊的屬性
	 *
	 * @param serviceItems store service list
	 * @return storeNumber list
	 */
	private static List<String> filterKnownTags(List<String> serviceItems) {
		// Output follows the order of GlobalApplication.nameList, not the store's order. Each name
		// entry adds at most one match because of the break. For example, names [A, B, C] and
		// store items [C, A, X] give [A, C].
		List<String> knowTags = new ArrayList<>();

		for (ServiceItem properties : GlobalApplication.nameList) {
			for (String storeNumber : serviceItems) {
				if (properties.mainType.equals(storeNumber)) {
					knowTags.add(storeNumber);

					break;
				}
			}
		}

		return knowTags;}

	/**
	 * 取得顯示距離
	 *
	 * @param position 目標位置
	 * @return 目前手機位置與目標位置的距離顯示文字
	 */
	private String formatDistance(LatLng position) {
		// HALF_UP rounding is applied to both patterns below.
		DecimalFormat format = new DecimalFormat();
		format.setRoundingMode(RoundingMode.HALF_UP);
		if (currentLocation != null) {
			LatLng current = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
			double distance = SphericalUtil.computeDistanceBetween(current, position);
			// Values above 1000 m show in kilometres with one decimal; 1250 m becomes "1.3" plus
			// the kilometre unit. 1000 m or less shows whole metres, so 999.6 m gives "1000" plus
			// the metre unit.
			if (distance > 1000) {
				format.applyPattern("#.#");
				return String.format("%s %s", format.format(distance / 1000), kilometerUnit);
			} else {
				format.applyPattern("#");
				return String.format("%s %s", format.format(distance), meterUnit);

			}
		} else {
			// Without a fix, a GPS-off prompt is also launched when GPS is disabled, as a side
			// effect of formatting.
			if (!AppUtils.isGpsEnabled())
				MessageLightboxActivity.startWithFlag(getActivity(), 102);

			return noLocationText;
		}
	}

	@Override
	public void onClick(View view) {
		final int viewId = view.getId();

		// The locate button is only wired in setupMap, so filterStores below can rely on a
		// non-null cluster manager.
		if (viewId == R.id.btn_locate) {
			selectedTags.clear();
			// Clearing tags and filtering with empty keywords puts every store back on the map.
			filterStores("","");
			if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == -1) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
			} else {
				if (!AppUtils.isNetworkConnected()) { // flag network not avail
					MessageLightboxActivity.startWithFlag(getActivity(), 101);
				} else if (!AppUtils.isGpsEnabled()) { // flag gps not avail
					MessageLightboxActivity.startWithFlag(getActivity(), 102);
				} else if (currentLocation != null) {
					// Reuses the last stored fix rather than requesting a new one, so the marker
					// and camera show where the phone was at that fix.
					LatLng current = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

					if (selectedMarker != null)
						selectedMarker.remove();
					selectedMarker = map.addMarker(new MarkerOptions().flat(true).icon(
							BitmapDescriptorFactory.fromResource(CURRENT_POSITION_IMAGE_RES_ID))
							.anchor(MARKER_ANCHOR_FRACTION_U, MARKER_ANCHOR_FRACTION_V).position(current));

					// The built-in blue dot is kept off; the custom marker is the only position
					// indicator.
					map.setMyLocationEnabled(false);
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(current,16));

                }
			}
			hideInfoPanel();
		} else if (viewId == R.id.btn_check_in) {
			// Without a network, check-in stops here and the info panel is left as is.
			if (!AppUtils.isNetworkConnected()) { // 無網路
                MessageLightboxActivity.startWithFlag(getActivity(), 101);
				return;
			}

			// Checks run in order: a selection, a non-empty id and name, a location fix, then
			// distance; the first failure shows a dialog.
			if (selectedStore == null) {
				MessageDialogs.show(getActivity(), getString(R.string.error_no_selected_store_when_check_in));
			} else if (TextUtils.isEmpty(selectedStore.storeId) || TextUtils.isEmpty(selectedStore.storeName)) {
				MessageDialogs.show(getActivity(), getString(R.string.error_store_id_or_name_is_empty_when_check_in));
			} else if (currentLocation == null) {
				MessageDialogs.show(getActivity(), noLocationText);
			} else {
				double distance = SphericalUtil.computeDistanceBetween(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), selectedStore.getPosition());
				// computeDistanceBetween returns metres, so check-in is allowed only within 200 m
				// of the store.
				if (distance > 200) {
					MessageDialogs.show(getActivity(), getString(R.string.map_location_too_far));
				} else {
					if (getActivity() != null) {
						try {
							StringBuilder sb = new StringBuilder();
							// The payload is time
							// yyyyMMddHHmmss|gid|storeId|storeName|version|device id, with the
							// time taken from the device clock.
							String nowTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE).format(new Date());
							String gid = SessionManager.getGid();
							sb.append(nowTime).append("|")
									.append(gid).append("|")
									.append(selectedStore.storeId).append("|")
									.append(selectedStore.storeName).append("|")
									.append(AppUtils.getAppVersionName()).append("|")
									.append(AppUtils.getAndroidId());
							// The key text is Base64-encoded from its UTF-8 bytes before being
							// passed to the cipher.
							String strKey = Base64.encodeToString(
										SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_KEY_FOR_CHECK_IN_MAP_RELEASE).getBytes("UTF-8"),Base64.NO_WRAP
									);
							// The ciphertext is URL-encoded so it can sit in a form-encoded body.
							// breakSqlKeywords then runs on the already encoded text, so the order
							// of these two steps matters.
							String ck2data = URLEncoder.encode(AesGcmCipher.encryptPayload(sb.toString(), strKey), "utf-8");
							ck2data = AppUtils.breakSqlKeywords(ck2data);

							String mapType = getMapType();
							// The map type comes from the fragment arguments or the subclass
							// default.
							String postData = String.format("%s=%s&%s=%s", POST_KEY, ck2data, POST_PARAM, mapType);

							// The host activity receives the target URL and body as its OK result
							// and finishes; the request itself is sent by whoever handles that
							// result.
							Intent result = new Intent();
							result.putExtra("URL", CHECK_IN_MAP_URL);
							result.putExtra("POST_DATA", postData);
							getActivity().setResult(Activity.RESULT_OK, result);
							getActivity().finish();
						} catch (Exception e) {
							// Any failure while building the payload is only logged; the activity
							// stays open with no message to the user.
							AppLog.logDebug(logTag, "check_in punch error: " + e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * 根據螢幕及資訊點圖片大小，動態縮放圖示
	 *
	 * @param bitmap 要被縮放的圖片
	 */
	private Bitmap scaleIcon(Bitmap bitmap) {
		// Width is 10% of the screen width in pixels and height is 1.25 times that, both
		// truncated; on a 1080 px screen the icon is 108 by 135.
		int w = (int) (GlobalApplication.screenWidthPx * SCALE_ICON_RATE);
		double ratio = w * SCALE_ICON_ASPECT_RATIO;
		return Bitmap.createScaledBitmap(bitmap, w, (int) ratio, false);
	}

	/**
	 * Does nothing until both the map and a fix exist; updateLocation calls it after every fix.
	 */
	private void updateMarker() {
		if (map != null && currentLocation != null){
			LatLng position = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

			// 補一個確認 只能有一個
			if (selectedMarker != null)
				selectedMarker.remove();


			selectedMarker = map.addMarker (
					new MarkerOptions().flat(true).icon(BitmapDescriptorFactory.fromResource(CURRENT_POSITION_IMAGE_RES_ID))
					.anchor(MARKER_ANCHOR_FRACTION_U, MARKER_ANCHOR_FRACTION_V).position(position)
			);

			// Sets the same position the options already carry.
			selectedMarker.setPosition(position);
		}
	}

	/**
	 * 依條件篩選資訊點並加入地圖
	 *
	 * @param nameKeyword 店名須包含的關鍵字
	 * @param addressKeyword 地址須包含的關鍵字
	 * @return 符合條件的資訊點列表
	 */
	private List<Store> filterStores (final String nameKeyword, final String addressKeyword) {
		// variables
		List<Store> markers = new ArrayList<>();
		// 開始新增資訊點到地圖
		this.clusterManager.clearItems();

		// Rebuilds the cluster items from scratch. A store stays only if it carries every selected
		// tag and its name and address contain the keywords; an empty keyword matches everything.
		for (int i = 0; i < GlobalApplication.itemList.size(); i++) {
			// for each store
			Store store = GlobalApplication.itemList.get(i);

			// 分類
			boolean categoryInList = true;

			if (selectedTags.size() > 0)
				categoryInList = matchesTags(store);

			// 關鍵字
			boolean keywordInName1 = true;

			if (nameKeyword.length() != 0)
				keywordInName1 = store.storeName.contains(nameKeyword);

			// 地址關鍵字
			boolean keywordInAddress = true;

			if (addressKeyword.length() != 0)
				keywordInAddress = store.address.contains(addressKeyword);

			// 檢查如果有符合條件，新增至資訊點列表，此列表用來當作後續加到地圖 cluster manager上的資料來源
			if (categoryInList && keywordInName1 && keywordInAddress) {
				// 更新data裡存的與目前手機位置距離
				store.updateDistance(currentLocation);
				// Distance is refreshed for each kept store with the current fix, which is null
				// before the first location arrives.
				markers.add(store);
				this.clusterManager.addItem(store);
			}
		}

		// 結束新增資訊點到地圖
		clusterManager.cluster();

		return markers;
	}

	private boolean matchesTags(Store store){
		if (selectedTags.size() == 0)
			return true;

		// Counts selected tags found at least once in the store's list. Selected [A, B] against
		// store [B, C, A] gives 2, which equals the size, so it matches.
		int matched = 0;

		for (String tag1: selectedTags){
			for (String tag2: store.serviceItems){
				if (tag1.equals(tag2)){
					matched = matched + 1;

					break;
				}
			}
		}

		return matched == selectedTags.size();
	}

	/**
	 * 取得要使用的Map Type
	 */
	public String getMapType () {
		// A missing, null or empty map_type argument falls back to the subclass default.
		if (getArguments() != null && getArguments().containsKey(POST_PARAM)) {
			String mapType = getArguments().getString(POST_PARAM);

			if (mapType != null && !mapType.isEmpty()) return mapType;
		}

		return getDefaultMapType();
	}

	/**
	 * Returns the map type used when the fragment arguments do not supply one.
	 */
	protected abstract String getDefaultMapType();

	// hide info panel
	private void hideInfoPanel() {
		// isShown also checks ancestors, so a panel inside a hidden parent is left with its own
		// visibility unchanged.
		if (infoPanel.isShown())
			infoPanel.setVisibility(View.GONE);
	}

	/**
	 * 重置列表
	 */
	private void resetStoreList() {
		// Filtering first makes stores visible before the location request moves the camera to the
		// phone.
		filterStores("", "");  // 先顯示全部
		progressBar.setVisibility(View.GONE);
		loadLocation(true);
	}
}
