/*
 * Shows the signed-in user's redeemed goodies as a scrolling list of image rows with validity
 * dates. When the activity is created it first deletes expired goodies through DataController. It
 * then either replays the cached response, when returning from a detail view, or runs an AsyncTask
 * that queries WebController with the user's MID and GUID. onLoadSuccess turns the result into the
 * list, the empty view or a lightbox dialog. A relogout dialog's result comes back through
 * onActivityResult to the host. A tapped row's index is remembered so the list can scroll back to
 * it after the detail fragment closes.
 */
package veldedex.seven.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.HitBuilders;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.common.WebController;
import veldedex.seven.common.model.game.GoodiesListResponse;
import veldedex.seven.common.model.game.Record;
import veldedex.seven.controller.DataController;
import veldedex.seven.controller.UserController;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.VolleySingleton;
import veldedex.seven.utils.zxing.BarcodeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class My7GoodiesFragment extends GAFragment implements AdapterView.OnItemClickListener {
    /**
     * Request codes handed to MessageLightboxActivity.showDialog; onActivityResult acts on
     * REQUEST_RELOGOUT alone.
     */
    private static final int REQUEST_TIMEOUT = 101;
    private static final int REQUEST_RELOGOUT = 102;
    private static final int REQUEST_MESSAGE = 103;

    /**
     * Contract the host activity must implement; onAttach casts the context to it, so a host
     * without it fails with ClassCastException at attach.
     */
    public interface FragmentCallback {
        void my7GoodiesGamePage(String title);

        void my7GoodiesShowDetail(My7GoodiesDetailFragment fragment, String title);

        void my7GoodiesReLogout();
    }

    private static final int LOADER_ID = 0;

    private String title;
    private FragmentCallback fragmentCallback;

    private GoodiesAdapter goodiesAdapter;

    private View noData;
    private ListView listView;
    private WebController webController;
    /**
     * Last non-null response, kept on the fragment instance so it outlives a destroyed view and
     * can be replayed without a new query.
     */
    private GoodiesListResponse mPreviousResponse;
    /**
     * Index of the last tapped row, or -1 for none; onItemClick sets it and the delayed scroll in
     * onLoadSuccess resets it.
     */
    private int position = -1; // zero based!

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and any other request codes are ignored; only a confirmed relogout
        // dialog reaches the host.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_RELOGOUT:
                    fragmentCallback.my7GoodiesReLogout();
                    break;
            }
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        fragmentCallback = (FragmentCallback) context;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getString(R.string.toolbar_title_goodies);
        goodiesAdapter = new GoodiesAdapter(getContext());
        webController = new WebController("01");
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my7_goodies, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends one analytics event on every resume, including returns from the detail view.
        sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.ga_memevent_gift_event))
                .setAction(getString(R.string.ga_buttonpress_action))
                .setValue(0)
                .build());
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        // These views are cached here because onActivityCreated, which runs after this method, may
        // call onLoadSuccess at once and needs them.
        noData = view.findViewById(R.id.fragment_my7_goodies_no_data);
        listView = (ListView) view.findViewById(R.id.fragment_my7_goodies_list);
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.fragment_my7_goodies_no_data_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fragmentCallback.my7GoodiesGamePage(title);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expired goodies are purged before either the cached replay or the fresh query.
        DataController.deleteExpiredGoodies();

        // Both conditions must hold: a first creation has no cached response and no tapped row, so
        // it queries. Example: tapping row 3 sets position to 3; going back recreates the view,
        // the cached response is replayed and the list scrolls to row 3.
        if (mPreviousResponse != null && position != -1) // return from gift detail
        {
            Log.d("devtag", "My7Good,  return from My7GoodiesDetailFragment");
            onLoadSuccess(mPreviousResponse);
        } else // new create
        {
            Log.d("devtag", "My7Good,  new recreate!");
            // The network query runs off the main thread, and onPostExecute delivers the result on
            // the main thread, where the views can be touched.
            AsyncTask<String, Integer, GoodiesListResponse> task = new AsyncTask<String, Integer, GoodiesListResponse>() {
                @Override
                protected GoodiesListResponse doInBackground(String... params) {
                    GoodiesListResponse response = webController.queryGoodiesList(UserController.getMID(), UserController.getGuid());
                    return response;
                }

                @Override
                protected void onPostExecute(GoodiesListResponse goodiesListResponse) {
                    super.onPostExecute(goodiesListResponse);
                    onLoadSuccess(goodiesListResponse);
                }
            };
            task.execute(UserController.getMID(), UserController.getGuid());
        }
    }

    private void onLoadSuccess(GoodiesListResponse response) {
        // The query can finish after the fragment is detached; the result is then dropped.
        if (getActivity() == null) return;
        // A null response is handled at the end as a timeout, with dialog code 402 and
        // REQUEST_TIMEOUT.
        if (response != null) {
            mPreviousResponse = response;
            // A fresh adapter is built on each load, so the list always gets the records from this
            // response.
            goodiesAdapter = new GoodiesAdapter(getActivity());
            // Status "S" takes the list path; any other status treats getMessage() as text for the
            // user.
            if (response.getStatus().equals("S")) {
                if (response.getRecord().isEmpty()) {
                    // The isShown check keeps the pop animation from replaying when the empty view
                    // is already visible.
                    if (!noData.isShown()) {
                        noData.setVisibility(View.VISIBLE);
                        AnimationManager.animatePop(noData);
                    }
                } else {
                    goodiesAdapter.setData(response.getRecord());
                    AnimationManager.animateTranslation(listView);
                    if (noData.isShown()) {
                        AnimationManager.animateGone(noData);
                    }

                    listView.setAdapter(goodiesAdapter);
                    // The row is selected after the platform's short animation duration. The
                    // bounds check skips selection when fewer rows came back: a saved position of
                    // 5 with only 4 records scrolls nowhere, yet position is still reset to -1.
                    if (goodiesAdapter.getCount() > 0) {
                        if (position != -1) {
                            listView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (position < goodiesAdapter.getCount()) listView.setSelection(position);
                                    position = -1;
                                }
                            }, getResources().getInteger(android.R.integer.config_shortAnimTime));
                        }
                        listView.animate().alpha(1.0f);
                    }
                }
            } else {
                String message = response.getMessage();
                String relogout = (String) getResources().getText(R.string.lightbox_request_relogout_message);
                // Relogout is chosen by matching the server message exactly against the localized
                // string resource, so any wording difference shows the generic dialog instead.
                boolean doRelogout = message.equals(relogout);
                if (doRelogout) {
                    MessageLightboxActivity.showDialog(this, 108, REQUEST_RELOGOUT);
                } else {
                    // Any other failure shows the empty view, then a dialog titled with the app
                    // name whose body is the server message.
                    if (!noData.isShown()) {
                        noData.setVisibility(View.VISIBLE);
                        AnimationManager.animatePop(noData);
                    }
                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    MessageLightboxActivity.showDialog(this, 999, REQUEST_MESSAGE, intent);
                }
            }
        } else {
            MessageLightboxActivity.showDialog(this, 402, REQUEST_TIMEOUT);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Stored before the host swaps in the detail fragment, so the list can scroll back to this
        // row on return.
        this.position = position;

        Record record = (Record) parent.getAdapter().getItem(position);

        fragmentCallback.my7GoodiesShowDetail(My7GoodiesDetailFragment.getInstance(record), title);
    }

    private static final String[] PROJECTION = {
            "_id",
            "_valid_date",
            "_expire_date",
            "_image_url",
            "_barcode",
            "_barcode_format",
    };

    private static final int _ID_INDEX = 0;
    private static final int _VALID_DATE_INDEX = 1;
    private static final int _EXPIRE_DATE_INDEX = 2;
    private static final int _IMAGE_URL_INDEX = 3;
    private static final int _BARCODE_INDEX = 4;
    private static final int _BARCODE_FORMAT_INDEX = 5;

    /**
     * Binds Record objects to item_my7_goodies rows. recordList stays null until setData, so
     * setData must run before the adapter is attached, as onLoadSuccess does.
     */
    private class GoodiesAdapter extends BaseAdapter {
        private List<Record> recordList;
        private Context context;
        private String validDateFormat;
        private String barcode;
        private int black = getResources().getColor(android.R.color.black);
        private int transparent = getResources().getColor(android.R.color.transparent);
        /**
         * Barcode size: the full screen width minus the medium spacing, and a fixed height from
         * resources.
         */
        private int barcodeWidth = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.global_spacing_medium);
        private int barcodeHeight = getResources().getDimensionPixelSize(R.dimen.barcode_height);

        public GoodiesAdapter(final Context context) {
            this.context = context;
            this.validDateFormat = getString(R.string.valid_date_format);
        }


        public void setData(final List<Record> recordList) {
            this.recordList = recordList;
        }


        /**
         * Formats two epoch-millisecond values as yyyy/MM/dd and fills them into the
         * valid_date_format string, start date first.
         */
        private String getValidDate(long validDate, long ExpireDate) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            return String.format(validDateFormat, simpleDateFormat.format(new Date(validDate)), simpleDateFormat.format(new Date(ExpireDate)));
        }

        /**
         * Maps the integer codes 11 to 16 to barcode formats; any other code returns null.
         */
        private BarcodeFormat getBarcodeFormat(int format) {
            BarcodeFormat barcodeFormat = null;
            switch (format) {
                case 11:
                    barcodeFormat = BarcodeFormat.EAN_8;
                    break;
                case 12:
                    barcodeFormat = BarcodeFormat.EAN_13;
                    break;
                case 13:
                    barcodeFormat = BarcodeFormat.CODE_39;
                    break;
                case 14:
                    barcodeFormat = BarcodeFormat.CODE_128;
                    break;
                case 15:
                    barcodeFormat = BarcodeFormat.UPC_E;
                    break;
                case 16:
                    barcodeFormat = BarcodeFormat.UPC_A;
                    break;
            }

            return barcodeFormat;
        }

        @Override
        public int getCount() {
            return recordList.size();
        }

        @Override
        public Object getItem(int position) {
            return recordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to onItemClick cannot tell rows apart; the
            // click handler uses the position instead.
            return 0;
        }

        /**
         * The image loader comes from the shared Volley singleton, so its image cache is shared
         * with other users of that singleton.
         */
        private ImageLoader imageLoader = VolleySingleton.getInstance().getImageLoader();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. The ViewHolder is stored as the view's tag, so findViewById runs
            // only when a new row is inflated.
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_my7_goodies, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            Record record = recordList.get(position);
            // Holds the key of the row most recently bound, overwritten on every getView call.
            barcode = record.getKey1();

            // Start and end exchange dates are parsed with a yyyy/MM/dd hh:mm:ss pattern and
            // reformatted as yyyy/MM/dd, dropping the time. If either date fails to parse, the
            // stack trace is printed and the TextView keeps its previous text, which may come from
            // a recycled row.
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.getDefault());
                Date date = df.parse(record.getExchangeDateS());
                SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/dd");
                String sdate = df2.format(date);

                SimpleDateFormat df1 = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.getDefault());
                date = df1.parse(record.getExchangeDateE());
                df2 = new SimpleDateFormat("yyyy/MM/dd");
                String edate = df2.format(date);

                String validTxt = String.format(context.getString(R.string.valid_date_format), sdate, edate);
                holder.validDate.setText(validTxt);
            } catch (ParseException pe) {
                pe.printStackTrace();
            }


            // NetworkImageView loads the URL through the shared loader and shows the default image
            // set in ViewHolder until the image arrives.
            holder.networkImageView.setImageUrl(record.getImageUrl(),imageLoader);
            return convertView;
        }

        private class ViewHolder {

            private TextView validDate;
            private NetworkImageView networkImageView;

            public ViewHolder(View view) {


                validDate = (TextView) view.findViewById(R.id.item_goodies_title);
                networkImageView = (NetworkImageView) view.findViewById(R.id.network_image);
                // The non_event drawable is the placeholder shown while an image loads or when no
                // URL is set.
                networkImageView.setDefaultImageResId(R.drawable.non_event);



            }
        }
    }

}
