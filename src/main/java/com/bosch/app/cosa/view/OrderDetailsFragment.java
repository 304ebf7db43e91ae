/*
 * Shows the session's current order in a two-page ViewPager2: page 0 is an
 * OrderDetailsFragmentView built in the constructor, page 1 a form overview for the order. That
 * view is registered as an observer of the session's FormController when the second page is
 * selected through showSecondPage, and removed when returning to the first page or on detach. When
 * the view is created or the page is reset, loadOrderData sets up phone calls and, for editable
 * orders, fetches trucks and offers a forward action on the toolbar's right button. closeOrder can
 * ask for confirmation before going back, guarded by the closing flag.
 */
package com.bosch.app.cosa.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.ParameterModel;

import java.util.ArrayList;
import java.util.List;

import app.forms.ResultCallback;
import de.adac.porta.II.R;
import app.forms.FormController;
import app.forms.SentFileCache;
import app.forms.TruckCache;
import app.login.DialogUtils;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import app.session.AppSession;

public class OrderDetailsFragment extends VisibilityFragment implements TabPage {

    private ViewPager2 viewPager;

    /**
     * Created in onViewCreated for the order's ta_id and shared with the first page as its image
     * serializer and with the overview page as its callback; its observers are cleared in
     * onDetach.
     */
    private SentFileCache orderSummary;


    /**
     * Read from the session once, in the constructor; null when the current order is not an
     * OrderModel, in which case no order data is loaded.
     */
    private final OrderModel order;
    private final OrderDetailsFragmentView observer;

    private final FormController orderSubject;
    /**
     * Set when closeOrder starts. Only declining or cancelling the confirmation clears it, so once a close is confirmed
     * every later call returns early.
     */
    private boolean closing = false;

    /**
     * Trucks from the last non-empty truck result; once set, later loads reuse them instead of
     * requesting again.
     */
    private List pendingList;


    /**
     * Order and form controller come from AppSession at construction, so the fragment shows
     * whatever order the session holds at that moment.
     */
    public OrderDetailsFragment() {
        order = AppSession.getInstance().getCurrentOrder() instanceof OrderModel
                ? (OrderModel) AppSession.getInstance().getCurrentOrder() : null;
        this.observer = OrderDetailsFragmentView.newInstance(this);
        orderSubject =  AppSession.getInstance().getFormController();
    }





    @Override
    public boolean isValid() {
        return true;
    }


