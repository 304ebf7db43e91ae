/*
 * Shows an incoming order as a timed alarm that the user must accept or reject before a deadline.
 * onCreateView builds a pager whose first page is the order summary with a progress wheel. It then
 * starts a half-second CountDownTimer that redraws the wheel and the countdown text from the
 * deadline in timerMiliSec, and it disables back navigation. Accepting calls the order service
 * with this fragment as ResultListener, so publishResult receives the answer; rejecting, the timer
 * running out and a back press each send a reject with a different reason text. setOrder,
 * setFormDocument and setDeadlineMillis must be called before the view is created, since
 * onCreateView reads all three.
 */
package com.bosch.app.cosa.view;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.OrderRejectOptionModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.forms.FormDocumentModel;
import com.bosch.app.cosa.view.listview.OrderListViewItem;
import com.lawa_solutions.core.ui.progress.DonutProgress;

import java.util.ArrayList;

import de.adac.porta.II.R;
import app.dialog.FormPagerAdapter;
import app.navigation.DocActiveListener;
import app.forms.OrderService;
import app.login.DialogUtils;
import app.login.KeyboardUtils;
import app.login.LoadingIndicator;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.ResultListener;
import app.session.AppSession;
import app.util.BitmapUtils;
import app.util.ColorUtils;
import app.util.StringUtils;

public class AlarmFragment extends Fragment implements View.OnClickListener, ResultListener, TabPage, DocActiveListener {

    /**
     * Set in onAttach and cleared in onDetach; the interface declares no methods, so the host only
     * has to implement it.
     */
    private InteractionListener listener;

    /**
     * Started in onCreateView and cancelled in onDetach and onBackPressed, so no tick or timeout
     * reject runs after the alarm is left those ways.
     */
    private CountDownTimer timer;

    private FormDocumentModel documentModel;

    /**
     * Absolute deadline in epoch milliseconds, compared with System.currentTimeMillis();
     * clampDeadline may move it earlier.
     */
    private long timerMiliSec;

    private OrderModel order;

    private RelativeLayout timerLayout;
    private TextView countdown;

    private DonutProgress progressWheel;

    /**
     * Kept so the timeout can dismiss whichever dialog is still open; each is set back to null
     * once it has been dismissed.
     */
    private AlertDialog failureDialog;
    private AlertDialog rejectDialog;

    public interface InteractionListener {
    }

    /**
     * Shows a loading indicator and asks the order service to accept the order; the result arrives
     * later in publishResult. With no order service nothing happens, and the notification is not
     * cancelled either.
     */
    private void confirmOrder() {
        OrderService localSettings = AppSession.getInstance().getOrderService();

        if (localSettings != null) {
            LoadingIndicator.getInstance().show(this.getActivity(), StringUtils.defaultColorText(getString(R.string.confirm_order)) + ". " + StringUtils.defaultColorText(getString(R.string.please_wait_dots)));

            localSettings.acceptOrder(order, this);
            cancelNotification();
        }
    }

    public void setFormDocument(FormDocumentModel documentModel) {
        this.documentModel = documentModel;
    }

    public void setOrder(OrderModel order) {
        this.order = order;
    }

    /**
     * Takes an absolute time in epoch milliseconds, not a duration.
     */
    public void setDeadlineMillis(long millis) {
        this.timerMiliSec = millis;
    }

    /**
     * Limits the deadline to at most the configured maximum alarm time from now.
     */
    private void clampDeadline() {
        // Example: a max alarm time of 180 s and a deadline 300000 ms away; 300000 > 180000, so
        // the deadline becomes now + 180000 ms. Without parameters the deadline stays as given.
        long remainingMillis = timerMiliSec - System.currentTimeMillis();
        ParameterModel parameters = AppSession.getInstance().getParameters();

        if (parameters != null && remainingMillis > parameters.getAlarmMaxTime() * 1000) {
            timerMiliSec = System.currentTimeMillis() + (parameters.getAlarmMaxTime() * 1000);
        }
    }

    /**
     * Negative once the deadline has passed.
     */
    private long getRemainingMillis() {
        return timerMiliSec - System.currentTimeMillis();
    }

    /**
     * Fraction of the maximum alarm time still left, e.g. 90000 ms remaining of 180 s gives 0.5.
     * It is 0.0 without parameters and exceeds 1.0 only when the deadline lies further out than
     * the maximum.
     */
    private double getProgressFraction() {
        double remainingMillis = timerMiliSec - System.currentTimeMillis();
        ParameterModel parameters = AppSession.getInstance().getParameters();

        if (parameters == null) {
            return 0.0;
        }
        return remainingMillis / (parameters.getAlarmMaxTime() * 1000.0);
    }

