/*
 * Lets the user choose how an order's vehicle destination is recorded: by picking a dealer garage,
 * by choosing a location after a confirmation dialog, by giving a reason why it is unknown, or by
 * cancelling. Each choice opens a child screen, writes the result into the order through this
 * fragment's own OrderUpdater, then calls completeAction, which reports completion to the status
 * action listener and pops this screen. The cancel button and the back handler installed in
 * onCreateView go through cancelAction instead, and both paths clear that back handler. When a
 * status action listener is set, the action callback and the status action model must be set too,
 * or reporting throws.
 */
package com.bosch.app.cosa.view.axa;

import android.graphics.Color;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.forms.ActionController;
import app.login.DialogUtils;
import app.order.OrderUpdater;
import app.ui.map.DestinationPickerView;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.StatusActionInterface;
import com.bosch.app.cosa.model.StatusActionModel;
import com.bosch.app.cosa.model.axa.DealerGarageModel;
import com.bosch.app.cosa.model.axa.VehicleDestinationModel;
import com.bosch.app.cosa.view.OrderDetailsFragmentView;
import com.bosch.app.cosa.view.RequestCodes;
import com.bosch.app.cosa.view.TabPage;

import app.dealer.DealerGarageSelectionListener;
import app.dealer.UnknownReasonListener;

