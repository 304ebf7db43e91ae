/*
 * Callback that receives a FragmentManager and the fragment involved in a transaction.
 */
package ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public interface FragmentTransactionListener {
    void onTransaction(FragmentManager transaction, Fragment fragment);
}
