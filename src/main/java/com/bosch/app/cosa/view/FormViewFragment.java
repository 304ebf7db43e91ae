/*
 * Shows one form document as swipeable pages and runs the sending of it, either whole or by
 * reached intermediate states. The form is handed in through setForm before the view is built, and
 * setForm also picks the page to open. onCreateView then either shows the language choice or
 * builds the pager. A language pick translates the form and rebuilds the pager, keeping the
 * current page. The fragment observes the form and the upload controller, and each change
 * re-evaluates the reached intermediate states to set the toolbar send button and the send
 * countdown. Sending starts from the toolbar button or the send-hint dialog and passes through
 * optional verification and confirmation dialogs into sendForm, while sendDialogShown and
 * sendAllowed block a second dialog or send.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.FormularUpload;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.StatusActionInterface;
import com.bosch.app.cosa.model.StatusActionModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.model.forms.FormGroupModel;
import com.bosch.app.cosa.model.forms.FormPageModel;
import com.bosch.app.cosa.model.forms.elements.FormElementModel;
import com.bosch.app.cosa.model.forms.elements.GalleryElementModel;
import com.bosch.app.cosa.model.forms.elements.MultipliableGroupElementModel;
import com.bosch.app.cosa.view.forms.elements.FormElementStateListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import de.adac.porta.II.R;

import app.forms.FormChangeLogger;
import app.forms.SentFileCache;
import app.forms.FormController;
import app.forms.FormFileStore;
import app.forms.FormDocumentListener;
import app.forms.ActionController;
import app.login.LoadingIndicator;
import app.login.KeyboardUtils;
import app.login.SendCountdownTimer;
import app.login.FormPageStrip;
import app.login.DialogUtils;
import app.dialog.ConfirmDialog;
import app.dialog.FormPagerAdapter;
import app.session.AppSession;
import app.util.ViewUtils;
import app.util.ColorUtils;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.ResultListener;
import app.navigation.DocActiveListener;
import lifecycle.FormDetachListener;

/**
 * Registers as observer of the form (setForm, onAttach) and of FormController (sendForm), as click
 * listener for the toolbar buttons, as listener for the language spinner and as result listener
 * for the PDF preview.
 */
