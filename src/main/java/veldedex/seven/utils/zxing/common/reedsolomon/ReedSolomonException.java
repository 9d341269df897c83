/*
 * A checked exception type with no fields or constructors of its own.
 */
package veldedex.seven.utils.zxing.common.reedsolomon;

public final class ReedSolomonException extends Exception {
}
