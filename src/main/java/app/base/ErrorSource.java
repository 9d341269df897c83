/*
 * Base type for classes that supply a Throwable through getError.
 */
package app.base;

public abstract class ErrorSource {
   protected ErrorSource() {}

   protected abstract Throwable getError();
}