public class FormViewFragment extends BaseFragment implements DataListener, View.OnClickListener, Observer,
        DocActiveListener, ResultListener, AdapterView.OnItemSelectedListener, FormElementStateListener {




    /**
     * Set in onAttach from the hosting context, which must implement FormViewListener, and cleared
     * in onDetach.
     */
    private FormViewListener listener;

    /**
     * Both are set from outside. When a listener is present, a closing final or intermediate send
     * reports completion for statusAction, and a back press reports cancellation.
     */
    private StatusActionInterface statusActionListener = null;
    private StatusActionModel statusAction = null;

    /**
     * Created together with pagerAdapter in refreshPager and handed to it, so the strip and the
     * adapter describe the same pages.
     */
    private FormPageStrip pageIndicatorController = null;

    private ViewPager pager;
    private LinearLayout bottomIndicator;
    private FormPagerAdapter pagerAdapter;

    private FormDocumentModel form;
    private FormDetachListener detachListener;

    /**
     * True by default: the left toolbar button sends and the right one may show the PDF preview.
     * False removes the send listener and sets up phone call options instead.
     */
    private boolean mainMode = true;

    /**
     * Reloaded once after a send and then dropped. With synced upload progress this happens when
     * the upload reports the form loaded; otherwise it happens right after the upload call.
     */
    private FormOverviewFragment previewFragment;

    private AbstractOrderModel order;

    /**
     * Set just before an upload starts in sendForm and read in onDetach.
     */
    private boolean uploadStarted = false;

    /**
     * When true, a send that is not final still closes the view the way a final send does.
     */
    private boolean intermediateSendable = false;

    /**
     * Zero-based page to open on the next pager build. computeTargetPage sets it, a language
     * change stores the current page in it, and refreshPager resets it to 0 after use; 0 means the
     * first page.
     */
    private int targetPage = 0;

    /**
     * Plane icon glyph followed by the count; e.g. 2 of 4 states reached gives the icon then "
     * (2/4)".
     */
    private String getProgressTitle(int formsSent, int formsTotal) {
        return getResources().getString(R.string.fa_plane) + " (" + formsSent + "/" + formsTotal + ")";
    }

    /**
     * Feeds the adapter's page models and warning pages to the strip, starting at page 0. It then
     * adds the strip's views to the bottom layout and attaches the adapter.
     */
    private void setupPager(FormPagerAdapter adapter, LinearLayout bottomIndicator) {
        pageIndicatorController.setup(adapter.getModels(), adapter.getWarningPages(), adapter.getModelCount(), 0);
        pageIndicatorController.addPageViews(getContext(), bottomIndicator);
        pager.setAdapter(adapter);
        pager.setBackgroundColor(ColorUtils.parseColor("#F3F3F3"));


        // The strip selection follows the pager's current item on each scroll callback, not in
        // onPageSelected, and the keyboard is hidden while swiping; both happen only when the main
        // activity exists.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                MainActivity activity = MainActivity.getInstance();

                if (activity != null) {
                    pageIndicatorController.selectPage(pager.getCurrentItem());
                    KeyboardUtils.hideKeyboard(pager.getWindowToken());
                }
            }

            @Override
            public void onPageSelected(final int position) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {

            }
        });
    }

    /**
     * Configures the host activity's toolbar for this form; called on view creation and on reset.
     * Without an activity instance only the keyboard helper is attached.
     */
    private void updateActivityState() {
        MainActivity activity = MainActivity.getInstance();

        if (activity != null) {
            if (mainMode) {
                activity.setLeftButtonListener(this);

                // Sets the send button text, its size and the countdown from the currently reached
                // states.
                updateStatusDisplay(activity, form);

                final ParameterModel parameters = AppSession.getInstance().getParameters();
                // The preview button is wired only if parameters exist and enable it; otherwise
                // any earlier right button listener is removed.
                if (parameters != null && parameters.isShowPdfPreviewButton()) {
                    activity.setRightButtonListener(this);
                    activity.setStatusText(getString(R.string.fa_eye));
                } else {
                    activity.setRightButtonListener(null);
                }
            } else {
                activity.setLeftButtonListener(null);
                final ParameterModel parameters = AppSession.getInstance().getParameters();
                if (parameters != null) {
                    // Phone entries from the parameters come first, followed by those of the
                    // current order if there is one.
                    ArrayList telefonModels = new ArrayList<>(parameters.getTelefonModels());
                    if (AppSession.getInstance().getCurrentOrder() != null) {
                        telefonModels.addAll(AppSession.getInstance().getCurrentOrder().getTelefonModels());
                    }
                    new PhoneCallHelper(getContext(), telefonModels, AppSession.getInstance().getCurrentOrder());
                } else {
                    // Without loaded parameters no phone list can be built, so the activity's
                    // background-restricted dialog is shown instead.
                    activity.showBackgroundRestrictedDialog();
                }
            }
            activity.setToolbarTransparent(false);
            activity.setBackHandler(this);
        }
        KeyboardUtils.attach();
    }

    /**
     * Builds the strip and the adapter only when no adapter exists, so a call with an adapter kept
     * reuses its pages. onItemSelected and onDetach set the adapter to null to force a rebuild.
     * bottomIndicator is emptied first because setupPager adds the strip's page views again.
     */
    private void refreshPager() {
        bottomIndicator.removeAllViews();


        if (pagerAdapter == null) {
            pageIndicatorController = new FormPageStrip();
            pagerAdapter = new FormPagerAdapter(getContext(), form, pageIndicatorController);
        }

        setupPager(pagerAdapter, bottomIndicator);

        if (pager != null) {
            pager.setAdapter(pagerAdapter);

            // targetPage is applied without animation and then reset, so it takes effect only on
            // the first build after it was set; e.g. a stored 2 opens the third page once.
            if (targetPage > 0) {
                pager.setCurrentItem(targetPage, false);
                targetPage = 0;
            }
        }

    }

    @Override
    public void disable() {

    }

    @Override
    public void enable() {

    }

    @Override
    public void onGroupStatusChanged(boolean validStatus, FormGroupModel model) {

    }

    /**
     * The fragment has no input of its own to check; form checks happen in onClick and sendForm.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    public boolean isIntermediateSendable() {
        return intermediateSendable;
    }

    /**
     * The fragment's listener that needs to be implemented by activities that use this
     * fragment.
     */
    public interface FormViewListener {
    }

    /**
     * Observes the form again when the fragment is attached after an earlier detach, because
     * onDetach removes this observer. Throws if the host does not implement FormViewListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (form != null) {
            form.addObserver(this);
        }

        if (context instanceof FormViewListener) {
            listener = (FormViewListener) context;
        } else {
            throw new RuntimeException(context + " must implement " + "OnFragmentInteractionListener");
        }

    }

    public void setIntermediateSendable(final boolean intermediateSendable) {
        this.intermediateSendable = intermediateSendable;
    }

    /**
     * Falls back to the generic form string before setForm has been called.
     */
    @Override
    public String getTitle(Context context) {

        return form == null ? context.getString(R.string.form) : form.getDisplayedTitle();
    }

    /**
     * Kept so that updateStatusDisplay can close the send hint once nothing is left to send.
     */
    private ConfirmDialog sendDialog = null;
    /**
     * Created in onCreateView with 3000, 500 and this fragment. Paused while the send dialogs are
     * open, resumed when they are cancelled, and reset when no send is pending.
     */
    private SendCountdownTimer sendTimer;


    /**
     * Requires setForm to have run, since form is dereferenced without a check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sendTimer = new SendCountdownTimer(3000, 500, this);

        final View view = inflater.inflate(R.layout.fragment_form_view, container, false);


        pager = (ViewPager) view.findViewById(R.id.viewpager);

        bottomIndicator = (LinearLayout) view.findViewById(R.id.bottomPageIndicatorView);

        // A form with a non-empty primary language gets the language spinner, unless the document
        // is disabled. While the spinner is shown, the pager is not built here and is left to
        // onItemSelected.
        if (form.getPrimaryLanguage() != null && !form.getPrimaryLanguage().equals("")) {
            form.addDocActiveListener(this);
            if (!form.isDocDisabled()) {
                languageSelectionShown = true;

                final String selectedLanguageIndicator = form.getSelectedLanguageIndicator();
                MainActivity.getInstance().setLanguageOptions(form.getDictionary().getAvailableLanguagesSelectionViewList(form.getLanguageSeparator(), form.getPrimaryLanguage()), this, selectedLanguageIndicator);
            }
        }

        // Toolbar state is applied before the pager exists.
        updateActivityState();

        if (!languageSelectionShown) {
            refreshPager();
        }


        return view;
    }

    /**
     * This removes every observer of the form, not only this fragment, before deferring to
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (form != null) {
            form.deleteObservers();
        }

        // Leaves the upload controller that this fragment joined in sendForm.
        final FormController uploadManager = FormController.getInstance();
        uploadManager.deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Must run before onCreateView. Computes the start page from the states already reached, then
     * observes the form so its changes refresh the send button.
     */
    public void setForm(FormDocumentModel form) {
        this.form = form;
        computeTargetPage(form);
        form.addObserver(this);
    }

    public void setDetachListener(FormDetachListener detachListener) {
        this.detachListener = detachListener;
    }

    /**
     * Optional; when it is null, sendForm takes the session's current order and keeps it here.
     */
    public void setOrder(AbstractOrderModel order) {
        this.order = order;
    }

    /**
     * Pages are cleared and the adapter dropped, so a view created again (back from the signature
     * screen) builds its pages anew. Form listeners and the order's "formviews"
     * observers are removed, so a later view of the same form starts without stale callbacks. The
     * detach listener fires once and is then dropped.
     */
    @Override
    public void onDetach() {

        super.onDetach();
        KeyboardUtils.detach();

        if (pager != null) {
            if (pager.getAdapter() instanceof FormPagerAdapter) {
                ((FormPagerAdapter) (pager.getAdapter())).clearPages();
            }
            pager.setAdapter(null);
        }

        pager = null;
        pagerAdapter = null;


        listener = null;

        if (form != null) {
            form.removeAllDocActiveListener();
            form.removeAllReferenceObservers();
            form.removeAllRequiredObservers();
            form.deleteObserver(this);
            AbstractOrderModel order = form.getAbstractOrderModel();
            if (order != null) {
                order.deleteObservers("formviews");
            }
        }

        final ParameterModel parameterModel = AppSession.getInstance().getParameters();
        if (parameterModel != null && parameterModel.isLoadPreviewPdfInBackground()) {
            if (!uploadStarted) {
                AppSession.getInstance().getFormController();

            }
        }

        // Hides the language spinner and releases the back handler that updateActivityState set.
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.setLanguageSpinnerVisibility(View.GONE);
            activity.setBackHandler(null);
        }

        if (detachListener != null) {
            detachListener.onDetach();
            detachListener = null;
        }

    }

    public void setPreviewFragment(FormOverviewFragment fragment) {
        previewFragment = fragment;
    }

    /**
     * Used only in finishSending, to move situation photos to the sent set.
     */
    private SentFileCache photoUploader;

    public void setPhotoUploader(SentFileCache photoUploader) {
        this.photoUploader = photoUploader;
    }

    public void setMainMode(boolean mainMode) {
        this.mainMode = mainMode;
    }

    /**
     * Not tied to a single form element.
     */
    @Override
    public FormElementModel getAssociatedElementModel() {
        return null;
    }

    public void setStatusActionListener(final StatusActionInterface listener) {
        statusActionListener = listener;
    }

    private ActionController actionCallback;

    /**
     * callback is passed back unchanged, together with statusAction, in the completion and
     * cancellation reports.
     */
    public void setStatusAction(final StatusActionModel statusAction, final ActionController callback) {
        this.statusAction = statusAction;
        this.actionCallback = callback;
    }

    /**
     * sendDialogShown blocks a second send hint, and blocks the toolbar send while the hint is
     * open. sendAllowed is false from the start of a hint or send until it ends. The dialog
     * callbacks, a failed readiness check and updateStatusDisplay reset both flags.
     */
    private boolean sendDialogShown = false;
    private boolean sendAllowed = true;

    /**
     * Offers sending when the form asks for a hint, and returns at once when detached. The
     * whole-form message is used unless there are several forms and progress is below the total:
     * e.g. 2 of 4 gives the intermediate text with "2/4", while 4 of 4 or a total of 1 keeps the
     * whole-form text.
     */
    public void showSendHint(final int formsTotal, final int progress) {
        if (this.getContext() == null) {
            return;
        }

        if (form.isShowHintIfSendable() && !sendDialogShown && sendAllowed) {

            sendDialogShown = true;
            sendAllowed = false;
            String dialogMessage = this.getContext().getString(R.string.dialog_send_whole_form);
            StringBuilder message = new StringBuilder(dialogMessage);

            if (formsTotal > 1 && progress != formsTotal) {
                dialogMessage = this.getContext().getString(R.string.dialog_send_intermediate_state, progress + "/" + formsTotal);
                message = new StringBuilder(dialogMessage);
            }
            sendDialog = new ConfirmDialog(this.getContext(), "");
            sendDialog.setMessageBuilder(message);

            final FormViewFragment self = this;
            final StringBuilder builder = message;
            // The final message text is passed on and becomes part of the send trigger.
            sendDialog.getDialog().setButton(AlertDialog.BUTTON_POSITIVE, this.getContext().getString(R.string.senden), (d, w) -> {
                self.onSendConfirmed(builder, d, w);
            });
            sendDialog.getDialog().setButton(AlertDialog.BUTTON_NEGATIVE, this.getContext().getString(R.string.cancel), (d, w) -> {
                self.onSendCancelled(d, w);
            });
            // Dismissing by any path re-enables the hint and sending, so the positive and negative
            // handlers and this listener leave the same flags.
            sendDialog.getDialog().setOnDismissListener((DialogInterface d) -> {
                self.onSendDialogDismissed(d);
            });
            sendDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbarButton:
                // Ignored while the send hint is open. Otherwise the countdown pauses for the
                // dialogs and resumes only if they are cancelled or the send does not finish.
                if (sendDialogShown) {
                    return;
                }
                sendTimer.pause();
                final List<String> verifications = form.checkVerifications();
                // Verification messages come first; they are listed under the form's hint, and the
                // user may send anyway. The form's own confirmation message is shown only when
                // there are no such messages. The form is sent directly only when neither applies.
                if (verifications != null && !verifications.isEmpty()) {
                    AlertDialog dialog = new AlertDialog.Builder(getContext()).create();

                    SpannableString ss1 = new SpannableString(getString(R.string.form));
                    ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss1.length(), 0);
                    dialog.setTitle(ss1);
                    StringBuilder errorText = new StringBuilder(form.getVerificationHint() + "\n");

                    for (String error : verifications) {
                        errorText.append("* " + error + "\n");
                    }
                    dialog.setMessage(errorText.toString());
                    dialog.setCanceledOnTouchOutside(false);
                    // Neither back nor an outside touch closes it, so the user leaves it through
                    // its buttons.
                    dialog.setCancelable(false);

                    FormViewFragment self = this;
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.send_nevertheless), (d, w) -> {
                        self.onVerificationConfirmed(dialog, d, w);
                    });

                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (d, w) -> {
                        self.onVerificationCancelled(dialog, d, w);
                    });
                    // Button colours are set on show, because AlertDialog returns its buttons only
                    // after the dialog is shown.
                    dialog.setOnShowListener((d) -> {
                        styleVerificationButtons(dialog, d);
                    });

                    dialog.show();
                } else {
                    // A blank or whitespace-only message counts as no message.
                    if (form.getConfirmSendMessage() != null && !form.getConfirmSendMessage().trim().equals("")) {
                        AlertDialog dialog = new AlertDialog.Builder(getContext()).create();

                        SpannableString ss1 = new SpannableString(getString(R.string.form));
                        ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss1.length(), 0);
                        dialog.setTitle(ss1);
                        dialog.setMessage(form.getConfirmSendMessage());
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);

                        FormViewFragment self = this;
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), (d, w) -> {
                            self.onConfirmMessageAccepted(dialog, d, w);
                        });

                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (d, w) -> {
                            self.onConfirmMessageCancelled(dialog, d, w);
                        });
                        dialog.setOnShowListener((d) -> {
                            styleConfirmButtons(dialog, d);
                        });

                        dialog.show();
                    } else {
                        sendForm("button");
                    }
                }

                break;
            case R.id.toolbarButton2:
                previewPdf("button");

                break;
            default:
                break;
        }


    }

    /**
     * Set in onCreateView when the spinner is shown; the first pager build is then left to
     * onItemSelected.
     */
    private boolean languageSelectionShown = false;

    /**
     * Translates the form to the chosen entry and rebuilds the pages. The current page goes into
     * targetPage only if an adapter exists, so the first selection after view creation still opens
     * the page computed in setForm.
     */
    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Waits for a language thread that is still running; an interruption is recorded to
        // Crashlytics and the translation goes ahead.
        if (languageThread != null && languageThread.isAlive()) {
            try {
                languageThread.join();
            } catch (InterruptedException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        final String selectedItem = (String) parent.getItemAtPosition(position);
        if (pagerAdapter != null) {
            targetPage = pager.getCurrentItem();
        }


        // The dictionary maps the selected entry to two language codes, which are passed to
        // translate in that order.
        final String[] languages = form.getDictionary().getSelectedLanguages(selectedItem);
        // Listeners and observers tied to the old pages are removed before translating, because
        // those pages are cleared below.
        form.removeAllDocActiveListener();
        form.removeAllReferenceObservers();
        form.removeAllRequiredObservers();
        form.setSelectedLanguageIndicator(selectedItem);
        form.translate(languages[0], languages[1]);

        if (pagerAdapter != null) {
            pagerAdapter.clearPages();
        }

        // pager is used without a null check, so this relies on the view still existing.
        pager.setAdapter(null);
        pagerAdapter = null;

        refreshPager();
        // Refreshes the toolbar title, which comes from the form's displayed title.
        MainActivity.getInstance().updateTitle(this);

    }

    /**
     * Falls back to the primary language alone, or to empty codes when the form has none. The
     * pager is not rebuilt here.
     */
    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        if (form.getPrimaryLanguage() != null && !form.getPrimaryLanguage().equals("")) {
            form.translate(form.getPrimaryLanguage(), "");
        } else {
            form.translate("", "");
        }


    }

    /**
     * Result of previewForm. The loading indicator is hidden in every case. On success, the
     * message is parsed as a URI whose path names the PDF, and that file is opened on the UI
     * thread. A null or failed result only hides the indicator.
     */
    @Override
    public void publishResult(final ResponseData result, SecurityHeader security) {
        final LoadingIndicator inst = LoadingIndicator.getInstance();
        inst.hide(getActivity());
        if (result != null && result.isSuccessful()) {
            final Uri outputUri = Uri.parse(result.getMessage());
            File tmp = new File(outputUri.getPath());

            ViewUtils.runOnUiThread(() -> {
                openPreviewPdf(tmp);
            });
        }
    }

    private static void openPreviewPdf(final File tmp) {
        FormOverviewFragment.openPdfFile(tmp, true);
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * Re-applies the toolbar listeners and the send button state when the fragment is shown again.
     */
    @Override
    public void onReset() {

        super.onReset();
        updateActivityState();
    }

    @Override
    public void onStop() {
        // When no upload controller exists yet, nothing is handed over.
        final FormController uploadManager = FormController.getInstance();
        if (uploadManager != null) {
            // Any unsent state of the form is handed to the upload manager before deferring to
            // super.onStop.
            uploadManager.sendUnsentForm(form, getContext());
        }
        super.onStop();
    }

    @Override
    public int getTabId() {
        return 12;
    }

    /**
     * Sends past failed verifications, with the trigger "dialog_" followed by the localised button
     * text.
     */
    private void onVerificationConfirmed(AlertDialog dialog, DialogInterface d, int w) {
        DialogUtils.dismiss(dialog);
        sendForm("dialog_" + getString(R.string.send_nevertheless));
    }

    /**
     * Cancel only closes the dialog and restarts the countdown that onClick paused.
     */
    private void onVerificationCancelled(AlertDialog dialog, DialogInterface d, int w) {
        DialogUtils.dismiss(dialog);
        sendTimer.resume();
    }

    /**
     * Both buttons are set to black; called from the dialog's show listener.
     */
    private static void styleVerificationButtons(AlertDialog dialog, DialogInterface d) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(Color.BLACK);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Color.BLACK);
    }

    /**
     * Sends after the form's own confirmation message, with a fixed trigger.
     */
    private void onConfirmMessageAccepted(AlertDialog dialog, DialogInterface d, int w) {
        DialogUtils.dismiss(dialog);
        sendForm("dialog_doc_confirm_message");
    }

    private void onConfirmMessageCancelled(AlertDialog dialog, DialogInterface d, int w) {
        DialogUtils.dismiss(dialog);
        sendTimer.resume();
    }

    private static void styleConfirmButtons(AlertDialog dialog, DialogInterface d) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(Color.BLACK);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Color.BLACK);
    }

    /**
     * The trigger is "dialog_" followed by the shown message. The flags are reset after sendForm
     * returns, so they replace what sendForm left in sendAllowed.
     */
    private void onSendConfirmed(StringBuilder builder, DialogInterface d, int which) {
        sendForm("dialog_" + builder);
        sendDialogShown = false;
        sendAllowed = true;
    }

    /**
     * Closes the hint without sending and reopens the hint and sending.
     */
    private void onSendCancelled(DialogInterface d, int which) {
        d.dismiss();
        sendDialogShown = false;
        sendAllowed = true;
    }

    private void onSendDialogDismissed(DialogInterface d) {
        sendDialogShown = false;
        sendAllowed = true;
    }

    /**
     * The file name is the save identifier with slashes replaced, e.g. "a/b" gives "a_b.pdf". This
     * fragment is passed as the result listener, and its publishResult hides the indicator shown
     * here.
     */
    private void previewPdf(String trigger) {
        final FormController uploadManager = FormController.getInstance();
        final String filename = form.getFormSaveIdentifier().replace("/", "_") + ".pdf";

        LoadingIndicator.getInstance().showMessage(getActivity(), getString(R.string.loading_preview_pdf));
        uploadManager.previewForm(this.getContext(), form, order, this, filename, trigger);
    }

    /**
     * The refresh changes toolbar views, so it is posted to the UI thread; nothing happens without
     * the main activity.
     */
    @Override
    public void update(Observable o, Object arg) {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            ViewUtils.runOnUiThread(() -> {
                refreshStatus(activity);
            });
        }
    }

    private Thread languageThread = null;

    /**
     * Synchronized so that two triggers cannot run a send on this fragment at once. The steps are
     * a readiness check, resolving the order and ids, starting the upload, recording the send, and
     * then either closing the view or re-enabling sending.
     */
    private synchronized void sendForm(String trigger) {
        sendTimer.pause();
        sendAllowed = false;
        // A form that is not ready only shows a hint, then restores sending and the countdown.
        if (!form.isReadyToSend()) {
            Context context = getContext();
            if (context != null) {
                Toast toast = Toast.makeText(context, R.string.input_required_fields, Toast.LENGTH_LONG);
                toast.show();
            }
            sendAllowed = true;
            sendTimer.resume();
            return;
        }


        MainActivity activity = MainActivity.getInstance();

        // A complete form loses the send button listener at once, so a second tap cannot start
        // another final upload.
        if (activity != null && form.isComplete()) {
            activity.setLeftButtonListener(null);

        }
        final FormController uploadManager = FormController.getInstance();
        // These defaults apply when no order exists: taid "-3", with empty tour and pkw values.
        String taid = "-3";
        String tournummer = "";

        String pkwId = "";
        if (order != null) {
            taid = order.getTaIdForOrderForm();
            pkwId = order.getPkwId();
        } else {
            final AbstractOrderModel model = AppSession.getInstance().getCurrentOrder();
            // The session order is kept in the field, so the checks below and finishSending use it
            // too.
            order = model;
            if (model != null) {
                taid = model.getTaIdForOrderForm();
                pkwId = order.getPkwId();
            }
        }

        if (order instanceof TourOrderModel) {
            tournummer = ((TourOrderModel) order).getTournummerFromTourname();
        }

        // Forms of type "haltepunkt" override both values, using the tour model's identifier as
        // tournummer and taid "-4".
        if (form.getType().equals("haltepunkt")) {
            tournummer = form.getTourmodel().getIdentifier();
            taid = "-4";
        }

        final ParameterModel parameters = AppSession.getInstance().getParameters();

        // This is set before uploading; onDetach checks it.
        uploadStarted = true;
        // Registered so that controller notifications refresh the send button; removed in
        // onDestroy.
        uploadManager.addObserver(this);
        final FormDocumentListener listener;
        // A progress listener is built only when the parameters request synced upload progress;
        // otherwise the upload runs with none.
        if (parameters != null && parameters.isSyncFormUploadProgress()) {
            listener = new FormDocumentListener() {
                // After the user moves the upload to the background, progress updates stop
                // touching the loading indicator.
                boolean movedToBackground = false;

                private void moveToBackground(final MainActivity inst, final View view) {
                    LoadingIndicator.getInstance().hide(inst);
                    movedToBackground = true;
                }

                private void showUploadedToast(final MainActivity inst) {
                    Toast.makeText(inst, R.string.form_uploaded_successfully, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onProgress(final FormDocumentModel document, final int totalBytesWritten, final int totalBytes) {
                    if (!movedToBackground) {
                        final MainActivity inst = MainActivity.getInstance();
                        if (inst == null) {
                            return;
                        }
                        // Zero total bytes gives 0 instead of a division by zero; e.g. 512 of 2048
                        // bytes gives 0.25, shown as 25.
                        float downloadPercentage = (totalBytes > 0 ? ((float) totalBytesWritten / (float) totalBytes) : 0);
                        int percentage = (int) (downloadPercentage * 100);

                        LoadingIndicator.getInstance().updateProgressText(totalBytesWritten, inst.getString(R.string.transfer_form_percent, percentage));
                    }
                }

                @Override
                public void onFormLoaded(final FormDocumentModel document) {
                    final MainActivity inst = MainActivity.getInstance();
                    if (inst == null) {
                        return;
                    }
                    final LoadingIndicator inst1 = LoadingIndicator.getInstance();
                    inst1.hide(inst);

                    // The success toast appears 500 ms after the indicator is hidden.
                    ViewUtils.runDelayed(() -> showUploadedToast(inst), 500);
                    // A pending overview reloads its forms once; without one, the controller is
                    // asked for the forms of this document.
                    if (previewFragment != null) {
                        previewFragment.reloadFormsAsync();
                        previewFragment = null;
                    } else {

                        FormController.getInstance().requestFormsForDocument(document, null, null);
                    }
                }

                @Override
                public void onFormChanged(final FormDocumentModel document, final int totalBytes) {
                    final MainActivity inst = MainActivity.getInstance();
                    if (inst == null) {
                        return;
                    }

                    // Shows progress for totalBytes with a to_background button that hides the
                    // indicator and stops later progress updates.
                    LoadingIndicator.getInstance().show(inst, inst.getString(R.string.transfer_form), true, totalBytes, (View v) -> {
                        moveToBackground(inst, v);
                    }, inst.getString(R.string.to_background));
                }
            };
        } else {
            listener = null;
        }

        // The last argument is true only when parameters exist and ask for form images embedded in
        // the JSON.
        uploadManager.uploadForm(form, taid, pkwId, tournummer, listener, trigger, parameters != null && parameters.isEmbeddFormImagesInJson());

        // Records this form as sent on the order right after the upload call.
        if (order != null) {
            order.setSentForm(form.getIdentifier());
        }
        // A complete form is a final send. It is added to the tour's uploaded forms under key -123
        // when the tour keeps that list, logged as final, and stored as sent. Otherwise the
        // reached states become the sent states, so updateStatusDisplay stops offering them.
        if (form.isComplete()) {
            if (form.getTourmodel() != null && form.getTourmodel().getUploadedForms() != null) {
                form.getTourmodel().getUploadedForms().put(-123, new FormularUpload(-123, form.getDisplayedTitle(), form.getIdentifier(), new Date(), form.getFormSaveIdentifier()));
            }

            FormChangeLogger.getInstance().logFormEvent(form, FormChangeLogger.EVENT_FORM_SENT + "_final");

            finishSending(uploadManager, order);
        } else {
            form.setSendedIntermediateStates(form.getReachedIntermediateStates());
            FormChangeLogger.getInstance().logFormEvent(form, FormChangeLogger.EVENT_FORM_SENT);
        }

        // Without synced progress, the overview is reloaded right away instead of waiting for the
        // upload listener.
        if (parameters == null || !parameters.isSyncFormUploadProgress()) {
            if (previewFragment != null) {
                previewFragment.scheduleReload();
                previewFragment = null;
            }
        }

        // A final send, or an intermediate one when intermediateSendable, closes the view. With a
        // status action listener, the back press is skipped when the successor action is OPEN_OBD,
        // and completion is reported either way. Any other send re-enables sending and the
        // countdown.
        if (form.isComplete() || isIntermediateSendable()) {
            if (activity != null) {
                activity.setBackHandler(null);
                if (statusActionListener != null) {
                    if (statusAction != null && (statusAction.getSuccessor() == null || statusAction.getSuccessor().getActionType() != StatusActionModel.ACTION.OPEN_OBD)) {
                        activity.onBackPressed();
                    }
                    statusActionListener.statusActionCompleted(actionCallback, statusAction, this, true);
                } else {
                    activity.onBackPressed();
                }
            }
        } else {
            sendAllowed = true;
            sendTimer.resume();
        }


    }

    /**
     * When an order exists, a photo uploader was set and the form uses saved situation photos,
     * each gallery marked as situation photo activator moves its images to the sent set. The form
     * is then flagged as sent and saved under its save identifier, and its temp-id entry in the
     * controller is set to null.
     */
    private void finishSending(FormController uploadManager, AbstractOrderModel order) {
        if (order != null && photoUploader != null && form.isUseSavedSituationsfotos()) {
            for (FormElementModel element : form.getAllFormElements()) {
                if (element instanceof GalleryElementModel) {
                    GalleryElementModel gallery = (GalleryElementModel) element;
                    if (gallery.isSituationPhotoActivator()) {
                        photoUploader.moveAllToSent(gallery.getFormImageHashToSsdImageHash());
                    }
                }
            }
        }
        form.setSended(true);
        String formSaveIdentifier = form.getFormSaveIdentifier();
        new FormFileStore(MainActivity.getInstance(), form, formSaveIdentifier).saveObject(formSaveIdentifier);
        uploadManager.setDocumentForTempId(formSaveIdentifier, null);
    }

    /**
     * Only forms with more than one intermediate state and at least one reached state get a start
     * page. A complete form opens its last page; pages are numbered from 1, so a last page
     * numbered 5 gives index 4.
     */
    private void computeTargetPage(FormDocumentModel form) {
        if (form.getIntermediateStates().size() > 1 && form.getReachedIntermediateStates().size() > 0) {
            if (form.isComplete()) {
                targetPage = form.getPageModels().get(form.getPageModels().size() - 1).getPage() - 1;
            } else {
                // Opens the page holding the first element whose intermediate state is still open
                for (final FormPageModel pageModel : form.getPageModels()) {
                    for (final FormGroupModel group : pageModel.getGroupModels()) {
                        for (final FormElementModel element : group.getElementModels()) {
                            // Multipliable groups are skipped. An element with no state counts as
                            // open, so the first page holding such an element is chosen. If no
                            // element qualifies, targetPage stays unchanged.
                            if (!(element instanceof MultipliableGroupElementModel) && (element.getIntermediateState().equals("") || !form.getReachedIntermediateStates().contains(element.getIntermediateState()))) {
                                targetPage = pageModel.getPage() - 1;
                                return;
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Chooses the send button state in three cases. If COMPLETE is reached, the button is large,
     * shows the count when more than one state is reached, and the countdown gets 0 and 0.
     * Otherwise, if some reached state is unsent, the button is large with the count, and the
     * countdown gets the total and the reached count. Otherwise nothing is pending: an open hint
     * is closed, the timer and flags reset, and the button is small.
     */
    private void updateStatusDisplay(MainActivity activity, FormDocumentModel form) {
        List<String> reachedStates = form.checkReachedIntermediateStates(form.getIntermediateStates());

        if (reachedStates.contains("COMPLETE")) {
            String sendButtonText = getResources().getString(R.string.fa_plane);
            if (reachedStates.size() > 1) {
                sendButtonText = getProgressTitle(reachedStates.size(), form.getIntermediateStates().size());
            }

            activity.setToolbarButtonText(sendButtonText);
            activity.setToolbarButtonLarge(true);
            if (sendTimer != null) {
                sendTimer.updateProgress(0, 0);
            }
            return;
        }

        if (reachedStates.size() > 0) {
            // Equal counts skip the per-state check; only when the counts differ is each reached
            // state looked up in the sent list.
            if (form.getSendedIntermediateStates().size() != reachedStates.size()) {
                for (final String reachedState : reachedStates) {
                    if (!form.getSendedIntermediateStates().contains(reachedState)) {

                        activity.setToolbarButtonText(getProgressTitle(reachedStates.size(), form.getIntermediateStates().size()));
                        activity.setToolbarButtonLarge(true);
                        if (sendTimer != null) {
                            sendTimer.updateProgress(form.getIntermediateStates().size(), reachedStates.size());
                        }

                        return;
                    }
                }
            }
        }


        // Reached only when nothing new can be sent, so a hint that is still open is closed.
        if (sendDialogShown && sendDialog != null) {
            sendDialog.dismissDialog();
            sendDialog = null;
        }
        sendTimer.reset();
        sendDialogShown = false;
        sendAllowed = true;


        // Example: with 2 of 3 states reached and sent, the button shows the icon with " (2/3)" on
        // a small button. With a single defined state, or none reached, it shows just the icon.
        if (reachedStates.size() > 0 && form.getIntermediateStates().size() > 1) {
            activity.setToolbarButtonText(getProgressTitle(reachedStates.size(), form.getIntermediateStates().size()));
            activity.setToolbarButtonLarge(false);

        } else {
            activity.setToolbarButtonText(getResources().getString(R.string.fa_plane));
            activity.setToolbarButtonLarge(false);
        }
    }

    /**
     * Skips updates that arrive after the fragment has left its activity, because getResources
     * needs an attached fragment.
     */
    private void refreshStatus(MainActivity activity) {
        if (!isAdded()) {
            return;
        }

        updateStatusDisplay(activity, form);
    }

    /**
     * Pan mode keeps the focused field visible by shifting the window instead of resizing the
     * pager.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * For a non-generic form of a regular order, the controller keeps the in-progress document
     * under the form's temp id. After that, a status action, if one is set, is reported as
     * cancelled. Returns true in every case.
     */
    @Override
    public boolean onBackPressed() {
        // The type is trimmed and compared without case, so " Generic " also counts as generic.
        if (!form.getType().trim().equalsIgnoreCase("generic")) {

            final AbstractOrderModel order = AppSession.getInstance().getCurrentOrder();
            if (order instanceof OrderModel) {

                final String tempId = form.getFormSaveIdentifier(order);

                final FormController uploadManager = AppSession.getInstance().getFormController();
                if (uploadManager != null) {
                    uploadManager.setDocumentForTempId(tempId, form);
                }
            }
        }
        if (statusActionListener != null) {
            statusActionListener.statusActionCancelled(actionCallback, statusAction, this, true);
        }
        return true;
    }
}
