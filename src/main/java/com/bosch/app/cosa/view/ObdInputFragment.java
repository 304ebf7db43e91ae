/*
 * Lets the user build and submit a diagnostic code for the session's current order, as a tab page
 * that also acts as a status-action step. The constructor takes the order from AppSession and
 * observes it, and update leaves the page once that order is no longer selected. onCreateView
 * wires the views and seeds the text from the order. It attaches the text watcher only after
 * loadInitialEntries succeeds, so that first setText does not run applyCodeText. submitCode stores
 * the code, saves the order and reports completion to the status action, while onBackPressed
 * reports cancellation.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.DiagCodesEntryModel;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.StatusActionInterface;
import com.bosch.app.cosa.model.StatusActionModel;

import app.adapter.DiagCodeAdapter;
import de.adac.porta.II.R;
import app.navigation.DocActiveListener;
import app.forms.OrderService;
import app.forms.ActionController;
import app.login.Odb2Utils;
import app.session.AppSession;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

/**
 * Tab page for entering a diagnostic code step by step. The code text and the chosen path through
 * the DiagCodesEntryModel tree (currentEntries) are kept in step. Picking a list item extends the
 * path and rewrites the text. Editing the text rebuilds the path through Odb2Utils.matchCodes.
 */
public class ObdInputFragment extends Fragment implements TabPage, View.OnClickListener, Observer, DocActiveListener {

    /**
     * Observed from construction until onDestroy or submitCode. It stays null when the session's
     * current order is not an OrderModel, and then submitting stores nothing.
     */
    private OrderModel order;
    /**
     * Set through setStatusAction and cleared after completion, so completion is reported at most
     * once per assignment.
     */
    private StatusActionInterface statusAction = null;
    private StatusActionModel statusActionModel = null;
    private ActionController actionData = null;
    /**
     * Chosen path from a top-level entry down the tree. The code text is the concatenation of the
     * ids along it.
     */
    private ArrayList<DiagCodesEntryModel> currentEntries = new ArrayList<>();

    private OnFragmentInteractionListener mListener;
    private TextView errorTextView;
    private DiagCodeAdapter adapter;
    private ListView listView;
    private EditText codeEditText;
    private Button applyButton;
    private Button clearButton;
    private Button backButton;

    /**
     * Runs at construction, so the captured order is whichever one is current in AppSession when
     * the fragment is created.
     */
    public ObdInputFragment() {
        // Required empty public constructor
        if (AppSession.getInstance().getCurrentOrder() instanceof OrderModel) {
            order = (OrderModel) AppSession.getInstance().getCurrentOrder();
            order.addObserver(this);
        }
    }

