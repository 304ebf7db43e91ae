/*
 * Displays a repeatable group of form sections, with buttons to add and remove sections.
 * FormGroupView turns each section's FormGroupModel into lists of row views. Each list becomes a
 * horizontal LinearLayout appended to sectionContainer, and the section's row count is pushed onto
 * sectionCounts so that removal can pop exactly that many trailing children. On init, sections
 * already stored in the model are rebuilt. When there are none, one new section is built per
 * replacement number combination, with the "[]" placeholders in keys filled from the
 * comma-separated combination. The view also observes the group model's required status and
 * toggles a required border.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.dialog.FormGroupView;

import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.elements.ButtonElementModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.MultipliableGroupElementModel;

import callback.FormGroupListener;

import de.adac.porta.II.R;

import app.forms.FormChangeLogger;

import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

public class MultipliableGroupView extends ConstraintLayout implements FormElementStateListener, FormGroupListener, ObservedValueReceiver, FormElementStatusListener, View.OnClickListener {
    private MultipliableGroupElementModel groupModel;
    private Button createSectionButton;
    private Button deleteSectionButton;
    private boolean enabledFlag = true;
    private boolean enabledAllowed = true;
    /**
     * Stack with one row count per built section, in build order. Its top matches the rows at the
     * end of sectionContainer, because sections are only ever appended at the end and removed from
     * the end.
     */
    private final List sectionCounts = new ArrayList();
    /**
     * Set during init when any element of the group template has change logging on; add and remove
     * clicks are then reported to FormChangeLogger.
     */
    private boolean logChanges = false;

    public MultipliableGroupView(Context context, MultipliableGroupElementModel groupModel) {
        super(context);
        this.initView(groupModel);
    }

    /**
     * Builds a section with no index combination. With null, a fresh section comes from the model;
     * with an existing section, its elements are laid out unchanged.
     */
    private void addSection(FormGroupModel sectionModel) {
        this.buildSectionViews(sectionModel, "", 0);
    }

    /**
     * A null baseSectionModel means a new section from groupModel.getNewSection(). The idx value
     * becomes the element index whenever placeholders are replaced.
     */
    private void buildSectionViews(FormGroupModel baseSectionModel, String combinationNumber, int idx) {
        LinearLayout horizontalContainer;
        // tabIdx stays 0, so in a new section without combinations every element gets element
        // index 0.
        int tabIdx = 0;
        // These params are shared by every row that is added to the container.
        ConstraintLayout.LayoutParams horizontalParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        horizontalContainer = new LinearLayout(this.getContext());
        horizontalContainer.setOrientation(LinearLayout.VERTICAL);
        horizontalContainer.setWeightSum(12.0F);
        LinearLayout container = (LinearLayout)this.findViewById(R.id.sectionContainer);
        ArrayList rowViews = new ArrayList();
        FormGroupModel sectionModel = baseSectionModel;
        if (sectionModel == null) {
            sectionModel = this.groupModel.getNewSection();
            // New section with a combination: placeholders are replaced in every element.
            if (!combinationNumber.isEmpty()) {
                Iterator elementIterator = sectionModel.getElementModels().iterator();

                while(elementIterator.hasNext()) {
                    FormElementModel element = (FormElementModel)elementIterator.next();
                    this.replaceIndexPlaceholders(element, combinationNumber, idx);
                }
            } else {
                // without index combinations, placeholder keys are cleared
                List<FormElementModel> elementModels = sectionModel.getElementModels();
                for(FormElementModel element : elementModels ){
                    // Any key that still contains "[]" is emptied, for example "x[]" becomes "".
                    if(element.getKey().contains("[]")){
                        element.setKey("");
                    }
                    element.setElementIdx(tabIdx);
                    // Each element reports its required-status changes to the group model.
                    element.addRequiredObserver(this.groupModel);
                }
            }
        } else if (!combinationNumber.isEmpty()){
            Iterator elementIterator = sectionModel.getElementModels().iterator();

            while(elementIterator.hasNext()) {
                FormElementModel element = (FormElementModel)elementIterator.next();
                // filled elements other than buttons keep their keys
                if (!(element instanceof ButtonElementModel) && element.getValue() != null && !"".equals(element.getValue())) {
                    continue;
                }

                this.replaceIndexPlaceholders(element, combinationNumber, idx);
            }
        }

        // The constructor is called to fill rowViews, with one list of views per row and a weight
        // sum of 12. The FormGroupView object itself is not kept.
        new FormGroupView(this.getContext(), sectionModel, 12, rowViews, "no group title");
        LinearLayout horizontalLayout;

        int rowIndex = 0;
        int rowCount = rowViews.size();

        for(int position = 0; position < rowCount; ++position) {
            List view = (List)rowViews.get(position);
            // Each row gets its own horizontal layout, whose weight sum of 12 matches the 12
            // passed to FormGroupView.
            horizontalLayout = new LinearLayout(this.getContext());
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
            horizontalLayout.setWeightSum(12.0F);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            horizontalLayout.setLayoutParams(layoutParams);
            Iterator viewIterator = view.iterator();

            while(viewIterator.hasNext()) {
                View rowView = (View)viewIterator.next();
                horizontalLayout.addView(rowView);
            }

            container.addView(horizontalLayout, horizontalParams);
            ++rowIndex;
        }



        // rowIndex equals rowCount at this point, so a section with 3 rows pushes 3.
        this.sectionCounts.add(rowIndex);
    }

    private void removeLastSection() {
        // The model deletes its last section whether or not any views were built. If sectionCounts
        // is empty, no views are removed.
        this.groupModel.deleteLastSection();
        if (!this.sectionCounts.isEmpty()) {
            LinearLayout container = (LinearLayout)this.findViewById(R.id.sectionContainer);

            int i;
            // Removes as many trailing children as the last section added. The child-count check
            // stops the loop from removing from an empty container.
            for(i = 0; i < (Integer)this.sectionCounts.get(this.sectionCounts.size() - 1); ++i) {
                if (container.getChildCount() > 0) {
                    container.removeViewAt(container.getChildCount() - 1);
                }
            }

            this.sectionCounts.remove(this.sectionCounts.size() - 1);
        }
    }

    /**
     * Splits the combination on commas and replaces "[]" placeholders from left to right, one
     * index each. For example, the key "a[].b[]" with "2,5" becomes "a[2].b[5]". Indices beyond
     * the number of placeholders change nothing, and if there are fewer indices, the remaining
     * "[]" are left in place.
     */
    private void replaceIndexPlaceholders(FormElementModel newElement, String combinationNumber, int idx) {
        String[] indices = combinationNumber.split(",");
        String key = newElement.getKey();
        boolean isButtonElement = newElement instanceof ButtonElementModel;
        // Non-button elements run the same replacement on an empty string, which has no effect.
        String handoverObject = "";
        if (isButtonElement) {
            handoverObject = ((ButtonElementModel)newElement).getHandoverObject();
        }

        for(String index : indices ){
            // The regex "\\[]" matches the literal two characters "[]".
            key = key.replaceFirst("\\[]", "[" + index + "]");
            handoverObject = handoverObject.replaceFirst("\\[]", "[" + index + "]");
        }

        if (isButtonElement) {
            ((ButtonElementModel)newElement).setHandoverObject(handoverObject);
        }

        newElement.setKey(key);
        newElement.setElementIdx(idx);
        newElement.addRequiredObserver(this.groupModel);
    }

    /**
     * Builds the view once from the constructor. Layout params and inflation come first, then the
     * observers and buttons, and the sections last, because sections are added to the inflated
     * sectionContainer.
     */
    private void initView(MultipliableGroupElementModel groupModel) {
        this.groupModel = groupModel;
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);
        inflate(this.getContext(), R.layout.sd_cl_form_multipliablegroup, this);
        // Registering here lets requiredStatusChanged toggle the border later; the initial border
        // depends on isComplete.
        groupModel.addRequiredObserver(this);
        if (!groupModel.isComplete()) {
            this.setBackgroundResource(R.drawable.sd_cc_border_background_required);
        }

        this.createSectionButton = (Button)this.findViewById(R.id.createSectionBtn);
        this.createSectionButton.setOnClickListener(this);
        // Stops at the first template element that has change logging on.
        Iterator elementIterator = groupModel.getFormGroupModel().getElementModels().iterator();

        while(elementIterator.hasNext()) {
            FormElementModel element = (FormElementModel)elementIterator.next();
            if (element.isLogChanges()){
                this.logChanges = true;
                break;
            }
        }

        this.deleteSectionButton = (Button)this.findViewById(R.id.deleteSectionBtn);
        this.deleteSectionButton.setOnClickListener(this);
        // The labels become the section title plus the add or remove string only when the title is
        // non-empty; otherwise the layout's own text remains.
        if (!groupModel.getSectionTitle().equals("")) {
            String createSection = groupModel.getSectionTitle() + " " + this.getContext().getString(R.string.add);
            this.createSectionButton.setText(createSection);
            String deleteSection = groupModel.getSectionTitle() + " " + this.getContext().getString(R.string.remove);
            this.deleteSectionButton.setText(deleteSection);
        }

        // Rebuilds stored sections. A section whose position has a combination gets its
        // placeholders re-applied, and later sections are laid out unchanged. For example, 3
        // stored sections and 2 combinations: sections 0 and 1 use the combinations, and section 2
        // goes through addSection.
        if (groupModel.getCreatedSections() != null && !groupModel.getCreatedSections().isEmpty()) {
            List<String> replacementNumbersList = groupModel.getReplacementNumberCombinationList();

            for(int idx = 0; idx < groupModel.getCreatedSections().size(); ++idx) {
                if (idx < replacementNumbersList.size()) {
                    this.buildSectionViews((FormGroupModel)groupModel.getCreatedSections().get(idx), replacementNumbersList.get(idx), idx);
                } else {
                    this.addSection((FormGroupModel)groupModel.getCreatedSections().get(idx));
                }
            }
        }

        if (groupModel.getCreatedSections() == null || groupModel.getCreatedSections().isEmpty()){
            List<String> replacementNumbersList = groupModel.getReplacementNumberCombinationList();
            // No stored sections: one new section per combination, and an empty combination list
            // builds nothing.
            for(int idx = 0; idx < replacementNumbersList.size(); ++idx) {
                this.buildSectionViews(null, replacementNumbersList.get(idx),idx);
            }
        }

        if (groupModel.hideButtons()) {
            this.createSectionButton.setVisibility(View.GONE);
            this.deleteSectionButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void disableInput() {
        this.setEnabled(false);
    }

    private void enableInput() {
        this.setEnabled(true);
    }

    /**
     * Reacts only to its own group model: true sets the required border and false clears the
     * background.
     */
    private void updateRequiredBackground(FormElementModel elementModel, boolean newState) {
        if (elementModel == this.groupModel) {
            if (newState) {
                this.setBackgroundResource(R.drawable.sd_cc_border_background_required);
            } else {
                this.setBackgroundResource(0);
            }
        }

    }

    @Override
    public FormElementModel getAssociatedElementModel() {
        return this.groupModel;
    }

    @Override
    public void disable() {
        ViewUtils.runOnUiThread(() -> {
            this.disableInput();
        });
    }

    /**
     * Records the group's enabled flag. Whichever branch runs, the view ends up with
     * setEnabled(enabled).
     */
    private void applyEnabled(boolean enabled) {
        this.enabledFlag = enabled;
        if (enabled && this.enabledAllowed) {
            this.setEnabled(true);
        } else {
            this.setEnabled(enabled);
        }

    }

    @Override
    public void onGroupStatusChanged(boolean enabled, FormGroupModel groupModel) {
        ViewUtils.runOnUiThread(() -> {
            this.applyEnabled(enabled);
        });
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public void hiddenStatusChanged(FormElementModel target, boolean newState) {
    }

    @Override
    public void setObservedValue(String value, FormElementModel sender) {
    }

    @Override
    public void setObservedValue(String key) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.createSectionBtn) {
            // The log label uses sectionCounts after the change, so adding a third section logs
            // "<title> (3)".
            this.addSection(null);
            if (this.logChanges)
                FormChangeLogger.getInstance().logMultiGroupChange(
                   this.groupModel.getFormDocumentModel(),
                        this.groupModel.getSectionTitle() + " (" + this.sectionCounts.size() +")",
                        FormChangeLogger.EVENT_MULTIPLY_GROUP_ADDED
                );
        } else if (view.getId() == R.id.deleteSectionBtn) {
            // The count is read after removal, so it logs the number of sections that remain.
            this.removeLastSection();
            if (this.logChanges)
                FormChangeLogger.getInstance().logMultiGroupChange(
                        this.groupModel.getFormDocumentModel(),
                        this.groupModel.getSectionTitle() + " (" + this.sectionCounts.size() +")",
                        FormChangeLogger.EVENT_MULTIPLY_GROUP_REMOVED
                );
        }

    }

    @Override
    public void requiredStatusChanged(FormElementModel target, boolean newState) {
        ViewUtils.runOnUiThread(() -> {
            this.updateRequiredBackground(target, newState);
        });
    }

    @Override
    public void enable() {
        ViewUtils.runOnUiThread(() -> {
            this.enableInput();
        });
    }

    /**
     * Overridden so the add and remove buttons follow the container's state and switch between the
     * primary and muted text colors.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.createSectionButton.setEnabled(enabled);
        this.deleteSectionButton.setEnabled(enabled);
        if (enabled) {
            this.createSectionButton.setTextColor(this.getResources().getColor(R.color.colorPrimary));
            this.deleteSectionButton.setTextColor(this.getResources().getColor(R.color.colorPrimary));
        } else {
            this.createSectionButton.setTextColor(this.getResources().getColor(R.color.colorContentOrderDetails2));
            this.deleteSectionButton.setTextColor(this.getResources().getColor(R.color.colorContentOrderDetails2));
        }

    }
}
