/*
 * Holds three fixed integer constants, all set once in the static initializer and never changed
 * afterwards.
 */
package app.geo;

public final class StringResIds {
  public static final int titleStringId;
  public static final int messageStringId;
  public static final int buttonStringId;
  static {
      titleStringId = 2131952873;
      messageStringId = 2131952874;
      buttonStringId = 2131952875;
  }
}
