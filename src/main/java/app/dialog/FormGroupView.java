/*
 * Lays out one form group's elements as rows of views appended to a caller-supplied shared list,
 * which is later rendered elsewhere; the group view itself receives no children. The constructor
 * runs populate, which optionally adds a title row and then packs element views greedily into rows
 * by width against the divider. It also registers each view with the group and document models.
 * Text fields using the scan keyboard are remembered in order, so fillScanFields can spread
 * several scanned strings across consecutive fields.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.TextElementModel;
import com.bosch.app.cosa.view.forms.elements.DisablingFormElement;
import com.bosch.app.cosa.view.forms.elements.FormElementStateListener;
import com.bosch.app.cosa.view.forms.elements.TextElementView;

import app.util.ColorUtils;

import java.util.ArrayList;
import java.util.List;

public class FormGroupView extends LinearLayout {
    /**
     * Shared output: a list of rows, each a list of views; this class only appends to it, and
     * other groups may append to the same list.
     */
    private final List rows;
    private boolean compact;
    /**
     * Scan-keyboard text views in element order; set by populate, which both constructors call,
     * and read by fillScanFields.
     */
    private ArrayList scanFields = null;
    private ArrayList elementViews = null;

    public FormGroupView(Context context, FormGroupModel group, int divider, List rows) {
        super(context);
        this.rows = rows;
        populate(group, divider);
    }

    public FormGroupView(Context context, FormGroupModel group, int divider, List rows, String compact) {
        super(context);
        // Only whether the argument is null matters; its text is never read, and compact mode
        // suppresses the title row in populate.
        if (compact != null) {
            this.compact = true;
        }
        this.rows = rows;
        populate(group, divider);
    }

    /**
     * Puts the title in its own one-view row spanning the full width; non-compact titles are
     * centred white text on the group colour.
     */
    private void addTitle(String text, String color) {
        TextView tv = new TextView(this.getContext());
        tv.setText(text);
        if (this.compact) {
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundColor(ColorUtils.parseColor(color));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        List row = new ArrayList();
        row.add(tv);
        rows.add(row);
    }

    public void populate(FormGroupModel group, int divider) {
        if (!this.compact) {
            addTitle(group.getDisplayedTitle(), group.getColorTitle());
        }
        List row;
        int currentViewWidth;

        this.elementViews = new ArrayList();
        this.scanFields = new ArrayList();

        // The first element row is always started here, after any title row, so elements never
        // share a row with the title.
        row = new ArrayList();
        rows.add(row);

        currentViewWidth = 0;
        for (FormElementModel elementModel : group.getElementModels()) {
            // Greedy packing by width: with divider 12 and widths 6, 6, 4, the first two share a
            // row (total 12, allowed by <=) and the third opens a new row holding 4. Width is
            // counted before the view is created, so an element whose view comes back null still
            // uses up row space.
            if (elementModel.getWidth() + currentViewWidth <= divider) {
                // The element still fits in the current row
                currentViewWidth += elementModel.getWidth();
            } else {
                // Create a new row
                row = new ArrayList();
                rows.add(row);
                currentViewWidth = elementModel.getWidth();
            }

            View element = FormElementViewFactory.createElementView(this.getContext(), elementModel, FormGroupView.this);
            if (element == null) {
                continue;
            }
            // GONE keeps a hidden element in its row list but gives it no space on screen.
            if (elementModel.isHidden()) {
                element.setVisibility(GONE);
            } else {
                element.setVisibility(VISIBLE);
            }
            this.elementViews.add(element);

            // check if we need to register this view as a scan field
            if (elementModel instanceof TextElementModel && element instanceof TextElementView) {
                TextElementModel temodel = (TextElementModel) elementModel;
                TextElementView te = (TextElementView) element;
                // Only scan-keyboard text fields are recorded, in element order, which
                // fillScanFields relies on to find the fields that follow the target.
                if (temodel.getKeyboard().equals("scan")) {
                    this.scanFields.add(te);
                }
            }

            // register views which are disabling fields here
            if (element instanceof DisablingFormElement) {
                DisablingFormElement disablingFormElement = (DisablingFormElement) element;
                // A zero category leaves the view unregistered as a document state changer.
                if (disablingFormElement.getDisablingCategory() != 0) {
                    group.getFormDocumentModel().addDocStateChanger(disablingFormElement);
                }
            }

            row.add(element);

            // Every created view must implement FormElementStateListener or this cast throws
            // ClassCastException; each view listens to both its group and the whole document.
            FormElementStateListener stateListener = (FormElementStateListener) element;
            group.addGroupActiveListener(stateListener);
            group.getFormDocumentModel().addDocActiveListener(stateListener);
        }
        // Called once, only after all of this group's listeners have been registered.
        group.informDocActivityListener();
    }

    /**
     * Fills the given strings into the scan fields, starting at the scan field
     * which initiated the read and continuing with the following ones.
     *
     * @param strList           array of read strings
     * @param targetDestination scan field which initialized the read
     */
    public void fillScanFields(ArrayList strList, TextElementView targetDestination) {
        // Matches by identity; if the target is not a recorded scan field, index stays -1 and
        // nothing is filled.
        int index = -1;
        for (int i = 0; i < this.scanFields.size(); i++) {
            TextElementView te = (TextElementView) this.scanFields.get(i);
            if (te == targetDestination) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            for (Object o : strList) {
                String txt = (String) o;
                // Example: fields A, B, C with target B and strings x, y, z set B to x and C to y,
                // then stop, so z is dropped.
                if (index < this.scanFields.size()) {
                    TextElementView te = (TextElementView) this.scanFields.get(index);
                    if (te != null) {
                        te.setText(txt);
                    }
                } else {
                    break;
                }
                index++;
            }
        }
    }
}
