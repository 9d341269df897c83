/*
 * Implements TaskRunner with getExecutor posting each task to a Handler on the main looper, and a
 * SerialExecutor wrapping the executor passed in. The scope is built once in the constructor from
 * that serial executor, and getScope overrides the default so every call returns that same object.
 */
package app.task;

import dispatch.TaskFuture;
import dispatch.Futures;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import executor.SerialExecutor;

public class TaskRunnerImpl implements TaskRunner {
   private final Executor mainExecutor;
   final Handler mainHandler;
   private final SerialExecutor serialExecutor;
   private final TaskFuture scope;

   public TaskRunnerImpl(Executor executor) {
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.mainExecutor = new Executor() {
         @Override
         public void execute(Runnable r) {
            // Runs r later on the main looper's thread; the boolean that post returns is ignored.
            TaskRunnerImpl.this.mainHandler.post(r);
         }
      };
      this.serialExecutor = new SerialExecutor(executor);
      this.scope = Futures.fromExecutor(this.serialExecutor);
   }

   @Override
   public Executor getExecutor() {
      return this.mainExecutor;
   }

   @Override
   public TaskFuture getScope() {
      return this.scope;
   }

   @Override
   public SerialExecutor getSerialExecutor() {
      return this.serialExecutor;
   }
}
