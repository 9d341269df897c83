/*
 * Shows the stored cards in a RecyclerView, filled by a CursorLoader over the ecash table and
 * refreshed with balances from a batch query over stored device records. onCreate builds the
 * adapter and the query object, onViewCreated binds the views, onActivityCreated starts the loader
 * once, onResume re-queries balances and fetches notices, and onStop releases the query. Loader
 * rows and balance callbacks both flow into the adapter, which merges entries by card number and
 * reports changes back so the empty view and options menu follow the item count. The edit action
 * slides the list out, toggles delete buttons and slides it back, and the scan button checks the
 * camera permission before opening a barcode scanner.
 */
package app.account.delete;

import app.core2.CardBalanceQuery;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;

import api.ApiClient;
import api.DeviceRecord;
import model.BalanceUpdate;
import veldedex.seven.utils.AnimationManager;
import app.database.SevenContract;
import app.store.StoreRepository;
import app.notice.NoticeManager;
import veldedex.seven.R;
import veldedex.seven.activity.BarcodeScannerActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;

import java.util.ArrayList;
import java.util.List;

public class CardListFragment extends Fragment {

    /**
     * onLoadFinished reads these columns by index 0 to 3, so their order here must match those
     * reads.
     */
    private static final String[] COLUMNS = {"_id", "_type", "_card_number", "_balance"};
    private static final String ARGS_ENABLE_SCAN = "EXTRA_ENABLE_SCAN";
    private String tag = CardListFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private CardAdapter adapter;
    private CardSelectListener listener;

    private TextView emptyView;
    /**
     * Blocks a second edit animation while one runs; set when the edit action starts and cleared
     * when the slide-in ends or is cancelled.
     */
    private boolean animating;
    /**
     * Keeps initLoader from running more than once for this instance.
     */
    private boolean loaderStarted;
    // stored balances are not shown on the first load
    private boolean hideBalance = true;
    private View loadingView;
    private Button scanBtn;

    private ApiClient cardSource;
    private CardBalanceQuery nearbyScanner;
    /**
     * Forwards each balance from the batch query to the adapter, which matches it to a row by card
     * number and refreshes the list; the end of the batch needs no work.
     */
    private CardBalanceQuery.BatchCallback fetchCardsCallback = new CardBalanceQuery.BatchCallback() {
        @Override
        public void onBalanceUpdated(String note, int balance) {
            BalanceUpdate update = new BalanceUpdate(note, balance);
            adapter.updateCardBalance("", update);
        }

        @Override
        public void onFinished() {
        }
    };
    /**
     * Shared by every instance. It starts true so the first load animates; a row click clears it,
     * so the next load after returning skips the animation and sets it true again, and loads after
     * that animate.
     */
    private static boolean firstLoadDone = true;

    /**
     * The host activity must implement this, because onAttach casts the context to it and a host
     * that does not implement it fails with a ClassCastException.
     */
    public interface CardSelectListener {

        void onCardSelected(Bundle cardBundle, String title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.card_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Acts only when there are rows to edit and no animation is running; every other item, or
        // a blocked edit, falls through to the default handling.
        if (id == R.id.action_edit && adapter.getItemCount() > 0 && !animating) {
            animating = true;

            // The screen-width dimension is the distance the list slides right before coming back.
            float screenWidth = GlobalApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.screen_width);
            AnimatorSet animatorSet = new AnimatorSet();

            ObjectAnimator outAnimator = ObjectAnimator.ofFloat(recyclerView, View.TRANSLATION_X, 0, screenWidth);
            outAnimator.setInterpolator(new AnticipateInterpolator());
            outAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The edit mode flips while the list is off to the side, so the delete buttons
                    // appear or vanish out of view before the list slides back.
                    adapter.setEditing(!adapter.isEditing());
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            ObjectAnimator inAnimator = ObjectAnimator.ofFloat(recyclerView, View.TRANSLATION_X, screenWidth, 0);
            inAnimator.setInterpolator(new OvershootInterpolator());
            inAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the flag here lets the edit action run again once the list is back
                    // in place.
                    animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled slide-in must also clear the flag, or the edit action would stay
                    // blocked.
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Out first, then in; the editing toggle happens between the two.
            animatorSet.playSequentially(outAnimator, inAnimator);
            animatorSet.start();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_card_list, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 is the one checkCameraPermission uses, and only a single camera
        // permission result is handled.
        if (requestCode == 0 && permissions.length == 1
                && grantResults.length == 1
                && Manifest.permission.CAMERA.equals(permissions[0])) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchScanner();
            } else {
                // On denial a message is shown with request code 8001; onActivityResult opens this
                // app's settings page when that message returns RESULT_OK.
                AppUtils.showMessage(getActivity(), getString(R.string.perm_camera_request), 8001);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so balances are queried again each time the screen comes back.
        loadNearbyDevices();
        NoticeManager noticeManager = new NoticeManager();
        // The callback keeps a reference to this fragment and checks that it is still added before
        // showing any dialog.
        noticeManager.fetchNotices(getActivity(), new EcashAlertCallback(this));
    }

