/*
 * Shows one car of a load as a row of text labels, filled from a bound PKWModel. The constructor
 * inflates the layout, looks up every label and the forms button, and wires clicks on both the row
 * and the button to open the attachment dialog for the bound model. The row observes its model:
 * bind, attach and detach add or remove it as an observer, and every change notification reruns
 * refresh, which copies the model's values into the labels through ViewUtils.runOnUiThread.
 */
package app.stop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.forms.AttachmentDialogController;
import app.session.AppSession;
import app.util.ViewUtils;

import com.bosch.app.cosa.model.PKWModel;
import com.bosch.app.cosa.view.custom.ShowFormsButton;

import de.adac.porta.II.R;

import java.util.Observable;
import java.util.Observer;

public class PkwRowView extends ConstraintLayout implements Observer, View.OnClickListener {
    /**
     * Set only at the end of initViews, so refresh does nothing while the label fields may still
     * be unassigned.
     */
    private boolean initialized = false;

    /**
     * Displayed as-is in the number label; bind sets it from the caller's index, with no offset
     * added.
     */
    private int position = 0;
    private PKWModel pkwModel;

    private TextView fahrzeugLabel;
    private TextView stellplatzLabel;
    private TextView fahrbereitLabel;
    private TextView finLabel;
    private TextView kennzeichenLabel;
    private TextView gewichtLabel;
    private TextView farbeLabel;
    private TextView numLabel;
    private TextView radstandLabel;
    private TextView masseLabel;
    private TextView commentLabel;
    private ShowFormsButton showFormsButton;

    public PkwRowView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.sd_cl_cargo_pkw_row, this);
        fahrzeugLabel = (TextView) findViewById(R.id.coPkwFahrzeugLabel);
        stellplatzLabel = (TextView) findViewById(R.id.coPkwStellplatzLabel);
        fahrbereitLabel = (TextView) findViewById(R.id.coPkwFahrbereitLabel);
        finLabel = (TextView) findViewById(R.id.coPkwFinLabel);
        kennzeichenLabel = (TextView) findViewById(R.id.coPkwKennzeichenLabel);
        gewichtLabel = (TextView) findViewById(R.id.coPkwGewichtLabel);
        radstandLabel = (TextView) findViewById(R.id.coPkwRadstandLabel);
        masseLabel = (TextView) findViewById(R.id.coPkwMasseLabel);
        farbeLabel = (TextView) findViewById(R.id.coPkwFarbeLabel);
        numLabel = (TextView) findViewById(R.id.coPkwNumLabel);
        showFormsButton = (ShowFormsButton) findViewById(R.id.coShowPKWFormsBtn);
        commentLabel = (TextView) findViewById(R.id.coPkwComment);
        setOnClickListener(this);
        showFormsButton.setOnClickListener(this);
        // A freshly constructed view usually has no parent yet, so its params are null and the row
        // falls back to full width with height wrapping its content.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        }
        setLayoutParams(layoutParams);
        initialized = true;
        // Right after construction pkwModel is still null, so this call is a no-op; labels are
        // first filled when bind supplies a model.
        refresh();
    }

    private void refresh() {
        if (pkwModel != null && initialized) {
            ViewUtils.runOnUiThread(new Runnable() {
                public void run() {
                    fahrzeugLabel.setText(pkwModel.getHerstellerModell());
                    stellplatzLabel.setText(pkwModel.getStellplatz());
                    fahrbereitLabel.setText(pkwModel.getFahrbereit());
                    finLabel.setText(pkwModel.getFINProdCombined());
                    kennzeichenLabel.setText(pkwModel.getKennzeichen());
                    gewichtLabel.setText(pkwModel.getGewicht());
                    farbeLabel.setText(pkwModel.getFarbe());
                    masseLabel.setText(pkwModel.getAbmessungen());
                    radstandLabel.setText(pkwModel.getRadstand());
                    commentLabel.setText(pkwModel.getDisplayedBemerkung());
                    numLabel.setText(String.valueOf(position));
                    showFormsButton.setText((int) R.string.fa_file_text_o);
                    // The badge shows how many forms the session's form controller counts as
                    // uploaded for this car, so it is recomputed on every refresh.
                    showFormsButton.setFormCounter(AppSession.getInstance().getFormController().getUploadedFormCount(pkwModel));
                    invalidate();
                }
            });
        }
    }

    /**
     * Moves the observer registration from the old model to the new one before storing it, so
     * changes to a previously bound model no longer repaint this row; passing null leaves the row
     * unobserved and refresh then keeps the old label texts.
     */
    public void bind(PKWModel model, int index) {
        if (pkwModel != null) {
            pkwModel.deleteObserver(this);
        }
        pkwModel = model;
        if (model != null) {
            pkwModel.addObserver(this);
        }
        position = index;
        refresh();
    }

    /**
     * Re-registers after a detach; java.util.Observable ignores an observer that is already
     * registered, so a bind followed by attach does not notify twice.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pkwModel != null) {
            pkwModel.addObserver(this);
        }
    }

    /**
     * Row and forms button share this handler, so both open the same dialog, keyed as "car", for
     * whatever model is bound at click time.
     */
    public void onClick(View v) {
        AttachmentDialogController attachmentsDialogCtrl = new AttachmentDialogController();
        attachmentsDialogCtrl.setup("car", pkwModel);
        attachmentsDialogCtrl.showForms(true);
    }

    /**
     * Drops the registration while off-screen so the model stops triggering refreshes for a view
     * that is not shown.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pkwModel != null) {
            pkwModel.deleteObserver(this);
        }
    }

    public void update(Observable observable, Object arg) {
        refresh();
    }
}
