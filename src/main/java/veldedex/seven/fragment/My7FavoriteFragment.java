/*
 * Lists the user's favourites in one RecyclerView that switches between two adapters: one for
 * preorders that have not expired and one for stores marked as favourite. A two-tab RadioGroup
 * chooses which adapter is shown. Two CursorLoaders feed the adapters: preorder rows are turned
 * into merged Preorder objects, while the store cursor is passed to its adapter as is. Each
 * finished load and each tab change runs checkAdapterData, which either animates the list or shows
 * an empty-state panel whose button asks the host activity to open a matching page. An edit menu
 * item slides the list sideways and toggles the delete buttons of the adapter on screen; the host
 * must implement both FragmentCallback and MainActivityHandler.
 */
package veldedex.seven.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.annotation.Nullable;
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
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.model.LatLng;

import veldedex.seven.R;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.DataController;
import veldedex.seven.model.Preorder;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.utils.MainActivityHandler;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.VolleySingleton;
import com.google.zxing.BarcodeFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class My7FavoriteFragment extends GAFragment {

    /**
     * Columns are read by position, so this order must match the _INDEX_PREORDER constants below
     * (0 to 5); adding or moving a column means renumbering them.
     */
    private static final String[] PROJECTION_PREORDER = new String[]{
            "_name",
            "_expire_date",
            "_delivery_type",
            "_barcode",
            "_is_wine",
            "_image_url"};
    private static final int _NAME_INDEX_PREORDER = 0;
    private static final int _EXPIRE_DATE_INDEX_PREORDER = 1;
    private static final int _DELIVERY_TYPE_INDEX_PREORDER = 2;
    private static final int _BARCODE_INDEX_PREORDER = 3;
    private static final int _IS_WINE_INDEX_PREORDER = 4;
    private static final int _IMAGE_URL_INDEX_PREORDER = 5;
    /**
     * Read by position as well; the order must match the _INDEX_STORE constants 0 to 6.
     */
    private static final String[] PROJECTION_STORE = new String[]{
            "_id",
            "_name",
            "_address",
            "_dial_code",
            "_telephone",
            "_latitude",
            "_longitude"
    };
    private static final int _ID_INDEX_STORE = 0;
    private static final int _NAME_INDEX_STORE = 1;
    private static final int _ADDRESS_INDEX_STORE = 2;
    private static final int _DIAL_CODE_INDEX_STORE = 3;
    private static final int _TELEPHONE_INDEX_STORE = 4;
    private static final int _LATITUDE_INDEX_STORE = 5;
    private static final int _LONGITUDE_INDEX_STORE = 6;
    /**
     * Loader IDs only need to differ within this fragment's LoaderManager; LOADER_ID_STORE is used
     * again by restartLoader after a store is removed.
     */
    private static final int LOADER_ID_PREORDER = 0;
    private static final int LOADER_ID_STORE = 1;
    /**
     * These are _delivery_type values; parsePreorderData treats every other value as the
     * other-store type.
     */
    private static final int DELIVERY_TYPE_STORE = 1;
    private static final int DELIVERY_TYPE_DELIVERY = 2;
    /**
     * Paired with the argument "1", this limits the store loader to rows whose _favorite column
     * equals 1.
     */
    private static final String SELECTION_CLAUSE = "_favorite =?";
    private static final String DATE_FORMAT = "yyyy/MM/dd";

    /**
     * Set while the edit slide animation runs, so further edit taps are ignored until the second
     * animator ends or is cancelled.
     */
    public boolean busy;
    private String noPreorderTitle;
    private String noStoreTitle;
    private String noPreorderButton;
    private String noStoreButton;
    private View noData;
    private TextView noDataTitle;
    private Button noDataButton;
    private RecyclerView recyclerView;
    private RadioGroup radioGroup;
    private PreorderAdapter preorderAdapter;
    private StoreAdapter storeAdapter;
    private MainActivityHandler mainActivityHandler;
    private FragmentCallback fragmentCallback;
    private LoaderManager.LoaderCallbacks<Cursor> storeLoaderCallback;
    private String title;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException at attach time if the host activity does not
        // implement both interfaces.
        fragmentCallback = (FragmentCallback) context;
        mainActivityHandler = (MainActivityHandler) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called and the edit item never appears.
        setHasOptionsMenu(true);
        noPreorderTitle = getString(R.string.fragment_my7_favorite_no_preorder);
        noStoreTitle = getString(R.string.fragment_my7_favorite_no_store);
        noPreorderButton = getString(R.string.fragment_my7_favorite_no_preorder_button);
        noStoreButton = getString(R.string.fragment_my7_favorite_no_store_button);
        title = getString(R.string.toolbar_title_favorite);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my7_favorite, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        noData = view.findViewById(R.id.fragment_my7_favorites_no_data);
        noDataTitle = (TextView) noData.findViewById(R.id.fragment_my7_favorites_no_data_title);
        noDataButton = (Button) noData.findViewById(R.id.fragment_my7_favorites_no_data_button);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_my7_favorite);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Both adapters are created once and kept; a tab change only swaps which one is attached,
        // so each keeps its data and delete-button state between switches.
        preorderAdapter = new PreorderAdapter();
        storeAdapter = new StoreAdapter();
        radioGroup = (RadioGroup) view.findViewById(R.id.fragment_my7_favorites_radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.fragment_my7_favorite_tab_preorder:
                        // Opening a tab always starts with delete buttons hidden; no notify is
                        // needed because setAdapter rebinds every visible row.
                        if (preorderAdapter.isShowDeleteButton()) preorderAdapter.setShowDeleteButton(false);
                        recyclerView.setAdapter(preorderAdapter);
                        break;
                    case R.id.fragment_my7_favorite_tab_store:
                        if (storeAdapter.isShowDeleteButton()) storeAdapter.setShowDeleteButton(false);
                        recyclerView.setAdapter(storeAdapter);
                        break;
                }
                // Runs after setAdapter so that checkAdapterData inspects the adapter that was
                // just attached.
                checkAdapterData();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The preorder query has no selection, so every row is returned; expired rows are dropped
        // later in parsePreorderData.
        LoaderManager.getInstance(this).initLoader(LOADER_ID_PREORDER, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getContext(), DatabaseContract.PreorderTable.buildUri(), PROJECTION_PREORDER,
                        null, null, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                preorderAdapter.swapData(parsePreorderData(data));
                // The first load to finish checks the preorder tab, and that fires the RadioGroup
                // listener, which attaches the adapter and runs checkAdapterData; later loads only
                // re-check the empty state.
                if (radioGroup.getCheckedRadioButtonId() == View.NO_ID)
                    radioGroup.check(R.id.fragment_my7_favorite_tab_preorder);
                else
                    checkAdapterData();
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });

        // Kept in a field so that the store delete button can restart the store loader with these
        // same callbacks.
        storeLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getContext(), DatabaseContract.StoreTable.buildUri(), PROJECTION_STORE,
                        SELECTION_CLAUSE, new String[]{"1"}, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // The adapter reads this cursor directly on every bind, with no copy into objects.
                storeAdapter.swapData(data);
                if (radioGroup.getCheckedRadioButtonId() == View.NO_ID)
                    radioGroup.check(R.id.fragment_my7_favorite_tab_preorder);
                else
                    checkAdapterData();
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // Dropping the cursor makes getItemCount return 0.
                storeAdapter.clearData();
            }
        };
        LoaderManager.getInstance(this).initLoader(LOADER_ID_STORE, null, storeLoaderCallback);
    }

    /**
     * Steps through the cursor from position 0 until moveToPosition returns false, so an empty
     * cursor gives an empty list. Every row's single _barcode value is stored under the delivery
     * type given by _delivery_type. A row that equals an earlier Preorder is passed to
     * addOrUpdate, which merges it into that item, so one list item can carry barcodes for more
     * than one delivery type.
     */
    private PreorderArrayList parsePreorderData(Cursor data) {
        PreorderArrayList preorders = new PreorderArrayList();
        // The loop starts at 0 whatever position the cursor was left at.
        for (int i = 0; data.moveToPosition(i); i++) {
            Preorder preorder = new Preorder(data.getLong(_EXPIRE_DATE_INDEX_PREORDER), data.getString(_NAME_INDEX_PREORDER),
                    data.getString(_IMAGE_URL_INDEX_PREORDER), data.getInt(_IS_WINE_INDEX_PREORDER) == 1);
            String barcode = data.getString(_BARCODE_INDEX_PREORDER);
            // For example, a _delivery_type of 2 sets the delivery flag and barcode, while 0 or 3
            // falls to the other-store branch.
            switch (data.getInt(_DELIVERY_TYPE_INDEX_PREORDER)) {
                case DELIVERY_TYPE_STORE:
                    preorder.setTypeStore(true);
                    preorder.setBarcodeStore(barcode);
                    break;
                case DELIVERY_TYPE_DELIVERY:
                    preorder.setTypeDelivery(true);
                    preorder.setBarcodeDelivery(barcode);
                    break;
                default:
                    preorder.setTypeOtherStore(true);
                    preorder.setBarcodeOtherStore(barcode);
                    break;
            }
            // Expired preorders are not listed
            if (preorder.getDate() > System.currentTimeMillis()) preorders.addOrUpdate(preorder);
        }
        return preorders;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true, so the edit items count as handled even when the guard below starts no
        // animation.
        boolean used = true;
        switch (item.getItemId()) {
            case R.id.menu_edit:
            case R.id.menu_edit_text:
                // The edit action runs if either adapter has items, not only the one on screen,
                // and never while a previous animation is still running.
                if ((preorderAdapter.getItemCount() > 0 || storeAdapter.getItemCount() > 0) && !busy) {
                    busy = true;
                    // The delete button size in pixels is how far the list slides right before it
                    // comes back.
                    float x = GlobalApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.fragment_my7_delete_button_size);
                    AnimatorSet animatorSet = new AnimatorSet();
                    // AnticipateInterpolator first pulls the list slightly left of 0, then moves
                    // it out to x.
                    Animator startAnimator = ObjectAnimator.ofFloat(recyclerView, View.TRANSLATION_X, 0, x);
                    startAnimator.setInterpolator(new AnticipateInterpolator());
                    startAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The delete state flips at the far end of the outward slide, and
                            // notifyDataSetChanged rebinds the rows so onBindViewHolder shows or
                            // hides the delete views before endAnimator brings the list back.
                            if (recyclerView.getAdapter() instanceof PreorderAdapter)
                                preorderAdapter.setShowDeleteButton(!preorderAdapter.isShowDeleteButton());
                            else
                                storeAdapter.setShowDeleteButton(!storeAdapter.isShowDeleteButton());
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    Animator endAnimator = ObjectAnimator.ofFloat(recyclerView, View.TRANSLATION_X, x, 0);
                    endAnimator.setInterpolator(new OvershootInterpolator());
                    endAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // busy is cleared only by the return animator, so it stays true across
                            // the whole sequence.
                            busy = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            busy = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    // playSequentially starts endAnimator only after startAnimator has ended.
                    animatorSet.playSequentially(startAnimator, endAnimator);
                    animatorSet.start();
                }
                break;
            default:
                used = super.onOptionsItemSelected(item);
                break;
        }
        return used;
    }

    /**
     * Assumes an adapter is attached: it is called from the tab listener after setAdapter, or from
     * a loader callback only once a tab is checked. With items, it animates the list and hides the
     * panel if it is showing. With none, it fills the panel's text and button for the current
     * adapter type, then makes the panel visible and pops it in.
     */
    private void checkAdapterData() {
        if (recyclerView.getAdapter().getItemCount() > 0) {
            AnimationManager.animateAdapterChange(recyclerView);
            if (noData.isShown()) AnimationManager.animateGone(noData);
        } else {
            if (recyclerView.getAdapter() instanceof PreorderAdapter) {
                noDataTitle.setText(noPreorderTitle);
                noDataButton.setText(noPreorderButton);
                // The button's listener is replaced on each call, so it always points at the page
                // that matches the current tab.
                noDataButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragmentCallback.my7FavoriteFragmentPreorderPage(title);
                    }
                });
            } else {
                noDataTitle.setText(noStoreTitle);
                noDataButton.setText(noStoreButton);
                noDataButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragmentCallback.my7FavoriteFragmentStorePage();
                        // The store empty-state button also sends an analytics event built from
                        // resource strings, with value 0.
                        sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.ga_memevent_pincodeclick_event))
                                .setAction(getString(R.string.ga_buttonpress_action))
                                .setValue(0)
                                .build());
                    }
                });
            }
            // isShown also checks the view's ancestors, while setVisibility changes only this
            // view's own flag.
            if (!noData.isShown()) noData.setVisibility(View.VISIBLE);
            AnimationManager.animatePop(noData);
        }
    }

    private String parseDate(long startDate) {
        // Formats epoch milliseconds as yyyy/MM/dd in the device's default locale and time zone.
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        return dateFormat.format(new Date(startDate));
    }

    /**
     * The host activity implements this interface; the preorder page receives this fragment's
     * toolbar title.
     */
    public interface FragmentCallback {
        void my7FavoriteFragmentPreorderPage(String title);

        void my7FavoriteFragmentStorePage();
    }

    /**
     * indexOf depends on Preorder.equals to find a match. A match has the new object passed to the
     * existing item's update and returns true; otherwise the object is appended. Each add does a
     * linear search, so building the list grows quadratically with the number of rows.
     */
    private class PreorderArrayList extends ArrayList<Preorder> {
        public boolean addOrUpdate(Preorder object) {
            int index = indexOf(object);
            boolean used;
            if (index != -1) {
                get(index).update(object);
                used = true;
            } else used = super.add(object);
            return used;
        }
    }

    /**
     * Shows the list built by parsePreorderData. The constructor reads colours and barcode sizes
     * through getResources, so it needs the fragment attached; it is created in onViewCreated.
     */
    private class PreorderAdapter extends RecyclerView.Adapter<PreorderAdapter.ViewHolder> {
        private ArrayList<Preorder> preorders;
        private ImageLoader imageLoader;
        /**
         * Holds the item currently being bound and is overwritten on every onBindViewHolder call.
         */
        private Preorder preorder;
        private boolean showDeleteButton;
        private int black;
        private int transparent;
        private int barcodeWidth;
        private int barcodeHeight;

        public PreorderAdapter() {
            black = getResources().getColor(android.R.color.black);
            transparent = getResources().getColor(android.R.color.transparent);
            barcodeWidth = getResources().getDimensionPixelSize(R.dimen.barcode_width);
            barcodeHeight = getResources().getDimensionPixelSize(R.dimen.barcode_height);
            imageLoader = VolleySingleton.getInstance().getImageLoader();
        }

        /**
         * Replaces the whole list and rebinds every row; a null list counts as 0 items.
         */
        public void swapData(PreorderArrayList preorders) {
            this.preorders = preorders;
            notifyDataSetChanged();
        }

        public boolean isShowDeleteButton() {
            return showDeleteButton;
        }

        public void setShowDeleteButton(boolean flag) {
            showDeleteButton = flag;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_my7_favorites_preorder, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            preorder = preorders.get(position);
            // Each optional view is set both ways because a recycled holder keeps whatever
            // visibility the previous row left on it.
            if (showDeleteButton) {
                if (!viewHolder.delete.isShown()) viewHolder.delete.setVisibility(View.VISIBLE);
            } else
                viewHolder.delete.setVisibility(View.GONE);
            viewHolder.date.setText(parseDate(preorder.getDate()));
            viewHolder.title.setText(preorder.getName());
            if (preorder.isWine()) {
                if (!viewHolder.wineWarning.isShown())
                    viewHolder.wineWarning.setVisibility(View.VISIBLE);
            } else
                viewHolder.wineWarning.setVisibility(View.GONE);
            viewHolder.networkImageView.setImageUrl(preorder.getImageUrl(), imageLoader);
            // The store, other-store and delivery sections are checked separately, so a merged
            // preorder can show two or three barcodes at once.
            if (preorder.isTypeStore()) {
                if (!viewHolder.store.isShown()) viewHolder.store.setVisibility(View.VISIBLE);
                try {
                    // Barcodes are drawn as EAN-8. A failure while generating the bitmap is
                    // printed and clears the image, and the barcode text below is still set.
                    viewHolder.deliveryBarcodeStore.setImageBitmap(AppUtils.createQrBitmap(preorder.getBarcodeStore(), BarcodeFormat.EAN_8, transparent, black, barcodeWidth, barcodeHeight));
                } catch (Exception e) {
                    e.printStackTrace();
                    viewHolder.deliveryBarcodeStore.setImageBitmap(null);
                }
                viewHolder.barcodeTextStore.setText(preorder.getBarcodeStore());
            } else
                viewHolder.store.setVisibility(View.GONE);
            if (preorder.isTypeOtherStore()) {
                if (!viewHolder.otherStore.isShown()) viewHolder.otherStore.setVisibility(View.VISIBLE);
                try {
                    viewHolder.deliveryBarcodeOtherStore.setImageBitmap(AppUtils.createQrBitmap(preorder.getBarcodeOtherStore(), BarcodeFormat.EAN_8, transparent, black, barcodeWidth, barcodeHeight));
                } catch (Exception e) {
                    e.printStackTrace();
                    viewHolder.deliveryBarcodeOtherStore.setImageBitmap(null);
                }
                viewHolder.barcodeTextOtherStore.setText(preorder.getBarcodeOtherStore());
            } else
                viewHolder.otherStore.setVisibility(View.GONE);
            if (preorder.isTypeDelivery()) {
                if (!viewHolder.delivery.isShown()) viewHolder.delivery.setVisibility(View.VISIBLE);
                try {
                    viewHolder.deliveryBarcodeDelivery.setImageBitmap(AppUtils.createQrBitmap(preorder.getBarcodeDelivery(), BarcodeFormat.EAN_8, transparent, black, barcodeWidth, barcodeHeight));
                } catch (Exception e) {
                    e.printStackTrace();
                    viewHolder.deliveryBarcodeDelivery.setImageBitmap(null);
                }
                viewHolder.barcodeTextDelivery.setText(preorder.getBarcodeDelivery());
            } else
                viewHolder.delivery.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            // Gives 0 before the first load, when preorders is still null.
            return preorders != null ? preorders.size() : 0;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView date;
            private TextView title;
            private TextView wineWarning;
            private TextView barcodeTextStore;
            private TextView barcodeTextOtherStore;
            private TextView barcodeTextDelivery;
            private ImageView deliveryBarcodeStore;
            private ImageView deliveryBarcodeOtherStore;
            private ImageView deliveryBarcodeDelivery;
            private NetworkImageView networkImageView;
            private View store;
            private View otherStore;
            private View delivery;
            private View delete;

            public ViewHolder(View itemView) {
                super(itemView);
                store = itemView.findViewById(R.id.fragment_my7_preorder_store);
                otherStore = itemView.findViewById(R.id.fragment_my7_preorder_other_store);
                delivery = itemView.findViewById(R.id.fragment_my7_preorder_delivery);
                wineWarning = (TextView) itemView.findViewById(R.id.fragment_my7_preorder_wine_warning);
                date = (TextView) itemView.findViewById(R.id.fragment_my7_preorder_date);
                title = (TextView) itemView.findViewById(R.id.fragment_my7_preorder_title);
                barcodeTextStore = (TextView) itemView.findViewById(R.id.fragment_my7_preorder_delivery_barcode_text_store);
                barcodeTextOtherStore = (TextView) itemView.findViewById(R.id.fragment_my7_preorder_delivery_barcode_text_other_store);
                barcodeTextDelivery = (TextView) itemView.findViewById(R.id.fragment_my7_preorder_delivery_barcode_text_delivery);
                deliveryBarcodeStore = (ImageView) itemView.findViewById(R.id.fragment_my7_preorder_delivery_barcode_store);
                deliveryBarcodeOtherStore = (ImageView) itemView.findViewById(R.id.fragment_my7_preorder_delivery_barcode_other_store);
                deliveryBarcodeDelivery = (ImageView) itemView.findViewById(R.id.fragment_my7_preorder_delivery_barcode_delivery);
                networkImageView = (NetworkImageView) itemView.findViewById(R.id.fragment_my7_preorder_image);
                networkImageView.setDefaultImageResId(R.drawable.non_event);
                delete = itemView.findViewById(R.id.fragment_my7_preorder_delete);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finds the preorder by the name that was last bound into this row's title
                        // TextView.
                        DataController.deletePreorderByName(title.getText().toString());
                    }
                });
            }
        }
    }

    /**
     * Binds rows straight from the store cursor by adapter position. It shares the same
     * delete-toggle protocol as PreorderAdapter and also broadcasts store changes locally.
     */
    private class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.ViewHolder> {
        private Cursor cursor;
        private LocalBroadcastManager localBroadcastManager;
        private boolean showDeleteButton;

        public StoreAdapter() {
            localBroadcastManager = LocalBroadcastManager.getInstance(GlobalApplication.getAppContext());
        }

        public void swapData(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        public boolean isShowDeleteButton() {
            return showDeleteButton;
        }

        public void setShowDeleteButton(boolean flag) {
            showDeleteButton = flag;
        }

        public void clearData() {
            this.cursor = null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_my7_favorites_store, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // If the cursor cannot move to this position, the holder keeps whatever it showed
            // before.
            if (cursor.moveToPosition(position)) {
                if (showDeleteButton) {
                    if (!viewHolder.delete.isShown()) viewHolder.delete.setVisibility(View.VISIBLE);
                } else
                    viewHolder.delete.setVisibility(View.GONE);
                // The id and coordinates are kept on the holder so the click handlers can use them
                // without going back to the cursor.
                viewHolder.id = cursor.getString(_ID_INDEX_STORE);
                viewHolder.name.setText(cursor.getString(_NAME_INDEX_STORE));
                // For example, a dial code of "02" and a telephone of "1234" are shown as
                // "(02)1234".
                viewHolder.telephone
                        .setText(String.format("(%s)%s", cursor.getString(_DIAL_CODE_INDEX_STORE), cursor.getString(_TELEPHONE_INDEX_STORE)));
                viewHolder.address.setText(cursor.getString(_ADDRESS_INDEX_STORE));
                viewHolder.lat = cursor.getDouble(_LATITUDE_INDEX_STORE);
                viewHolder.lng = cursor.getDouble(_LONGITUDE_INDEX_STORE);
            }
        }

        @Override
        public int getItemCount() {
            return cursor != null ? cursor.getCount() : 0;
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView name;
            private TextView telephone;
            private TextView address;
            private View delete;
            private double lat;
            private double lng;
            private String id;

            public ViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                name = (TextView) itemView.findViewById(R.id.text_favorites_store_name);
                telephone = (TextView) itemView.findViewById(R.id.text_favorites_store_telephone);
                address = (TextView) itemView.findViewById(R.id.text_favorites_store_address);
                delete = itemView.findViewById(R.id.fragment_my7_preorder_delete);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Broadcasts ACTION_STORE_UPDATE with EXTRA_ACTION 0 and the store id,
                        // updates that store through DataController, then restarts the store
                        // loader. The new cursor reaches onLoadFinished, which swaps it into the
                        // adapter and re-checks the empty state.
                        localBroadcastManager.sendBroadcast(new Intent("ACTION_STORE_UPDATE")
                                .putExtra("EXTRA_ACTION", 0)
                                .putExtra(Intent.EXTRA_UID, id));
                        DataController.updateStore(id);
                        LoaderManager.getInstance(My7FavoriteFragment.this).restartLoader(LOADER_ID_STORE, null, storeLoaderCallback);
                    }
                });
            }

            @Override
            public void onClick(View v) {
                // A row tap broadcasts EXTRA_ACTION 1 with the store id, moves the map camera to
                // the store at zoom 19, records it as the favourite store on the host, and then
                // opens the store page.
                localBroadcastManager.sendBroadcast(new Intent("ACTION_STORE_UPDATE")
                        .putExtra("EXTRA_ACTION", 1)
                        .putExtra(Intent.EXTRA_UID, id));
                mainActivityHandler.setMapCamera(new LatLng(lat, lng), 19);
                mainActivityHandler.setFavoriteStore(id);
                fragmentCallback.my7FavoriteFragmentStorePage();
            }
        }
    }
}