    private void loadNearbyDevices() {
        DeviceRecord[] deviceRecords = StoreRepository.getCards();
        // With no stored records, null or empty, there is nothing to query and no query object is
        // created.
        if (deviceRecords == null || deviceRecords.length <= 0) {
            return;
        }
        // onCreate normally creates the query already; this recreates it if it is missing.
        if (nearbyScanner == null) {
            nearbyScanner = new CardBalanceQuery(getContext());
        }
        nearbyScanner.queryBatches(deviceRecords, fetchCardsCallback);
    }

    @Override
    public void onStop() {
        if (nearbyScanner != null) {
            // Pairs with loadNearbyDevices in onResume, which queries the same instance again on
            // the next resume.
            nearbyScanner.release();
        }

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scanBtn = (Button) view.findViewById(R.id.btn_scan);
        // The button shows only when newInstance was called with true; missing arguments count as
        // false.
        boolean enableScan = getArguments() != null && getArguments().getBoolean(ARGS_ENABLE_SCAN, false);

        // The null check lets layouts without a scan button work.
        if (scanBtn != null) {
            if (enableScan) {
                scanBtn.setVisibility(View.VISIBLE);
                scanBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkCameraPermission();
                    }
                });
            } else {
                scanBtn.setVisibility(View.GONE);
            }
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.card_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // onCreate runs before onViewCreated, so the adapter already exists here.
        recyclerView.setAdapter(adapter);

        emptyView = (TextView) view.findViewById(R.id.txt_empty);

