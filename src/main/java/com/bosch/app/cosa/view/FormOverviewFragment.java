/*
 * Shows two lists for one reference (an order, a vehicle, a tour or a list of sub-tours): fillable
 * form templates, and forms already uploaded for that reference. onCreateView builds the template
 * list through loadFormItems and fills the uploaded list from the reference itself. loadForms asks
 * the shared FormController for fresh uploads and registers this fragment as its observer, so
 * update receives the result map and hands it to displayUploadedForms. Tapping a template reopens
 * the draft stored under its save identifier or registers a new copy, then launchForm passes it to
 * a FormViewFragment; tapping an uploaded form downloads its PDF into the cache and opens a
 * document viewer.
 */
package com.bosch.app.cosa.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.FormularReference;
import com.bosch.app.cosa.model.FormularUpload;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.PKWModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.GalleryElementModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import app.adapter.ActionListAdapter;
import app.adapter.ActionRowItem;
import de.adac.porta.II.R;
import app.forms.FormChangeLogger;
import app.forms.FormController;
import app.forms.FormFileStore;
import app.forms.Refreshable;
import app.forms.SentFileCache;
import login.AgentVersionChecker;
import app.login.DialogUtils;
import app.login.KeyboardUtils;
import app.login.LoadingIndicator;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.ResultListener;
import app.session.AppSession;
import app.util.DateUtils;
import app.util.ViewUtils;
import viewer.DocumentViewerFragment;

/**
 * Serves as a tab page, as an observer of the FormController, as the result listener for PDF
 * previews, as the click listener for the other-documents link and as the Refreshable that counts
 * pending stop answers.
 */
public class FormOverviewFragment<T> extends VisibilityFragment implements TabPage, Observer, ResultListener, View.OnClickListener, Refreshable {
    private ListView formListView;
    /**
     * Chooses which templates are visible and which request loadForms sends; the values
     * "haltepunkt" and "generic" are matched literally. update and displayUploadedForms call
     * equals on it, so it has to be set before they run.
     */
    private String formType = null;
    /**
     * May be a PKWModel, an AbstractOrderModel, a FormularReference or a list whose TourModel
     * entries are used. onCreateView replaces it with the sub-tour list whenever tourModel is set.
     */
    private Object referenceObject = null;
    private SentFileCache callback;
    private TourModel tourModel = null;
    private String title;
    private boolean showOtherDocsLink;
    protected ListView uploadedFormListView;
    /**
     * refresh adds one per call and update in "haltepunkt" mode takes one per answer. Example:
     * after three refreshes the count is 3; the first update leaves 2, the second leaves 1, and
     * the third sees 1, resets to 0 and shows the list.
     */
    private int pendingUpdates = 0;
    /**
     * Collects download rows from each stop answer in "haltepunkt" mode until displayUploadedForms
     * takes them and starts a fresh list.
     */
    private List collectedForms = new ArrayList<>();
    private TextView linkOtherDocsView;
    protected ProgressBar progressBar;
    protected TextView noDocsLabel;
    private SwipeRefreshLayout refreshLayout;

    /**
     * When true, onViewCreated starts loadForms as soon as the view exists.
     */
    private boolean loadOnStart = false;

    private void showNoDocsLabelLater(){
        noDocsLabel.setVisibility(View.VISIBLE);
    }

