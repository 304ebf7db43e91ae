/*
 * A concrete BaseElementButton for time-of-day values. It reads and writes the TimeElementModel
 * time, formats the calendar's milliseconds with DateUtils, uses the clock glyph, and opens a
 * 24-hour TimePickerDialog seeded from the calendar. A picked time updates the calendar, writes it
 * to the model, rewrites the label and switches to the normal border.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.graphics.Color;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.TimeElementModel;

import de.adac.porta.II.R;

import app.util.DateUtils;

import java.util.Calendar;

public class TimeElementButton extends BaseElementButton {
    public TimeElementButton(Context context, FormElementModel formElementModel) {
        super(context, formElementModel);
    }

    private void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE, so a pick of 21 and 5 sets hour
        // 21 and minute 5 and keeps the calendar's date.
        this.calendar.set(11, hourOfDay);
        this.calendar.set(12, minute);
        // The button's own calendar object is the one handed to the model.
        setFormElementCalendar(this.calendar);
        setText(DateUtils.formatHourMinuteMillis(this.calendar.getTimeInMillis()) + " " + getContext().getString(getIcon()));
        // After any pick, the non-required selector replaces the required border, whatever the
        // required flag says.
        setBackgroundResource(R.drawable.sd_cc_border_editview_selector);
    }

    private static void tintDialogButtons(TimePickerDialog timePickerDialog, DialogInterface dialogInterface) {
        // The buttons exist only once the dialog is shown, which is why this runs from the
        // OnShowListener.
        timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
    }

    @Override // com.bosch.app.cosa.view.forms.elements.BaseElementButton
    protected Calendar getFormElementCalendar() {
        // Called from the superclass constructor. The model must be a TimeElementModel, or the
        // cast throws ClassCastException.
        return ((TimeElementModel) this.model).getTime();
    }

    @Override // com.bosch.app.cosa.view.forms.elements.BaseElementButton
    protected String getFormattedInput() {
        // Formats the button's calendar field, not the value stored in the model.
        return DateUtils.formatHourMinuteMillis(this.calendar.getTimeInMillis());
    }

    @Override // com.bosch.app.cosa.view.forms.elements.BaseElementButton
    protected int getIcon() {
        return R.string.fa_clock;
    }

    @Override // com.bosch.app.cosa.view.forms.elements.BaseElementButton
    protected void setFormElementCalendar(Calendar calendar) {
        ((TimeElementModel) this.model).setTime(calendar, true);
    }

    @Override // com.bosch.app.cosa.view.forms.elements.BaseElementButton
    public void openPicker() {
        // The picker opens at the calendar's hour of day and minute, and the final true argument
        // selects the 24-hour view.
        final TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override // android.app.TimePickerDialog.OnTimeSetListener
            public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                TimeElementButton.this.onTimeSet(timePicker, hourOfDay, minute);
            }
        }, this.calendar.get(11), this.calendar.get(12), true);
        timePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override // android.content.DialogInterface.OnShowListener
            public final void onShow(DialogInterface dialogInterface) {
                tintDialogButtons(timePickerDialog, dialogInterface);
            }
        });
        timePickerDialog.show();
    }
}
