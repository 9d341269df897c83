/*
 * Factory that returns the one object given to of; of rejects null with a NullPointerException
 * reading "instance cannot be null".
 */
package app.inject;

public final class InstanceFactory<T> implements Factory<T> {
    private static final InstanceFactory<Object> NULL_FACTORY = new InstanceFactory<>(null);
    private final T instance;

    private InstanceFactory(T instance) {
        this.instance = instance;
    }

    public static <T> Factory<T> of(T instance) {
        return new InstanceFactory<>(Preconditions.checkNotNull(instance, "instance cannot be null"));
    }

    @Override
    public T get() {
        return instance;
    }
}
