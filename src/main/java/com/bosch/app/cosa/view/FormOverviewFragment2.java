/*
 * Shows the forms of one tour and the forms already uploaded for it. The envelope list is taken
 * from the tour's form controller once, in the constructor. loadFormItems turns each envelope into
 * a row, and saved envelopes get a delete action and, if the parameters allow, a PDF preview.
 * Tapping a row opens the form, either as a new document or from its saved model. loadForms asks
 * the tour controller for updates, and the controller reports back through onUploadedFormsChanged,
 * which lists the uploaded forms.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.FormularEnvelope;
import com.bosch.app.cosa.model.FormularUpload;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;

import de.adac.porta.II.R;

import app.adapter.ActionListAdapter;
import app.adapter.ActionRowItem;
import app.forms.FormChangeLogger;
import app.forms.FormController;
import app.login.DialogUtils;
import app.login.LoadingIndicator;
import app.session.AppSession;
import app.util.DateUtils;
import app.util.ViewUtils;

import app.tour.TourStopCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Form overview for one tour with form type "haltepunkt", optionally narrowed by formFilter. It
 * listens to the tour's form controller only between onResume() and onStop().
 */
public class FormOverviewFragment2 extends FormOverviewFragment implements TourStopCallback {

    /**
     * Fetched once when the fragment is built and walked on every loadFormItems call. Its element
     * type is FormularEnvelope.
     */
    private final List envelopes;
    private final TourModel tour;
    private final String formFilter;

    public FormOverviewFragment2(TourModel tour, String formFilter) {
        super();
        this.tour = tour;
        this.setFormType("haltepunkt");
        this.formFilter = formFilter;
        // A null or empty filter takes all of the tour's envelopes. Otherwise only those for that
        // haltepunkt are taken.
        if (formFilter != null && !formFilter.isEmpty()) {
            this.envelopes = tour.getFormController().getEnvelopesForHaltepunkt(formFilter);
        } else {
            this.envelopes = tour.getFormController().getEnvelopes();
        }
    }

    @Override
    protected void loadFormItems(Context context) {
        FormController formUploadManager = AppSession.getInstance().getFormController();
        // The guard checks the session's form controller, not the tour's. If it has no form or
        // document models, an empty adapter is set and no row click handler is set.
        if (formUploadManager == null || formUploadManager.getForm() == null || formUploadManager.getForm().getDocumentModels() == null) {
            setFormListAdapter(new ActionListAdapter(context, R.layout.sd_cl_driver_listview_item_row, new ArrayList<>()), null);
            return;
        }

        List<ActionRowItem> items = new ArrayList<>();
        for (Object envelopeObj : envelopes) {
            FormularEnvelope envelope0 = (FormularEnvelope) envelopeObj;
            // An envelope without a saved document has no inline actions, only the row tap that
            // opens it.
            if (envelope0.getSavedFormDocumentModel() == null) {
                String iconStr = envelope0.getHuelle().is_final_state_uploaded() ? this.getString(R.string.fa_check) : this.getString(R.string.fa_file_text_o);
                // Envelopes whose huelle is in the final uploaded state get a check icon and green
                // colour. The others get a document icon and colour 0.
                ActionRowItem item = new ActionRowItem(iconStr, envelope0.getOverviewTitle(), envelope0, null, null, envelope0.getHuelle().is_final_state_uploaded() ? R.color.colorGreen : 0);
                items.add(item);
            } else {
                ParameterModel modelParam = AppSession.getInstance().getParameters();
                View.OnClickListener previewListener = null;
                // The preview action is added only when the session parameters exist and enable
                // the PDF preview button. Otherwise the row has only the delete action.
                if (modelParam != null && modelParam.isShowPdfPreviewButton()) {
                    previewListener = view -> onPreviewClicked(envelope0, view);
                }
                String iconStr = envelope0.getHuelle().is_final_state_uploaded() ? this.getString(R.string.fa_check) : this.getString(R.string.fa_file_text_o);
                // The action named download opens the delete dialog for the envelope's save
                // identifier.
                ActionRowItem item = new ActionRowItem(iconStr, envelope0.getOverviewTitle(), envelope0, view -> onDownloadClicked(formUploadManager, envelope0, view), previewListener, envelope0.getHuelle().is_final_state_uploaded() ? R.color.colorGreen : 0);
                items.add(item);
            }
        }
        ActionListAdapter adapter = new ActionListAdapter(context, R.layout.sd_cl_driver_listview_item_row, items);
        // The click position indexes items, which are in the same order as the adapter's rows.
        AdapterView.OnItemClickListener listener = (parent, view, position, id) -> onItemClicked(items, parent, view, position, id);
        setFormListAdapter(adapter, listener);
    }

    private void onPreviewClicked(final FormularEnvelope envelope, View view) {
        this.previewPdf(envelope);
    }

    private void onDownloadClicked(final FormController formUploadManager, final FormularEnvelope envelope, View view) {
        this.showDeleteDialog(formUploadManager, envelope.getSaveIdentifier());
    }

    private void onItemClicked(final List envelopeEntries, AdapterView parent, View view, int position, long id) {
        // The row payload is the envelope set when the row was built in loadFormItems.
        FormularEnvelope envelope = (FormularEnvelope) ((ActionRowItem) envelopeEntries.get(position)).getPayload();
        this.openForm(envelope);
    }

    private void refreshList() {
        // Called when a FormViewFragment detaches, which can happen after this fragment has left.
        // The check avoids reloading without a context.
        if (getContext() != null && isAdded()) {
            loadFormItems(getContext());
        }
    }

