/*
 * Provider type used by this package, adding no members to g5.a_2.
 */
package app.inject;

public interface Provider<T> extends g5.a_2<T> {
}
