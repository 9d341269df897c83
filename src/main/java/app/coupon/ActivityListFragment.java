/*
 * Shows a list of activities loaded from the server and opens a gift list for the tapped one
 * through the host's listener. The view and an empty list are set up in onViewCreated, then
 * onActivityCreated starts a background request and, on the main thread, swaps in the records and
 * refreshes the adapter or shows the empty view. A failure response either clears the session and
 * passes request code 9014 to AppUtils.showMessage, or shows the message with 9011. A null
 * response passes 9012. onActivityResult turns 9014 into an auth request and 9012 into a system
 * error.
 */
package app.coupon;

import api.ApiClient;

import app.response.ActivityListResponse;
import app.response.ActivityItem;

import app.store.SessionManager;

import veldedex.seven.utils.AnimationManager;

import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import veldedex.seven.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private String TAG = ActivityListFragment.class.getSimpleName();
    private ActivityListener listener;
    private ApiClient api;
    private ListView listView;
    private ActivityAdapter adapter;
    /**
     * Backing list for the adapter, which reads this field directly on each call, so replacing the
     * field with the response's records and calling notifyDataSetChanged is enough to show them.
     */
    private List<ActivityItem> activities;
    private LinearLayout emptyView;

    /**
     * The host activity must implement this, because onAttach casts the context to it.
     */
    public interface ActivityListener {
        void onAuthRequired();
        void openDetail(GiftListFragment fragment, String title);
    }

    /**
     * Row positions map one to one onto activities, and getItemId returns the position itself, so
     * onItemClick can index activities directly.
     */
    public class ActivityAdapter extends BaseAdapter {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            view = inflater.inflate(R.layout.row_activity_item, null);
            TextView txtTitle = view.findViewById(R.id.txtActivityName);
            txtTitle.setText(activities.get(position).getActivityName());

            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new ApiClient("01");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ActivityListener fails here with a ClassCastException.
        this.listener = (ActivityListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activity_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Starts empty so getCount returns 0 while the request is still running.
        activities = new ArrayList<>();
        emptyView = view.findViewById(R.id.emptyView);
        // Kept hidden until a response shows there is nothing to list.
        emptyView.setVisibility(View.GONE);
        listView = view.findViewById(R.id.listReceipt);
        listView.setOnItemClickListener(this);

        adapter = new ActivityAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs on the default serial executor. doInBackground runs off the main thread and
        // onPostExecute runs back on it.
        new AsyncTask<String, Integer, ActivityListResponse>() {
            @Override
            protected ActivityListResponse doInBackground(String... strings) {
                return api.queryBonus();
            }

            @Override
            protected void onPostExecute(ActivityListResponse receiptListResponse) {
                super.onPostExecute(receiptListResponse);

                // The fragment may have been detached while the request ran. Without this return,
                // getResources and getString below would have no context to use.
                if (getActivity() == null) {
                    return;
                }

                if (receiptListResponse != null) {
                    if (receiptListResponse.getStatus().equals("S")) {
                        activities = receiptListResponse.getRecords();

                        // An empty result reveals the empty view with a pop animation. Otherwise
                        // the adapter is refreshed to draw the new rows.
                        if (activities.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            AnimationManager.animatePop(emptyView);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // fail
                        String message = receiptListResponse.getMessage();

                        // Detects the need to log in only by matching the server message against
                        // the localized resource text. On a match the stored session is cleared,
                        // and the message is shown with the same code that onActivityResult maps
                        // to onAuthRequired.
                        if (message.equals((String) getResources().getText(R.string.str_required_login))) {
                            SessionManager.clearUserData();

                            AppUtils.showMessage(getActivity(), message,
                                    9014);
                        } else {
                            // The isShown check keeps the pop animation from replaying when the
                            // empty view is already visible.
                            if (!emptyView.isShown()) {
                                emptyView.setVisibility(View.VISIBLE);
                                AnimationManager.animatePop(emptyView);
                            }
                            AppUtils.showMessage(getActivity(), message,
                                    9011);
                        }
                    }
                } else {
                    // null
                    String message = getString(R.string.msg_server_id_error);
                    // A null response is reported with code 9012, which onActivityResult routes to
                    // MainActivity's system error handler.
                    AppUtils.showMessage(getActivity(), message,
                            9012);
                }
            }
        }.execute(SessionManager.getMid(),
                SessionManager.getGuid());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only 9014 and 9012 are handled. Any other code, such as 9011, falls through and does
        // nothing.
        switch (requestCode) {
            // login required
            case 9014:
                listener.onAuthRequired();
                break;

            // no response from the server
            case 9012:
                MainActivity.instance.onSystemError();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Passes the chosen record's id to the new GiftListFragment as its "activity_id" argument.
        ActivityItem activity = activities.get(i);
        GiftListFragment fragment = new GiftListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("activity_id", activity.getActivityId());
        fragment.setArguments(bundle);

        String title = getString(R.string.tab_tickets);

        listener.openDetail(fragment, title);
    }
}
