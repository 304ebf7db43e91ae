/*
 * Shows a paged order form as a tab and submits it, but only when AppSession.appName is "PORTA".
 * Otherwise onCreateView returns an empty View and onViewCreated sets nothing up, so every view
 * and form field stays null. When the form is set up, its notifications call update, which asks
 * the form whether it is complete, enables or hides the submit controls and lists the messages in
 * the errors map. Submitting disables the controls, shows a loading indicator and passes this
 * fragment to OrderService.createOrder as the ResultListener. publishResult then hides the
 * indicator and, on the UI thread, shows a success dialog or a dialog offering to retry; answering
 * yes calls submitOrder again.
 */
package com.bosch.app.cosa.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.adac.porta.II.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import app.forms.OrderService;

import app.login.LoadingIndicator;
import app.login.DialogUtils;

import app.dialog.FormPagerAdapter;

import app.util.StringUtils;

import app.session.AppSession;

import app.model.ResponseData;
import app.model.SecurityHeader;

import app.push.ResultListener;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CreateOrderFragment.CreateOrderListener} interface
 * to handle interaction events.
 */
public class CreateOrderFragment extends Fragment implements View.OnClickListener, Observer, TabPage, ResultListener {

    /**
     * Set in onAttach from a host that implements the empty CreateOrderListener interface, cleared
     * in onDetach and otherwise unused here.
     */
    private CreateOrderListener listener;
    /**
     * Taken from the session in onViewCreated; when it is null, no form is built.
     */
    private OrderService formManager;
    private FormDocumentModel form;
    private Button createButton;
    private FloatingActionButton fab;
    /**
     * Raw LinkedHashMap passed to form.isComplete; update reads its values as String messages, in
     * insertion order.
     */
    private LinkedHashMap errors;
    private TextView errorText;

    public CreateOrderFragment() {
        // Required empty public constructor
    }