import de.adac.porta.II.R;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SelectRecordingTypeFragment extends Fragment implements TabPage {
    public static final Factory factory = new Factory(null);
    private ActionController actionCallback;
    private OrderModel orderModel;
    private OrderUpdater orderUpdater;
    private StatusActionInterface statusActionListener;
    private StatusActionModel statusActionModel;

    /**
     * The order must be non-null; each fragment gets its own OrderUpdater.
     */
    public SelectRecordingTypeFragment(OrderModel orderModel) {
        Intrinsics.checkNotNullParameter(orderModel, "orderModel");
        this.orderModel = orderModel;
        this.orderUpdater = new OrderUpdater();
    }

    /**
     * Pushes the current fragment, then shows the dealer list without a back-stack entry. On
     * selection, the first onBackPressed leaves the dealer list, the garage id is written to the
     * order, and completeAction issues a second onBackPressed. The order's getAxa() is
     * dereferenced here, so it must be non-null.
     */
    private static final void onDealerGarageClicked(SelectRecordingTypeFragment model, View it ) {

        SelectDealerFragment.Factory factory = SelectDealerFragment.factory;

        // A null list from the order is replaced with CollectionsKt.emptyList() rather than passed on.
        List<DealerGarageModel> dealerGarageModels = model.orderModel.getAxa().getDealerGarageModels();

        SelectDealerFragment dealerFragment = factory.create(
                dealerGarageModels == null ? CollectionsKt.emptyList(): dealerGarageModels,
                new DealerGarageSelectionListener() {
                    @Override
                    public void onDealerGarageSelected(DealerGarageModel dealerGarageModel) {
                        // Pop dealer fragment and set destination
                        MainActivity.getInstance().onBackPressed();
                        model.orderUpdater.setDealerGarage(model.orderModel, dealerGarageModel.getId());
                         model.completeAction();
                    }
                }
        );

        MainActivity.getInstance().pushCurrentFragment();
        MainActivity.getInstance().showFragmentNoStack(dealerFragment, false);
    }

    private static final void onFreetextClicked(SelectRecordingTypeFragment model, View it ) {
        model.showCancelDialog();
    }

    /**
     * Passes the existing unknown-reason data for preselection, or null when the order has no
     * vehicle destination yet. The reason callback follows the same pop, write and complete
     * sequence as the dealer path.
     */
    private static final void onUnknownClicked(SelectRecordingTypeFragment model, View it ) {
        UnknownReasonFragment.Factory factory = UnknownReasonFragment.factory;

        UnknownReasonListener listener = new UnknownReasonListener() {
            @Override
            public void onReasonSelected(String explanationCode, String explanationFreetext) {
                // Pop unknown reason fragment and set destination
                MainActivity.getInstance().onBackPressed();
                model.orderUpdater.setUnknownReason(model.orderModel, explanationCode, explanationFreetext);
                model.completeAction();
            }
        };
        UnknownReasonFragment unknownFragment = factory.create(
              listener,
              model.orderModel.getAxa().getVehicleDestinationModel() == null ? null: model.orderModel.getAxa().getVehicleDestinationModel().getUnknown()
        );

        MainActivity.getInstance().pushCurrentFragment();
        MainActivity.getInstance().showFragmentNoStack(unknownFragment, false);
    }

    private static final void onCancelClicked(SelectRecordingTypeFragment model, View it ) {
        model.cancelAction(true);
    }

    /**
     * Cancels, without an extra back press, only when the fragment is visible. It returns true
     * whether or not the fragment is visible.
     */
    private static final boolean handleBack(SelectRecordingTypeFragment  model) {
        if (model.isVisible()) {
            model.cancelAction(false);
        }
        return true;
    }

    public static final SelectRecordingTypeFragment newInstance(OrderModel orderModel) {
        return factory.create(orderModel);
    }

    /**
     * This setter and the next two supply the values that completeAction and cancelAction check
     * with Intrinsics.checkNotNull whenever a status action listener is set.
     */
    public final void setActionCallback(ActionController status_action_handler) {
        this.actionCallback = status_action_handler;
    }

    public final void setStatusActionListener(StatusActionInterface listener) {
        this.statusActionListener = listener;
    }

    public final void setStatusActionModel(StatusActionModel action_model) {
        this.statusActionModel = action_model;
    }

    /**
     * requireContext() throws if the fragment is detached. Continue leads to the location picker,
     * and the negative button has no listener, so it only closes the dialog. Button colors are set
     * from the show listener because AlertDialog creates its buttons only when it is shown.
     */
    private final void showCancelDialog() {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getContext(), null,
                requireContext().getString(R.string.no_coverare_anymore),
                requireContext().getString(R.string.coverage_freetext_selection));
        SelectRecordingTypeFragment fragment = this;
        builder.setPositiveButton(R.string.continue_action, (dialog, which) -> onContinueClicked(fragment, dialog, which));
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog ad = builder.create();
        Intrinsics.checkNotNullExpressionValue(ad, "create(...)");
        ad.setOnShowListener(dialog -> styleDialogButtons(ad, dialog));
        ad.show();
    }

    private static final void onContinueClicked(SelectRecordingTypeFragment model, DialogInterface dialog, int it ) {
        // The picker starts at the order's current destination address, or at an empty OrtModel
        // when there is no destination or no address.
        OrtModel address = null ;
        VehicleDestinationModel vehicleDestinationModel = model.orderModel.getAxa().getVehicleDestinationModel();
        if(vehicleDestinationModel != null) {
            address = vehicleDestinationModel.getAddress();
        }
        OrtModel ortModel = address == null ? new OrtModel() : address;
         OrderDetailsFragmentView.openLocationPicker(
                 ortModel,
                false,
                model.orderModel,
                DestinationPickerView.PlaceMode.FAHRZEUGBESTIMMUNGSORT,
                false,
                 newLocation -> onDestinationSelected(model, newLocation)
         );
    }

    private static final void onDestinationSelected(SelectRecordingTypeFragment model, OrtModel newLocation) {
        // Closes the picker screen before it writes the new destination and completes.
        MainActivity.getInstance().onBackPressed();
        model.orderUpdater.setDestination(model.orderModel, newLocation);
        model.completeAction();
    }

    private static final void styleDialogButtons(AlertDialog alertDialog, DialogInterface it) {
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }

    private final void completeAction() {
        // The status listener, when present, is told about completion first. Then the back handler
        // is cleared, so handleBack stops intercepting, and this screen is popped.
        if (this.statusActionListener != null) {
            StatusActionInterface statusActionInterface = this.statusActionListener;
            Intrinsics.checkNotNull(statusActionInterface);
            ActionController statusActionHandler = this.actionCallback;
            Intrinsics.checkNotNull(statusActionHandler);
            StatusActionModel statusActionModel = this.statusActionModel;
            Intrinsics.checkNotNull(statusActionModel);
            statusActionInterface.statusActionCompleted(statusActionHandler, statusActionModel, this, true);
        }

        MainActivity.getInstance().setBackHandler(null);
        MainActivity.getInstance().onBackPressed();
    }

    private final void cancelAction(boolean callCancelled) {
        // With callCancelled true (the cancel button), this screen is popped as well. From
        // handleBack the flag is false, so no further onBackPressed is issued here. The back
        // handler is cleared in both cases.
        if (this.statusActionListener != null) {
            StatusActionInterface statusActionInterface = this.statusActionListener;
            Intrinsics.checkNotNull(statusActionInterface);
            ActionController statusActionHandler = this.actionCallback;
            Intrinsics.checkNotNull(statusActionHandler);
            StatusActionModel statusActionModel = this.statusActionModel;
            Intrinsics.checkNotNull(statusActionModel);
            statusActionInterface.statusActionCancelled(statusActionHandler, statusActionModel, this, true);
        }

        MainActivity.getInstance().setBackHandler(null);
        if (callCancelled) {
            MainActivity.getInstance().onBackPressed();
        }
    }

    @Override
    public String getTitle(Context context) {
        // Falls back to a fixed English title when no context or no string is available.
        String string = context != null ? context.getString(R.string.capture_vehicle_destination) : null;
        return string == null ? "Recording type" : string;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.fragment_select_recording_type, container, false);
        // Each button forwards to a static handler with this fragment. The back handler is
        // installed again each time the view is created.
        SelectRecordingTypeFragment fragment = this;
        ((Button) view.findViewById(R.id.dealer_garage_button)).setOnClickListener(it -> onDealerGarageClicked(fragment, it));
        ((Button) view.findViewById(R.id.freetext_button)).setOnClickListener(it -> onFreetextClicked(fragment, it));
        ((Button) view.findViewById(R.id.unknown_button)).setOnClickListener(it -> onUnknownClicked(fragment, it));
        ((Button) view.findViewById(R.id.cancel_button)).setOnClickListener(it -> onCancelClicked(fragment, it));
        MainActivity.getInstance().setBackHandler(() -> handleBack(fragment));
        Intrinsics.checkNotNull(view);
        return view;
    }
    @Override
    public int getTabId() {
        return RequestCodes.REQUEST_CODE_FIRST;
    }

    public static final class Factory {
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        private Factory() {
        }

        public final SelectRecordingTypeFragment create(OrderModel orderModel) {
            Intrinsics.checkNotNullParameter(orderModel, "orderModel");
            return new SelectRecordingTypeFragment(orderModel);
        }
    }
}
