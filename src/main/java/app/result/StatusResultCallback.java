/*
 * Routes a delivered Result to onSuccess when status.L() is true, and otherwise to onFailure. On
 * the failure path a Releasable result is released after onFailure, and a RuntimeException from
 * release is logged rather than thrown.
 */
package app.result;

import android.util.Log;

import com.google.android.gms.common.api.Status;

public abstract class StatusResultCallback<R extends Result> implements ResultCallback<R> {

    @Override
    public final void onResult(R result) {
        Status status = result.getStatus();
        if (status.L()) {
            onSuccess(result);
            return;
        }

        onFailure(status);
        if(result instanceof Releasable){
            try{
                Releasable resource = (Releasable) result;
                resource.release();
            } catch (RuntimeException e) {
                Log.w("ResultCallbacks", "Unable to release " + result, e);
            }
        }
    }

    public abstract void onFailure(Status status);

    public abstract void onSuccess(R result);
}
