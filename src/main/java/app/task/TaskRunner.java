/*
 * Supplies an executor, a serial executor, and a TaskFuture scope built from the serial executor;
 * the default methods send their work through getSerialExecutor.
 */
package app.task;

import dispatch.TaskFuture;
import dispatch.Futures;

import java.util.concurrent.Executor;

public interface TaskRunner {
   default void executeOnSerialExecutor(Runnable r) {
      this.getSerialExecutor().execute(r);
   }

   Executor getExecutor();

   CheckableExecutor getSerialExecutor();

   default TaskFuture getScope() {
      return Futures.fromExecutor(this.getSerialExecutor());
   }
}
