/*
 * Holds one fixed integer constant, set once in the static initializer.
 */
package app.geo;

public final class MarkerResIds {
  public static final int markerIconId;
  static {
      markerIconId = 2131492912;
  }
}