    /**
     * The reference type decides what gets attached. A list links the first TourModel whose
     * identifier ends the save identifier. A vehicle links its order and its id. An order links
     * its form id and, if needed, situation photos. A tour links its first order. Lookups use
     * get(0), so each chosen tour needs at least one order.
     */
    public static void launchForm(MainActivity mainActivity, FormViewFragment viewFragment, FormDocumentModel documentModel, String documentModelIdentifier, Object reference, SentFileCache callback, FormOverviewFragment formOverviewFragment) {
        documentModel.setReferenceObject(reference);
        if(reference instanceof List){
            for (Object object: (List) reference) {
                if(object instanceof TourModel){
                    TourModel model = (TourModel) object;
                    // Matching is by suffix, so a tour is attached only when
                    // documentModelIdentifier ends with that tour's identifier.
                    if(documentModelIdentifier.endsWith(model.getIdentifier())){
                        documentModel.setTourmodel(model);
                        viewFragment.setOrder(model.getOrders().get(0));
                        break;
                    }

                }
            }

        }
        documentModel.setTempIdentifier(documentModelIdentifier);
         if (reference instanceof PKWModel) {
            PKWModel pkwModel = (PKWModel) reference;
            AbstractOrderModel order = pkwModel.getOrderModel();
            // The order is linked back to the vehicle before the view receives it, so the form
            // sees both from either side.
            order.setPkw(pkwModel);
            documentModel.setPkwModel(pkwModel);
            viewFragment.setOrder(order);
             documentModel.setReferenceId(pkwModel.getId());
        } else if (reference instanceof AbstractOrderModel) {
            AbstractOrderModel order = (AbstractOrderModel) reference;
            documentModel.setReferenceId(order.getTaIdForOrderForm());
            documentModel.setAbstractOrderModel(order);
            // For templates that reuse saved situation photos, every gallery flagged as the
            // activator gets each file from callback as a bitmap, so callback must be non-null on
            // this path.
            if (documentModel.isUseSavedSituationsfotos()) {
                for (FormElementModel elem : documentModel.getAllFormElements()) {
                    if (elem instanceof GalleryElementModel) {
                        GalleryElementModel gElem = (GalleryElementModel) elem;
                        if (gElem.isSituationPhotoActivator()) {
                            callback.getPhotoFiles();
                            for (File f : callback.getPhotoFiles()) {
                                gElem.addBitmap(f, mainActivity, false, f.getName());
                            }
                        }
                    }
                }

            }
            viewFragment.setOrder(order);
            viewFragment.setPhotoUploader(callback);
        }else if ( reference instanceof TourModel){
            TourModel tourModel = (TourModel) reference;
            documentModel.setTourmodel(tourModel);
            viewFragment.setOrder(tourModel.getOrders().get(0));

        }
        // The view gets its form and preview fragment before the current fragment is pushed, so it
        // is fully set up when shown and back navigation returns here.
        viewFragment.setForm(documentModel);
        viewFragment.setPreviewFragment(formOverviewFragment);
        mainActivity.pushCurrentFragment();
        mainActivity.showFragmentWithStack(viewFragment, false);
    }

    /**
     * Null or missing files are ignored. Opening is posted to the UI thread, so this can be called
     * from any thread.
     */
    public static void openPdfFile(File file, boolean useFullScreen) {
        if (file != null && file.exists()) {
            ViewUtils.runOnUiThread(() -> openDocumentViewer(file, useFullScreen));
        }
    }
    /**
     * Only a stored draft can be previewed; without one under the save identifier nothing happens.
     * The PDF name replaces slashes with underscores, so the identifier "a/b" becomes "a_b.pdf".
     * This fragment is passed as the result listener.
     */
    private void showPreviewPdf(FormDocumentModel documentModel) {
        final FormController formController = AppSession.getInstance().getFormController();
        final FormDocumentModel previewDocument;
        // With no formType set, the template's own type is used. startForm and loadFormItems
        // derive the key the same way, so all three read the same stored draft.
        String documentModelIdentifier = FormDocumentModel.getFormSaveIdentifier(documentModel, this.getFormType()!=null?this.getFormType():documentModel.getType(), getReferenceObject());
        if(formController!=null && documentModelIdentifier!=null){
            previewDocument = formController.getDocument(documentModelIdentifier);
        }else{
            previewDocument = null;
        }
        if(previewDocument != null) {
            LoadingIndicator.getInstance().show(getActivity(), getString(R.string.loading_preview_pdf));
            formController.previewForm(getContext(), previewDocument, getReferenceObject(), this, documentModelIdentifier.replace("/","_")+".pdf","overviewFragment");
        }
    }

    /**
     * Keys are cast to int, so the map must be keyed by Integer; entries whose key is 0 or below
     * are skipped. Each row carries its FormularUpload as payload for downloadUploadedForm and
     * buildPdfFileName.
     */
    private void addDownloadItems(final List l, Map uploadedForms) {
        for (Object entElement : uploadedForms.entrySet()) {
            Map.Entry ent = (Map.Entry) entElement;
            if ((int) ent.getKey() > 0)
                l.add(new ActionRowItem((String) getString(R.string.fa_download), ((FormularUpload) ent.getValue()).getBezeichnung(), (FormularUpload) ent.getValue()));
        }

    }

