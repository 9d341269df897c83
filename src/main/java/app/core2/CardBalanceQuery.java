/*
 * Fetches card balances through ApiClient.queryCards on AsyncTask's thread pool, either many cards
 * split into chunks of 50 or a single card. In batch mode each BatchTask posts its response on the
 * main thread to applyBatchResult, which writes the parsed balances to StoreRepository in one call
 * and reports each card to the BatchCallback, and then to notifyIfAllDone, which fires onFinished
 * once every chunk of the current run has posted. The task list, counters and callback belong to
 * one run at a time; queryBatches and release cancel the previous run first. queryCard runs
 * separately and is not tracked.
 */
package app.core2;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import api.ApiClient;
import api.DeviceRecord;
import app.response.TransactionListResponse;
import app.store.StoreRepository;
import model.BalanceUpdate;

import java.util.ArrayList;
import java.util.List;

public class CardBalanceQuery {
    private static final String TAG = "p";

    /**
     * onBalanceUpdated fires per successfully parsed card after that chunk's database write;
     * onFinished fires when all chunks of the run have posted, or at once when there are no
     * records.
     */
    public interface BatchCallback {
        void onFinished();
        void onBalanceUpdated(String cardNo, int balance);
    }
    /**
     * Each queryCard call with a non-null callback receives one of onSuccess or onError.
     */
    public interface QueryCallback {
        // 回傳整個 TransactionItem
        void onSuccess(TransactionListResponse.TransactionItem item);
        void onError(String message);
    }

    /**
     * Callback of the current batch run; null after release.
     */
    private BatchCallback callback;
    private List<BatchTask> tasks=new ArrayList<>();
    /**
     * completedCount counts chunks that have posted; totalCount is the chunk count of the current
     * run.
     */
    private int completedCount=0;
    private int totalCount=0;

    /**
     * The context argument is not stored.
     */
    public CardBalanceQuery(Context context){}

    private void notifyIfAllDone(){
        // Called once per posted chunk, including failed or empty ones. With 120 records there are
        // three chunks (50, 50, 20), and onFinished fires after the third.
        completedCount++;
        if(completedCount>=totalCount&&callback!=null){
            callback.onFinished();
        }
    }

    private void cancelTasks(){
        // Counters are reset and unfinished tasks cancelled; a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so it does not count toward the next run.
        completedCount=0;
        totalCount=0;
        for(BatchTask task:tasks){
            if(task!=null&&task.getStatus()!=AsyncTask.Status.FINISHED){
                task.cancel(true);
            }
        }
        tasks.clear();
    }

    private void applyBatchResult(TransactionListResponse resp) {
        // A null response or a status other than S (compared ignoring case) produces no updates
        // and no per-card callbacks; the caller still counts the chunk as done.
        if (resp == null) return;
        if (!"S".equalsIgnoreCase(resp.getStatus())) {
            AppLog.logError(TAG, "\u6574\u6279\u67e5\u8a62\u5931\u6557: " + resp.getMessage());
            return;
        }
        if (resp.getResults() == null || resp.getResults().isEmpty()) return;

        // 記錄使用新版 i禮贈 2.0 API
        AppLog.logInfo("IGTC_API", "\u2713 \u4f7f\u7528\u65b0\u7248 i\u79ae\u8d08 2.0 IGTC API \u67e5\u8a62\uff0c\u6536\u5230 " + resp.getResults().size() + " \u7b46\u7d50\u679c");

        List<BalanceUpdate> updates = new ArrayList<>();
        for (TransactionListResponse.TransactionItem item : resp.getResults()) {
            if (item == null) continue;

            String status   = item.getStatus();
            String cardNo   = item.getCardNo();
            String amount   = item.getLastAmount();
            String message  = item.getMessage();

            // 查無卡號
            if (!TextUtils.isEmpty(message) && message.startsWith("05")) {
                AppLog.logError(TAG, "\u67e5\u7121\u6b64\u5361\u865f: " + cardNo);
                continue;
            }

            // An item counts only with status S and a non-empty card and amount; the amount must
            // parse as an int, so 120 gives 120 while a decimal fails and is only logged.
            if ("S".equalsIgnoreCase(status) && !TextUtils.isEmpty(cardNo) && !TextUtils.isEmpty(amount)) {
                try {
                    int balance = Integer.parseInt(amount);
                    updates.add(new BalanceUpdate(cardNo, balance));
                } catch (Exception e) {
                    AppLog.logDebug(TAG, "\u89e3\u6790\u9918\u984d\u5931\u6557: " + e.getMessage());
                }
            }
        }

        // All balances of the chunk go to the store in one updateBalances call before any
        // onBalanceUpdated, which then follow response order.
        if (!updates.isEmpty()) {
            StoreRepository.updateBalances(updates.toArray(new BalanceUpdate[0]));
            AppLog.logVerbose(TAG, "\u6279\u6b21\u66f4\u65b0 DB \u5b8c\u6210: " + updates.size() + " \u5f35\u5361");
        }

        if (callback != null) {
            for (BalanceUpdate update : updates) {
                callback.onBalanceUpdated(update.getCardNo(), update.getBalance());
            }
        }
    }

