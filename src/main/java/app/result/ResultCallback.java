package app.result;

/**
 * 接收執行結果的回呼介面，實作如 {@link StatusResultCallback}。
 */
public interface ResultCallback<R extends Result> {

    /**
     * Receives the finished result; StatusResultCallback splits it by status.
     */
    void onResult(R result);

}