    /**
     * The detach listener rebuilds the template list when the form view closes, so draft markers
     * and progress counts reflect what was just edited. Both lookup paths need the shared
     * FormController.
     */
    private void startForm(FormDocumentModel documentModel){
        final MainActivity mainActivity = MainActivity.getInstance();
        if(mainActivity!=null && documentModel!=null) {
            final FormViewFragment formFragment = new FormViewFragment();
            formFragment.setDetachListener(() -> {
                if(getContext()!= null && isAdded()){
                    loadFormItems(getContext());
                }
            });
            final FormController formController = AppSession.getInstance().getFormController();
            final FormDocumentModel storedDocument;
            String documentModelIdentifier = FormDocumentModel.getFormSaveIdentifier(documentModel, getFormType()!=null?getFormType():documentModel.getType(), getReferenceObject());
            if(formController!=null && documentModelIdentifier!=null){
                storedDocument = formController.getDocument(documentModelIdentifier);
            }else{
                storedDocument = null;
            }
            FormDocumentModel formDocument;
            if(storedDocument!=null){
                formDocument = storedDocument;
                // A draft started under a different user agent asks for confirmation first;
                // choosing No leaves it closed.
                if(needsDeviceAgentCheck(formDocument.getCreatedWithDeviceAgent())){
                    showOverwriteDialog((dialog, which) -> {
                        openForm(mainActivity, formFragment, formDocument, documentModelIdentifier, getReferenceObject(), callback, this);
                        DialogUtils.dismiss(dialog);
                    });
                }else {
                    openForm(mainActivity, formFragment, formDocument, documentModelIdentifier, getReferenceObject(), callback, this);
                }
            }else{
                if(storedDocument == null && formController!=null){
                    // A new draft is a copy of the template, stamped with the creation time and
                    // its key, logged as created and registered with the controller so the next
                    // tap finds it as stored.
                    formDocument = documentModel.copy();
                    formDocument.setCreatedByUserAt(DateUtils.formatIsoDateTime(new Date()));
                    formDocument.setTempIdentifier(documentModelIdentifier);
                    FormChangeLogger.getInstance().logFormEventWithEntity(formDocument, FormChangeLogger.EVENT_FORM_CREATED, FormDocumentModel.getFormEntityId(formDocument, getReferenceObject()));
                    formController.setDocumentForTempId(documentModelIdentifier, formDocument);
                }else{
                    formDocument = storedDocument;
                }
                openForm(mainActivity, formFragment, formDocument, documentModelIdentifier, getReferenceObject(), callback, this);
            }
        }
    }

    /**
     * Example: an upload named "Report/A" with order number 123 gives "Report_A_123.pdf"; without
     * an OrderModel reference the suffix is dropped, and any other payload gets "formular.pdf".
     */
    private String buildPdfFileName(Object sd) {
        if (sd instanceof FormularUpload)
            return (((FormularUpload) sd).getBezeichnung() + ((referenceObject instanceof OrderModel) ? "_" + ((OrderModel) referenceObject).getAuftragsnummer() : "") + ".pdf").replace("/", "_");
        else return "formular.pdf";
    }

    /**
     * Clearing and then requesting focus moves focus onto the list and hides the keyboard. It runs
     * on view creation, start and resume.
     */
    private void focusFormList() {
        if (formListView != null) {
            formListView.clearFocus();
            formListView.requestFocus();
            KeyboardUtils.hide(formListView.getWindowToken());
        }
    }

    private static void styleDialogButtons(AlertDialog alertDialog, DialogInterface s) {
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
    }
    private static void dismissDialog(AlertDialog alertDialog, DialogInterface s, int i) {
        DialogUtils.dismiss(alertDialog);
    }

