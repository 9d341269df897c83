/*
 * Caches the first value the wrapped Provider returns and hands it to every later get, using
 * double-checked locking on volatile fields. of wraps a delegate unless it is already a
 * DoubleCheckProvider. The first get that finds nothing cached takes the lock, calls the delegate,
 * stores the result and drops the delegate. If the delegate throws, nothing is cached and a later
 * call tries again.
 */
package app.inject;

public final class DoubleCheckProvider<T> implements Provider<T> {
    /**
     * A sentinel that differs from every possible result, so a delegate returning null is still
     * cached, because null != UNINITIALIZED.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Provider<T> provider;
    private volatile Object cached = UNINITIALIZED;

    private DoubleCheckProvider(Provider<T> delegate) {
        provider = delegate;
    }

    public static <P extends Provider<T>, T> Provider<T> of(P delegate) {
        Preconditions.requireNotNullObject(delegate);
        if (delegate instanceof DoubleCheckProvider) {
            return delegate;
        } else {
            return new DoubleCheckProvider<>(delegate);
        }
    }

    private static Object resolveCached(Object cached, Object fresh) {
        if (cached != UNINITIALIZED) {
            if (cached != fresh) {
                throw new IllegalStateException(
                        "Scoped provider was invoked recursively returning different results: "
                                + cached
                                + " & "
                                + fresh
                                + ". This is likely due to a circular dependency."
                );
            }
        }

        return fresh;
    }

    @Override
    public T get() {
        Object result1 = cached;
        if (result1 == UNINITIALIZED) {
            synchronized (this) {
                result1 = this.cached;
                if (result1 == UNINITIALIZED) {
                    result1 = provider.get();
                    // If provider.get() re-entered this get on the same thread (the lock is
                    // reentrant) and already cached a value, resolveCached requires the identical
                    // object by reference or throws IllegalStateException.
                    this.cached = DoubleCheckProvider.resolveCached(this.cached, result1);

                    // Releases the delegate; from now on every call finds cached set and never
                    // reaches provider again.
                    provider = null;
                }
            }
        }


        @SuppressWarnings("unchecked")
        T result = (T) result1;
        return result;
    }
}
