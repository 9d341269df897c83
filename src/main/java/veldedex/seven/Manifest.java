/*
 * Exposes one permission-name string constant under a nested permission class.
 */
package veldedex.seven;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "veldedex.seven.permission.C2D_MESSAGE";
    }
}