    /**
     * Needs onViewCreated to have built the form and found an OrderService, since createButton,
     * fab and formManager are used without checks. The controls come back only when update next
     * finds the form complete.
     */
    private void submitOrder()
    {
        createButton.setEnabled(false);
        fab.hide();
        // The two localized texts each go through defaultColorText and are joined with ". ".
        LoadingIndicator.getInstance().show(getActivity(),
                StringUtils.defaultColorText(getString(R.string.transfer_order)) + ". " +
                        StringUtils.defaultColorText(getString(R.string.please_wait_dots)));
        formManager.createOrder(form, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CreateOrderListener) {
            listener = (CreateOrderListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public String getTitle(Context context) {
        // The tab title is the localized new_order string, looked up in the caller's context.
        return context.getString(R.string.new_order);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if ("PORTA".equals(AppSession.appName)) {
            return inflater.inflate(R.layout.fragment_create_order, container, false);

        } else {
            return new View(getContext());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // The create button and the floating button share the submit path; cancel leaves the
        // screen through the activity's back handling.
        switch (v.getId()) {
            case R.id.createOrderButton:
            case R.id.floatingActionButton:
                submitOrder();
                break;

            case R.id.cancelOrderButton:
                final MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    activity.onBackPressed();
                }
                break;
        }
    }

    @Override
    public void publishResult(final ResponseData response, SecurityHeader header) {
        Activity currentActivity = MainActivity.getInstance();
        if (currentActivity != null) {
            // Hidden before the response is checked, so the indicator goes away on success and on
            // failure alike; with no MainActivity instance nothing happens at all, not even
            // hiding.
            LoadingIndicator.getInstance().hide(currentActivity);

            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only HTTP 201 (Created) counts as success. A null response or any other
                    // status, including 200, takes the failure dialog. Either dialog is shown
                    // only while the screen still has its context.
                    if (response != null &&
                            response.getStatusCode() == 201) {
                        // The order service refreshes its session before the context check, so
                        // this still runs after the screen has gone.
                        OrderService manager = AppSession.getInstance().getOrderService();
                        if (manager != null) {
                            manager.refreshSession();
                        }
                        // Left before the answer came: no dialog without the screen.
                        if (getContext() == null) {
                            return;
                        }
                        final AlertDialog.Builder builder = DialogUtils.createBuilder(getContext(), null, getString(R.string.order_created),
                                getString(R.string.order_creation_success));
                        // OK dismisses the dialog and leaves the screen through onBackPressed.
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DialogUtils.dismiss(dialog);
                                MainActivity activity = MainActivity.getInstance();
                                if (activity != null) {
                                    activity.onBackPressed();
                                }
                            }
                        });
                        final AlertDialog alertDialog = builder.create();
                        // Button colours are set in the show listener, once the dialog has been
                        // shown and its buttons exist.
                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                            }
                        });
                        alertDialog.show();

                    } else if (getContext() != null) {
                        final AlertDialog.Builder builder = DialogUtils.createBuilder(getContext(), null, getString(R.string.data_transfer_failed),
                                getString(R.string.order_cant_be_transferd));
                        // Yes submits the same form again through submitOrder; no dismisses the
                        // dialog and leaves the screen.
                        builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                submitOrder();
                                DialogUtils.dismiss(dialog);
                            }
                        });
                        builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DialogUtils.dismiss(dialog);
                                MainActivity activity = MainActivity.getInstance();
                                if (activity != null) {
                                    activity.onBackPressed();
                                }
                            }
                        });
                        final AlertDialog alertDialog = builder.create();
                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                            }
                        });
                        alertDialog.show();
                    }
                }
            });
        }
    }

    @Override
    public int getTabId() {
        // Always reports tab id 0.
        return 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        // The submit controls are enabled only when a form exists and isComplete passes for the
        // errors map; otherwise the button is disabled and the floating button hidden.
        if (form != null &&
                form.isComplete(errors)) {
            createButton.setEnabled(true);
            fab.show();

        } else {
            createButton.setEnabled(false);
            fab.hide();
        }

        // Trace: an empty map clears and hides the text; a map holding messages A and B shows
        // "A\nB\n", with each message followed by a newline.
        if (errors != null &&
                errors.isEmpty()) {
            errorText.setText("");
            errorText.setVisibility(View.GONE);

        } else {
            StringBuilder builder = new StringBuilder();
            Iterator<Map.Entry> it = errors.entrySet().iterator();
            while (it.hasNext()) {
                builder.append((String) it.next().getValue());
                builder.append("\n");
            }

            errorText.setVisibility(View.VISIBLE);
            errorText.setText(builder.toString());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if ("PORTA".equals(AppSession.appName)) {
            ViewPager viewPager = view.findViewById(R.id.createOrderViewPager);

            createButton = view.findViewById(R.id.createOrderButton);
            // The create button stays gone, so the floating button is the visible submit control;
            // both start disabled or hidden until update finds the form complete.
            createButton.setVisibility(View.GONE);
            createButton.setOnClickListener(this);

            fab = view.findViewById(R.id.floatingActionButton);
            fab.setOnClickListener(this);

            Button button = view.findViewById(R.id.cancelOrderButton);
            button.setOnClickListener(this);

            createButton.setEnabled(false);
            fab.hide();

            formManager = AppSession.getInstance().getOrderService();
            if (formManager != null) {
                // The form gets this fragment as observer before the pager adapter is built, so
                // later form notifications reach update.
                form = formManager.createNewOrderForm(getContext());
                form.addObserver(this);
                form.setBackgroundColor("#00000000");
                form.setBackgroundColorFormElement("#99d3d3d3");
                form.setBackgroundColorGroupTitle("#B3888888");
                FormPagerAdapter adapter = new FormPagerAdapter(getContext(), form, false);
                viewPager.setAdapter(adapter);
            }

            // The errors map is created once here and reused by update on every call.
            errors = new LinkedHashMap();

            errorText = view.findViewById(R.id.showErrorTextView);

            // requireNonNull throws at once if the fragment has no context here; the pager and the
            // root view are both made transparent.
            viewPager.setBackgroundColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), android.R.color.transparent));
            view.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

            final MainActivity activity = MainActivity.getInstance();
            if (activity != null)
            {
                // The activity's logo is hidden while this screen is shown.
                activity.hideLogo();
            }
        }
    }

    public interface CreateOrderListener
    {

    }
}