    /**
     * The FormFileStore and the deletion log are created while the document is still registered.
     * Only then is the key unregistered and its file deleted, and the list rebuilt without the "
     * *" marker.
     */
    private void  deleteFormData(AlertDialog alertDialog, FormController formController, String documentModelIdentifier, DialogInterface s, int i) {
        DialogUtils.dismiss(alertDialog);
        FormFileStore formFileStore = new FormFileStore(getContext(), formController.getDocument(documentModelIdentifier),documentModelIdentifier);
        FormDocumentModel formDocumentModel = formController.getDocument(documentModelIdentifier);
        if(formDocumentModel!=null) {
            FormChangeLogger.getInstance().logFormEvent(formDocumentModel, FormChangeLogger.EVENT_FORM_DELETED);
        }
        formController.setDocumentForTempId(documentModelIdentifier, null);
        formFileStore.deleteFile(documentModelIdentifier);
        loadFormItems(getContext());
    }

    private void onFormDeleteClick(FormController formController, String documentModelIdentifier,View v) {
        showDeleteDialog(formController, documentModelIdentifier);
    }
    private void onPreviewClick(FormDocumentModel documentModel,View v) {
        showPreviewPdf(documentModel);
    }
    /**
     * l is the same list the adapter was built from, so position indexes the tapped row's template
     * directly.
     */
    private void onFormItemClick(List l,AdapterView arg0, View arg1, int position, long arg3) {
        startForm((FormDocumentModel) ((ActionRowItem) l.get(position)).getPayload());
    }

    /**
     * Runs three seconds after scheduleReload. isAdded stops a reload when the fragment has been
     * detached in the meantime.
     */
    private void reloadDelayed(){
        if (isAdded()) {
            loadForms();

        }
    }
    private void reloadForms(){
        if (isAdded()) {
            loadForms();
        }
    }

    /**
     * The swipe spinner stops as soon as the request starts; progressBar shows the loading state
     * from here on.
     */
    private void onRefresh(){
        loadForms();
        refreshLayout.setRefreshing(false);
    }

    private void onReloadClick(View v){
        loadForms();
    }

    private void onNoDocsClick(View v){
        loadForms();
    }


    private void showNoDocumentToast(){
        Toast.makeText(getContext(), R.string.no_document, Toast.LENGTH_LONG).show();
    }
    private static void showNoDocumentToastIn(Context context) {
        Toast.makeText(context, R.string.no_document, Toast.LENGTH_LONG).show();

    }
    /**
     * When the result code equals FormController.requestCode, the message is parsed as a URI and
     * that file opens full screen. Otherwise the file is read from the cache "pdf" folder that
     * downloadUploadedForm wrote to. A failed or empty result shows a toast; a null result or
     * missing context does nothing.
     */
    private void openDownloadedPdf(String fileName, ResponseData result, SecurityHeader securityHeader) {
        LoadingIndicator.getInstance().hide(getActivity());
        Context context = getContext();
        if(result!=null && context!=null) {
            if (result.getMessage() != null && result.isSuccessful()) {
                if (result.getResultCode() == FormController.requestCode) {
                    Uri uri = Uri.parse(result.getMessage());
                    if (uri != null && uri.getPath() != null)
                        openPdfFile(new File(uri.getPath()), true);
                } else {
                    openPdfFile(new File(context.getCacheDir().getAbsolutePath() + "/pdf/" + fileName), false);
                }
            } else {
                ViewUtils.runOnUiThread(() -> showNoDocumentToastIn(context));
            }
        }
    }

    /**
     * The position check guards against a list shorter than the adapter. The payload is cast to
     * FormularUpload, so only rows built by addDownloadItems may appear here. The file name is
     * computed once and used both to download and to reopen.
     */
    private void downloadUploadedForm(final List l, AdapterView arg0, View arg1, int position, long arg3) {
        if(position<l.size()){
            ActionRowItem item = (ActionRowItem) l.get(position);
            if(item!=null){
                final FormController formController = AppSession.getInstance().getFormController();
                Context context = getContext();
                if(formController!=null && context!=null){
                    final String fileName = buildPdfFileName(item.getPayload());
                    formController.downloadDocument((result, securityHeader) -> openDownloadedPdf(fileName, result, securityHeader), context.getCacheDir().getAbsolutePath() + "/pdf",fileName,((FormularUpload) item.getPayload()).getId());
                }
            }

        }

    }
    /**
     * The no-documents label shows only when the adapter is empty. The click handler keeps l so it
     * can map positions back to rows.
     */
    private void showUploadedForms(ActionListAdapter adapter, List l) {

        if (adapter.getCount() > 0)
            noDocsLabel.setVisibility(View.GONE);
        else
            noDocsLabel.setVisibility(View.VISIBLE);
        uploadedFormListView.setAdapter(adapter);
        uploadedFormListView.setOnItemClickListener((arg0, arg1, position, arg3) -> downloadUploadedForm(l, arg0, arg1, position, arg3));
    }