    /**
     * Returns a new instance.
     *
     * @return an instance
     */
    public static OrderDetailsFragment newInstance() {
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Forwards attachment to the first-page view, which exists before this fragment is attached.
     */
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        if (observer != null) observer.onAttach(ctx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public String getTitle(Context ctx) {
        return observer.getTitle(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_details_swipe_parent, container, false);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        orderSubject.deleteObserver(observer);
         if(orderSummary != null) {
            orderSummary.deleteObservers();
        }
    }

    @Override
    public int getTabId() {
        return 6;
        }

    /**
     * Reloads the order data and reapplies the toolbar colour; an empty toolbar colour string sets
     * the toolbar non-transparent instead of tinting it.
     */
    @Override
    public void onReset() {
        super.onReset();
        if (order == null) return;

        loadOrderData();
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            if (order.getToolbarColor().equals(""))
                mainActivity.setToolbarTransparent(false);
            else {
                mainActivity.setToolbarColor(order.getToolbarColor());
            }
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        viewPager = v.findViewById(R.id.orderDetailsViewPager);
        // The adapter is set before the order check, so both pages exist even without an order.
        final OrderPagerAdapter pagerAdapter = new OrderPagerAdapter(this, observer);
        viewPager.setAdapter(pagerAdapter);

        if (order != null) {
            // Must exist before loadOrderData runs and before the first page uses it as its
            // serializer.
            orderSummary = new SentFileCache(getContext(), order.getTa_id());
            observer.setImageSerializer(orderSummary);
            loadOrderData();
            MainActivity mainActivity = MainActivity.getInstance();
             if (mainActivity != null) {
                if (order.getToolbarColor().equals(""))
                    mainActivity.setToolbarTransparent(false);
                else {
                    mainActivity.setToolbarColor(order.getToolbarColor());
                }
            }


           }
         // Back presses are routed to handleBackPress from here on, with or without an order.
         MainActivity.getInstance().setBackHandler(this::handleBackPress);

      }

    /**
     * Going back to the first page stops the first-page view from observing form changes.
     */
    public void showFirstPage(){
        orderSubject.deleteObserver(observer);
        viewPager.setCurrentItem(0, true);

    }

    public void showSecondPage(){
        orderSubject.addObserver(observer);
        viewPager.setCurrentItem(1, true);
    }

    /**
     * Steps back one page while the fragment is visible and returns false when it did so;
     * otherwise returns true.
     */
    private boolean handleBackPress() {
        if (isVisible()) {
            //shows first from second page or ends dialog
            if (viewPager.getCurrentItem()==1){
                this.showFirstPage();
                return false;
            }
            if (viewPager.getCurrentItem()==2){
                this.showSecondPage();
                return false;
            }
        }

        return true;
    }

    /**
     * Requires a non-null order, which both callers check. For editable orders it either reuses
     * pendingList or requests the order's trucks asynchronously and offers the forward prompt with
     * the result; read-only orders get no prompt.
     */
    private void loadOrderData() {

        ParameterModel settings = AppSession.getInstance().getParameters();
        if (settings != null) {
            ArrayList phoneNumbers = new ArrayList<>(settings.getTelefonModels());
            if (order != null) {
                phoneNumbers.addAll(order.getTelefonModels());
            }
            new PhoneCallHelper(getContext(), phoneNumbers, order);
        }

        if (!order.isReadOnly()) {

            if(pendingList !=null){
                showMailForwardPrompt(pendingList, order);
            } else {

                TruckCache.getInstance().requestTrucks(new ResultCallback()  {
                    @Override
                    public void onResult(final Object trucks) {
                        loadAndOffer(OrderDetailsFragment.this, (ArrayList) trucks, order);
                    }
                },order.getTa_id());
            }
        }
    }


    /**
     * Does nothing when MainActivity is missing or the list is null or empty, so pendingList stays
     * unset and the next load requests trucks again. The 300 ms delayed post on the main looper
     * runs the toolbar setup on the UI thread and skips it if the fragment has been removed
     * meanwhile.
     */
    private void showMailForwardPrompt(List trucks, OrderModel order) {
        final MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null
                || trucks == null
                || trucks.isEmpty()) {
            return;
        }
        pendingList = trucks;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isAdded() && !isDetached() && !isRemoving()) {
                    mainActivity.setStatusText(getString(R.string.fa_mail_forward));
                    mainActivity.setRightButtonEnabled(true);
                    mainActivity.setRightButtonListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The click saves the current fragment on the stack, then opens a
                            // truck dispatch screen for the one app name checked here, or a map
                            // screen that schedules the order now for any other name.
                            final MainActivity mainActivity = MainActivity.getInstance();
                            mainActivity.pushCurrentFragment();
                            if ("PORTA".equals(AppSession.appName)) {
                                // forward to Porta

                                TruckDispoFragment frgTruckDispo = new TruckDispoFragment();
                                frgTruckDispo.setOrderId(order.getTa_id());
                                frgTruckDispo.setOrder(order);
                                frgTruckDispo.setOrderScheduled(true);

                                mainActivity.showFragmentWithStack(frgTruckDispo, false);
                            } else {



                                OrderMapFragment frgMap = new OrderMapFragment();
                                frgMap.setOrder(order);
                                frgMap.setOrders(new OrderModel[]{});
                                frgMap.setScheduleNow(true);

                                mainActivity.showFragmentWithStack(frgMap, false);

                            }
                        }
                    });
                }
            }
        }, 300); //Timer setzen
    }

    /**
     * Either shows a yes/no confirmation or goes straight back. The dialog is used only when the
     * app name differs from the checked one, askOnClosing is set, an order and parameters exist
     * and the parameters do not disable the question. Synchronized with the closing flag so
     * concurrent calls start at most one close.
     */
    protected synchronized void closeOrder(final MainActivity mainActivity, boolean askOnClosing) {
        if (getContext() == null) return;

        if (!isAdded() || closing) return;
        closing = true;

        ParameterModel settings = AppSession.getInstance().getParameters();

        if (!"PORTA".equals(AppSession.appName) && askOnClosing && order != null && settings != null && !settings.isDisableQuestionOnClosingOrder()) {
            final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
            SpannableString ss = new SpannableString(getString(R.string.order_cancelled) + " " + order.getAuftragsnummer());
            // The span covers the full title length, so the whole title takes that colour.
            ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss.length(), 0);
            alertDialog.setTitle(ss);
            alertDialog.setMessage(getString(R.string.order_cancelled_close));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                    (dialog, which) -> closeAfterConfirm(alertDialog, mainActivity, dialog, which));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                    (dialog, which) -> dismissAndReset(alertDialog, dialog, which));
            alertDialog.setOnCancelListener(dialog -> closing = false);
            alertDialog.setOnShowListener(dialog -> tintDialogButtons(alertDialog, dialog));
            alertDialog.show();
        } else if (mainActivity != null) {
            // Posted through runOnUiThread so the back press runs on the UI thread whichever
            // thread called closeOrder.
            mainActivity.runOnUiThread(mainActivity::onBackPressed);
        }

    }

    /**
     * Position 0 always returns the same first-page view instance; position 1 builds a new form
     * overview each time, set to load the session's current order on start.
     */
    private class OrderPagerAdapter extends FragmentStateAdapter {
        private final OrderDetailsFragmentView firstPage;

        public OrderPagerAdapter(Fragment fragment, OrderDetailsFragmentView firstPage) {
            super(fragment);
            this.firstPage = firstPage;
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return firstPage;
                case 1: {
                    FormOverviewFragment frgOrderOverview = new FormOverviewFragment();
                    frgOrderOverview.setReferenceObject(AppSession.getInstance().getCurrentOrder());
                    frgOrderOverview.setFormType("order");
                    frgOrderOverview.setLoadOnStart(true);
                    frgOrderOverview.setCallback(orderSummary);

                    return frgOrderOverview;
                }

                default:
                    return new Fragment();

            }
        }
    }


    /**
     * Clearing closing lets a later closeOrder call ask again.
     */
    private void dismissAndReset(AlertDialog alertDialog, DialogInterface dialog, int which) {
        DialogUtils.dismiss(alertDialog);
        closing = false;
    }


    /**
     * Called from the show listener because the dialog's buttons exist only once it is shown.
     */
    private static void tintDialogButtons(AlertDialog alertDialog, DialogInterface dialog) {
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }


    /**
     * Static bridge from the truck callback to the fragment instance.
     */
    private static void loadAndOffer(OrderDetailsFragment fragment, List trucks, OrderModel order) {
        fragment.showMailForwardPrompt(trucks, order);
    }


    /**
     * Dismisses the dialog and then goes back on the UI thread; without MainActivity only the
     * dismissal happens.
     */
    private static void closeAfterConfirm(AlertDialog alertDialog, final MainActivity mainActivity, DialogInterface dialog, int which) {
        DialogUtils.dismiss(alertDialog);
        if (mainActivity != null)
            mainActivity.runOnUiThread(mainActivity::onBackPressed);
    }

}