    /**
     * Runs only after the user confirms overwriting a form made with another device agent, and it
     * dismisses that dialog.
     */
    private void onOverwriteConfirmed(final MainActivity activity, final FormViewFragment formView, final FormDocumentModel model, final FormularEnvelope envelope, final DialogInterface dialogInterface, final int which) {
        this.openForm(activity, formView, model, envelope.getSaveIdentifier(), envelope.getFormularReference(), getCallback(), this);
        DialogUtils.dismiss(dialogInterface);
    }

    private void hideLoading() {
        this.progressBar.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        this.noDocsLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when there is no session form controller or the envelope has no saved document.
     */
    private void previewPdf(final FormularEnvelope envelope) {
        final AppSession session = AppSession.getInstance();
        final FormController formUploadManager = session.getFormController();
        final FormDocumentModel formDocumentModel = envelope.getSavedFormDocumentModel();

        if (formUploadManager == null || formDocumentModel == null) {
            return;
        }

        LoadingIndicator.getInstance().show(this.getActivity(), this.getString(R.string.loading_preview_pdf));
        // The PDF file name is the save identifier with each "/" changed to "_", plus ".pdf". For
        // example, "a/b" becomes "a_b.pdf".
        formUploadManager.previewForm(getContext(), formDocumentModel, envelope.getFormularReference(), this, envelope.getSaveIdentifier().replace("/", "_") + ".pdf", "overviewFragment");
    }

    @Override
    protected void loadForms() {
        // This starts the controller load and shows progress with the empty label hidden.
        // onUploadedFormsChanged hides the progress again.
        tour.getFormController().requestEntityUpdates(formFilter);
        // The empty label is hidden while the load runs so it does not show together with the
        // progress bar.
        this.noDocsLabel.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void displayUploadedForms(Map a) {
        // Without a list view, or when the isAdded() check fails, only the empty label is shown, posted
        // to the UI thread.
        if (this.uploadedFormListView == null || !this.isAdded()) {
            Runnable empty = FormOverviewFragment2.this::showEmptyState;
            ViewUtils.runOnUiThread(empty);
            return;
        }
        // The passed map is not used. The uploads are read from the tour's controller again.
        List<FormularUpload> uploads = tour.getFormController().getUploadedFormsForHaltepunkt(formFilter);
        List<ActionRowItem> items = new ArrayList<>();
        for (Object uploadObject : uploads) {
            FormularUpload upload = (FormularUpload) uploadObject;
            // Each upload is shown as a download row titled with its bezeichnung, with the upload
            // itself as the payload.
            ActionRowItem item = new ActionRowItem(getString(R.string.fa_download), upload.getBezeichnung(), upload);
            items.add(item);
        }
        this.showFormList(items);
    }

    protected void openForm(FormularEnvelope envelope) {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null) {
            return;
        }
        FormController formUploadManager = AppSession.getInstance().getFormController();
        // A saved document model means an existing form is reopened. Without one, a new document
        // is started from the envelope's model.
        boolean hydrateForm = envelope.getSavedFormDocumentModel() != null;
        FormDocumentModel formDocumentModel = envelope.getFormDocumentModel();
        formDocumentModel.setTourmodel(tour);
        formDocumentModel.setFormularEnvelope(envelope);
        FormViewFragment formView = new FormViewFragment();
        // When the form view detaches, the list is rebuilt so the row icons show the latest saved
        // and uploaded state.
        formView.setDetachListener(this::refreshList);
        if (hydrateForm) {
            // A saved form made with another device agent (as needsDeviceAgentCheck decides) opens
            // only after the overwrite dialog is confirmed. If it is not confirmed, nothing opens.
            if (this.needsDeviceAgentCheck(formDocumentModel.getCreatedWithDeviceAgent())) {
                DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
                    onOverwriteConfirmed(activity, formView, formDocumentModel, envelope, dialogInterface, which);
                };
                this.showOverwriteDialog(listener);
            } else {
                this.openForm(activity, formView, formDocumentModel, envelope.getSaveIdentifier(), envelope.getFormularReference(), getCallback(), this);
            }
        } else {
            // A new document is stamped with the current ISO time and the session user agent. It
            // is registered under the envelope's save identifier, and a creation event is logged
            // before it opens.
            formDocumentModel.setCreatedByUserAt(DateUtils.formatIsoDateTime(new Date()));
            formDocumentModel.setCreatedWithDeviceAgent(AppSession.getInstance().getUserAgent());
            if (formUploadManager != null) {
                formUploadManager.setDocumentForTempId(envelope.getSaveIdentifier(), formDocumentModel);
            }
            FormChangeLogger.getInstance().logFormEventWithEntity(formDocumentModel, FormChangeLogger.EVENT_FORM_CREATED, envelope.getHuelle().getEntity_id());
            this.openForm(activity, formView, formDocumentModel, envelope.getSaveIdentifier(), envelope.getFormularReference(), getCallback(), this);
        }
    }

    public void onUploadedFormsChanged() {
        // Hiding the progress bar is posted to the UI thread. The list update runs on the calling
        // thread, and only its empty-state branch posts itself.
        ViewUtils.runOnUiThread(FormOverviewFragment2.this::hideLoading);
        this.displayUploadedForms(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same formFilter key must be used here and in onStop(), so the listener is removed from
        // the list it was added to.
        tour.getFormController().addUploadListener(formFilter, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        tour.getFormController().removeUploadListener(formFilter, this);
    }


}
