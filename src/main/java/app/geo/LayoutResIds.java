/*
 * Holds one fixed integer constant, set once in the static initializer.
 */
package app.geo;

public final class LayoutResIds {
  public static final int layoutIdMain;
  static {
      layoutIdMain = 2131296356;
  }
}
