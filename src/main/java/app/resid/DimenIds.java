/*
 * Holds integer resource ids for three spacing dimensions, from small to large.
 */
package app.resid;

public abstract class DimenIds {
  public static final int spacingSmall = 2131165338;

  public static final int spacingMedium = 2131165339;

  public static final int spacingLarge = 2131165340;
} // class DimenIds
