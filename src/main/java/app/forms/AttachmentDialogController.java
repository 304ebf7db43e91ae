/*
 * Switches the main activity between a forms overview and an attachment list for one referenced
 * object. setup must run first: it builds the forms fragment, and it builds the attachment
 * fragment only when the object is an AttachmentHolder with a non-empty file list. showForms and
 * showAttachments set the title and show the matching fragment. Both record which view is up in
 * formsShown and register this controller as toolbar click listener and back handler. onClick then
 * toggles between the two views, and onBackPressed tries to delete the downloaded attachment
 * files.
 */
package app.forms;

import android.view.View;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.PKWModel;
import com.bosch.app.cosa.view.FileOverviewFragment;
import com.bosch.app.cosa.view.FormOverviewFragment;

import app.navigation.DocActiveListener;

import de.adac.porta.II.R;

/**
 * Dialog for Showing Forms and Attachments of an Object
 */
public class AttachmentDialogController implements View.OnClickListener, DocActiveListener {
    /**
     * True after showForms and false after showAttachments; onClick reads it to pick the next
     * view.
     */
    private boolean formsShown = false;
    private FormOverviewFragment dialog;
    private FileOverviewFragment attachmentAdapter;
    private Object model;

    public void setup(String formType, Object referencedObject) {
        dialog = new FormOverviewFragment();
        dialog.setReferenceObject(referencedObject);
        dialog.setFormType(formType);
        // Reset here so that a setup for an object without attachments does not keep the previous
        // object's attachment fragment; showForms and onClick test this field for null.
        attachmentAdapter = null;
        if (referencedObject instanceof AttachmentHolder) {
            AttachmentHolder holder = (AttachmentHolder) referencedObject;
            if (holder.getAttachmentFileList() != null && holder.getAttachmentFileList().size() > 0) {
                attachmentAdapter = FileOverviewFragment.newInstance(holder);
            }
        }
        // Kept for the car title in showForms and for the cleanup in onBackPressed.
        model = referencedObject;
    }

    public void showAttachments(boolean fromHidden) {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.setBackHandler(this);
            // Form types other than these three cases leave the attachment title unchanged.
            switch (dialog.getFormType()) {
                case "car":
                    attachmentAdapter.setTitle("Anhänge - PKW");
                    break;
                case "order":
                    attachmentAdapter.setTitle("Anhänge - Auftrag&Kunde");
                    break;
                case "haltepunkt":
                    attachmentAdapter.setTitle("Anhänge - Haltepunkt");
                    break;
            }
            formsShown = false;
            // With fromHidden the currently shown fragment is pushed first; in both cases the list
            // is shown with the false flag.
            if (fromHidden)
                activity.pushCurrentFragment();
            activity.showFragmentWithStack(attachmentAdapter, false);
            activity.setToolbarButtonText(activity.getResources().getString(R.string.fa_file_text_o));
            activity.setLeftButtonListener(this);
            activity.setStatusText(activity.getResources().getString(R.string.fa_copy));
            activity.setRightButtonListener(this);
            // The attachment view enables the right button and hides the toolbar button, while
            // showForms does the opposite.
            activity.setRightButtonEnabled(true);
            activity.setToolbarButtonVisibility(false);
        }
    }

    public void showForms(boolean fromHidden) {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.setBackHandler(this);

            switch (dialog.getFormType()) {
                case "car":
                    // Example: a car with chassis number ABC123 whose order type equals
                    // ORDERTYPE_BELADUNG gets the base title plus " für ABC123 - Beladung"; any
                    // other or missing order type gets " - Entladung" instead.
                    String title = activity.getString(R.string.pkw_forms);
                    if (model instanceof PKWModel) {
                        PKWModel pm = (PKWModel)model;
                        if (pm.getFahrgestellnummer() != null && !pm.getFahrgestellnummer().trim().equals(""))
                            title += " für " + pm.getFahrgestellnummer();
                        if (pm.getOrderModel() != null && pm.getOrderModel().getAuftragsart() != null && pm.getOrderModel().getAuftragsart().equals(AbstractOrderModel.ORDERTYPE_BELADUNG))
                            title += " - Beladung";
                        else
                            title += " - Entladung";
                    }
                    dialog.setTitle(title);
                    break;
                case "order":
                    dialog.setTitle(activity.getString(R.string.order_forms));
                    break;
                case "haltepunkt":
                    dialog.setTitle(activity.getString(R.string.haltepunktformulare));
                    break;
            }
            formsShown = true;
            // Coming from hidden, the current fragment is pushed and the forms fragment is shown
            // with false; otherwise it is shown with true.
            if (fromHidden) {
                activity.pushCurrentFragment();
                activity.showFragmentWithStack(dialog, false);
            }
            else
                activity.showFragmentWithStack(dialog, true);
            // The toolbar toggle is only set up when an attachment fragment exists, so objects
            // without attachments get the forms view alone.
            if (attachmentAdapter != null) {
                activity.setToolbarButtonText(activity.getResources().getString(R.string.fa_file_text_o));
                activity.setLeftButtonListener(this);
                activity.setStatusText(activity.getResources().getString(R.string.fa_copy));
                activity.setRightButtonListener(this);
                activity.setRightButtonEnabled(false);
                activity.setToolbarButtonVisibility(true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Goes from forms to attachments only when attachments exist; in every other case the
        // forms view is shown again.
        if (formsShown && attachmentAdapter != null) {
            showAttachments(false);
        } else {
            showForms(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Downloaded files are only deleted when an attachment fragment was built and the model
        // still reports a non-empty list.
        if (attachmentAdapter != null) {
            if (model instanceof AttachmentHolder) {
                AttachmentHolder af = (AttachmentHolder)model;
                if (af.getAttachmentFileList() != null && af.getAttachmentFileList().size() > 0) {
                    af.deleteDownloadedAttachments(); // Try to delete the downloaded files
                }
            }
        }
        MainActivity activity = MainActivity.getInstance();
        // Clears the back handler and returns true in every case, so the back press always counts
        // as handled.
        activity.setBackHandler(null);
        return true;
    }
}
