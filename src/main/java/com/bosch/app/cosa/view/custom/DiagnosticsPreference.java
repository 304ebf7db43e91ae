/*
 * A preference row that, on each bind, paints its title black and, when a summary color resource
 * has been set, paints its summary in that color, then lets the base class bind the row.
 */
package com.bosch.app.cosa.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class DiagnosticsPreference extends Preference {

    /**
     * Color resource id; 0 means none, so the summary keeps its theme color.
     */
    private int textColorRes = 0;

    public DiagnosticsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiagnosticsPreference(Context context) {
        super(context);
    }

    public void setTextColorRes(int textColorRes)
    {
        this.textColorRes = textColorRes;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        if(textColorRes != 0)
            ((TextView)holder.findViewById(android.R.id.summary)).setTextColor(getContext().getResources().getColor(textColorRes));
        ((TextView)holder.findViewById(android.R.id.title)).setTextColor(getContext().getResources().getColor(android.R.color.black));
        super.onBindViewHolder(holder);
    }
}
