/*
 * Shows the user's favorite stores as a list that can be put into an edit mode for removing rows.
 * Favorite ids are read from SessionManager and matched against GlobalApplication.itemList into
 * favoriteItems, which the adapter reads by position. The first time, the ids are copied from the
 * store content provider (rows with _favorite = 1) into SessionManager and a converted flag is
 * set. After that the saved list is the only source. Removing a row rewrites the saved ids from
 * the rows left and signals StoreMapFragment's handler. The host activity must implement both
 * FavoriteListener and TitledFragment.
 */
package app.account.delete;

import app.core2.AppLog;
import app.core2.Store;
import app.core2.TitledFragment;
import veldedex.seven.utils.AnimationManager;
import app.card.ui.StoreMapFragment;
import app.database.SevenContract;
import app.store.SessionManager;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import veldedex.seven.R;
import veldedex.seven.service.DataUpdateWorker;
import veldedex.seven.utils.GlobalApplication;

import java.util.ArrayList;

public class FavoriteStoreFragment extends Fragment {

    private String logTag = FavoriteStoreFragment.class.getSimpleName();
    private TitledFragment contextListener;
    private Button addButton;
    private FavoriteListener listener;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private FavoriteAdapter adapter;
    /**
     * Shared with FavoriteAdapter, which reads it by position; refilled only by
     * loadCachedFavorites and shrunk by the remove button.
     */
    private ArrayList<Store> favoriteItems = new ArrayList<>();
    /**
     * Guards the edit toggle while its AnimatorSet runs. It is set when the toggle starts and
     * cleared only when the slide-back animator ends or is cancelled. This is separate from the
     * adapter's own flag, which marks edit mode.
     */
    public boolean animating;
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    /**
     * Both casts throw ClassCastException if the host doesn't implement FavoriteListener and
     * TitledFragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (FavoriteListener) context;
        contextListener = (TitledFragment) context;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite_store, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.text_favorite_empty);
        addButton = view.findViewById(R.id.btn_add_favorite);
        recyclerView = view.findViewById(R.id.favorite_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is attached before any load, so loadCachedFavorites can always call
        // notifyDataSetChanged on it.
        adapter = new FavoriteAdapter();
        recyclerView.setAdapter(adapter);
        // loadCachedFavorites matches ids against GlobalApplication.itemList. With that list
        // empty, every id would be skipped and the empty state shown, so the stores are refreshed
        // first and the load runs in the completion callback.
        if (GlobalApplication.isItemListEmpty()) {
            DataUpdateWorker.refreshStoreMapAsync(new DataUpdateWorker.UpdateListener() {
                @Override
                public void onComplete() {
                    loadFavorites();
                }
            });

        } else {
            loadFavorites();
        }
    }

    /**
     * Only shown once updateEmptyState has called setHasOptionsMenu(true), which happens when the
     * list has rows.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_favorite, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_favorite:
                // A tap on an empty list or during a running toggle is still consumed (true is
                // returned) but does nothing.
                if (adapter.getItemCount() > 0 && !animating) {
                    animating = true;
                    // The pixel offset the list slides out to before sliding back to 0.
                    float isShown = GlobalApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.rclview_translation);
                    AnimatorSet animatorSet = new AnimatorSet();
                    Animator movingOut = ObjectAnimator.ofFloat(recyclerView, View.TRANSLATION_X, 0, isShown);
                    movingOut.setInterpolator(new AnticipateInterpolator());
                    movingOut.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Edit mode flips at the midpoint, while the list is pushed aside, so
                            // rows rebind with or without remove buttons out of view.
                            adapter.setAnimating(!adapter.isAnimating());
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    // Starts at the same offset movingOut ends at, so the list returns to its
                    // resting place with an overshoot.
                    Animator movingIn = ObjectAnimator.ofFloat(recyclerView, View.TRANSLATION_X, isShown, 0);
                    movingIn.setInterpolator(new OvershootInterpolator());
                    movingIn.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            animating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    // Played in sequence so the edit-mode flip in movingOut's end callback happens
                    // before movingIn starts.
                    animatorSet.playSequentially(movingOut, movingIn);
                    animatorSet.start();
                }
                return true;
            // Any other item falls through to the superclass.
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With rows, it hides the empty text and add button and enables the edit menu. With none, it
     * shows both, pops the button in and removes the menu, so edit mode can't be entered on an
     * empty list.
     */
    private void updateEmptyState() {
        if (recyclerView.getAdapter().getItemCount() > 0) {
            AnimationManager.animateAdapterChange(recyclerView);
            emptyView.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            if (addButton.isShown()) {
                AnimationManager.animateGone(addButton);
            }
            setHasOptionsMenu(true);
        } else {
            // The add button hands control to the host through onAddFavorite.
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddFavorite();
                }
            });
            emptyView.setVisibility(View.VISIBLE);
            if (!addButton.isShown()) {
                addButton.setVisibility(View.VISIBLE);
            }
            AnimationManager.animatePop(addButton);
            setHasOptionsMenu(false);
        }
    }

    /**
     * The saved id list is the source once converted. Otherwise a one-time migration reads
     * favorites from the content provider, saves them and then takes the same cached path.
     */
    private void loadFavorites() {
        if (SessionManager.isConvertedToFavo2022()) {
            loadCachedFavorites();
        } else {
            loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
                @NonNull
                @Override
                public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
                    // Selects only rows whose _favorite column is 1.
                    String selection = "_favorite =?";
                    String[] selectionArgs = {"1"};
                    return new CursorLoader(getContext(), SevenContract.StoreTable.getContentUri(), projection, selection, selectionArgs, null);
                }

                @Override
                public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
                    ArrayList<String> favorites = new ArrayList<>();
                    if (data.getCount() > 0) {
                        while (data.moveToNext()) {
                            // Index 0 is _id and index 1 is _name, by the order of the projection
                            // array; only the id is kept.
                            String id = data.getString(0);
                            String name = data.getString(1);
                            AppLog.logDebug(logTag, id);
                            AppLog.logDebug(logTag, name);
                            favorites.add(id);
                        }
                    }
                    // Ids are saved before the converted flag is set, so any later call that sees
                    // the flag finds the saved list. The display then goes through
                    // loadCachedFavorites like a normal load.
                    SessionManager.saveFavorites(favorites);
                    SessionManager.setConvertedToFavo2022(true);
                    loadCachedFavorites();
                    // The loader is torn down after its one result, so later changes to the store
                    // table don't rerun the migration.
                    loader.reset();
                    getLoaderManager().destroyLoader(loader.getId());
                }

                @Override
                public void onLoaderReset(@NonNull Loader<Cursor> loader) {

                }
            };
            // Loader id 1; initLoader reuses an existing loader with this id instead of making a
            // new one.
            getLoaderManager().initLoader(1, null, loaderCallbacks);
        }

    }

    /**
     * Output order follows the saved id list. Ids with no store in itemList are skipped, and a
     * duplicated id yields a duplicated row. favoriteItems is cleared before the rows are
     * added.
     */
    private void loadCachedFavorites() {
        favoriteItems.clear();
        ArrayList<String> favorites = SessionManager.getFavorites();
        for (int i = 0; i < favorites.size(); i++) {
            String id = favorites.get(i);
            // A linear scan of all stores for each id. Example: saved ["A","B"] with only B in
            // itemList yields a single row for B.
            for (int j = 0; j < GlobalApplication.itemList.size(); j++) {
                Store store = GlobalApplication.itemList.get(j);
                if (store.storeId.equals(id)) {
                    favoriteItems.add(store);
                    break;
                }
            }
        }
        // The adapter is notified before updateEmptyState, which reads the adapter's count.
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    public interface FavoriteListener {

        void onAddFavorite();
    }

    /**
     * Binds favoriteItems directly. Its animating flag means edit mode: remove buttons shown and
     * favorite icons hidden.
     */
    private class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder> {

        /**
         * Sends in-app broadcasts when a row is tapped.
         */
        private LocalBroadcastManager imageLoader = LocalBroadcastManager.getInstance(GlobalApplication.getAppContext());
        private boolean animating;

        public FavoriteAdapter() {
        }

        @Override
        public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.view_item_favorite, parent, false);
            return new FavoriteViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FavoriteViewHolder holder, int position) {
            // Both branches set the views because recycled holders keep whatever state the
            // previous row left.
            if (animating) {
                if (!holder.removeButton.isShown()) {
                    holder.removeButton.setVisibility(View.VISIBLE);
                    holder.favoriteIcon.setVisibility(View.GONE);
                }
            } else {
                holder.removeButton.setVisibility(View.GONE);
                holder.favoriteIcon.setVisibility(View.VISIBLE);
            }
            Store item = favoriteItems.get(position);
            // Stored on the holder for the remove and row click handlers, which act on the store,
            // not the position.
            holder.storeId = item.storeId;
            holder.nameView.setText(item.storeName);
            holder.addressView.setText(item.address);
            // y is parsed as latitude and x as longitude. A non-numeric value leaves both fields
            // unchanged, which is 0 on a new holder.
            try {
                holder.latitude = Double.parseDouble(item.y);
                holder.longitude = Double.parseDouble(item.x);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return favoriteItems.size();
        }

        public void setAnimating(boolean b) {
            animating = b;
        }

        public boolean isAnimating() {
            return animating;
        }

        /**
         * A tap on the row sends a store broadcast and calls the host. The remove button deletes
         * this row's store from favorites.
         */
        class FavoriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView nameView;
            private TextView addressView;
            private View removeButton;
            private ImageView favoriteIcon;
            private String storeId;
            private double latitude = 0D;
            private double longitude = 0D;

            public FavoriteViewHolder(@NonNull View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                nameView = itemView.findViewById(R.id.text_favorite_name);
                addressView = itemView.findViewById(R.id.text_favorite_address);
                removeButton = itemView.findViewById(R.id.btn_favorite);
                favoriteIcon = itemView.findViewById(R.id.img_favorite);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Searches from the end and removes only one match. Example: ids A, B, A
                        // with A removed become A, B.
                        for (int i = favoriteItems.size()-1; i >= 0; i--) {
                            Store store = favoriteItems.get(i);
                            if (store.storeId.equals(storeId)) {
                                favoriteItems.remove(store);
                                break;
                            }
                        }
                        // The saved list is rebuilt from the rows left, so ids that had no
                        // matching store in itemList are dropped from the saved favorites as well.
                        ArrayList<String> favorites = new ArrayList<>();
                        for (Store store : favoriteItems) {
                            favorites.add(store.storeId);
                        }
                        SessionManager.saveFavorites(favorites);
                        FavoriteAdapter.this.notifyDataSetChanged();
                        updateEmptyState();
                        // The handler is static and only signalled when set. Message 8605 goes to
                        // it after the removal.
                        if (StoreMapFragment.updateHandler != null) {
                            Message msg = new Message();
                            msg.what = 8605;
                            StoreMapFragment.updateHandler.sendMessage(msg);
                        }
                    }
                });
            }

            /**
             * Sends the store id in EXTRA_UID with EXTRA_ACTION 1 under ACTION_STORE_UPDATE. It
             * then sets the host title to the id and calls onAddFavorite; those two calls run even
             * when the context is null.
             */
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if (context != null) {
                    Intent updateIntent = new Intent("ACTION_STORE_UPDATE").setPackage(context.getPackageName());
                    updateIntent.putExtra("EXTRA_ACTION", 1)
                            .putExtra(Intent.EXTRA_UID, storeId);
                    imageLoader.sendBroadcast(updateIntent);
                }
                contextListener.setTitle(storeId);
                listener.onAddFavorite();
            }
        }
    }

    /**
     * Column order matters, because onLoadFinished reads indexes 0 (_id) and 1 (_name).
     */
    private static final String[] projection = new String[]{
            "_id",
            "_name",
            "_address",
            "_dial_code",
            "_telephone",
            "_latitude",
            "_longitude",
    };
}
