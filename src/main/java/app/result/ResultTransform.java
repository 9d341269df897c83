/*
 * Maps a result R to a pending result of type S; transformStatus returns its input unless a
 * subclass overrides it.
 */
package app.result;

import com.google.android.gms.common.api.Status;

public abstract class ResultTransform<R extends Result, S extends Result>
{

    public abstract PendingResult<S> then(R result);

    public Status transformStatus(Status status) {
        return status;
    }

}
