/*
 * Holds two fixed integer constants, each set once in the static initializer.
 */
package app.geo;

public final class IconResIds {
  public static final int iconIdPrimary;
  public static final int iconIdSecondary;
  static {
      iconIdPrimary = 2131230843;
      iconIdSecondary = 2131230844;
  }
}
