/*
 * Lists coupon records for an event and checks, in the background, whether each one that passes
 * AppUtils.isPrefix45WithOne has been redeemed. onActivityCreated either restores the list from
 * the static cachedJson or fetches it, queues one RedeemTask per matching record and hands them to
 * dispatchQueuedTasks. That method starts at most pageSize tasks at once and starts the next batch
 * only after every running task has finished or timed out. Each task writes state and status onto
 * its record, which the adapter turns into labels. When the queue empties, the whole list is
 * serialized back into cachedJson. onStop cancels the work, and onStart rebuilds and restarts it.
 */
package app.coupon;

import api.ApiClient;

import app.response.StoreTradeResponse;

import app.model.BarcodeRecord;
import app.model.CouponResponse;

import json.RequestParams;

import app.store.SessionManager;

import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import veldedex.seven.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class CouponListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private String TAG = CouponListFragment.class.getSimpleName();
    private CouponListener listener;
    private ApiClient api;
    private ListView listView;

    /**
     * Used when the fragment has no arguments. When arguments exist, onCreateView overwrites it
     * with their "event_id" value, which is null if that key is missing.
     */
    private String eventId = "999999";
    private List<BarcodeRecord> coupons;
    private CouponAdapter adapter;
    /**
     * Tasks not yet started. dispatchQueuedTasks moves them into runningTasks in batches.
     */
    private List<RedeemTask> queuedTasks;
    /**
     * Tasks already started and not yet finished. removeFinishedTask drains this list, and
     * dispatchQueuedTasks runs again each time it reaches zero.
     */
    private List<AsyncTask> runningTasks;

    /**
     * Largest batch size. For example, 120 queued tasks run as 50, then 50, then 20, and the list
     * is cached after the last batch ends.
     */
    private static int pageSize = 50;

    private View rootView;

    /**
     * These statics outlive any one fragment instance, so their values carry over when the
     * fragment is recreated. onResume reads and resets the three pending fields together.
     */
    public static boolean pendingRedeem = false;
    public static int selectedPosition = -1;
    public static String pendingStatus = "00";

    /**
     * A non-empty value makes onActivityCreated rebuild the list from this JSON instead of asking
     * the server.
     */
    public static String cachedJson = "";

    public interface CouponListener {
        void openPage(ReceiptDetailFragment fragment, String title);

        void onAuthRequired();
    }

    /**
     * getView does more than draw. It also writes state and status onto the records, and those
     * values end up in cachedJson.
     */
    public class CouponAdapter extends BaseAdapter {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        @Override
        public int getCount() {
            return coupons.size();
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
            view = inflater.inflate(R.layout.row_coupon_item, null);
            TextView txtStatus = view.findViewById(R.id.txtStatus);

            // Records matching isPhonePrefix123 get the coupon label ("優惠券") and are never
            // checked. Records that fail isPrefix45WithOne are marked redeemed (state 1) without
            // any check.
            if (AppUtils.isPhonePrefix123(coupons.get(position))) {
                txtStatus.setText("優惠券");
                txtStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                txtStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_box_status));
            } else if (!AppUtils.isPrefix45WithOne(coupons.get(position))) {
                coupons.get(position).setState(1);
                txtStatus.setText("已兌換");
                txtStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_box_success));
            } else {
                // For checked records, state -1 is turned into 2 and shown as updating. States 0
                // and 1 show not redeemed or redeemed and set status "01" or "02" to match. Any
                // state other than -1, 0, 1 or 2 keeps the label from the layout.
                if (coupons.get(position).getState() == -1) {
                    coupons.get(position).setState(2);
                    txtStatus.setText("更新中");
                    txtStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    txtStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_box_updating));
                } else if (coupons.get(position).getState() == 0) {
                    txtStatus.setText("未兌換");
                    txtStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_box_fail));
                    coupons.get(position).setStatus("01");
                } else if (coupons.get(position).getState() == 1) {
                    txtStatus.setText("已兌換");
                    txtStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_box_success));
                    coupons.get(position).setStatus("02");
                } else {
                    if (coupons.get(position).getState() == 2) {
                        txtStatus.setText("更新中");
                        txtStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                        txtStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_box_updating));
                    }
                }
            }

            TextView txtTitle = view.findViewById(R.id.txtTitle);
            txtTitle.setText(coupons.get(position).getTitle());

            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Kept static so onResume can locate this row after returning from the detail page.
        selectedPosition = i;
        BarcodeRecord receipt = coupons.get(i);

        String title = getString(R.string.tab_tickets);

        listener.openPage(ReceiptDetailFragment.newInstance(receipt), title);
    }

    /**
     * Holds the record and its list index, so the result can be written back even after the
     * coupons field has been replaced.
     */
    private class RedeemTask extends AsyncTask<String, Integer, StoreTradeResponse> {
        private BarcodeRecord coupon;
        private int position;
        /**
         * Set on the background thread when doInBackground starts and read on the main thread by
         * the timeout runnable, so it is volatile. It stays 0 until the pool actually starts the
         * task.
         */
        private volatile long startedAt = 0;

        public RedeemTask(BarcodeRecord coupon, int position) {
            this.coupon = coupon;
            this.position = position;
        }

        @Override
        protected StoreTradeResponse doInBackground(String... strings) {
            startedAt = SystemClock.uptimeMillis();
            RequestParams requestParams = new RequestParams();
            // The device identifier is followed by ten zeros to form the trace id.
            requestParams.put("traceId", AppUtils.getDeviceIdentifier() + "0000000000");
            requestParams.put("pinCode", coupon.getPinCode());
            requestParams.put("company", "");

            return api.queryPinCode(requestParams);
        }

        @Override
        protected void onPostExecute(StoreTradeResponse storeTradeResponse) {
            super.onPostExecute(storeTradeResponse);

            // The trade date alone sets the final outcome. A non-empty date marks the record
            // redeemed (1, "02"). Otherwise it is not redeemed (0, "01"), so the earlier "F"
            // branch only sets values that are then overwritten.
            if (storeTradeResponse != null) {
                if (!TextUtils.isEmpty(storeTradeResponse.getStatus())) {
                    if (storeTradeResponse.getStatus().equals("F")) {
                        // Skips the write when the current list no longer has this index, for
                        // example after it was replaced by a reload.
                        if (coupons.size() >= (position + 1)) {
                            coupons.get(position).setState(0);
                            coupons.get(position).setStatus("01");
                        }
                    }
                }

                if (!TextUtils.isEmpty(storeTradeResponse.getTradeDate())) {
                    if (coupons.size() >= (position + 1)) {
                        coupons.get(position).setState(1);
                        coupons.get(position).setStatus("02");
                    }
                } else {
                    if (coupons.size() >= (position + 1)) {
                        coupons.get(position).setState(0);
                        coupons.get(position).setStatus("01");
                    }
                }
            } else if (coupons.size() >= (position + 1)) {
                // No answer: shown unredeemed, as when the check times out.
                coupons.get(position).setState(0);
                coupons.get(position).setStatus("01");
            }

            // onPostExecute runs only for tasks that were not cancelled. Cancelled tasks, from the
            // timeout or from onStop, never reach this point, so the timeout runnable does its own
            // removal.
            adapter.notifyDataSetChanged();
            removeFinishedTask(this);
        }
    }

    /**
     * Starts the task and sets up a timeout 1500 ms later on the main thread. If the task is still
     * running at that point it is cancelled and its record is shown as not redeemed.
     */
    private void scheduleRedeem(RedeemTask task) {
        // cancel unusual asynctask
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // The deadline is measured from when the task actually started. Example:
                        // scheduled at 0 and started at 400, the check at 1500 gets left = 400 +
                        // 1500 - 1500 = 400 and posts again. At 1900 left is 0, so the task is
                        // cancelled if still running. A task with startedAt still 0 waits another
                        // 1500 ms.
                        long left = task.startedAt == 0 ? 1500 : task.startedAt + 1500 - SystemClock.uptimeMillis();
                        if (left > 0 && task.getStatus() == AsyncTask.Status.RUNNING && !task.isCancelled()) {
                            new Handler().postDelayed(this, left);
                            return;
                        }
                        // A task that already finished, or was cancelled by onStop, is left alone
                        // here, so leftover runnables from before a stop do nothing.
                        if (task.getStatus() == AsyncTask.Status.RUNNING && !task.isCancelled()) {
                            task.cancel(true);
                            coupons.get(task.position).setState(0);
                            coupons.get(task.position).setStatus("01");
                            adapter.notifyDataSetChanged();
                            removeFinishedTask(task);
                        }
                    }
                }, 1500);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Added after it starts, so that removeFinishedTask can find it. Its result is delivered
        // to the main thread later, after this method has returned.
        runningTasks.add(task);
    }

    /**
     * When the last running task is removed, the next batch starts, or the list is cached if none
     * is left.
     */
    private void removeFinishedTask(AsyncTask task) {
        if (runningTasks.indexOf(task) != -1) {
            runningTasks.remove(runningTasks.indexOf(task));
        }

        if (runningTasks.size() == 0) {
            dispatchQueuedTasks();
        }
    }

    private void dispatchQueuedTasks() {
        if (queuedTasks.size() == 0) {
            // With nothing left to check, the whole list, including states written by finished
            // tasks, is serialized into cachedJson. A non-empty cachedJson makes onActivityCreated
            // reuse it instead of querying the server.
            cachedJson = new Gson().toJson(coupons);
            return;
        }

        // Each pass takes tasks from the head of the queue, so they start in list order.
        int count = Math.min(queuedTasks.size(), pageSize);
        for (int i = 0; i < count; i++) {
            scheduleRedeem(queuedTasks.get(0));
            queuedTasks.remove(0);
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
        this.listener = (CouponListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.eventId = bundle.getString("event_id");
        }
        rootView = inflater.inflate(R.layout.fragment_receipt_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // All lists start empty so the adapter and the task bookkeeping have something valid
        // before any data arrives.
        coupons = new ArrayList<>();
        queuedTasks = new ArrayList<>();
        listView = view.findViewById(R.id.listReceipt);
        listView.setOnItemClickListener(this);

        runningTasks = new ArrayList<>();

        adapter = new CouponAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fetch uses the thread pool rather than the serial default, so it does not wait
        // behind other AsyncTasks.
        if (TextUtils.isEmpty(cachedJson)) {

            new AsyncTask<String, Integer, CouponResponse>() {
                @Override
                protected CouponResponse doInBackground(String... strings) {
                    return api.queryEventStatus(eventId);
                }

                @Override
                protected void onPostExecute(CouponResponse response) {
                    super.onPostExecute(response);

                    if (getActivity() == null) {
                        return;
                    }

                    if (response != null) {
                        if (response.getStatus().equals("S")) {
                            coupons = response.getRecords();
                            adapter.notifyDataSetChanged();

                            // Only records passing isPrefix45WithOne are checked. The index saved
                            // in each task is the record's position in this response's list.
                            for (int i = 0; i < coupons.size(); i++) {
                                if (AppUtils.isPrefix45WithOne(coupons.get(i))) {
                                    queuedTasks.add(new RedeemTask(coupons.get(i), i));
                                }
                            }

                            // An empty queue goes straight to caching, so even a list with nothing
                            // to check is stored in cachedJson.
                            dispatchQueuedTasks();
                        } else {
                            // fail
                            String message = response.getMessage();

                            // The session is cleared only when the message equals the localized
                            // login text, and that case is shown with code 9014.
                            if (message.equals((String) getResources().getText(R.string.str_required_login))) {
                                SessionManager.clearUserData();

                                AppUtils.showMessage(getActivity(), message,
                                        9014);
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra(Intent.EXTRA_TITLE,
                                        getString(R.string.title_alert));
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        message);
                                AppUtils.showMessage(getActivity(), message,
                                        9011);
                            }
                        }
                    } else {
                        // null
                        String message = getString(R.string.msg_server_id_error);

                        AppUtils.showMessage(getActivity(), message,
                                9012);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    SessionManager.getMid(),
                    SessionManager.getGuid());
        } else {
            // A TypeToken is needed so Gson can rebuild a typed List of BarcodeRecord. No redeem
            // tasks are queued on this path.
            coupons = new Gson().fromJson(cachedJson, new TypeToken<List<BarcodeRecord>>() {
            }.getType());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies a pending status to the row saved by onItemClick, but only when pendingStatus
        // has been changed from "00". The statics are reset and the cache is rewritten only if
        // that row still exists.
        if (pendingRedeem && selectedPosition != -1) {
            if (!pendingStatus.equals("00")) {
                if (coupons.size() > selectedPosition && coupons.get(selectedPosition) != null) {
                    coupons.get(selectedPosition).setStatus(pendingStatus);
                    pendingRedeem = false;
                    selectedPosition = -1;
                    pendingStatus = "00";
                    cachedJson = new Gson().toJson(coupons);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Returns early when the lists are not created yet or nothing is running or queued.
        if (runningTasks == null || (runningTasks.isEmpty() && queuedTasks.isEmpty())) {
            return;
        }
        List<RedeemTask> pending = new ArrayList<>();
        // A cancelled AsyncTask cannot be executed again, so each running or queued task is
        // replaced with a new RedeemTask for the same record and index before the queue is
        // dispatched again.
        for (AsyncTask t : runningTasks) {
            RedeemTask r = (RedeemTask) t;
            pending.add(new RedeemTask(r.coupon, r.position));
        }
        for (RedeemTask r : queuedTasks) {
            pending.add(new RedeemTask(r.coupon, r.position));
        }
        runningTasks.clear();
        queuedTasks.clear();
        queuedTasks.addAll(pending);
        dispatchQueuedTasks();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelled tasks stay in both lists, because cancellation skips onPostExecute and the
        // timeout removal. onStart relies on that to find and rebuild them.
        for (int i = 0; i < runningTasks.size(); i++) {
            runningTasks.get(i).cancel(true);
        }

        for (int i = 0; i < queuedTasks.size(); i++) {
            queuedTasks.get(i).cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Requests 9014 and 9012 are handled as in the activity list. Other codes, such as 9011,
        // are ignored.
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
}