        loadingView = view.findViewById(R.id.loading_view);
    }

    private void checkCameraPermission() {
        // When the permission is missing, it is requested with code 0 and the scan starts later
        // from onRequestPermissionsResult; otherwise the scanner opens at once.
        if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            return;
        }

        launchScanner();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the loader only once, and only while a context is available.
        if (!loaderStarted && getContext() != null) {
            initLoader();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8001 matches the request code given to the denial message in onRequestPermissionsResult.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 8001) {
            //open setting
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI makes the settings screen open on this app's details page.
            i.setData(Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(i);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so the listener is already set when the adapter receives
        // it.
        listener = (CardSelectListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The change listener calls refreshEmptyState after a row is deleted, so the empty view
        // and menu follow the new count.
        adapter = new CardAdapter(getContext(), listener, new CardAdapter.ItemChangeListener() {
            @Override
            public void onDataChanged() {
                refreshEmptyState();
            }
        });
        cardSource = new ApiClient("01");
        nearbyScanner = new CardBalanceQuery(getContext());
    }

    /**
     * Shows the options menu only when there are rows; the empty view is animated in or out only
     * when its shown state actually changes. emptyView must already be bound by onViewCreated.
     */
    private void refreshEmptyState() {
        if (adapter != null && adapter.getItemCount() > 0) {
            if (emptyView.isShown()) {
                AnimationManager.animateGone(emptyView);
            }

            setHasOptionsMenu(true);
            return;
        }

        if (!emptyView.isShown()) {
            emptyView.setVisibility(View.VISIBLE);
            AnimationManager.animatePop(emptyView);
        }

        setHasOptionsMenu(false);
    }

    private void initLoader() {
        // Loader id 0 with no arguments; initLoader reuses an existing loader with this id instead
        // of creating a new one.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                CursorLoader loader = new CursorLoader(
                        getContext(),   // Parent activity context
                        SevenContract.EcashTable.getContentUri(),        // Table to query
                        getProjection(),  // Projection to return
                        null,            // No selection clause
                        null,            // No selection arguments
                        null             // Default sort order
                );
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                loadingView.setVisibility(View.GONE);

                // An empty result turns edit mode off so no delete buttons remain; rows already in
                // the adapter are not removed here.
                if (cursor.getCount() > 0) {
                    if (isFirstLoadDone()) {
                        AnimationManager.animateAdapterChange(recyclerView);
                    } else {
                        setFirstLoadDone(true);
                    }
                    // The cursor starts before the first row, so moveToNext visits every row, and
                    // each row is merged into the adapter by card number.
                    while (cursor.moveToNext()) {
                        CardItem item = new CardItem();
                        item.setId(cursor.getLong(0));
                        item.setType(cursor.getString(1));
                        item.setCardNumber(cursor.getString(2));
                        // On the first load the balance is set to "-1", which the adapter shows as
                        // an undetected balance.
                        if (isHideBalance()) {
                            item.setBalance("-1");
                        } else {
                            item.setBalance(cursor.getString(3));
                        }
                        adapter.addOrUpdate(item);
                    }
                } else {
                    adapter.setEditing(false);
                }
                refreshEmptyState();
                // After the first load, later loads show the stored balances from column 3.
                setHideBalance(false);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
        loaderStarted = true;
    }

    /**
     * Builds the fragment with the scan flag in its arguments so onViewCreated can read it after
     * recreation.
     */
    public static CardListFragment newInstance(boolean enableScan) {
        CardListFragment fragment = new CardListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_ENABLE_SCAN, enableScan);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One row of the list; the note is stored by balance updates but has no getter.
     */
    private static class CardItem {

        private String type;
        private String cardNumber;
        private String note;
        private String balance;
        private long id;

        public String getBalance() {
            return balance;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public long getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public void setBalance(String balance) {
            this.balance = balance;
        }

        public void setCardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    private void launchScanner() {
        // Without a network the scanner is not opened and a message screen with flag 101 is shown
        // instead.
        if (AppUtils.isNetworkConnected()) {

            IntentIntegrator builder = IntentIntegrator.forSupportFragment(this);

            builder.setCaptureActivity(BarcodeScannerActivity.class);
            // Limits scanning to one-dimensional barcode formats.
            builder.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
            builder.initiateScan();

        } else {

            MessageLightboxActivity.startWithFlag(this.getActivity(), 101);
        }
    }

    /**
     * Holds the rows in insertion order, merges by card number and rebinds every row on each
     * change.
     */
    private static class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

        private Context context;
        private List<CardItem> items;
        private boolean editing;
        private CardSelectListener listener;
        private ItemChangeListener changeListener;

        public CardAdapter(Context context, CardSelectListener listener, ItemChangeListener changeListener) {
            this.context = context;
            this.listener = listener;
            this.changeListener = changeListener;
            items = new ArrayList<>();
            editing = false;
        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, int position) {

            // Reads the item by the holder's adapter position rather than the position parameter.
            final CardItem item = items.get(holder.getAdapterPosition());

            if (editing) {

                if (!holder.deleteButton.isShown()) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                }
                // rebound on every bind so the listener always refers to the current item
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read again at click time because earlier removals shift
                        // rows; NO_POSITION means the row is no longer bound, so nothing is
                        // deleted.
                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Deletes from the store by id first, then drops the row, then tells the
                        // fragment so the empty view and menu update.
                        StoreRepository.deleteById(item.getId());
                        removeAt(position);
                        changeListener.onDataChanged();
                    }
                });
            } else {
                holder.deleteButton.setVisibility(View.GONE);
            }
            // Keeps the bound card's id on the holder.
            holder.cardId = item.getId();

            // A null type shows "..." as the title.
            holder.titleView.setText(item.getType() != null ? item.getType() : "...");

            holder.subtitleView.setText(item.getCardNumber());

            String balance = item.getBalance();
            // An empty or null balance, or "-1", shows the placeholder text in the labeling color
            // with the hint hidden; for example the first load's "-1" appears as the placeholder,
            // while "500" shows in the accent color with the hint visible.
            if (TextUtils.isEmpty(balance) || balance.equals("-1")) {
                holder.balanceView.setText(R.string.card_no_detect_balance);
                holder.balanceView.setTextColor(ContextCompat.getColor(context, R.color.default_text_color_labeling));
                holder.hintView.setVisibility(View.GONE);
            } else {
                holder.balanceView.setText(balance);
                holder.balanceView.setTextColor(ContextCompat.getColor(context, R.color.accent_d));
                holder.hintView.setVisibility(View.VISIBLE);
            }

            holder.rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clears the shared flag so the list does not animate on the first load after
                    // coming back from the selected card.
                    firstLoadDone = false;
                    Bundle bundle = new Bundle();
                    // The selected card is passed to the listener by its database id under
                    // "ARGS_ID".
                    bundle.putLong("ARGS_ID", item.getId());
                    listener.onCardSelected(bundle, context.getString(R.string.ecash_records));
                }
            });
        }

        public boolean isEditing() {
            return editing;
        }

        public void setEditing(boolean editing) {
            this.editing = editing;

            // Every row is rebound so each one shows or hides its delete button.
            notifyDataSetChanged();
        }

        private void removeAt(int position) {
            items.remove(position);

            notifyDataSetChanged();
        }

        /**
         * Searches by card number and updates only the first match; with no match the list is
         * still refreshed unchanged.
         */
        public void updateCardBalance(String note, BalanceUpdate update) {

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getCardNumber().equals(update.getCardNo())) {

                    items.get(i).setBalance(String.valueOf(update.getBalance()));
                    items.get(i).setNote(note);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Merges by card number: a match keeps its type and takes the new id and balance, and no
         * match is appended. For example, card "123" loaded with "-1" and later with "500" stays
         * one row showing "500".
         */
        public void addOrUpdate(CardItem item) {

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getCardNumber().equals(item.getCardNumber())) {

                    items.get(i).setId(item.getId());
                    items.get(i).setBalance(item.getBalance());
                    notifyDataSetChanged();
                    return;
                }

            }

            items.add(item);
            notifyDataSetChanged();
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.cardview_name_row, parent, false);
            return new CardViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the row's views once per inflated layout; cardId is set again on each bind.
         */
        public static class CardViewHolder extends RecyclerView.ViewHolder {

            private View deleteButton;
            private TextView titleView;
            private TextView subtitleView;
            private TextView balanceView;
            private TextView hintView;
            private long cardId;
            private View rowView;

            public CardViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.name_row_title);
                subtitleView = (TextView) itemView.findViewById(R.id.name_row_subtitle);
                balanceView = (TextView) itemView.findViewById(R.id.txt_balance);
                hintView = (TextView) itemView.findViewById(R.id.txt_balance_help);
                deleteButton = itemView.findViewById(R.id.btn_delete);
                rowView = itemView.findViewById(R.id.row);
            }
        }

        public interface ItemChangeListener {

            void onDataChanged();
        }
    }

    public static String[] getProjection() {
        return COLUMNS;
    }

    public static boolean isFirstLoadDone() {
        return firstLoadDone;
    }

    public static void setFirstLoadDone(boolean firstLoadDone) {
        CardListFragment.firstLoadDone = firstLoadDone;
    }

    public boolean isHideBalance() {
        return hideBalance;
    }

    public void setHideBalance(boolean hideBalance) {
        this.hideBalance = hideBalance;
    }
}