    /**
     * Clearing and re-requesting focus on the countdown text pulls focus onto it before the
     * keyboard is hidden. Does nothing before onCreateView has set countdown.
     */
    private void refocusView() {
        if (countdown != null) {
            countdown.clearFocus();
            countdown.requestFocus();
            KeyboardUtils.hide();
        }
    }

    /**
     * Fails fast with a RuntimeException when the host context does not implement
     * InteractionListener.
     */
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        if (ctx instanceof InteractionListener) {
            listener = (InteractionListener) ctx;
            return;
        }

        throw new RuntimeException(ctx.toString() + " must implement OnFragmentInteractionListener");
    }

    /**
     * Example: a priority order of level 2 gives the new-order text followed by " - Prio 2"; other
     * orders get the plain text.
     */
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.new_order) + ((order != null && order.isPriority()) ? " - Prio " + order.getPriorityLevel() : "");
    }

    public int getTabId() {
        return 0;
    }

    /**
     * Besides inflating, merges the global phone numbers with those of the session's current order
     * into a PhoneCallHelper, clamps the deadline and disables back navigation before the timer
     * starts.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_alarmierung, container, false);

        ViewPager viewPager = v.findViewById(R.id.alarmViewPager);
        FormPagerAdapter pagerAdapter = new FormPagerAdapter(getContext(), documentModel);

        // The order summary page is inflated separately and inserted at index 0 of the form pager,
        // so it comes before the form document's pages.
        View view = inflater.inflate(R.layout.sd_cl_alarmierung_start_screen_layout, container, false);
        ((OrderListViewItem) view.findViewById(R.id.alarmOrderItem)).bindOrderShowRemarks(order, true);

        pagerAdapter.addView(view, 0);
        countdown = v.findViewById(R.id.alarmSecTextView);
        timerLayout = v.findViewById(R.id.alarmRelativeLayout);

        // The wheel is looked up in the summary page, not in the fragment's root view.
        progressWheel = view.findViewById(R.id.alarmProgressWheel);
        progressWheel.setTextColor(ColorUtils.parseColorOrDefault("#ffcc00", Color.RED));
        // Starts full: progress 360 of a maximum of 360, matching a fraction of 1.0 before the
        // first tick.
        progressWheel.setProgress(360.0F);
        progressWheel.setMax(360);
        progressWheel.setProgress(360.0F);
        String text = "180" + getString(R.string.sec);
        progressWheel.setText(text);
        progressWheel.setFinishedStrokeColor(ColorUtils.parseColorOrDefault("#ffcc00", Color.RED));
        progressWheel.refresh();

        viewPager.setAdapter(pagerAdapter);
        viewPager.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));

        Button rejectBtn = v.findViewById(R.id.alarmRejectButton);
        Button acceptBtn = v.findViewById(R.id.alarmAcceptButton);

        rejectBtn.setOnClickListener(this);
        acceptBtn.setOnClickListener(this);

        v.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

        // The phone list uses the session's current order, which is read separately from the order
        // field.
        ParameterModel settings = AppSession.getInstance().getParameters();
        if (settings != null) {
            ArrayList phoneNumbers = new ArrayList<>(settings.getTelefonModels());
            if (AppSession.getInstance().getCurrentOrder() != null) {
                phoneNumbers.addAll(AppSession.getInstance().getCurrentOrder().getTelefonModels());
            }

            new PhoneCallHelper(getContext(), phoneNumbers, AppSession.getInstance().getCurrentOrder());
        }

        // Must run before the timer is created, since the timer's length comes from
        // getRemainingMillis.
        clampDeadline();

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            // Back stays disabled until one of the alarm's exit paths re-enables it.
            mainActivity.setBackEnabled(false);
        }

        // Ticks every 500 ms; each tick reads the clock again instead of using
        // millisUntilFinished, so the display follows timerMiliSec.
        timer = new CountDownTimer(getRemainingMillis(), 500) {

            public void onTick(long millisUntilFinished) {
                double progressRatio = getProgressFraction();
                // Integer division: 1999 ms shows 1 second, and anything under 1000 ms counts as
                // 0, which ends the alarm up to a second before the deadline.
                long seconds = getRemainingMillis() / 1000;
                if (seconds > 0) {
                    // reset the ui elements with every tick
                    int newCountdownColor = ColorUtils.blendColors("#00ff00", "#ff0000", progressRatio);

                    // Example: a fraction of 0.5 gives progress 180 of 360.
                    progressWheel.setProgress((int) (360 * progressRatio));
                    progressWheel.setText(seconds + getString(R.string.sec));
                    progressWheel.setTextColor(newCountdownColor);
                    progressWheel.setFinishedStrokeColor(newCountdownColor);

                    // The layout background colour is derived from 1 - fraction, so it shifts as
                    // time runs out.
                    String newColor = BitmapUtils.toHexColor(1 - progressRatio, "000000");
                    timerLayout.setBackgroundColor(ColorUtils.parseColor(newColor));

                    countdown.setText(seconds + getString(R.string.seconds));
                    countdown.setTextColor(newCountdownColor);
                } else {
                    // Cancelling first stops further ticks; onFinish is then called directly, so a
                    // deadline reached inside onTick still rejects the order.
                    cancel();
                    onFinish();
                }
            }

            // Timeout path: rejects with the reason "timeout", closes any open failure or reject
            // dialog so nothing can be done with the expired order, then re-enables back and
            // leaves the alarm.
            public void onFinish() {
                OrderService locSetting = AppSession.getInstance().getOrderService();

                if (locSetting != null) {
                    locSetting.rejectOrder(order, null, null, "timeout");
                    cancelNotification();
                }

                if (failureDialog != null) {
                    DialogUtils.dismiss(failureDialog);
                    failureDialog = null;
                }

                if (rejectDialog != null) {
                    DialogUtils.dismiss(rejectDialog);
                    rejectDialog = null;
                }

                MainActivity mainActivity = MainActivity.getInstance();
                // alarmCount is decremented even when MainActivity is not available.
                MainActivity.alarmCount--;

                if (mainActivity != null) {
                    mainActivity.setBackHandler(null);
                    mainActivity.setBackEnabled(true);
                    mainActivity.onBackPressed();
                }
            }
        }.start();

        // Hides any loading indicator still shown when the alarm view is built; accepting shows it
        // again in confirmOrder.
        LoadingIndicator.getInstance().hide(this.getActivity());

        return v;
    }

    /**
     * Cancelling the timer here stops ticks from touching the views and the timeout from sending a
     * reject once the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Dispatches on the clicked view id; only the two alarm buttons are registered with this
     * listener.
     */
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.alarmAcceptButton) {
            confirmOrder();
            return;
        }

        if (id == R.id.alarmRejectButton) {
            rejectOrder();
        }
    }

    /**
     * Offers the reject reasons configured for the order's type in a list dialog; picking one
     * rejects with that option and the reason "reject". The notification is cancelled before the
     * dialog opens, so it is gone even if the timer then runs out.
     */
    private void rejectOrder() {
        cancelNotification();

        AlertDialog.Builder builder = DialogUtils.createBuilder(MainActivity.getInstance(), null, getString(R.string.cancel_reason), null);
        final ParameterModel parameters = AppSession.getInstance().getParameters();

            // Reject reasons depend on the order type. With none configured, or without parameters,
            // the order is rejected at once without a reason.
            final ArrayList<OrderRejectOptionModel> rejectOptions = parameters != null ? parameters.getRejectOptionModels(this.order.getOrderType()) : null;

            if (rejectOptions != null && !rejectOptions.isEmpty()) {
                ArrayAdapter<OrderRejectOptionModel> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.select_dialog_item, rejectOptions);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        OrderService locSetting = AppSession.getInstance().getOrderService();
                        if (locSetting != null) {
                            // which is the tapped row, so it indexes the same list the adapter
                            // displays.
                            OrderRejectOptionModel selectedObj = rejectOptions.get(which);
                            locSetting.rejectOrder(order, null, selectedObj, "reject");
                        }

                        // Decremented whether or not an order service was available to send the
                        // reject.
                        MainActivity.alarmCount--;
                        MainActivity mainActivity = MainActivity.getInstance();
                        if (mainActivity != null) {
                            mainActivity.setBackHandler(null);
                            mainActivity.setBackEnabled(true);
                            mainActivity.onBackPressed();
                        }
                    }
                });

                rejectDialog = builder.create();
                rejectDialog.show();
            } else {
                OrderService locSetting = AppSession.getInstance().getOrderService();
                if (locSetting != null) {
                    locSetting.rejectOrder(order, null, null, "reject");
                    cancelNotification();
                }

                MainActivity.alarmCount--;
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity != null) {
                    mainActivity.setBackHandler(null);
                    mainActivity.setBackEnabled(true);
                    mainActivity.onBackPressed();
                }
            }
    }

    /**
     * Receives the accept result, possibly off the UI thread, so the dialogs are built in
     * runOnUiThread. Status 201 means accepted, 404 shows the already-accepted message, and
     * anything else, including a null response, counts as a failed transfer. Nothing is shown if
     * MainActivity or the fragment is gone.
     */
    @Override
    public void publishResult(final ResponseData responseData, SecurityHeader header) {
        final MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) return;

        LoadingIndicator.getInstance().hide(this.getActivity());
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                final MainActivity mainActivityThread = MainActivity.getInstance();

                // isAdded is checked inside the runnable because the fragment may be detached
                // between the callback and the UI thread running it.
                if (mainActivityThread != null && isAdded()) {
                    if (responseData != null && responseData.getStatusCode() == 201) {
                        OrderService locSetting = AppSession.getInstance().getOrderService();
                        if (locSetting != null) {
                            // The session is refreshed only after a 201.
                            locSetting.refreshSession();
                        }

                        AlertDialog.Builder builder = DialogUtils.createBuilder(mainActivityThread, null, getString(R.string.order_accepted) + (order.getPriorityLevel() > 0 ? " - Prio " + order.getPriorityLevel() : ""), getString(R.string.order_was_accepted));
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DialogUtils.dismiss(dialog);
                            }
                        });

                        final AlertDialog dialog = builder.create();
                        // The dialog's buttons exist only once it is shown, so their text colour
                        // is set in the show listener.
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            public void onShow(DialogInterface shownDialog) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                            }
                        });
                        dialog.show();

                        MainActivity.alarmCount--;
                        mainActivityThread.setBackHandler(null);
                        mainActivityThread.setBackEnabled(true);
                        mainActivityThread.onBackPressed();
                    } else if (responseData != null && responseData.getStatusCode() == 404) {
                        AlertDialog.Builder builder = DialogUtils.createBuilder(MainActivity.getInstance(), null, getString(R.string.order_already_accepted), getString(R.string.order_was_already_accepted));
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DialogUtils.dismiss(dialog);
                            }
                        });

                        final AlertDialog dialog = builder.create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            public void onShow(DialogInterface shownDialog) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                            }
                        });
                        dialog.show();

                        MainActivity.alarmCount--;
                        mainActivityThread.setBackHandler(null);
                        mainActivityThread.setBackEnabled(true);
                        mainActivityThread.onBackPressed();
                    } else {
                        // Failure dialog: yes retries through confirmOrder, which leads back into
                        // publishResult; no gives up and leaves the alarm. The timer keeps running
                        // while it is open, and a timeout dismisses it.
                        AlertDialog.Builder builder = DialogUtils.createBuilder(mainActivityThread, null, getString(R.string.data_transfer_failed), getString(R.string.acceptance_not_possible));
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DialogUtils.dismiss(dialog);

                                // Cleared so the timeout does not dismiss a dialog that is already
                                // closed.
                                failureDialog = null;
                                confirmOrder();
                            }
                        });

                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DialogUtils.dismiss(dialog);

                                failureDialog = null;

                                MainActivity mainActivity = MainActivity.getInstance();
                                MainActivity.alarmCount--;

                                if (mainActivity != null) {
                                    mainActivity.setBackHandler(null);
                                    mainActivity.setBackEnabled(true);
                                    mainActivity.onBackPressed();
                                }
                            }
                        });

                        failureDialog = builder.create();
                        failureDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            public void onShow(DialogInterface dialog) {
                                failureDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                                failureDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                            }
                        });
                        failureDialog.show();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        refocusView();
    }

    /**
     * Back press during the alarm: stops the timer so no timeout reject follows, then rejects with
     * the reason "ignore" and returns true.
     */
    @Override
    public boolean onBackPressed() {
        if (timer != null) {
            timer.cancel();
        }

        OrderService locSetting = AppSession.getInstance().getOrderService();
        if (locSetting != null) {
            locSetting.rejectOrder(order, null, null, "ignore");
            cancelNotification();
        }

        return true;
    }

    /**
     * The notification id is the order's ta_id parsed as an int, so a non-numeric id throws
     * NumberFormatException; requireContext throws if the fragment is not attached.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) requireContext().getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = Integer.parseInt(order.getTa_id());

        if (notificationManager != null) {
            notificationManager.cancel(null, notificationId);
        }
    }
}
