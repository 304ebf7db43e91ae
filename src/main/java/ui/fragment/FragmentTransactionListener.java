package ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.n_2;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface FragmentTransactionListener {
    void onTransaction(n_2 transaction, Fragment fragment);
}
