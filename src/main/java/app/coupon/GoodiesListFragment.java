/*
 * Queries the member's goodies through ApiClient on a background task and lists item titles in a
 * ListView, or shows the empty view or a message lightbox when there is nothing to list.
 * onActivityCreated either re-shows the cached GoodiesResult when returning from a detail screen
 * or starts a fresh query; both paths end in showGoodies. Tapping an item records its position,
 * builds a CouponListFragment carrying the item's event id and asks the host, through
 * GoodiesListener, to open it. When the no-message lightbox returns RESULT_OK, the host's refresh
 * is called.
 */
package app.coupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import api.ApiClient;

import app.core2.AppLog;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.VolleySingleton;

import app.model.GoodiesItem;
import app.model.GoodiesResult;

import app.store.SessionManager;
import app.store.StoreRepository;

import com.android.volley.toolbox.ImageLoader;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;

import java.util.List;

public class GoodiesListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private String tag = GoodiesListFragment.class.getSimpleName();

    /**
     * Host activity, cast in onAttach; it must implement GoodiesListener.
     */
    private GoodiesListener listener;

    private ListView listView;

    private View emptyView;

    private GoodiesAdapter adapter;

    /**
     * Last result handed to showGoodies; together with selectedPosition it tells onActivityCreated
     * that the fragment is coming back from a detail screen.
     */
    private GoodiesResult savedGoodies;
    private String headerTitle;

    private ApiClient repository;
    /**
     * -1 means nothing selected; set on tap, used to scroll back once the list is rebuilt, then
     * reset to -1.
     */
    private int selectedPosition = -1;
    private static final String[] COLUMNS = {
            "_id",
            "_valid_date",
            "_expire_date",
            "_image_url",
            "_barcode",
            "_barcode_format"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my7goodies_item_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        emptyView = view.findViewById(R.id.empty_layout);
        // Starts hidden; showGoodies reveals it with a pop animation only for error or empty
        // results.
        emptyView.setVisibility(View.GONE);

        listView = view.findViewById(R.id.my7goodies_list);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        selectedPosition = position;

        GoodiesItem item = (GoodiesItem) parent.getAdapter().getItem(position);
        CouponListFragment couponListFragment = new CouponListFragment();
        Bundle b = new Bundle();
        b.putString("event_id", item.getEventId());
        couponListFragment.setArguments(b);
        String title =  getString(R.string.site_title_03);
        listener.openDetail(couponListFragment, title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        StoreRepository.deleteExpired();

        // The fragment instance outlives its view while on the back stack, so both fields are
        // still set when the detail is popped; a first creation has savedGoodies null and queries
        // the server.
        if (savedGoodies != null && selectedPosition != -1) {

            // returned from the detail fragment
            AppLog.logVerbose(tag, "My7Good,  return from OldMy7GoodiesDetailFragment");
            showGoodies(savedGoodies);

        } else {

            AppLog.logVerbose(tag, "My7Good,  new recreate!");
            // doInBackground runs the query off the main thread; onPostExecute hands the result,
            // possibly null, back on the main thread to showGoodies.
            AsyncTask<String, Integer, GoodiesResult> task = new AsyncTask<String, Integer, GoodiesResult>() {
                @Override
                protected GoodiesResult doInBackground(String... strings) {
                    return repository.queryMemberStatus(SessionManager.getMid(), SessionManager.getGuid());
                }

                @Override
                protected void onPostExecute(GoodiesResult goodies) {
                    super.onPostExecute(goodies);
                    if (goodies != null) {
                        Log.d(tag, goodies.toString());
                    }
                    showGoodies(goodies);
                }
            };
            task.execute(SessionManager.getMid(), SessionManager.getGuid());

        }
    }

    private void showGoodies(GoodiesResult goodies) {

        // A task finishing after the fragment detached finds no activity and does nothing.
        if (getActivity() != null) {
            // A null result only opens a message lightbox and leaves the list and empty view as
            // they were.
            if (goodies == null) {
                MessageLightboxActivity.startForResultWithFlag(getActivity(), 0x192, 101);
                return;
            }

            // Cached before the status check so a later return from detail re-shows this same
            // result; a fresh adapter replaces the one from onCreate.
            savedGoodies = goodies;
            adapter = new GoodiesAdapter(getActivity());

            // Any status other than S is an error. If the server message equals the no-message
            // resource text, a cancelable lightbox opens with request code 102, whose OK result
            // triggers refresh in onActivityResult; otherwise the empty view appears and the
            // message is shown in a lightbox with request code 103.
            if (!goodies.getStatus().equals("S")) {

                String message = goodies.getMessage();

                if (message.equals((String) getResources().getText(R.string.mycoupon_no_message))) {

                    MessageLightboxActivity.startCancelable(getActivity(),0x6c, 102, false);

                 } else {

                    if (!emptyView.isShown()) {
                        emptyView.setVisibility(View.VISIBLE);
                        AnimationManager.animatePop(emptyView);
                    }
                    Intent data = new Intent();
                    data.putExtra(Intent.EXTRA_TITLE, getString(R.string.dialog_title));
                    data.putExtra(Intent.EXTRA_TEXT, message);
                    MessageLightboxActivity.startFromFragment(this, 0x238b, 103, data);
                }
                return;
            }

            List<GoodiesItem> items = goodies.getItems();

            // A successful but empty list shows the empty view; the isShown check avoids replaying
            // the pop animation when it is already visible.
            if (items.isEmpty()) {
                if (!emptyView.isShown()) {
                    emptyView.setVisibility(View.VISIBLE);
                    AnimationManager.animatePop(emptyView);
                }

            } else {
                // Items are set before the adapter is attached because getCount reads the list
                // directly.
                adapter.setItems(items);
                AnimationManager.animateTranslation(listView);

                if (emptyView.isShown()) {
                    AnimationManager.animateGone(emptyView);
                }

                listView.setAdapter(adapter);

                if (adapter.getCount() > 0) {
                    // Selection is restored after the short animation time so the rows are laid
                    // out first; the range check skips a stale index, e.g. position 5 when only 3
                    // items came back.
                    if (selectedPosition != -1) {
                        // restore the position selected before opening the detail
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (selectedPosition < adapter.getCount())
                                    listView.setSelection(selectedPosition);
                                selectedPosition = -1;
                            }
                        }, getResources().getInteger(android.R.integer.config_shortAnimTime));

                    }
                    listView.animate().alpha(1);
                }
            }
        }
    }

    /**
     * openDetail receives the built detail fragment and a header; refresh is called after the
     * no-message lightbox returns OK.
     */
    public interface GoodiesListener {
        void openDetail(CouponListFragment detailFragment, String header);
        void refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 102 with RESULT_OK acts; every other result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 102:
                    listener.refresh();
                    break;}
    }}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (GoodiesListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        headerTitle = getString(R.string.my_coupon_title);
        adapter = new GoodiesAdapter(getContext());
        repository = new ApiClient("01");
    }

    /**
     * Binds only each item's title, and uses the position as the item id.
     */
    private class GoodiesAdapter extends BaseAdapter {

        private Context context;
        private String label;

        private List<GoodiesItem> items;

        /**
         * These initializers call the fragment's getResources at construction, so the adapter can
         * only be built while the fragment is attached.
         */
        private int blackColor = getResources().getColor(android.R.color.black);
        private int transparentColor = getResources().getColor(android.R.color.transparent);
        private int imageWidth = getResources().getDisplayMetrics().widthPixels - getResources()
                .getDimensionPixelSize(R.dimen.coupon_barcode_margin);
        private int imageHeight = getResources().getDimensionPixelSize(R.dimen.coupon_barcode_height);

        private ImageLoader imageLoader;

        public GoodiesAdapter(Context context) {
            super();

            imageLoader = VolleySingleton.getInstance().getImageLoader();

            this.context = context;
            this.label = getString(R.string.my_coupon_label_duration);
        }

        public void setItems(List<GoodiesItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // items is null until setItems runs, so the list must not query the adapter before
            // then.
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ItemHolder holder;

            // A new row is inflated with an ItemHolder stored in its tag; a recycled row's holder
            // is read back, saving the lookup on every bind.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_item_my7goodies_item, viewGroup, false);
                holder = new ItemHolder(view);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }

            GoodiesItem item = items.get(i);
            holder.titleView.setText(item.getTitle());

            return view;
        }

        private class ItemHolder {
            TextView titleView;

            public ItemHolder(View parent) {
                titleView = parent.findViewById(R.id.coupon_title);
            }
        }

    }
}
