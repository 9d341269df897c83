/*
 * Declares an empty generic interface that adds no methods or constants.
 */
package app.core;

public interface Holder<N> {
}
