/*
 * Shows one tour order as a header view plus a list driven by PkwAdapter, and keeps the main
 * activity's forms button in step with the order's attachments. The order model can arrive through
 * bindOrder before or after the view exists: bindOrder always stores it, and onCreateView binds
 * the stored model again once the list is in place. refreshAdapter replaces the list adapter after
 * a short delay and leaves the stored model as it is. The fragment registers itself with the main
 * activity as the forms listener, and onClick opens the attachment dialog for the current order.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PkwAdapter;
import app.forms.AttachmentDialogController;
import app.session.AppSession;
import app.tour.TourHeaderSelectionListener;
import app.util.ViewUtils;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.view.custom.TourOrderHeaderView;

import de.adac.porta.II.R;

public class TourOrderDetailsFragment extends BaseFragment implements TabPage, OnClickListener, TourHeaderSelectionListener, SessionCallback {
    private String firstArgument;
    private String secondArgument;
    private TourOrderDetailsListener listener;
    private PkwAdapter adapter;
    private RecyclerView detailsRecyclerView;
    /**
     * Shared by the header, the list adapter, the attachment dialog and the forms counters; it may
     * be null until bindOrder runs.
     */
    private TourOrderModel tourOrderModel;
    private TourOrderHeaderView headerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When getArguments() returns null, both arguments stay null.
        if (getArguments() != null) {
            this.firstArgument = getArguments().getString("param1");
            this.secondArgument = getArguments().getString("param2");
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.tour_order_details);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_tour_order_details_view, container, false);
        this.headerView = inflatedView.findViewById(R.id.tourHeaderView);
        this.headerView.setTourOrderModel(this.tourOrderModel);
        this.headerView.setTourHeaderSelectionListener(this);
        this.detailsRecyclerView = inflatedView.findViewById(R.id.tourDetailsRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        this.detailsRecyclerView.setLayoutManager(layoutManager);
        this.detailsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Binds the model stored earlier by bindOrder (or null) again now that detailsRecyclerView
        // exists, so the adapter is actually attached.
        bindOrder(this.tourOrderModel);
        showAttachmentOptions();
        return inflatedView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TourOrderDetailsListener) {
            this.listener = (TourOrderDetailsListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onClick(View v) {
        // None of these ids is wired in this fragment's own layout code; showAttachmentOptions
        // hands this fragment to the main activity as its forms listener. Each click builds a
        // fresh dialog controller for the current order.
        if (v.getId() == R.id.toolbarButton2 || v.getId() == R.id.showFormButtonContainer || v.getId() == R.id.toolbarFormsButton) {
            AttachmentDialogController attachmentDialogController = new AttachmentDialogController();
            attachmentDialogController.setup("order", this.tourOrderModel);
            attachmentDialogController.showForms(true);
        }
    }

    @Override
    public int getTabId() {
        return 31;
    }

    @Override
    public void onReset() {
        super.onReset();
        // Applies the forms counters again after the base reset.
        showAttachmentOptions();
    }

    /**
     * The model is stored even when getContext() is null, so a later onCreateView can still show it.
     */
    public void bindOrder(TourOrderModel orderModel) {
        this.tourOrderModel = orderModel;
        // Without a context no adapter is built. Without the list view the adapter is built but
        // not attached, and onCreateView makes up for this by calling bindOrder again. The attach
        // and the header update both run inside the runnable given to ViewUtils.runOnUiThread, so
        // the header only changes when the list view exists.
        if (getContext() != null) {
            this.adapter = new PkwAdapter(getContext(), orderModel);
            if (this.detailsRecyclerView != null) {
                this.detailsRecyclerView.setHasFixedSize(false);
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TourOrderDetailsFragment.this.detailsRecyclerView.setAdapter(TourOrderDetailsFragment.this.adapter);
                        if (TourOrderDetailsFragment.this.headerView != null) {
                            TourOrderDetailsFragment.this.headerView.setTourOrderModel(orderModel);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void refreshAdapter(TourOrderModel orderModel) {
        // Unlike bindOrder, this neither stores the model nor updates the header, and it builds
        // the adapter even when getContext() is null. The adapter is attached 300 ms later through
        // ViewUtils.runDelayed. The runnable reads the field when it runs, so if a second call
        // comes within the delay, both runnables attach the newer adapter.
        this.adapter = new PkwAdapter(getContext(), orderModel);
        if (this.detailsRecyclerView != null) {
            this.detailsRecyclerView.setHasFixedSize(false);
            ViewUtils.runDelayed(new Runnable() {
                @Override
                public void run() {
                    TourOrderDetailsFragment.this.detailsRecyclerView.setAdapter(TourOrderDetailsFragment.this.adapter);
                }
            }, 300);
        }
    }

    private void showAttachmentOptions() {
        MainActivity mainActivity = MainActivity.getInstance();
        // Does nothing while the main activity instance is null.
        if (mainActivity != null) {
            new PhoneCallHelper(getContext(), null, this.tourOrderModel);
            // With attachments, the forms button gets the uploaded-form count and the attachment
            // count; for example, 2 uploaded of 5 attachments gives updateFormsButton(2, 5,
            // fa_copy). With a model but no attachments, only the uploaded counter is updated.
            // With no model, neither counter is updated, but the listener is still registered.
            if (this.tourOrderModel != null && this.tourOrderModel.getAttachmentFileList().size() > 0) {
                mainActivity.updateFormsButton(AppSession.getInstance().getFormController().getUploadedFormCount(this.tourOrderModel), this.tourOrderModel.getAttachmentFileList().size(), R.string.fa_copy);
            } else if (this.tourOrderModel != null) {
                mainActivity.updateFormsCounter(AppSession.getInstance().getFormController().getUploadedFormCount(this.tourOrderModel));
            }
            mainActivity.setShowFormsListener(this);
        }
    }

    public interface TourOrderDetailsListener {
    }
}