    /**
     * Cancels the running batch and drops the callback; queryCard tasks already started keep
     * running.
     */
    public void release(){
        cancelTasks();
        callback=null;
    }

    public void queryBatches(DeviceRecord[ ] records, BatchCallback callback){
        cancelTasks();
        this.callback=callback;
        // With no records, onFinished is called synchronously and no task starts.
        if(records==null||records.length==0){
            if(callback!=null) callback.onFinished();
            return;
        }
        List<String> cards=new ArrayList<>();
        // Cards are grouped in array order; each full group of 50 is copied into its own task
        // because the working list is cleared and reused.
        for(DeviceRecord record:records){
            cards.add(record.getCardNo());
            if(cards.size()==50){
                BatchTask task=new BatchTask(new ArrayList<>(cards));
                tasks.add(task);
                cards.clear();
            }
        }
        // The remainder, fewer than 50 cards, becomes the last chunk.
        if(!cards.isEmpty()){
            BatchTask task=new BatchTask(new ArrayList<>(cards));
            tasks.add(task);
        }
        // totalCount is set before any task starts, so an early finisher cannot compare against a
        // total of zero.
        totalCount=tasks.size();
        completedCount=0;
        for(BatchTask task:tasks){
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void queryCard(String cardNo, QueryCallback callback) {
        if (TextUtils.isEmpty(cardNo)) {
            if (callback != null) callback.onError("\u5361\u865f\u70ba\u7a7a");
            return;
        }

        final List<String> cardNos = new ArrayList<>();
        cardNos.add(cardNo);

        new AsyncTask<Void, Void, TransactionListResponse>() {
            @Override
            protected TransactionListResponse doInBackground(Void... args) {
                ApiClient client = new ApiClient("01");
                return client.queryCards(cardNos);
            }

            @Override
            protected void onPostExecute(TransactionListResponse resp) {
                if (callback == null) return;

                // Failures are checked in order: missing or non-S response, empty results, then a
                // non-S first item; each reports the server message when present, otherwise
                // fallback text.
                if (resp == null || !"S".equalsIgnoreCase(resp.getStatus())) {
                    String msg = (resp != null && resp.getMessage() != null)
                            ? resp.getMessage()
                            : "\u67e5\u8a62\u5931\u6557\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66";
                    callback.onError(msg);
                    return;
                }

                if (resp.getResults() == null || resp.getResults().size() <= 0) {
                    callback.onError("\u67e5\u8a62\u7d50\u679c\u70ba\u7a7a");
                    return;
                }

                // Only the first item is read, since a single card was sent.
                TransactionListResponse.TransactionItem first = resp.getResults().get(0);
                String status  = first.getStatus();
                String message = first.getMessage();

                if (!"S".equalsIgnoreCase(status)) {
                    if (TextUtils.isEmpty(message)) message = "\u67e5\u8a62\u5931\u6557";
                    callback.onError(message);
                    return;
                }

                // 成功：回傳整個 item
                callback.onSuccess(first);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * One chunk of up to 50 card numbers, held in a private copy made by queryBatches.
     */
    private class BatchTask extends AsyncTask<Void,Void,TransactionListResponse>{
        private List<String> cardNos;

        public BatchTask(List<String> cardNos){
            this.cardNos=cardNos;
        }

        @Override
        protected TransactionListResponse doInBackground(Void...areas){
            ApiClient apiClient = new ApiClient("01");
            return apiClient.queryCards(cardNos);
        }

        /**
         * Runs on the main thread; results are applied before the chunk is counted, so onFinished
         * comes after the last chunk's onBalanceUpdated calls.
         */
        protected void onPostExecute(TransactionListResponse response){
            super.onPostExecute(response);
            applyBatchResult(response);
            notifyIfAllDone();
        }

        /**
         * Only calls super, so a cancelled chunk neither applies results nor counts toward
         * onFinished.
         */
        protected void onCancelled(){
            super.onCancelled();
        }
    }
}
