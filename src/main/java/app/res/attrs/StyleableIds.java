package app.res.attrs;

import de.adac.porta.II.R;

/**
 * Attribute sets read by the app's own views.
 */
public abstract class StyleableIds {
    /**
     * ShowFormsButton: 0 textSize, 1 textColor, 2 shadowColor, 3 shadowDx, 4 shadowDy,
     * 5 shadowRadius (values/attrs.xml).
     */
    public static final int[] SHOW_FORMS_BUTTON = R.styleable.ShowFormsButton;
}
