/*
 * Shows a radio group as a horizontal row of equally weighted TextView options, with the selected
 * one drawn black with white text. bind builds the row from the model and restores any stored
 * selection; a tap may first run confirm change actions before applyOptionSelection writes the
 * position back to the model. The view is also a java.util.Observer: update maps an observed input
 * value onto an option while the group is active. State, group, hidden and required callbacks are
 * posted to the UI thread and repaint the options. setEnabled keeps every option disabled while
 * the model is read-only.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.view.Gravity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.login.DialogUtils;
import app.forms.FormController;
import app.session.AppSession;
import app.util.ViewUtils;

import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.RadiogroupElementModel;
import com.bosch.app.cosa.view.orderdetails.DokumenteView;

import de.adac.porta.II.R;

import java.util.ArrayList;
import java.util.Observable;

public class RadiogroupView extends LinearLayout implements FormElementStateListener, ObservedValueReceiver, FormElementStatusListener {
  private RadiogroupElementModel model;
  private final ArrayList optionViews = new ArrayList();
  /**
   * Key handed to getCurrentInputValue in update; it starts empty until setObservedValue stores
   * one.
   */
  private String observedValue = "";
  /**
   * Group activity flag that gates update; it is refreshed by onGroupStatusChanged.
   */
  private boolean formActive;
  private String checkedOption;
  private String checkedKey;
  private boolean documentActive;

  /**
   * Only the string is stored; the model argument is ignored.
   */
  @Override public void setObservedValue(String val, FormElementModel formElementModel) {
    this.observedValue = val;
  }
  @Override public void setObservedValue(String val) {
    this.setObservedValue(val, null);
  }

  public RadiogroupView(Context context, RadiogroupElementModel model) {
    super(context);
    this.bind(model);
  }

  @Override public void disable() {
    ViewUtils.runOnUiThread(this::disableView);
  }

  @Override public void enable() {
    ViewUtils.runOnUiThread(this::enableView);
  }

  private void disableView() {
    setEnabled(false);
  }

  private void enableView() {
    setEnabled(true);
  }

  @Override public FormElementModel getAssociatedElementModel() {
    return this.model;
  }

  public String getCheckedKey() {
    return this.checkedKey;
  }

  public String getCheckedOption() {
    return this.checkedOption;
  }

  @Override public void hiddenStatusChanged(FormElementModel elem, boolean flag) {
    ViewUtils.runOnUiThread(() -> updateVisibility(elem, flag));
  }

  private void updateVisibility(FormElementModel elem, boolean flag) {
    if(elem == this.model) {
      this.setVisibility(flag ? GONE : VISIBLE);
    }
  }

  public void bind(RadiogroupElementModel model) {
    this.checkedKey = null;
    this.checkedOption = null;
    this.model = model;
    // Registers for required and hidden changes, and also on the order model under "formviews"
    // when one exists.
    model.addRequiredObserver(this);
    this.model.addHiddenObserver(this);
    if(model.getFormDocumentModel().getAbstractOrderModel() != null) {
      model.getFormDocumentModel().getAbstractOrderModel().addObserver(this, "formviews");
    }

    if(this.model.isRequired()) {
      setBackgroundResource(R.drawable.sd_cc_border_background_required);
    }

    setOrientation(HORIZONTAL);
    // The weight sum equals the option count and each child gets weight 1, so, for example, three
    // options each take a third of the width.
    this.setWeightSum(this.model.getOpts().size());
    this.setLayoutParams(DimensionUtils.createLayoutParams(this.model.getWidth(), getResources()));
    int padding = DimensionUtils.dpToPx(getResources(), 3);
    setPadding(padding, 0, padding, 0);

    this.formActive = this.model.getFormGroupModel().isGroupActive();
    // Restores a saved selection when no position is set yet. A disabled element outside the
    // activator group uses the raw stored value; otherwise it is first passed through the
    // document's getReplacement.
    if(this.model.getPosition() < 0 && !this.model.getSelectedValue().equals("")) {
      String pos = this.model.getSelectedValue();
      if(!this.model.isFormElementEnabledByDocMasterOrGroupFlag() && !this.model.getFormGroupModel().isDocActivatorGroup()) {
        this.model.setPosition(pos, false);
      } else {
        String val = this.model.getFormDocumentModel().getReplacement(pos, null);
        this.model.setPosition(val, false);
      }
    }

    this.setMinimumHeight(DimensionUtils.defaultMinHeight(getResources()));
    ArrayList<String> displayedOpts = this.model.getDisplayedOpts();
    for(int i = 0; i < displayedOpts.size(); i++) {
      String opt = (String)displayedOpts.get(i);
      // Uses the key at the same index when the keys list is long enough, otherwise the option
      // text itself; with two keys and three options, the third option's key is its text.
      String key = (this.model.getKeys() != null && i < this.model.getKeys().size()) ? (String)this.model.getKeys().get(i) : opt;
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
      TextView optionView = new TextView(this.getContext());
      params.setMargins(0, DimensionUtils.dpToPx(getResources(), 5), 0, DimensionUtils.dpToPx(getResources(), 7));
      optionView.setText(opt);
      optionView.setLayoutParams(params);
      optionView.setGravity(Gravity.CENTER);
      optionView.setMinHeight(DimensionUtils.dpToPx(getResources(), 30));
      GradientDrawable normalDrawable = new GradientDrawable();
      // background
      normalDrawable.setColor(Color.LTGRAY);
      normalDrawable.setStroke(1, Color.BLACK);
      // radius
      normalDrawable.setCornerRadius(5);

      GradientDrawable selectedDrawable = new GradientDrawable();
      // background
      selectedDrawable.setColor(Color.BLACK);
      selectedDrawable.setStroke(1, Color.BLACK);
      // radius
      selectedDrawable.setCornerRadius(5);

      optionView.setTextColor(Color.BLACK);
      optionView.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View view) {
          boolean confirmDialogActive = false;

          // Confirm actions are tied to the tapped option's key. "show_message" defers selection
          // until the user answers yes; "show_form" skips documents that cannot be found and does
          // not hold back the selection.
          for(RadiogroupElementModel.ChangeAction action : model.getChangeActions(key)) {
            if(action.getType().equals("confirm") && action.getAction().equals("show_message")) {
              AlertDialog.Builder dialog = DialogUtils.createAlertBuilder(RadiogroupView.this.getContext(), null, "Bestätigung",
                  action.getValue());
              dialog.setCancelable(false);
              // The selection is applied only in the yes branch, so answering no leaves both the
              // model and the view unchanged.
              dialog.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                applyOptionSelection(optionView, normalDrawable, selectedDrawable, opt, key);
                DialogUtils.dismiss(dialogInterface);
              });
              dialog.setNegativeButton(R.string.no, (dialogInterface, i) -> DialogUtils.dismiss(dialogInterface));
              AlertDialog alertDialog = dialog.create();
              alertDialog.setOnShowListener(dialogInterface -> {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
              });
              alertDialog.show();
              // Suppresses the immediate selection below, because the dialog's yes button will
              // apply it.
              confirmDialogActive = true;
            } else if(action.getType().equals("confirm") && action.getAction().equals("show_form")) {
              FormDocumentModel document = AppSession.getInstance().getFormController()
                  .findDocument(action.getValue(), true);
              if (document == null) continue;
              AlertDialog.Builder dialog = DialogUtils.createAlertBuilder(RadiogroupView.this.getContext(), null,
                  RadiogroupView.this.getContext().getString(R.string.form), "Möchten Sie jetzt in der App die Daten des Dokumentes "
                      + document.getTitle() + " erfassen?");
              dialog.setCancelable(false);
              dialog.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                // Yes opens the named form; the option is still selected by the check after the
                // loop.
                performAction(action.getAction(), action.getValue());
                DialogUtils.dismiss(dialogInterface);
              });
              dialog.setNegativeButton(R.string.no, (dialogInterface, i) -> DialogUtils.dismiss(dialogInterface));
              AlertDialog alertDialog = dialog.create();
              alertDialog.setOnShowListener(dialogInterface -> {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
              });
              alertDialog.show();
            }
          }
          if(!confirmDialogActive) {
            applyOptionSelection(optionView, normalDrawable, selectedDrawable, opt, key);
          }
        }
      });
      optionView.setBackground(normalDrawable);
      this.addView(optionView);
      this.optionViews.add(optionView);
    }

    GradientDrawable normalDrawable = new GradientDrawable();
    // background
    normalDrawable.setColor(Color.LTGRAY);
    normalDrawable.setStroke(1, Color.BLACK);
    // radius
    normalDrawable.setCornerRadius(5);

    GradientDrawable selectedDrawable = new GradientDrawable();
    // background
    selectedDrawable.setColor(Color.BLACK);
    selectedDrawable.setStroke(1, Color.BLACK);
    // radius
    selectedDrawable.setCornerRadius(5);

    // Paints the stored selection. A match also clears the required border, because a selected
    // option satisfies it.
    int index = -1;
    for(Object optionViewModel : this.optionViews) {
      ++index;
      if(index == this.model.getPosition()) {
        this.setBackgroundResource(0);
        ((TextView) optionViewModel).setBackground(selectedDrawable);
        ((TextView) optionViewModel).setTextColor(Color.WHITE);
      } else {
        ((TextView) optionViewModel).setBackground(normalDrawable);
        ((TextView) optionViewModel).setTextColor(Color.BLACK);
      }
    }

    this.documentActive = this.model.getFormDocumentModel().isActive();
    // Document activity sets the initial enabled look for all options.
    this.setState(this.documentActive);
  }

  private void applyOptionSelection(TextView optionView, GradientDrawable normalDrawable, GradientDrawable selectedDrawable, String opt, String key) {
    // A required border is cleared on any tap. An empty option text additionally passes an empty
    // observed value to the model.
    if(model.isRequired()) {
      setBackgroundResource(0);
      if(opt == null || opt.equalsIgnoreCase("")) {
          model.setObservedValue("", model);
      }
    }

    int position = -1;
    for(Object optionViewModel : optionViews) {
      ++position;
      // The loop counter gives the tapped view's index, and only that index is written to the
      // model, with flag true.
      if(!optionViewModel.equals(optionView)) {
        ((TextView) optionViewModel).setBackground(normalDrawable);
        ((TextView) optionViewModel).setTextColor(Color.BLACK);
      } else {
        ((TextView) optionViewModel).setTextColor(Color.WHITE);
        ((TextView) optionViewModel).setBackground(selectedDrawable);
        model.setPosition(position, true);
      }
    }
    // Recorded for the public getters, which return null until a tap or a reset through bind.
    checkedOption = opt;
    checkedKey = key;
  }

  private void performAction(String action, String value) {
    // Only "show_form" is handled; it opens the document identified by value and does nothing when
    // no form controller exists.
    switch(action) {
      case "show_form":
        FormController appsession = AppSession.getInstance().getFormController();
        if(appsession != null) {
          DokumenteView.openForm(appsession.getForm().getFormDocument(value), null);
        }
        break;
    }
  }

  @Override public void requiredStatusChanged(FormElementModel elem, boolean flag) {
    ViewUtils.runOnUiThread(() -> updateRequiredBorder(elem, flag));
  }

  private void updateRequiredBorder(FormElementModel elem, boolean flag) {
    // Ignores notifications for other elements; flag true draws the required border and false
    // removes it.
    if(elem == this.model) {
      if(flag) {
        this.setBackgroundResource(R.drawable.sd_cc_border_background_required);
      } else {
        this.setBackgroundResource(0);
      }
    }
  }

  @Override public void setOnLongClickListener(OnLongClickListener listener) {
    super.setOnLongClickListener(listener);
    // Forwarded to each option, because the options cover the row and would otherwise consume long
    // presses.
    for(TextView optionView : (ArrayList<TextView>) optionViews) {
      optionView.setOnLongClickListener(listener);
    }
  }

  private void setState(boolean state) {
    ViewUtils.runOnUiThread(new Runnable() {
      public void run() {
        // One drawable object is shared by every child, so all options show the same grey look,
        // with a black stroke when enabled and a grey one when disabled.
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setCornerRadius(5);
        int index = 0;
        while(index < getChildCount()) {
          getChildAt(index).setEnabled(state);
          if(state) {
            normalDrawable.setColor(Color.LTGRAY);
            normalDrawable.setStroke(1, Color.BLACK);
          } else {
            normalDrawable.setColor(Color.LTGRAY);
            normalDrawable.setStroke(1, Color.GRAY);
          }
          getChildAt(index).setBackground(normalDrawable);
          if(getChildAt(index) instanceof TextView) {
            if(state) {
              ((TextView) getChildAt(index)).setTextColor(Color.BLACK);
            } else {
              ((TextView) getChildAt(index)).setTextColor(Color.GRAY);
            }
          }
          ++index;
        }
        GradientDrawable selectedDrawable = new GradientDrawable();
        int number = -1;
        // After the reset, the model's selected position is repainted with the selected look, so
        // the selection stays visible even while disabled.
        for(Object optionViewModel : optionViews) {
          ++number;
          if(number == model.getPosition()) {
            selectedDrawable.setColor(Color.BLACK);
            selectedDrawable.setStroke(1, Color.DKGRAY);
            ((TextView) optionViewModel).setBackground(selectedDrawable);
            ((TextView) optionViewModel).setTextColor(Color.WHITE);
          }
        }
        // Finished through setEnabled, so read-only still overrides state.
        RadiogroupView.this.setEnabled(state);
      }
    });
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Read-only always wins: a request to enable yields enabled only when the model is not
    // read-only, for the row and each option.
    super.setEnabled(enabled && !this.model.isReadOnly());
    for(TextView optionView : (ArrayList<TextView>) optionViews) {
      optionView.setEnabled(enabled && !this.model.isReadOnly());
    }
  }

  @Override public void onGroupStatusChanged(final boolean groupActive, final FormGroupModel groupModel) {
    ViewUtils.runOnUiThread(new Runnable() {
      @Override public void run() {
        // Stores the raw group flag for update, while the visible state follows the model's
        // combined enablement.
        formActive = groupActive;
        setState(model.isFormElementEnabledByDocMasterOrGroupFlag());
      }
    });
  }

  @Override public void update(Observable o, Object arg) {
    ViewUtils.runOnUiThread(new Runnable() {
      @Override public void run() {
        // Acts only on radio group models and only while the group is active. The observed value
        // is resolved to text; if it is one of the options, that option's index becomes the
        // position, so options [A, B, C] and value "B" give position 1. Any other value is
        // ignored.
        if(o instanceof RadiogroupElementModel && formActive) {
          String currentValue = ((RadiogroupElementModel) o).getCurrentInputValue(observedValue);
          if(model.getOpts().contains(currentValue)) {
            int position = model.getOpts().indexOf(currentValue);
            model.setPosition(position, true);
          }
        }
      }
    });
  }
}
