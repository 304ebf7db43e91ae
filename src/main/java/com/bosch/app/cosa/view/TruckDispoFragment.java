/*
 * Lists trucks for an order and lets the user dispatch the order to one of them. onCreateView asks
 * TruckCache for the trucks of orderId; the list comes back through onResult, is posted to the UI
 * thread and bound to a TruckListAdapter. Tapping a truck row, or the activity's right button,
 * which offers the user's own truck from the session parameters, opens a confirm dialog.
 * Confirming calls OrderService.dispatchOrder with this fragment as the listener. publishResult
 * reports the outcome and, on success, pops the back stack to a depth chosen from orderScheduled
 * and the app name. onCreateView and the dialogs read orderId, order and orderScheduled, so the
 * setters are called before the view is created.
 */
package com.bosch.app.cosa.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.adapter.TruckListAdapter;
import app.forms.ResultCallback;
import app.forms.OrderService;
import app.forms.TruckCache;
import app.login.DialogUtils;
import app.login.LoadingIndicator;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.ResultListener;
import app.session.AppSession;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.TruckModel;

import de.adac.porta.II.R;

import java.util.ArrayList;

/**
 * As a TabPage it reports the truck string resource as title and tab id 0.
 */
public class TruckDispoFragment extends Fragment implements ResultCallback, ResultListener, TabPage {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String param1;
    private String param2;
    private TruckDispoListener listener;
    private ListView truckListView;
    /**
     * Set through setOrderId; used both to request the trucks and as the order to dispatch.
     */
    private String orderId;

    /**
     * When true, no right-button handler is installed, and a successful dispatch also refreshes
     * the session and pops one level deeper.
     */
    private boolean orderScheduled = false;
    /**
     * Supplies the order number shown in the confirm dialog; the right button does nothing while
     * it is null.
     */
    private OrderModel order;

    public TruckDispoFragment() { // Required empty public constructor
    }

    /**
     * Does nothing when the fragment has no context, so a list that arrives after detach is
     * dropped; each call installs a new adapter and click handler.
     */
    private void populateTruckList(ArrayList list) {
        if (getContext() != null) {
            final TruckListAdapter adapter = new TruckListAdapter(getContext(), 0, list);
            truckListView.setAdapter(adapter);
            truckListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // Only rows of view type 0 open the dialog; rows of any other type ignore
                    // taps.
                    if (adapter.getItemViewType(position) == 0) {
                        TruckModel truck = adapter.getItem(position);
                        if (truck != null) {
                            showScheduleDialog(truck.getId(), truck.getName());
                        }
                    }
                }
            });
        }
    }

    private void showScheduleDialog(final int truckId, final String truckName) {
        // An id of zero or below shows nothing, so parameters with a truck id of 0 make the right
        // button do nothing.
        if (truckId > 0) {
            final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();

            SpannableString titleMessage = new SpannableString(getString(R.string.schedule));
            titleMessage.setSpan(new ForegroundColorSpan(0xFF000000), 0, titleMessage.length(), 0);
            dialog.setTitle(titleMessage);

            dialog.setMessage(getString(R.string.schedule_order, order.getAuftragsnummer(), truckName));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_schedule), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The dialog is closed first; without an OrderService it just closes, with no
                    // indicator and no request.
                    DialogUtils.dismiss(dialog);
                    OrderService orderService = AppSession.getInstance().getOrderService();
                    if (orderService != null) {
                        // show progress dialog
                        LoadingIndicator.getInstance().show(getActivity(), getString(R.string.scheduling_order));
                        // schedule order
                        orderService.dispatchOrder(orderId, "" + truckId, TruckDispoFragment.this);
                    }
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DialogUtils.dismiss(dialog);
                }
            });
            // Button colors are set once the dialog is shown, because AlertDialog creates its
            // buttons only then.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                }
            });
            dialog.show();
        }
    }

    public void setOrderId(String id) {
        this.orderId = id;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TruckDispoListener) {
            listener = (TruckDispoListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.lkw);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_truck_dispo, container, false);
        truckListView = view.findViewById(R.id.truckListview);

        // The trucks are requested again every time the view is created. The list arrives in
        // onResult.
        TruckCache.getInstance().requestTrucks(this, orderId);

        MainActivity mainActivity = MainActivity.getInstance();
        // Before scheduling, the activity shows the sign-in status and its right button offers the
        // user's own truck.
        if ((mainActivity != null) && !orderScheduled) {
            mainActivity.setStatusText(getString(R.string.fa_sign_in));
            mainActivity.setRightButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ParameterModel parameterModel = AppSession.getInstance().getParameters();
                    if (parameterModel != null) {
                        if ((order != null)) {
                            // The label appends the localized "yourself" text in parentheses after
                            // the user's name.
                            showScheduleDialog(parameterModel.getLkwId(), parameterModel.getName() + " (" + getString(R.string.yourself) + ")");
                        }
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResult(Object arg) {
        // arg must be an ArrayList, or the cast throws; its element type is not checked here.
        ArrayList<TruckModel> result = (ArrayList<TruckModel>) arg;
        postTruckList(result);
    }

    @Override
    public void publishResult(ResponseData result, SecurityHeader securityHeader) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            // The indicator is hidden on the calling thread before the result handling is posted.
            LoadingIndicator.getInstance().hide(mainActivity);
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((result != null) && result.isSuccessful()) {
                        Toast.makeText(mainActivity, R.string.order_schedule_success, Toast.LENGTH_LONG).show();
                        // Depth example: if appName is not the literal tested below, a scheduled
                        // order pops 3 entries and an unscheduled one pops 2; if it matches, 2 and
                        // 1.
                        if (orderScheduled) {
                            OrderService orderService = AppSession.getInstance().getOrderService();
                            if (orderService != null) {
                                orderService.refreshSession();
                            }
                            mainActivity.popBackStack(!"PORTA".equals(AppSession.appName) ? 3 : 2);
                        } else {
                            mainActivity.popBackStack(!"PORTA".equals(AppSession.appName) ? 2 : 1);
                        }
                    } else {
                        // On failure or a null result only a toast is shown and the fragment stays
                        // open.
                        Toast.makeText(mainActivity, R.string.schedule_order_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public int getTabId() {
        return 0;
    }

    public interface TruckDispoListener {
    }

    /**
     * Posts the list to the UI thread for populateTruckList; with no MainActivity instance the
     * list is dropped.
     */
    public void postTruckList(final ArrayList list) {
        Activity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateTruckList(list);
                }
            });
        }
    }

    /**
     * Read in onCreateView and publishResult, so it affects a view only if set before that view is
     * created.
     */
    public void setOrderScheduled(boolean scheduled) {
        this.orderScheduled = scheduled;
    }

    /**
     * Read when a dialog is opened.
     */
    public void setOrder(OrderModel order) {
        this.order = order;
    }
}
