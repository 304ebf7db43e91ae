package com.bosch.app.cosa.view;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The view from getView() is set INVISIBLE on submit and VISIBLE on reset; isValid always returns
 * false.
 */
public abstract class VisibilityFragment extends Fragment implements SessionCallback {

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public void onSubmit() {
        View v = getView();
        if(v != null) {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called by the host when the page's tab goes away; does nothing here.
     */
    public void onTabDestroy() {
    }

    @Override
    public void onReset() {
        View v = getView();
        if(v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }
}
