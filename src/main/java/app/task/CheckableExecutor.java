/*
 * An Executor that can also report whether it is busy.
 */
package app.task;

import java.util.concurrent.Executor;

public interface CheckableExecutor extends Executor {
   boolean isBusy();
}
