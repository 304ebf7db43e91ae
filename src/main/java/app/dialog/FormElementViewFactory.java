/*
 * Maps a form element model to its view by testing instanceof in a fixed order and passing the
 * context and the cast model to the matching view constructor. Only the text view also receives
 * the enclosing group, through setGroupRenderer. Every view that is created gets the default
 * minimum height from DimensionUtils. A model with no matching branch, or a null model, gives null
 * and skips that step. The first matching branch wins, so the order of the tests decides which
 * view a model gets when it is an instance of more than one listed type.
 */
package app.dialog;

import android.content.Context;
import android.view.View;

import com.bosch.app.cosa.model.forms.elements.ButtonElementModel;
import com.bosch.app.cosa.model.forms.elements.CheckboxElementModel;
import com.bosch.app.cosa.model.forms.elements.DateElementModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.GalleryElementModel;
import com.bosch.app.cosa.model.forms.elements.LabelElementModel;
import com.bosch.app.cosa.model.forms.elements.LinkElementModel;
import com.bosch.app.cosa.model.forms.elements.MultipliableGroupElementModel;
import com.bosch.app.cosa.model.forms.elements.PictogramElementModel;
import com.bosch.app.cosa.model.forms.elements.PictogramGroupElementModel;
import com.bosch.app.cosa.model.forms.elements.QrScanModel;
import com.bosch.app.cosa.model.forms.elements.RadiogroupElementModel;
import com.bosch.app.cosa.model.forms.elements.SelectElementModel;
import com.bosch.app.cosa.model.forms.elements.SignatureElementModel;
import com.bosch.app.cosa.model.forms.elements.TextElementModel;
import com.bosch.app.cosa.model.forms.elements.TimeElementModel;
import com.bosch.app.cosa.view.forms.elements.ButtonElementView;
import com.bosch.app.cosa.view.forms.elements.CheckboxStateChanger;
import com.bosch.app.cosa.view.forms.elements.DateElementView;
import com.bosch.app.cosa.view.forms.elements.DimensionUtils;
import com.bosch.app.cosa.view.forms.elements.GalleryElementView;
import com.bosch.app.cosa.view.forms.elements.LabelElementView;
import com.bosch.app.cosa.view.forms.elements.MultipliableGroupView;
import com.bosch.app.cosa.view.forms.elements.PictogramElementView;
import com.bosch.app.cosa.view.forms.elements.PictogramGroupView;
import com.bosch.app.cosa.view.forms.elements.QrScanButton;
import com.bosch.app.cosa.view.forms.elements.RadiogroupView;
import com.bosch.app.cosa.view.forms.elements.SelectElementView;
import com.bosch.app.cosa.view.forms.elements.SignatureElementView;
import com.bosch.app.cosa.view.forms.elements.TextElementView;
import com.bosch.app.cosa.view.forms.elements.TimeElementButton;

public abstract class FormElementViewFactory {

    public static View createElementView(Context ctx, FormElementModel model, FormGroupView group) {
        View view;
        // Label and link models both get a LabelElementView, and the link model is cast to
        // LabelElementModel for that constructor.
        if ((model instanceof LabelElementModel) || (model instanceof LinkElementModel)) {
            view = new LabelElementView(ctx, (LabelElementModel) model);
        } else if (model instanceof SelectElementModel) {
            view = new SelectElementView(ctx, (SelectElementModel) model);
        } else if (model instanceof RadiogroupElementModel) {
            view = new RadiogroupView(ctx, (RadiogroupElementModel) model);
        } else if (model instanceof TextElementModel) {
            TextElementView textElementView = new TextElementView(ctx, (TextElementModel) model);
            // Only text elements are given the group; every other view is built from the context
            // and the model alone.
            textElementView.setGroupRenderer(group);
            view = textElementView;
        } else if (model instanceof CheckboxElementModel) {
            view = new CheckboxStateChanger(ctx, (CheckboxElementModel) model);
        } else if (model instanceof PictogramGroupElementModel) {
            view = new PictogramGroupView(ctx, (PictogramGroupElementModel) model);
        } else if (model instanceof PictogramElementModel) {
            view = new PictogramElementView(ctx, (PictogramElementModel) model);
        } else if (model instanceof DateElementModel) {
            view = new DateElementView(ctx, (DateElementModel) model);
        } else if (model instanceof TimeElementModel) {
            view = new TimeElementButton(ctx, (TimeElementModel) model);
        } else if (model instanceof GalleryElementModel) {
            view = new GalleryElementView(ctx, (GalleryElementModel) model);
        } else if (model instanceof SignatureElementModel) {
            view = new SignatureElementView(ctx, (SignatureElementModel) model);
        } else if (model instanceof MultipliableGroupElementModel) {
            view = new MultipliableGroupView(ctx, (MultipliableGroupElementModel) model);
        } else if (model instanceof ButtonElementModel) {
            view = new ButtonElementView(ctx, (ButtonElementModel) model);
        } else if (model instanceof QrScanModel) {
            view = new QrScanButton(ctx, (QrScanModel) model);
        } else {
            // This covers any model type not listed, and also a null model, because instanceof is
            // false for null.
            view = null;
        }
        // The guard returns null unchanged, so callers must check for a missing view themselves.
        if (view != null) {
            // The minimum height is taken from the view's own resources, so it follows that view's
            // context configuration.
            view.setMinimumHeight(DimensionUtils.defaultMinHeight(view.getResources()));
        }
        return view;
    }
}
