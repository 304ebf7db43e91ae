package com.bosch.app.cosa.view;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The view from B0() is set INVISIBLE on submit and VISIBLE on reset; isValid always returns
 * false.
 */
public abstract class VisibilityFragment extends Fragment implements SessionCallback {

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public void onSubmit() {
        View v = B0();
        if(v != null) {
            v.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onReset() {
        View v = B0();
        if(v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }
}
