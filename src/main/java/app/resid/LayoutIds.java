/*
 * Holds the integer resource id of one test layout.
 */
package app.resid;

public abstract class LayoutIds {
  public static final int activity_layout_test = 2130969610;
} // class LayoutIds
