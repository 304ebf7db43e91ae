/*
 * Lists the session's drivers and logs one in after a PIN check. onCreateView inflates the list,
 * registers a session callback that is cleared again in onDetach, and fills the list. Both that
 * callback and update() post a refresh to the UI thread, and each refresh rebuilds the adapter
 * from AppSession.getDrivers(). Tapping a row stores that driver in the session, then opens a
 * PinFragment. A correct PIN clears the back stack, shows the main menu and sets up a
 * DriverService for the current driver.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.ConfigModel;
import com.bosch.app.cosa.model.DriverModel;
import com.bosch.app.cosa.model.ParameterModel;

import de.adac.porta.II.R;

import app.adapter.DriverListAdapter;
import app.forms.DriverService;
import app.session.AppSession;
import app.login.KeyboardUtils;
import app.util.ViewUtils;

import callback.DriverSelectionCallback;

import java.util.Observable;
import java.util.Observer;

/**
 * Acts as a tab page and as a java.util.Observer, so an Observable it is registered with can also
 * trigger a reload.
 */
public class DriverListFragment extends Fragment implements TabPage, Observer {

    /**
     * Set in onCreateView. populateDriverList checks it for null, because a refresh can arrive
     * before the view exists.
     */
    private ListView driverList;

    @Override
    public String getTitle(Context paramContext) {
        return paramContext.getString(R.string.driver_selection);
    }

    @Override
    public int getTabId() {
        // Returns a fixed tab id of 0 for this page.
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_driver_view, container, false);
        driverList = (ListView) fragmentView.findViewById(R.id.listView);

        // The driver array passed to the callback is ignored. The refresh reads the drivers from
        // the session again, so the list and the session stay in step.
        AppSession.getInstance().setListener(new app.forms.DriverListListener() {
            @Override
            public void onDriversLoaded(DriverModel[] _driverBeans) {
                // Adapter and view changes must happen on the Android UI thread, so the callback
                // only posts the work.
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After the fragment is detached, getContext() returns null, and
                        // populateDriverList then leaves the list untouched.
                        DriverListFragment.this.refreshDrivers(getContext());
                    }
                });
            }

        });

        populateDriverList(fragmentView.getContext());
        MainActivity mainActivity = MainActivity.getInstance();
        ConfigModel config = AppSession.getInstance().getConfig();
        ParameterModel parameters = AppSession.getInstance().getParameters();

        // The back stack is cleared when a mainActivity exists and either the config has a
        // registration URL or the parameters hold a complete logout PIN. For example, with no
        // registration URL and a logout PIN of "", nothing is cleared.
        if ((config != null && config.getRegistrationUrl() != null && mainActivity != null) || (mainActivity != null && parameters!=null && parameters.getCompleteLogoutPin()!=null && !parameters.getCompleteLogoutPin().equals(""))) {
            mainActivity.clearBackStack();
        }

        focusDriverList();
        return fragmentView;
    }

    private void focusDriverList() {
        // Clearing focus first makes the following requestFocus take effect even if the list
        // already held focus.
        driverList.clearFocus();
        driverList.requestFocus();
        KeyboardUtils.hideKeyboard(driverList.getWindowToken());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on every resume so the soft keyboard, perhaps left open by the PIN dialog, is
        // hidden.
        focusDriverList();
    }

    private void populateDriverList(Context context) {
        new StringBuilder().append("Fahrer Listview ").append(context);
        // The adapter is replaced only when the service is ready and there is a drivers array.
        // Otherwise any earlier adapter and click handler stay in place.
        if (AppSession.getInstance().isServiceReady() && context != null && driverList != null && AppSession.getInstance().getDrivers() != null) {
            new StringBuilder().append("Fahrer Listview Drivers ").append(AppSession.getInstance().getDrivers().length);

            // The adapter wraps the session's current array. A later change in the session needs
            // another populateDriverList call to show up.
            final DriverListAdapter adapter = new DriverListAdapter(context, R.layout.sd_cl_driver_listview_item_row, AppSession.getInstance().getDrivers());
            driverList.setAdapter(adapter);

            driverList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The tapped driver becomes the session's driver before the PIN is asked. On
                    // success, the session's current driver is logged in.
                    final DriverModel driver = (DriverModel) adapter.getItem(position);
                    AppSession.getInstance().setDriver(driver);
                    MainActivity activity = (MainActivity) getActivity();
                    // A new PIN dialog is made for each tap. Its callback reports back through the
                    // session, not through this fragment.
                    PinFragment pinDialog = new PinFragment();
                    pinDialog.setActive(true);

                    pinDialog.setPinCallback(new DriverSelectionCallback() {

                        @Override
                        public void onFailure() {
                            // A wrong PIN is registered and the failure count handed to the dialog.
                            pinDialog.onPinFailed(AppSession.getInstance().registerFailedLogin());
                        }

                        @Override
                        public void onSuccess() {
                            // The main menu is shown before the parameters are checked, so it
                            // appears even when the login below is skipped.
                            MainActivity mainActivity = MainActivity.getInstance();
                            if (mainActivity != null) {
                                mainActivity.clearBackStack();
                                mainActivity.showFragmentWithStack(new MainMenuFragment(), false);
                            }
                            // Login needs the session parameters. Without them, the
                            // restricted-background dialog is shown instead, and no DriverService
                            // is set up.
                            if (AppSession.getInstance().getParameters() != null) {
                                AppSession.getInstance().loginDriver(AppSession.getInstance().getDriver());
                                DriverService driverService = new DriverService();
                                driverService.setDriver(AppSession.getInstance().getDriver());
                                AppSession.getInstance().setDriverService(driverService);
                                // After a successful login, the failed-PIN count kept by
                                // registerFailedLogin starts over.
                                AppSession.getInstance().resetLoginLimits();
                            } else {
                                if (mainActivity != null) {
                                    mainActivity.showBackgroundRestrictedDialog();
                                }
                            }

                        }

                    });

                    if (activity != null) {
                        // The list fragment is pushed onto the back stack after the PIN dialog is
                        // shown, so going back returns to the driver list.
                        activity.showFragmentWithStack(pinDialog, false);
                        activity.addToBackStack(DriverListFragment.this);
                    }
                }
            });
            // Forces the list to redraw with the new adapter.
            driverList.invalidate();

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters the session callback so the session no longer holds this detached fragment.
        AppSession.getInstance().setListener(null);
        driverListener = null;
    }

    @Override
    public void update(Observable observable, Object o) {
        // The Observable may notify from any thread, so the reload is posted to the UI thread like
        // the session callback.
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDrivers(getContext());
            }
        });
    }

    /**
     * Shared entry point for both refresh paths.
     */
    private void refreshDrivers(Context context) {
        populateDriverList(context);
    }

    public interface DriverListListener {
    }

    private DriverListListener driverListener;

}
