/*
 * Abstract handle for a result of type R that reports a Status to each registered StatusListener.
 */
package app.result;

import com.google.android.gms.common.api.Status;

public abstract class PendingResult<R extends Result> {

    public abstract void addStatusListener(StatusListener listener);

    public interface StatusListener {
        void onStatus(Status status);
    }

}
