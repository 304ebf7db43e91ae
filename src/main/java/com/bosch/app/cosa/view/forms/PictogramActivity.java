/*
 * Shows a drawing screen for the pictogram element held in the app session and stores the finished
 * drawing back into that element. onCreate inflates the layout, creates a DamageDrawView in code
 * and pins it to the layout's start, end and top edges with wrap-content height. A radio group
 * switches the drawing view between painting and the other input mode. The OK button saves the
 * drawing into the element, releases the view, asks the form controller to send the element's form
 * document and finishes with RESULT_OK. The trash button only clears the drawing, and back resets
 * the drawing model before leaving.
 */
package com.bosch.app.cosa.view.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bosch.app.cosa.model.forms.elements.PictogramElementModel;

import app.dialog.DamageDrawView;
import app.forms.FormController;
import app.session.AppSession;
import app.util.ViewUtils;

import de.adac.porta.II.R;

public class PictogramActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private DamageDrawView drawingView;
    private PictogramElementModel pictogramModel;

    /**
     * Both buttons use an icon font, so their texts are icon glyph strings rather than words.
     */
    private void setupButtons() {
        final Button okButton = (Button) this.findViewById(R.id.pictoOKButton);
        okButton.setOnClickListener(this);
        final Button cancelButton = (Button) this.findViewById(R.id.pictoCancelButton);
        cancelButton.setOnClickListener(this);

        ViewUtils.applyTypeface(this.getApplicationContext(), "fonts/font_fa.ttf", cancelButton);
        cancelButton.setText(R.string.fa_icon_trash);
        ViewUtils.applyTypeface(this.getApplicationContext(), "fonts/font_fa.ttf", okButton);
        okButton.setText(R.string.fa_check);
    }

    private void setupPaintStyle() {
        final RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.paintstyleRadiogroup);
        // Calls the listener once by hand so the drawing view's mode matches the group's initial
        // check; this needs drawingView to exist already, which is why onCreate calls this method
        // after creating it. The id argument 0 is harmless because onCheckedChanged reads the
        // group's checked id itself.
        this.onCheckedChanged(radioGroup, 0);
        radioGroup.setOnCheckedChangeListener(this);
        // With zero or one allowed draw type there is nothing to choose, so the group is hidden;
        // with exactly one, the group is first checked to that type so the listener set above
        // applies it, e.g. only PENCIL checks toggleBtnDraw and turns painting mode on.
        if (this.pictogramModel != null && this.pictogramModel.getDrawTypes().size() <= 1) {
            if (this.pictogramModel.getDrawTypes().size() == 1) {
                final PictogramElementModel.DRAW_TYPES drawtype = (PictogramElementModel.DRAW_TYPES) this.pictogramModel.getDrawTypes().get(0);
                switch (drawtype) {
                    case TAG:
                        radioGroup.check(R.id.toggleBtnBubble);
                        break;
                    case PENCIL:
                        radioGroup.check(R.id.toggleBtnDraw);
                        break;
                    default:
                        break;
                }
            }
            radioGroup.setVisibility(View.GONE);
        } else {
            radioGroup.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        this.drawingView.getDrawingModel().resetDrawingModel();
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
        // Painting mode is on only when the draw button is checked; any other check, or none,
        // turns it off.
        this.drawingView.setIsPaintingMode(radioGroup.getCheckedRadioButtonId() == R.id.toggleBtnDraw);
    }

    @Override
    public void onClick(final View v) {
        final Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.pictoCancelButton:
                if (this.drawingView != null) {
                    this.drawingView.clearDrawing();
                }

                break;
            case R.id.pictoOKButton:
                if (this.drawingView != null && this.pictogramModel != null) {
                    // The bitmap and drawing model are read into the element before release() is
                    // called on the view.
                    this.drawingView.getDrawingModel().saveElements();
                    this.pictogramModel.setResult(this.drawingView.getBitmap(), true);
                    this.pictogramModel.setDrawingModel(this.drawingView.getDrawingModel());
                    this.drawingView.release();

                    final FormController uploadManager = FormController.getInstance();
                    if (uploadManager != null && this.getApplicationContext() != null) {
                        uploadManager.sendUnsentForm(this.pictogramModel.getFormDocumentModel(),
                                this.getApplicationContext());
                    }
                }
                // RESULT_OK is set and the activity finishes even when the view or element is
                // null, in which case nothing is stored or sent.
                this.setResult(RESULT_OK, intent);

                this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_pictogram_view);

        this.setupButtons();

        final ConstraintLayout layout = (ConstraintLayout) this.findViewById(R.id.pictoLayout);

        final ConstraintSet constraints = new ConstraintSet();
        // The view is built in code and given a generated id because ConstraintSet wires views by
        // id.
        this.drawingView = new DamageDrawView(this.getApplicationContext(), this, null);
        this.drawingView.setId(View.generateViewId());

        this.findViewById(R.id.paintstyleRadiogroup);

        layout.addView(this.drawingView);

        // getTitle is called on the element right away, so this screen expects the session to hold
        // one.
        this.pictogramModel = AppSession.getInstance().getPictogramElement();
        final TextView infoText = (TextView) this.findViewById(R.id.pictoInfoText);
        infoText.setText(this.pictogramModel.getTitle());

        this.setupPaintStyle();

        // Cloning first keeps the constraints of the existing children; 6, 7, 3 and 4 are
        // ConstraintSet START, END, TOP and BOTTOM, and -2 is WRAP_CONTENT.
        constraints.clone(layout);
        constraints.connect(this.drawingView.getId(), 6, layout.getId(), 6, 0);
        constraints.connect(this.drawingView.getId(), 7, layout.getId(), 7);
        constraints.connect(this.drawingView.getId(), 3, layout.getId(), 3, 0);
        constraints.connect(this.drawingView.getId(), 4, layout.getId(), 4);
        constraints.constrainHeight(this.drawingView.getId(), -2);
        constraints.applyTo(layout);
    }

    @Override
    protected void onDestroy() {
        // A null token is passed when no drawing view was created.
        ViewUtils.hideKeyboard(this, this.drawingView == null ? null : this.drawingView.getWindowToken());
        super.onDestroy();
    }
}
