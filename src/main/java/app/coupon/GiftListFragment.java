/*
 * Lists the gifts of one activity and checks in batches whether each gift has been exchanged. The
 * first time, it fetches records through ApiClient on a background AsyncTask. onGiftsLoaded queues
 * an ExchangeTask for each unchecked, unused gift that is not type 2. startNextBatch runs up to
 * batchSize of these at a time and starts the next batch only when all running ones have ended,
 * and each task has a 1500 ms timeout. Each result sets the record's index and status text, which
 * GiftAdapter turns into status labels. The public static fields outlive the fragment: once every
 * check is done the list is cached as JSON, so later visits skip the fetch, and onResume applies a
 * status change set through those fields.
 */
package app.coupon;

import api.ApiClient;

import app.response.IndexedListResponse;
import app.response.IndexedRecord;
import app.response.StoreTradeResponse;

import json.RequestParams;
import com.google.gson.reflect.TypeToken;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import veldedex.seven.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class GiftListFragment extends Fragment implements AdapterView.OnItemClickListener {

    // 選中的券index
    public static int selectedIndex = -1;
    // 是否有需要更新資料
    public static boolean pendingUpdate = false;
    // 選中的券更新後的狀態
    public static String updatedStatus = "00";
    // 券列表的 JSON 緩存
    public static String cachedJson = "";

    // 每次查詢數量
    private static int batchSize = 50;

    private String tag = GiftListFragment.class.getSimpleName();
    /**
     * Used when the fragment has no arguments. Otherwise it is overwritten by 'activity_id', which
     * is null if that key is absent.
     */
    private String activityId = "999999";

    private View rootView;
    private ApiClient apiClient;

    private ListView listView;
    private GiftAdapter adapter;

    /**
     * Indexed by list position. ExchangeTask positions and selectedIndex point into it, so the
     * order must not change while checks run.
     */
    private List<IndexedRecord> gifts;
    /**
     * Checks waiting for a slot; startNextBatch takes them from the front.
     */
    private List<ExchangeTask> pendingQueue;
    /**
     * Tasks that have started and have not yet finished or timed out. When it empties, the next
     * batch starts.
     */
    private List<AsyncTask> runningTasks;

    private Listener listener;

    /**
     * Implemented by the host activity. It receives the detail fragment with its title, and
     * onActivityResult calls it for request code 9014.
     */
    public interface Listener {

        void onGiftSelected(GiftDetailFragment fragment, String className);

        void onExchangeFinished();
    }

    @Override
    public void onAttach(@Nullable Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement Listener.
        listener = (Listener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new ApiClient("01");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            activityId = args.getString("activity_id");
        }
        rootView = inflater.inflate(R.layout.fragment_gift_list, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies a status set elsewhere to the item opened last. All three statics must be set,
        // and '00' means no change. The flags are reset only if the index is still inside the
        // list.
        if (pendingUpdate && selectedIndex != -1 && !updatedStatus.equals("00")) {
            if (gifts.size() > selectedIndex && gifts.get(selectedIndex) != null) {
                gifts.get(selectedIndex).setStatusText(updatedStatus);
                pendingUpdate = false;
                selectedIndex = -1;
                updatedStatus = "00";
                // Rewriting the cache keeps the next visit, which restores from cachedJson, in
                // line with the new status.
                cachedJson = new Gson().toJson(gifts);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled checks are queued again as new tasks and started again in onStart.
        List<ExchangeTask> restartQueue = new ArrayList<>();
        for (int i = 0; i < runningTasks.size(); i++) {
            runningTasks.get(i).cancel(true);
            ExchangeTask running = (ExchangeTask) runningTasks.get(i);
            // A cancelled AsyncTask can't be executed again, so each one is replaced by a fresh
            // task for the same record and position.
            restartQueue.add(new ExchangeTask(running.gift, running.position));
        }

        for (int i = 0; i < pendingQueue.size(); i++) {
            pendingQueue.get(i).cancel(true);
            restartQueue.add(new ExchangeTask(pendingQueue.get(i).gift, pendingQueue.get(i).position));
        }
        runningTasks.clear();
        // Checks that were running come first in the new queue, so they restart before checks that
        // never started.
        pendingQueue = restartQueue;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts only when nothing is running, which keeps a single batch going. On the first
        // start the queue is still empty, because the records arrive later through
        // onActivityCreated's task.
        if (runningTasks.isEmpty() && !pendingQueue.isEmpty()) {
            startNextBatch();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The lists are created here, before onActivityCreated, onStart and onResume use them.
        gifts = new ArrayList<>();
        pendingQueue = new ArrayList<>();

        listView = view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        runningTasks = new ArrayList<>();
        adapter = new GiftAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // 紀錄使用者選到的列表項目
        selectedIndex = position;
        GiftDetailFragment givenFragment = GiftDetailFragment.newInstance(gifts.get(position));
        listener.onGiftSelected(givenFragment, getString(R.string.label_gift));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // An empty cache means no finished list yet, so the records are fetched. Otherwise the
        // cached list is restored and no exchange checks run.
        if (TextUtils.isEmpty(cachedJson)) {
            new AsyncTask<String, Integer, IndexedListResponse>() {

                @Override
                protected IndexedListResponse doInBackground(String... values) {
                    return apiClient.queryActivity(activityId);
                }

                @Override
                protected void onPostExecute(IndexedListResponse response) {
                    super.onPostExecute(response);
                    // Runs on the main thread, so onGiftsLoaded can change views and the adapter.
                    onGiftsLoaded(response);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SessionManager.getMid(), SessionManager.getGuid());

        } else {
            // The TypeToken supplies the generic list type Gson needs to build IndexedRecord
            // objects.
            gifts = new Gson().fromJson(cachedJson, new TypeToken<List<IndexedRecord>>() {
            }.getType());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9014 is the request code given to showMessage for the not-authorized message, and 9012
        // the one for a failed query. The 9011 code is not handled here.
        switch (requestCode) {
            case 9014:
                listener.onExchangeFinished();
                break;
            case 9012:
                MainActivity.current.onQueryFailed();
                break;
        }
    }

    private void onGiftsLoaded(IndexedListResponse response) {
        // 登入後, 取得最新資料時, 如果使用者按了back, 到這邊會是 null
        // 如果繼續呼叫 getString 會造成 java.lang.IllegalStateException:  not attached to Activity
        if (getActivity() == null) return;

        if (response != null) {
            // 'S' marks success. Any other status is shown as an error message.
            if (response.getStatus().equals("S")) {
                gifts = response.getRecords();
                adapter.notifyDataSetChanged();

                for (int i = 0; i < gifts.size(); i++) {
                    // Type 2 gifts and gifts whose status already contains '2' are never checked.
                    // Of the rest, only those with index -1 are queued, each with its list
                    // position.
                    if (!gifts.get(i).getGiftType().equals("2") && !gifts.get(i).getExchangeStatus().contains("2")) {
                        if (gifts.get(i).getIndex() == -1) {
                            pendingQueue.add(new ExchangeTask(gifts.get(i), i));
                        }
                    }
                }

                startNextBatch();
                adapter.notifyDataSetChanged();
            } else {
                String message = response.getMessage();
                // Compared with the localized not-authorized text. On a match the session is
                // cleared and the message uses request 9014, which onActivityResult passes on to
                // the listener.
                if (message.equals((String) getResources().getText(R.string.msg_not_authorized))) {
                    // 呼叫 token 失敗, 清除使用者資料
                    SessionManager.clearUserData();
                    AppUtils.showMessage(getActivity(), message, 9014);
                } else {
                    Intent val = new Intent();
                    val.putExtra(Intent.EXTRA_TITLE, getString(R.string.dialog_button_close));
                    val.putExtra(Intent.EXTRA_TEXT, message);
                    AppUtils.showMessage(getActivity(), message, 9011);
                }
            }
        } else {
            //查詢失敗顯示訊息
            String message = getString(R.string.msg_query_failed);
            // A null response means the query itself failed. Request 9012 leads onActivityResult
            // to MainActivity.current.
            AppUtils.showMessage(getActivity(), message, 9012);
        }
    }

    private void removeFinishedTask(AsyncTask task) {
        // Both onPostExecute and the timeout call this. The indexOf check means a task is removed
        // at most once, and a cancelled task does not reach onPostExecute.
        if (runningTasks.indexOf(task) != -1)
            runningTasks.remove(runningTasks.indexOf(task));

        // With 50 running, only the 50th to finish starts the next batch.
        if (runningTasks.size() == 0) {
            startNextBatch();
        }
    }

    private void startNextBatch() {
        // An empty queue means all checks are done, so the list with its results is cached as JSON
        // for later visits.
        if (pendingQueue.size() == 0) {
            Gson gson = new Gson();
            cachedJson = gson.toJson(gifts);
        } else {
            // For example, 120 queued checks run as batches of 50, 50 and 20.
            int count = Math.min(pendingQueue.size(), batchSize);
            for (int i = 0; i < count; i++) {
                // Each pass starts the head and then removes it, so the queue shrinks by one each
                // time.
                scheduleExchange(pendingQueue.get(0));
                pendingQueue.remove(0);
            }
        }
    }

    /**
     * 修改畫面
     */
    private void updateItemStatus(StoreTradeResponse response, int position) {
        // Index values also drive the adapter: -1 not checked, 0 not exchanged, 1 exchanged, 2
        // updating. A non-empty trade date marks the gift exchanged. Without one, or without an
        // answer, it is marked not exchanged, whatever the status was.
        if (response != null && response.getStatus().equals("F")) {
            Log.d(tag, response.toString());
            // The bounds check keeps a position outside the current list from throwing.
            if (gifts.size() >= (position + 1)) {
                gifts.get(position).setIndex(0);
                gifts.get(position).setStatusText("01");
            }
        }

        //成功
        if (response != null && !TextUtils.isEmpty(response.getTradeDate())) {
            if (gifts.size() >= (position + 1)) {
                gifts.get(position).setIndex(1);
                gifts.get(position).setStatusText("02");
            }
        } else {
            if (gifts.size() >= (position + 1)) {
                gifts.get(position).setIndex(0);
                gifts.get(position).setStatusText("01");
            }
        }

        // Redraws so getView shows the new index.
        adapter.notifyDataSetChanged();
    }

    private void scheduleExchange(ExchangeTask task) {
        // Posted on the calling thread's looper. 1500 ms after it starts, a task still running is cancelled,
        // marked not exchanged and removed, which frees its batch slot.
        final ExchangeTask mTask = task;
        // 超過時間仍在執行就取消並標記為未兌換
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // startedAt stays 0 until doInBackground begins, so a task still waiting for a
                // thread gets another full 1500 ms. Otherwise the wait is what remains: a task
                // started at 10000 and checked at 11000 waits 500 more.
                long left = mTask.startedAt == 0 ? 1500 : mTask.startedAt + 1500 - SystemClock.uptimeMillis();
                // Reposts itself until the time is up, the task stops running, or it has left
                // runningTasks.
                if (left > 0 && mTask.getStatus().equals(AsyncTask.Status.RUNNING) && runningTasks.contains(mTask)) {
                    new Handler().postDelayed(this, left);
                    return;
                }
                if (mTask.getStatus().equals(AsyncTask.Status.RUNNING) && runningTasks.contains(mTask)) {
                    mTask.cancel(true);
                    // Index 0 with '01' shows the gift as not exchanged.
                    gifts.get(mTask.position).setIndex(0);
                    gifts.get(mTask.position).setStatusText("01");
                    adapter.notifyDataSetChanged();
                    removeFinishedTask(mTask);
                }
            }
        }, 1500);


        // Only a task that has never started is executed and tracked. The timeout posted above
        // then finds any other task missing from runningTasks and does nothing.
        if (task.getStatus().equals(AsyncTask.Status.PENDING)) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            runningTasks.add(task);
        }
    }

    /**
     * Looks up one record's key_1 pin code on the thread pool and keeps the list position its
     * result belongs to.
     */
    private class ExchangeTask extends AsyncTask<String, Integer, StoreTradeResponse> {
        private IndexedRecord gift;
        private int position;
        /**
         * volatile because the worker thread writes it and the timeout reads it on the main
         * thread.
         */
        private volatile long startedAt = 0;

        public ExchangeTask(IndexedRecord gift, int position) {
            this.gift = gift;
            this.position = position;
        }

        @Override
        protected StoreTradeResponse doInBackground(String... strings) {
            startedAt = SystemClock.uptimeMillis();
            RequestParams params = new RequestParams();
            params.put("traceId", AppUtils.getDeviceIdentifier() + "0000000000");
            params.put("pinCode", this.gift.getKey1());
            params.put("company", "");
            return apiClient.queryPinCode(params);
        }

        @Override
        protected void onPostExecute(StoreTradeResponse response) {
            super.onPostExecute(response);
            // Runs on the main thread, so gifts and the adapter are changed from one thread only.
            updateItemStatus(response, this.position);
            removeFinishedTask(this);
        }
    }


    public class GiftAdapter extends BaseAdapter {

        /**
         * Made in onViewCreated, when the fragment has a context.
         */
        LayoutInflater inflater = LayoutInflater.from(GiftListFragment.this.getContext());

        @Override
        public int getCount() {
            // gifts is replaced whole when records load, so the adapter reads the field each time
            // instead of holding its own list.
            return gifts.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.item_gift, null);

            TextView giftStatus = convertView.findViewById(R.id.gift_status);
            // Only types 3 and 4 show an exchange status; every other type is labelled as a
            // coupon.
            if (gifts.get(position).getGiftType().equals("3") || gifts.get(position).getGiftType().equals("4")) {
                //如果已標記使用
                if (gifts.get(position).getExchangeStatus().contains("2")) {
                    // Drawing also changes state. A used gift is forced to index 1, and an
                    // unchecked one (-1) becomes 2 until its check sets 0 or 1.
                    gifts.get(position).setIndex(1);
                    giftStatus.setText("已兌換");
                    giftStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.item_gift_status_receive));
                } else {
                    if (gifts.get(position).getIndex() == -1) {
                        gifts.get(position).setIndex(2);
                        giftStatus.setText("更新中");
                        giftStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.item_gift_status_updating));
                    } else {
                        //更新狀態
                        if (gifts.get(position).getIndex() == 0) {
                            giftStatus.setText("未兌換");
                            giftStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.item_gift_status_wait));
                            // The status text follows the index, so '01' or '02' is what the JSON
                            // cache keeps.
                            gifts.get(position).setStatusText("01");
                        } else if (gifts.get(position).getIndex() == 1) {
                            giftStatus.setText("已兌換");
                            giftStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.item_gift_status_receive));
                            gifts.get(position).setStatusText("02");
                        } else if (gifts.get(position).getIndex() == 2) {
                            giftStatus.setText("更新中");
                            giftStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.item_gift_status_updating));
                        }
                    }
                }
            } else {
                giftStatus.setText("優惠券");
                giftStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.item_coupon_background));
            }

            TextView giftName = convertView.findViewById(R.id.gift_name);
            giftName.setText(gifts.get(position).getGiftName());

            return convertView;
        }
    }
}
