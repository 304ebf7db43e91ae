/*
 * Defines what a fragment container must provide: view lookup by id and a readiness check.
 * Fragment creation defaults to Fragment.instantiate, and subclasses may override it.
 */
package ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class FragmentHost {
    public abstract View findView(int id);

    public abstract boolean isReady();

    public Fragment instantiate(Context context, String className, Bundle args) {
        return Fragment.instantiate(context, className, args);
    }
}
