/*
 * A form button for a date element: openPicker opens a date dialog seeded from the inherited
 * calendar, and the chosen day, at midnight, is written back to the calendar, stored in the
 * DateElementModel and shown as a dotted date followed by the calendar icon glyph.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.bosch.app.cosa.model.forms.elements.DateElementModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;

import de.adac.porta.II.R;

import app.util.DateUtils;

import java.util.Calendar;

public class DateElementView extends BaseElementButton {


    public DateElementView(final Context context, final FormElementModel elementModel) {
        super(context, elementModel);
    }

    /**
     * Zeroing hour, minute and second makes every stored value the start of the chosen day.
     */
    private void updateDate(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
        this.calendar.set(Calendar.YEAR, year);
        this.calendar.set(Calendar.MONTH, monthOfYear);
        this.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // Timeofday is 0
        this.calendar.set(Calendar.HOUR_OF_DAY, 0);
        this.calendar.set(Calendar.MINUTE, 0);
        this.calendar.set(Calendar.SECOND, 0);

        this.setFormElementCalendar(this.calendar);
        // The button text is the formatted date, a space, then the icon glyph string from getIcon.
        this.setText(DateUtils.formatDotDate(this.calendar.getTimeInMillis()) + " " + this.getContext().getString(this.getIcon()));
        this.setBackgroundResource(R.drawable.sd_cc_border_editview_selector);
    }

    @Override
    protected Calendar getFormElementCalendar() {
        // Assumes the bound model is a DateElementModel; any other model type fails the cast.
        return ((DateElementModel) this.model).getDate();
    }

    @Override
    protected String getFormattedInput() {
        return DateUtils.formatDotDate(this.calendar.getTimeInMillis());
    }

    @Override
    protected int getIcon() {
        return R.string.fa_calendar;
    }

    @Override
    protected void setFormElementCalendar(Calendar calendar) {
        ((DateElementModel) this.model).setDate(calendar, true);
    }

    @Override
    public void openPicker() {
        final DateElementView view = this;
        // Calendar and DatePickerDialog both use zero-based months, so the month passes through
        // both ways unchanged.
        new DatePickerDialog(this.getContext(), android.R.style.Theme_Holo_Dialog, (datePicker, i, i1, i2) ->
                view.updateDate(datePicker, i, i1, i2), this.calendar.get(Calendar.YEAR),
                this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
