/*
 * Provider subtype with no added methods, implemented by InstanceFactory.
 */
package app.inject;

public interface Factory<T> extends Provider<T> {
}