    /**
     * The current fragment is pushed before the viewer is shown, so back returns here. Without a
     * MainActivity instance the viewer is built but never shown.
     */
    private static void openDocumentViewer(File file,boolean useFullScreen) {
        final DocumentViewerFragment documentViewerFragment = DocumentViewerFragment.newInstance(file);
        documentViewerFragment.setFullScreen(useFullScreen);

        final MainActivity mainActivity = MainActivity.getInstance();
        if(mainActivity!=null){
            mainActivity.pushCurrentFragment();
            mainActivity.showFragmentWithStack(documentViewerFragment, false);
        }
    }

    private static void dismissDialogQuietly(AlertDialog alertDialog, DialogInterface s, int i) {
        DialogUtils.dismiss(alertDialog);
    }

    private  static void styleDialogButtonsOnShow(AlertDialog alertDialog, DialogInterface s) {
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    private void showNoDocsLabel(){
        noDocsLabel.setVisibility(View.VISIBLE);

    }


    public void openForm(MainActivity mainActivity, FormViewFragment viewFragment, FormDocumentModel documentModel, String documentModelIdentifier, Object reference, SentFileCache callback, FormOverviewFragment formOverviewFragment) {
        launchForm(mainActivity, viewFragment, documentModel, documentModelIdentifier, reference, callback, formOverviewFragment);
    }

    /**
     * The adapter is built on the calling thread, while attaching it and toggling the label are
     * posted to the UI thread.
     */
    protected void showFormList(final List l) {
        ActionListAdapter adapter = new ActionListAdapter(getContext(), R.layout.sd_cl_driver_listview_item_row, l);
        ViewUtils.runOnUiThread(() -> showUploadedForms(adapter, l));
    }

    /**
     * The observer is registered before the request, so update gets the answer and then removes
     * itself. A tour with a non-zero number takes precedence. Otherwise the reference type picks
     * the request; in "haltepunkt" mode one request goes out per TourModel, each with this
     * fragment as Refreshable.
     */
    protected void loadForms() {
        final FormController formController = AppSession.getInstance().getFormController();
        noDocsLabel.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        if (formController != null) {
            formController.addObserver(this);
            if (tourModel!=null && tourModel.getTournummer()!=0) {
                    formController.loadTourForms(tourModel);
            }else{
                if (referenceObject instanceof PKWModel)
                    formController.requestPkwForms((PKWModel) referenceObject);
                else if (referenceObject instanceof AbstractOrderModel)
                    formController.requestOrderForms((AbstractOrderModel) referenceObject);
                else if(formType.equals("haltepunkt")) {
                    // In "haltepunkt" mode referenceObject must be an ArrayList, normally the
                    // sub-tours set in onCreateView.
                    for (Object obj : (ArrayList) referenceObject) {
                        if (obj instanceof TourModel) {
                            formController.requestHaltepunktForms((TourModel) obj,this);
                        }
                    }
                }else if(formType.equals("generic")){
                    formController.loadDocuments();
                }
            }
        }
    }

    public void setLoadOnStart(boolean loadOnStart){
        this.loadOnStart = loadOnStart;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public void setCallback(SentFileCache callback) {
        this.callback = callback;
    }

    public void setReferenceObject(Object referenceObject) {
        this.referenceObject = referenceObject;
    }

    /**
     * Only counts another expected answer; the update handler decides when the list is shown.
     */
    @Override
    public void refresh() {
        pendingUpdates += 1;
    }

    public void setTourModel(TourModel tourModel)
    {
        this.tourModel = tourModel;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setFormType(String formType){
        this.formType = formType;
    }

    /**
     * The caller's Yes action must dismiss the dialog itself; No just closes it. Touching outside
     * does not dismiss. Both buttons are recolored in the show listener, after the dialog has
     * created them.
     */
    protected void showOverwriteDialog(DialogInterface.OnClickListener onYesClicked) {

        final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        SpannableString s = new SpannableString(getString(R.string.other_app_version_title));
        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, requireContext().getString(R.string.yes), onYesClicked);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, requireContext().getString(R.string.no), (dialogInterface, i) -> dismissDialogQuietly(alertDialog, dialogInterface, i));
        alertDialog.setOnShowListener(dialogInterface -> styleDialogButtonsOnShow(alertDialog, dialogInterface));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitle(s);
        alertDialog.setMessage(getString(R.string.other_app_version_form_started));
        alertDialog.show();

    }

    /**
     * In "haltepunkt" mode with rows collected, those rows are shown and the passed map is
     * ignored; otherwise the map is turned into rows. When the list view is missing or the
     * fragment is detached, only the no-documents label is shown.
     */
    protected void displayUploadedForms(final Map uploadedForms) {
        if (uploadedFormListView != null && isAdded()) {
            final List l = new ArrayList<ActionRowItem>();
            if(formType.equals("haltepunkt") && collectedForms.isEmpty()==false){
                l.addAll(collectedForms);
                collectedForms = new ArrayList<>();
            }else {
                this.addDownloadItems(l, uploadedForms);
            }
            this.showFormList(l);
        } else {
            ViewUtils.runOnUiThread(this::showNoDocsLabelLater);
        }
    }

    protected void setFormListAdapter(ActionListAdapter adapter, AdapterView.OnItemClickListener listener) {
        formListView.setAdapter(adapter);
        formListView.setOnItemClickListener(listener);
        // invalidate redraws the list at once with the new adapter.
        formListView.invalidate();
    }

    /**
     * Yes runs deleteFormData for this key, and No only dismisses. Button colors are applied on
     * show, as in showOverwriteDialog.
     */
    protected void showDeleteDialog(FormController formController, String documentModelIdentifier) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        SpannableString s = new SpannableString(getString(R.string.delete_form));
        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
        alertDialog.setTitle(s);
        alertDialog.setMessage(getString(R.string.delete_form_data));
        alertDialog.setOnShowListener(dialogInterface -> styleDialogButtons(alertDialog, dialogInterface));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), (dialogInterface,i) -> dismissDialog(alertDialog, dialogInterface, i));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), (dialogInterface, i) -> deleteFormData(alertDialog, formController, documentModelIdentifier, dialogInterface, i));
        alertDialog.show();
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement OnFragmentInteractionListener; any other context fails at attach
        // time.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    /**
     * Builds one row per visible template. A stored draft adds " *" and, with more than one
     * intermediate state, its progress; for example 2 of 4 states gives "Title * (2/4)". Delete
     * and preview buttons appear only for drafts, and preview also needs the parameter flag.
     * Filled-in templates get a check icon and green color.
     */
    protected void loadFormItems(final Context context) {
        final FormController formController = AppSession.getInstance().getFormController();

        List l = new ArrayList<ActionRowItem>();
        if (formController != null && formController.getForm() != null && formController.getForm().getDocumentModels() != null) {

            for (FormDocumentModel documentModel : formController.getForm().getVisibleDocumentModels(formType, referenceObject)) {
                String items = documentModel.getTitle();
                boolean filledIn = false;
                String documentModelIdentifier = FormDocumentModel.getFormSaveIdentifier(documentModel, this.getFormType()!=null?this.getFormType():documentModel.getType(), getReferenceObject());
                View.OnClickListener onFormDeleteClickListener = null;
                View.OnClickListener onPreviewClickListener = null;
                if (documentModelIdentifier != null) {
                    FormDocumentModel formDocumentModel = formController.getDocument(documentModelIdentifier);
                    if (formDocumentModel != null) {
                        items += " *";
                        if (formDocumentModel.getIntermediateStates().size()>1) {
                            items += " (" + formDocumentModel.getReachedIntermediateStates().size() + "/" + formDocumentModel.getIntermediateStates().size()+")";
                        }

                        onFormDeleteClickListener = (view) -> {
                            onFormDeleteClick(formController,documentModelIdentifier,view);
                        };
                        ParameterModel parameterModel = AppSession.getInstance().getParameters();
                        if(parameterModel!=null && parameterModel.isShowPdfPreviewButton()) {
                            onPreviewClickListener =
                                    (view) -> {
                                        onPreviewClick(documentModel, view);
                                    };
                        }else {
                            onPreviewClickListener = null;
                        }
                    }
                    // A form counts as filled in once a finished upload exists for its tour
                    if(documentModel.getTourmodel()!=null && documentModel.getTourmodel().getUploadedForms()!=null){
                        for (Map.Entry<Integer, FormularUpload> entry : documentModel.getTourmodel().getUploadedForms().entrySet()) {
                            if(entry.getValue()!=null && entry.getValue().getTourIdentifier()!=null){
                                // An upload counts as finished when its tour identifier occurs in
                                // the save key and it has no intermediate states left.
                                if(documentModelIdentifier.contains(entry.getValue().getTourIdentifier()) && (entry.getValue().getIntermediateStates()==null || entry.getValue().getIntermediateStates().isEmpty())){
                                    filledIn=true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Each template is stamped with the current user agent every time the list is
                // built; needsDeviceAgentCheck later compares a draft's stored agent with the
                // current one.
                documentModel.setCreatedWithDeviceAgent(AppSession.getInstance().getUserAgent());
                l.add(new ActionRowItem(getString(filledIn ? R.string.fa_check : R.string.fa_file_text_o), items, documentModel,onFormDeleteClickListener,onPreviewClickListener,filledIn?R.color.colorGreen:0));
            }
        }

        AdapterView.OnItemClickListener listener = (arg0, arg1, position, arg3) -> onFormItemClick(l, arg0, arg1, position, arg3);
        setFormListAdapter(new ActionListAdapter(context, R.layout.sd_cl_driver_listview_item_row, l), listener);

    }

    public void scheduleReload() {
        // Waits 3000 ms before reloading.
        ViewUtils.runDelayed(() -> reloadDelayed(), 3000);
    }

    public void reloadFormsAsync() {
        ViewUtils.runOnUiThread(this::reloadForms);
    }

    public SentFileCache getCallback() {
        return callback;
    }

    public Object getReferenceObject() {
        return referenceObject;
    }

    public String getFormType() {
        return formType;
    }

    protected boolean needsDeviceAgentCheck(String deviceAgentWhenStarted) {
        // No version checks for PORTA.
        if("PORTA".equals(AppSession.appName)) {
            return false;
        } else {
            // A non-zero result from the checker means the two agents differ, so the overwrite
            // dialog is shown.
            AgentVersionChecker agentVersionChecker = new AgentVersionChecker();
            return agentVersionChecker.check(deviceAgentWhenStarted, AppSession.getInstance().getUserAgent()) != 0;
        }
    }

    @Override
    public String getTitle(Context context) {
        // A null or empty title falls back to the generic forms label.
        if (title == null || title.equals(""))
            return context.getString(R.string.forms);
        else
            return title;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // tourModel replaces the reference with its sub-tours before the template list is built,
        // so both lists use them. If the order report button is disabled for "order" forms, no
        // uploads are listed, no reload handlers are wired, and the label says downloads are not
        // allowed.
        View v = inflater.inflate(R.layout.fragment_form_overview_view, container, false);
        formListView = (ListView) v.findViewById(R.id.formListView);
        KeyboardUtils.hideOnTouch(formListView);
        uploadedFormListView = v.findViewById(R.id.uploadedFormListView);

        refreshLayout = v.findViewById(R.id.documentsRefreshLayout);
        progressBar = v.findViewById(R.id.docsProgressBar);
        noDocsLabel = v.findViewById(R.id.noDocsInfoLabel);
        TextView reloadView = v.findViewById(R.id.reloadTextView);
        linkOtherDocsView = v.findViewById(R.id.linkOtherDocs);
        if (showOtherDocsLink) {
            linkOtherDocsView.setVisibility(View.VISIBLE);
            linkOtherDocsView.setOnClickListener(this);
        }
        if(tourModel!=null) {
            referenceObject = tourModel.getSubTourmodels();
        }
        loadFormItems(v.getContext());
        progressBar.setVisibility(View.GONE);
        ParameterModel parameters = AppSession.getInstance().getParameters();
        if (parameters != null && !parameters.isOrderDetailsShowReportButton() && formType != null && formType.equals("order")) {
            reloadView.setVisibility(View.GONE);
            noDocsLabel.setText(R.string.download_not_allowed);
        } else {
            if (referenceObject instanceof FormularReference) {
                displayUploadedForms(((FormularReference) referenceObject).getUploadedForms());
            } else if (referenceObject instanceof ArrayList) {
                // LinkedHashMap keeps tour order; a later tour's upload with the same key replaces
                // an earlier one.
                Map<Integer, FormularUpload> formulareMaps = new LinkedHashMap<Integer, FormularUpload>();
                for (int i = 0; i < ((ArrayList<TourModel>) referenceObject).size(); i++) {
                    formulareMaps.putAll(((ArrayList<TourModel>) referenceObject).get(i).getUploadedForms());
                }
                displayUploadedForms(formulareMaps);
            }
            refreshLayout.setOnRefreshListener(this::onRefresh);
            FontHelper.applyIconFont(getContext(), reloadView);
            reloadView.setText(R.string.fa_refresh);
            reloadView.setOnClickListener((v3)->onReloadClick(v3));
            noDocsLabel.setOnClickListener((v2)->onNoDocsClick(v2));
        }
        focusFormList();
        return v;
    }

    public boolean getLoadOnStart() {
        return loadOnStart;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {

        // Only the other-documents link is handled. It needs referenceObject to be an
        // AbstractOrderModel whose ta id parses as an integer, and opens the attachments page for
        // that order.
        if (v.getId() == linkOtherDocsView.getId()) {

            AppSession appSession = AppSession.getInstance();
            WebViewFragment webViewFragment = WebViewFragment.newDefaultInstance();
            webViewFragment.sendTypedRequest(appSession.getParameters().getUrl(ParameterModel.URL_TYPE.ATTACHMENTS), WebViewFragment.RequestType.AUFTRAG, Integer.parseInt(((AbstractOrderModel) referenceObject).getTa_id()));
            MainActivity.getInstance().showFragmentWithStack(webViewFragment, false);
        }

    }

    /**
     * Handles the result of showPreviewPdf: a successful result with requestCode opens the PDF at
     * the returned URI without full screen, and a failure shows a toast.
     */
    @Override
    public void publishResult(ResponseData result, SecurityHeader securityHeader) {
        LoadingIndicator.getInstance().hide(getActivity());
        if (result!=null) {
            if (result.getMessage() != null && result.isSuccessful() ) {
                if (result.getResultCode() == FormController.requestCode) {

                    Uri uri = Uri.parse(result.getMessage());
                    openPdfFile(new File(uri.getPath()),false);

                }
            } else {
                ViewUtils.runOnUiThread(this::showNoDocumentToast);
            }
        }

    }

    @Override
    public int getTabId() {
        // This page always reports tab id 0.
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        focusFormList();
    }

    @Override
    public void onStart() {
        super.onStart();
        focusFormList();
    }

    @Override
    public void update(Observable o, Object uploadedForms) {
        // In "haltepunkt" mode each answer's rows are added to collectedForms, and earlier answers
        // return early without showing anything; only the last expected one continues.
        if(formType.equals("haltepunkt")){
            if(uploadedForms instanceof Map && getContext()!=null) {
                addDownloadItems(collectedForms,(Map) uploadedForms);
            }
            // Wait until every requested stop has answered before showing the list
            if(pendingUpdates > 1){
                pendingUpdates-=1;
                return;
            }else{
                pendingUpdates=0;
            }
        }
        // Removes itself from the controller, so later notifications are ignored until loadForms
        // registers it again.
        o.deleteObserver(this);
        ViewUtils.runOnUiThread(this::hideProgressBar);
        // A Map result goes to displayUploadedForms; anything else only shows the no-documents
        // label.
        if (uploadedForms instanceof Map)
            displayUploadedForms((Map) uploadedForms);
        else ViewUtils.runOnUiThread(this::showNoDocsLabel);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only loads when setLoadOnStart(true) was called; otherwise the list shows the uploads
        // taken from the reference in onCreateView.
        if(getLoadOnStart()){
            loadForms();
        }
    }

    public interface OnFragmentInteractionListener {


    }

}
