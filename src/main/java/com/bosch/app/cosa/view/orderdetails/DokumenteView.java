/*
 * Builds the documents card of the order details and opens forms. initView inflates the layout and
 * adds a forms button, which asks the parent OrderDetailsFragment to show its second page, and,
 * unless the session app name equals the fixed string, an attachments button that loads the
 * attachment list and pushes a FileOverviewFragment. Counts on both buttons start from the
 * session's current order and can be changed later through the setters. The static openForm looks
 * up or creates the working copy of a form for an order and shows it in a FormViewFragment.
 */
package com.bosch.app.cosa.view.orderdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.view.FileOverviewFragment;
import com.bosch.app.cosa.view.FormViewFragment;
import com.bosch.app.cosa.view.OrderDetailsFragment;
import com.bosch.app.cosa.view.forms.elements.DimensionUtils;

import de.adac.porta.II.R;

import app.forms.FormController;

import app.session.AppSession;

import widget.DocumentButton;

public class DokumenteView extends RelativeLayout {

    private TitleView titleView;
    private DocumentButton formsButton;
    private DocumentButton attachmentsButton;

    private String title = getContext().getString(R.string.documents);
    private AbstractOrderModel orderModel;

    // Parent-Fragment
    private OrderDetailsFragment orderDetailsFragment;

    public DokumenteView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Creates a document button with icon, text, click and delete listeners and 5dp margins on
     * every side, converted to pixels.
     */
    private DocumentButton createButton(final String buttonText, final View.OnClickListener clickListener, final int faIconRes, final View.OnClickListener deleteOnClickListener) {
        DocumentButton button = new DocumentButton(getContext());
        button.setIcon(faIconRes);
        button.setButtonText(buttonText);

        button.setOnClickListener(clickListener);
        button.setDeleteOnClickListener(deleteOnClickListener);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int margin = DimensionUtils.dpToPx(getResources(), 5);
        lp.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(lp);

        return button;
    }

    private void initView() {
        View.inflate(getContext(), R.layout.sd_cl_order_details_dokumente, this);
        titleView = findViewById(R.id.odDetailsExtTitleView);

        addButtons();

        // Missing session parameters make the main activity show its background-restricted dialog,
        // if an activity instance exists.
        if(AppSession.getInstance().getParameters() == null) {
            final MainActivity main = MainActivity.getInstance();
            if (main != null) {
                main.showBackgroundRestrictedDialog();
            }
        }

        setTitle(title);
    }

    private void addButtons() {
        final LinearLayout dokumenteView = findViewById(R.id.odDokuLinearLayout);
        // Initial counts come from the session's current order, not from orderModel, which is only
        // set after construction.
        final AbstractOrderModel order = AppSession.getInstance().getCurrentOrder();

        DocumentButton formBtn = createButton(getContext().getString(R.string.show_forms), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until setOrderDetailsSwipeParentFragment has supplied the parent
                // fragment.
                if (orderDetailsFragment != null) {
                    orderDetailsFragment.showSecondPage();
                }
            }
        }, R.string.fa_pencil_square_o, null);

        // No current order gives a count of 0.
        formBtn.setFormUplpoadCount(order != null ? order.getUploadedFormCount() : 0);
        formsButton = formBtn;
        dokumenteView.addView(formBtn);

        // no attachments in porta
        if (!"PORTA".equals(AppSession.appName)) {
            DocumentButton attachmentsBtn = createButton(getContext().getString(R.string.show_attachments), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MainActivity main = MainActivity.getInstance();
                    if (main != null) {
                        // With no orderModel the list load is skipped, but the file overview is
                        // still opened with null.
                        if (orderModel != null) {
                            orderModel.loadAttachmentList(false);
                        }
                        final FileOverviewFragment newFragment = FileOverviewFragment.newInstance(orderModel);
                        main.pushCurrentFragment();
                        main.showFragmentWithStack(newFragment,false);
                    }
                }
            }, R.string.fa_files, null);
            dokumenteView.addView(attachmentsBtn);
            attachmentsBtn.setFormUplpoadCount(order != null ? order.getAttachmentFileList().size() : 0);
            attachmentsButton = attachmentsBtn;
        }
    }

    /**
     * Falls back to the session's current order when none is passed; with neither, only the
     * background-restricted dialog is shown. formDocument must be non-null, since its type is read
     * before any check. The working copy is looked up in the form controller by the save
     * identifier, so a later call yielding the same identifier gets the same copy; only a newly
     * created copy is registered and gets the order's ta_id as reference id, while reference
     * object, temp identifier and order are set on every open.
     */
    public static void openForm(FormDocumentModel formDocument, AbstractOrderModel order) {
    	final FormController formController = AppSession.getInstance().getFormController();
        final FormViewFragment formFragment = new FormViewFragment();
        if (order == null) {
            order = AppSession.getInstance().getCurrentOrder();
        }
        if(order == null) {
            final MainActivity main = MainActivity.getInstance();
            if (main != null) {
                main.showBackgroundRestrictedDialog();
            }
        } else {
            String tempId = FormDocumentModel.getFormSaveIdentifier(formDocument, formDocument.getType(), order);
            FormDocumentModel currentDoc = null;
            if (formController != null && tempId != null) {
                currentDoc = formController.getDocument(tempId);
            }
            if (currentDoc == null) {
                currentDoc = formDocument.copy();
                // Without a controller the copy is not registered, so the next open creates a
                // fresh copy.
                if (formController != null) formController.setDocumentForTempId(tempId, currentDoc);
                currentDoc.setReferenceId(order.getTa_id());
            }
            currentDoc.setReferenceObject(order);
            currentDoc.setTempIdentifier(tempId);
            currentDoc.setAbstractOrderModel(order);
            ((FormViewFragment) formFragment).setForm(currentDoc);
            ((FormViewFragment) formFragment).setOrder(order);
            final MainActivity main = MainActivity.getInstance();
            if (main != null) {
                main.pushCurrentFragment();
                main.showFragmentWithStack(formFragment,false);
            }
        }
    }

    private void setTitle(final String title) {
        this.title = title;
        if (titleView != null) {
            if (title != null) {
                titleView.setTitle(title);
            } else {
                titleView.setTitle("");
            }
            titleView.setLogo(R.string.fa_book);
        }
    }

    /**
     * Setter für attachment count
     */
    public void setAttachmentCount(final int wordCount) {
        // Does nothing when the attachments button was not created for this app name.
        if (attachmentsButton != null) {
            attachmentsButton.setFormUplpoadCount(wordCount);
        }
    }

    /**
     * Replaces the count taken from the session order at construction; does nothing before the
     * forms button exists.
     */
    public void setFormCount(final int wordCount) {
        if (formsButton != null) {
            formsButton.setFormUplpoadCount(wordCount);
        }
    }

    public void setOrderDetailsSwipeParentFragment(OrderDetailsFragment orderDetailsFragment) {
        this.orderDetailsFragment = orderDetailsFragment;
    }

    /**
     * Setter für das Auftragsmodel, hinter der View.
     */
    public void setOrderModel(AbstractOrderModel orderModel) {
        // Only stored; the attachments button reads it when clicked, and the counts are not
        // recomputed from it.
        this.orderModel = orderModel;
    }

}
