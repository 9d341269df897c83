/*
 * Callback contract for background tasks, where each callback gets a tag naming the task plus
 * task-specific values.
 */
package veldedex.seven.asynctask;

public interface BaseAsyncTaskListener {
    public int ASYNC_SUCCESS = 0;
    public int ASYNC_FAIL = 1;
    public int ASYNC_PROBLEM = 2;

    public void taskSuccess(String tag, Object... obj);
    public void taskFail(String tag, Object... obj);
    public void taskOtherProblem(String tag, Object... obj);
}