    /**
     * The click handler reads the adapter field, not this parameter, because a pick that has
     * successors replaces that field with a list of those successors.
     */
    private void showAdapter(DiagCodeAdapter adapter) {
        if (adapter != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DiagCodesEntryModel model = (DiagCodesEntryModel) ObdInputFragment.this.adapter.getItem(position);
                    ArrayList<DiagCodesEntryModel> succ = null;
                    if (model != null)
                        succ = model.getSuccessors();
                    //Nur wenn Nachfolger existieren
                    if (succ != null && !succ.isEmpty() ) {
                        ObdInputFragment.this.adapter = new DiagCodeAdapter(getContext(), R.layout.sd_cl_odb2_listview_item, succ);
                        listView.setAdapter(ObdInputFragment.this.adapter);
                    }
                    // A trailing end entry is replaced rather than extended, so picking again
                    // after reaching an end swaps the last step; for example, path A, E(end)
                    // followed by picking F gives A, F.
                    if (!currentEntries.isEmpty())
                        //Am Ende bereits ein Ende-Eintrag?
                        if (currentEntries.get(currentEntries.size() - 1).isEnd())
                            //Dann vorigen Eintrag wieder löschen
                            currentEntries.remove(currentEntries.size() - 1);
                    // The pick is added even when it has no successors, and the list then stays on
                    // the current level.
                    currentEntries.add(model);
                    // true rewrites the edit text from the path. That setText fires the watcher,
                    // which rebuilds currentEntries through applyCodeText.
                    refreshDisplay(true);

                } //onItemClick
            });
        } //adapter != null
    }

    /**
     * Matches the current text against the session's code tree. With no match, the top-level list
     * is shown; with a match, the level holding the last entry is shown. Returns false, after
     * going back, only when the session has no codes at all.
     */
    private boolean loadInitialEntries() {
        // Empty text is matched while the edit field is not yet bound.
        currentEntries = Odb2Utils.matchCodes(codeEditText != null ? codeEditText.getText().toString() : "", AppSession.getInstance().getDiagCodes());
        if (currentEntries == null || currentEntries.isEmpty() ) {
            if (AppSession.getInstance().getDiagCodes() != null) {
                adapter = new DiagCodeAdapter(getContext(), R.layout.sd_cl_odb2_listview_item, AppSession.getInstance().getDiagCodes());
                showAdapter(adapter);
                //direkter Backbutton
                MainActivity.getInstance().setRightButtonListener(null);
            } else {
                //abbruch des Anhaltens, wenn keine (erneuten) Einträge gefunden
                MainActivity mainActivity = (MainActivity) getActivity();
                // Leaves the page because there is nothing to pick from. Returning false keeps
                // onCreateView from wiring the watcher and the display.
                mainActivity.onBackPressed();
                return false;
            }
        } else { //currentEntries
            ArrayList<DiagCodesEntryModel> successors;
            // With more than one entry, the siblings of the last entry are listed. For example,
            // path A, B, C lists B's successors. With one entry, the top-level pending items are
            // listed.
            if (currentEntries.size() > 1) {
                DiagCodesEntryModel dcem = currentEntries.get(currentEntries.size()-2);
                successors = dcem.getSuccessors();
            } else
                successors = AppSession.getInstance().getDiagCodes();
            adapter = new DiagCodeAdapter(getContext(), R.layout.sd_cl_odb2_listview_item, successors);
            showAdapter(adapter);
            //direkter Backbutton
            MainActivity.getInstance().setRightButtonListener(null);
        }
        return true;
    }

    /**
     * Rebuilds the path from the text on every edit. Unlike loadInitialEntries, a match lists the
     * successors of the last entry, the next level to choose from. A last entry whose successors
     * are null keeps the list already shown.
     */
    private void applyCodeText(String newText) {
        currentEntries =
                Odb2Utils.matchCodes(newText, AppSession.getInstance().getDiagCodes());
        if (currentEntries == null || currentEntries.isEmpty()) {
            adapter = new DiagCodeAdapter(getContext(), R.layout.sd_cl_odb2_listview_item, AppSession.getInstance().getDiagCodes());
            showAdapter(adapter);
        } else {
            ArrayList<DiagCodesEntryModel> successors;
            DiagCodesEntryModel dcem = currentEntries.get(currentEntries.size()-1);
            successors = dcem.getSuccessors();
            if (successors != null) {
                adapter = new DiagCodeAdapter(getContext(), R.layout.sd_cl_odb2_listview_item, successors);
                showAdapter(adapter);
            }
        }
        // false leaves the text alone, because rewriting it here would re-enter this method
        // through the watcher.
        refreshDisplay(false);
        // Back and clear are enabled only while there is some text.
        backButton.setEnabled(!newText.isEmpty());
        clearButton.setEnabled(!newText.isEmpty());
    }

    /**
     * Shows the path names joined by "-> ", or the unknown-code text. With updateEdit, the edit
     * text is set to the joined ids and the cursor moved to the end. For example, names Engine,
     * Sensor with ids P0, 12 give "Engine-> Sensor" and "P012".
     */
    private void refreshDisplay(boolean updateEdit) {
        StringBuilder fehlerText = new StringBuilder();
        StringBuilder fehlerCode = new StringBuilder();

        // Apply starts disabled and is enabled only by the checks below.
        applyButton.setEnabled(false);
        boolean result = Odb2Utils.matchesCode(codeEditText.getText().toString(), AppSession.getInstance().getDiagCodes());
        // updateEdit forces the path display even while the current text does not match, because
        // the text is about to be replaced with the path's ids.
        if (!currentEntries.isEmpty() && (result || updateEdit)) {
            for (int index = 0; index < currentEntries.size(); index++) {
                fehlerText.append(currentEntries.get(index).getName());
                fehlerCode.append(currentEntries.get(index).getId());
                if (index < (currentEntries.size() - 1))
                    fehlerText.append("-> ");
            } //for currentEntries
            DiagCodesEntryModel dcem = currentEntries.get(currentEntries.size() - 1);
            if (dcem.isEnd())
                applyButton.setEnabled(true);
            else { //prüfe, ob Mindestlänge erreicht
                ParameterModel parameters = AppSession.getInstance().getParameters();
                // For a non-end entry, apply is also allowed when the text matches and its length
                // equals the configured minimum exactly; text that is shorter or longer keeps it
                // disabled.
                if (parameters != null && parameters.getDiagCodeMinLength() == codeEditText.getText().length() && result)
                    applyButton.setEnabled(true);
            }

        } else fehlerText = new StringBuilder(getString(R.string.unknown_diag));
        errorTextView.setText(fehlerText.toString());
        if (updateEdit) {
            // Once the watcher is attached, this setText runs applyCodeText with the new ids.
            codeEditText.setText(fehlerCode.toString());
            codeEditText.setSelection(codeEditText.getText().length());
        }
    }

    /**
     * Writes the code into the order and saves it through the order service when one is present.
     * It then removes the back handler and the observer before reporting completion and going
     * back.
     */
    private void submitCode() {
        if (order != null) {
            String diagCode = codeEditText.getText().toString();
            order.setOdb2code(diagCode);
            OrderService localSettings = AppSession.getInstance().getOrderService();
            if (localSettings instanceof OrderService)
                localSettings.updateOrder(order);
        }

        MainActivity mainActivity = (MainActivity) getActivity();

        if (statusAction != null) {
            if (mainActivity != null)
                mainActivity.setBackHandler(null);
            if (order != null)
                order.deleteObserver(this);
            statusAction.statusActionCompleted(actionData, statusActionModel, this, true);
            statusAction = null;
        }
        // Throws if the fragment is no longer attached to an activity.
        Objects.requireNonNull(mainActivity);
        mainActivity.onBackPressed();
    }

    /**
     * Only afterTextChanged acts, so every change, including setText calls made in code, goes
     * through applyCodeText.
     */
    private void addCodeWatcher() {
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newText = s.toString();
                applyCodeText(newText);
            }
        });
    }

    /**
     * Callback and data used by submitCode for completion and by onBackPressed for cancellation.
     */
    public void setStatusAction(StatusActionInterface statusAction, ActionController actionData) {
        this.statusAction = statusAction;
        this.actionData = actionData;
    }

    public void setStatusActionModel(StatusActionModel statusActionModel) {
        this.statusActionModel = statusActionModel;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; attaching to any other context
        // throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.enter_diag_code);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View retval = inflater.inflate(R.layout.fragment_diag_code_erfassen_view, container, false);

        errorTextView = retval.findViewById(R.id.diagCodeFehlerTextView);
        codeEditText = retval.findViewById(R.id.diagCodeEditText);
        if (order != null) {
            codeEditText.setText(order.getOdb2code());
            // Seeds the path from the stored code so the first refreshDisplay can show it.
            currentEntries = Odb2Utils.matchCodes(order.getOdb2code(), AppSession.getInstance().getDiagCodes());
        }
        applyButton = retval.findViewById(R.id.diagCodeApplyButton);
        applyButton.setOnClickListener(this);
        clearButton = retval.findViewById(R.id.diagCodeClearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text resets the path and shows the top-level list.
                codeEditText.setText("");
                applyCodeText("");
            }
        });
        FontHelper.applyIconFont(getContext(), clearButton);
        clearButton.setText(R.string.fa_icon_trash);
        backButton = retval.findViewById(R.id.diagCodeBackButton);
        backButton.setText("<");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the last entry's id from the end of the text. If that entry has no
                // successors and has a parent, the parent's id goes too; for example, "P012X" with
                // path P0, 12, X (no successors) becomes "P0".
                if (currentEntries == null || currentEntries.isEmpty()) return;
                DiagCodesEntryModel dcem = currentEntries.get(currentEntries.size() - 1);
                String removeText = codeEditText.getText().toString().substring(0, codeEditText.getText().toString().length() - dcem.getId().length());
                //falls mehrere Ebenen mit EndToken, muss Removetext geändert werden
                if (dcem.getSuccessors() == null
                        || dcem.getSuccessors().isEmpty())
                    if (currentEntries.size() > 1) {
                        DiagCodesEntryModel dcem2 = currentEntries.get(currentEntries.size() - 2);
                        removeText = removeText.substring(0, removeText.length() - dcem2.getId().length());
                    }
                // The watcher fires on this setText, and applyCodeText is then called again
                // directly with the same text.
                codeEditText.setText(removeText);
                applyCodeText(removeText);
            }
        });
        FontHelper.applyIconFont(getContext(), backButton);
        backButton.setText(R.string.fa_undo);
        listView = retval.findViewById(R.id.diagCodeListView);

        // The watcher and display are set up only when an initial list exists; otherwise the page
        // is already being left.
        if (loadInitialEntries()) {
            addCodeWatcher();
            refreshDisplay(true);

            ParameterModel parameters = AppSession.getInstance().getParameters();
            // When parameters exist, the session's and the order's phone entries are combined for
            // PhoneCallHelper. When they are missing, the background-restricted dialog is shown
            // instead.
            if (parameters instanceof ParameterModel) {
                ArrayList oList = new ArrayList<>(parameters.getTelefonModels());
                if (order != null)
                    oList.addAll(order.getTelefonModels());
                new PhoneCallHelper(getContext(), oList, order);
            } else {
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity != null) {
                    mainActivity.showBackgroundRestrictedDialog();
                }
            }
        }

        return retval;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops observing the order once the fragment is destroyed.
        if (order != null)
            order.deleteObserver(this);
    }

    @Override
    public void onClick(View v) {
        // Only the apply button is handled here; the other buttons have their own listeners.
        switch (v.getId()) {
            case R.id.diagCodeApplyButton:
                submitCode();
                break;
            default:
                break;
        }
    }

    @Override
    public int getTabId() {
        return 5;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Observable notifies on the caller's thread, so leaving the page is posted to the UI
        // thread. It happens only while a context exists and the order is no longer selected.
        if (order != null && getContext() != null) {
            final MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null)
                if (!order.isSelected()) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.onBackPressed();
                        }
                    });
                }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Reports cancellation when a status action is set, then clears the activity's back
        // handler.
        if (statusAction != null) {
            statusAction.statusActionCancelled(actionData, statusActionModel, this, true);
        }
        MainActivity.getInstance().setBackHandler(null);
        return true;
    }

    /**
     * Empty interface that onAttach requires the host to implement.
     */
    public interface OnFragmentInteractionListener {
    }

}
