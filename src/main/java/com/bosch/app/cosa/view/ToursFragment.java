/*
 * Lists the tours of one date from the session's TourController in a RecyclerView, with
 * swipe-to-refresh and two toolbar actions: load today, or pick a date from ParameterModel's tour
 * dates. The fragment observes both the controller and the ParameterModel. update() rebuilds the
 * adapter and recomputes high-priority loading advices, which are then shown as a chain of confirm
 * dialogs. Each load first puts the list into a loading state (no adapter, progress bar visible),
 * and refreshTourList undoes that on the UI thread. Observers are removed in onDestroyView; the
 * tour-dates listener is set in onCreateView and onReset and cleared in onSubmit and onDetach.
 */
package com.bosch.app.cosa.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.controller.TourController;
import com.bosch.app.cosa.model.CargoDateModel;
import com.bosch.app.cosa.model.LoadingAdvice;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.TourModel;

import app.adapter.CargoDateAdapter;
import app.adapter.TourAdapter;
import app.data.TourFeed;
import app.dialog.ConfirmDialog;
import app.listener.TourDatesListener;
import app.login.DialogUtils;
import app.session.AppSession;
import app.util.DateUtils;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ToursFragment extends VisibilityFragment implements TabPage, Observer, TourDatesListener {
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Reached on the UI thread through dismissDialogIfShown. Clearing the field stops later checks
     * from seeing a dialog, and the toast tells the user tour dates are still being fetched.
     */
    private void dismissDialog() {
        DialogUtils.dismiss(dialog);
        dialog = null;

        Toast.makeText(this.getContext(), this.getString(de.adac.porta.II.R.string.fetch_tour_dates), Toast.LENGTH_LONG).show();

    }

    @Override
    public void dismissDialogIfShown() {
        if (dialog != null) {
            ViewUtils.runOnUiThread(ToursFragment.this::dismissDialog);
        }
    }

    // parameters
    private String firstArg;

    private String secondArg;

    private OnFragmentInteractionListener listener;
    private RecyclerView recyclerView;

    private TourAdapter adapter;

    private Dialog dialog;

    private TextView noToursView;
    private ProgressBar progressBar;

    /**
     * Tours currently listed, replaced on every update(); advice shown-state is kept per tour
     * through getPlainTournummer.
     */
    private List<TourModel> tours;

    /**
     * High-priority advices still to show, in order; showAdvice indexes into it and
     * acknowledgeAdvice walks forward through it.
     */
    private List<LoadingAdvice> adviceList;


    /**
     * Swipe-to-refresh handler that registers for controller and parameter notifications before
     * starting the loads, so update() receives the results. java.util.Observable ignores a
     * repeated addObserver, so pulling again does not double notifications. The swipe spinner
     * stops at once and the progress bar stands in until refreshTourList.
     */
    private void reloadTours(SwipeRefreshLayout swipe) {
        final TourController tourController = AppSession.getInstance().getTourController();
        if (tourController != null) {
            this.noToursView.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
            this.recyclerView.setAdapter(null);

            tourController.addObserver(this);
            tourController.loadToday();
        }

        final ParameterModel pm = AppSession.getInstance().getParameters();
        if(pm != null) {
            pm.reloadTourDates();
            pm.addObserver(this);
        }

        swipe.setRefreshing(false);
    }

    /**
     * Delayed step from onCreateView that sets the empty message and attaches the adapter; unlike
     * refreshTourList it leaves the progress bar and the title alone.
     */
    private void updateEmptyState() {
        if (adapter != null && adapter.getItemCount() > 0) {
            noToursView.setVisibility(View.GONE);
        } else {
            noToursView.setVisibility(View.VISIBLE);
        }
        this.recyclerView.setAdapter(adapter);
    }


    public interface OnFragmentInteractionListener {
    }

    public ToursFragment() {
        // Required empty public constructor
        this.dialog = null;
        this.noToursView = null;
        this.progressBar = null;
        this.adviceList = null;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Optional arguments under the keys param1 and param2; both stay null when no arguments
        // are given.
        if (this.getArguments() != null) {
            this.firstArg = this.getArguments().getString("param1");
            this.secondArg = this.getArguments().getString("param2");
        }
    }

    @Override
    public String getTitle(final Context ctx) {
        // A null context yields an empty title; with a controller, its date is appended in
        // parentheses via DateUtils.formatDotDateTime.
        if (ctx == null) {
            return "";
        }
        final TourController tc = AppSession.getInstance().getTourController();
        String date = "";
        if (tc != null) {
            date = " (" + DateUtils.formatDotDateTime(tc.getDate()) + ")";
        }
        return ctx.getString(de.adac.porta.II.R.string.tours) + date;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(de.adac.porta.II.R.layout.fragment_tours_view, container, false);
        this.recyclerView = (RecyclerView) view.findViewById(de.adac.porta.II.R.id.toursRecyclerView);
        this.noToursView = (TextView) view.findViewById(de.adac.porta.II.R.id.noToursTextView);
        this.progressBar = view.findViewById(de.adac.porta.II.R.id.tourLoadingProgress);


        // wait briefly for the tour controller to become available
        int tries = 0;
        TourController controller = AppSession.getInstance().getTourController();
        // Checks at most 5 times, 100 ms apart, so onCreateView can block its thread for about 500
        // ms; an interrupt is only logged and the loop goes on.
        while (controller == null && tries < 5) {
            try {
                Thread.sleep(100);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
            tries++;
            controller = AppSession.getInstance().getTourController();
        }

        if (controller == null) {
            // Without a controller a bare View is returned, and the adapter, swipe handling,
            // observers and toolbar actions are never set up.
            return new View(this.getContext());
        }

        this.tours = controller.getTours();
        if (this.tours == null) {
            this.tours = new ArrayList<>();
        }
        this.adapter = new TourAdapter(this.getContext(), this.tours);

        // May already post the first unshown high-priority advice dialog while the view is still
        // being built.
        this.computeHighPriorityAdvices();

        final LinearLayoutManager manager = new LinearLayoutManager(this.getContext());
        this.recyclerView.setLayoutManager(manager);
        // Every animate method returns false and the other hooks do nothing, so adapter swaps and
        // item changes appear without animation.
        this.recyclerView.setItemAnimator(new SimpleItemAnimator() {
            @Override
            public boolean animateRemove(final RecyclerView.ViewHolder holder) {
                return false;
            }

            @Override
            public boolean animateChange(
                    final RecyclerView.ViewHolder holder
                    , final RecyclerView.ViewHolder newHolder
                    , final int fromLeft
                    , final int fromTop
                    , final int toLeft
                    , final int toTop) {
                return false;
            }

            @Override
            public boolean animateMove(
                    final RecyclerView.ViewHolder holder
                    , final int left
                    , final int top
                    , final int right
                    , final int bottom) {
                return false;
            }

            @Override
            public boolean animateAdd(final RecyclerView.ViewHolder holder) {
                return false;
            }

            @Override
            public void endAnimation(final RecyclerView.ViewHolder item) {

            }

            @Override
            public boolean isRunning() {
                return false;
            }

            @Override
            public void runPendingAnimations() {

            }

            @Override
            public void endAnimations() {

            }
        });

        // Lets update() rebuild the adapter whenever the controller notifies. It is removed again
        // in onDestroyView().
        controller.addObserver(this);

        progressBar.setVisibility(View.GONE);

        // Lookup the swipe container view
        final SwipeRefreshLayout swipeRefreshLayout =
                (SwipeRefreshLayout) view.findViewById(de.adac.porta.II.R.id.toursSwipeRefresh);
        swipeRefreshLayout.setDistanceToTriggerSync(500);
        // Add an event listener
        swipeRefreshLayout.setOnRefreshListener(
                () -> reloadTours(swipeRefreshLayout)
        );

        // The adapter and empty message are applied 300 ms later; the progress bar was already
        // hidden above.
        ViewUtils.runDelayed(this::updateEmptyState, 300);
        final ParameterModel pm = AppSession.getInstance().getParameters();
        if(pm != null) {
            pm.setTourDatesLoadListener(this);
        }
        this.setupToolbarActions();
        final MainActivity mainActivity = MainActivity.getInstance();
        if(mainActivity != null){
            mainActivity.showPendingDeletes();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Both observables are session objects that outlive this view, so the fragment unregisters
        // here and update() stops reaching a destroyed view.
        final Observable observable = AppSession.getInstance().getTourController();
        if (observable != null) {
            observable.deleteObserver(this);
        }
        final ParameterModel pm = AppSession.getInstance().getParameters();
        if (pm != null) {
            pm.deleteObserver(this);
        }

        super.onDestroyView();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
        final ParameterModel pm = AppSession.getInstance().getParameters();
        if(pm != null) {
            pm.setTourDatesLoadListener(null);
        }
    }

    /**
     * The progress bar stays visible until update() runs refreshTourList; the load is started from
     * the picked CargoDateModel's raw date.
     */
    private void onTourDateSelected(final CargoDateAdapter adapter, final AdapterView<?> parent, final View view, final int position, final long id) {
        this.recyclerView.setAdapter(null);
        this.noToursView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        final CargoDateModel selectedDate = (CargoDateModel) adapter.getItem(position);
        new TourFeed().loadForDate(selectedDate.getRawDate());
        DialogUtils.dismiss(this.dialog);
        this.dialog= null;
    }

    private void onDateDialogDismissed(final DialogInterface dialogInterface) {
        // Clearing the field here stops dismissDialogIfShown from acting on a dialog the user
        // already closed.
        this.dialog= null;
    }

    private static void onDateDialogShown(final DialogInterface dialogInterface) {

    }

    /**
     * Refuses with a toast when parameters are missing, a tour-date request is still running, or
     * no dates exist. Otherwise it shows the dates in a list dialog whose item clicks go to
     * onTourDateSelected.
     */
    private void showTourDatePicker(final View view) {
       final ParameterModel pm = AppSession.getInstance().getParameters();
       if(pm == null){
           Toast.makeText(this.getContext(), this.getString(de.adac.porta.II.R.string.no_dates_available), Toast.LENGTH_LONG).show();
           return;
       }
       if(pm.isTourDatesRequestRunning()){
           Toast.makeText(this.getContext(), this.getString(de.adac.porta.II.R.string.fetch_tour_dates), Toast.LENGTH_LONG).show();
           return;
       }
        if (pm.getTourDates() == null || pm.getTourDates().size() <= 0) {
            Toast.makeText(this.getContext(), this.getString(de.adac.porta.II.R.string.no_dates_available), Toast.LENGTH_LONG).show();
            return;
        }
        final View dialogView = this.getLayoutInflater().inflate(de.adac.porta.II.R.layout.dialog_tourdate_selection, null);
        final ListView listView = dialogView.findViewById(de.adac.porta.II.R.id.tourdateSelectionListView);
        final CargoDateAdapter dateModelAdapter = new CargoDateAdapter(this.getContext(), de.adac.porta.II.R.layout.sd_cl_order_details_status_popup, pm.getTourDates());
        listView.setAdapter(dateModelAdapter);
        this.dialog = DialogUtils.createBuilder(this.getContext()
                , dialogView
                , this.getString(de.adac.porta.II.R.string.date)
                , this.getString(de.adac.porta.II.R.string.select_date)
        ).create();

        listView.setOnItemClickListener((parent,v,position,id) -> this.onTourDateSelected(dateModelAdapter, parent, v, position, id));
        dialog.setOnDismissListener(this::onDateDialogDismissed);
        dialog.setOnShowListener(ToursFragment::onDateDialogShown);
        dialog.show();

        // limit the dialog to 80% of the visible display height
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        final Rect displayRectangle = new Rect();
        final Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        lp.copyFrom(dialog.getWindow().getAttributes());
        // Example: a visible frame 1000 px tall gives 800 px; copying the dialog's attributes
        // first keeps every other window setting.
        lp.height = (int) (displayRectangle.height() * 0.8f);

        dialog.getWindow().setAttributes(lp);

    }

    private static Stream<?> getOrderStream(final TourModel tour){
       return tour.getOrders().stream();
    }

    /**
     * Marks the advice as shown for every current tour, closes the dialog and chains to the next
     * advice while one remains. With three advices, acknowledging position 2 passes 3, which is
     * not below 3, so the chain ends.
     */
    private void acknowledgeAdvice(final LoadingAdvice advice
            , final ConfirmDialog dialog
            , final int nextAdvicePosition
            ,final DialogInterface dialogInterface
            ,final int which){
        for (final TourModel tour : tours) {
            AppSession.getInstance().getManualManager().markAdviceShown(tour.getPlainTournummer(), advice.getId());
        }
        dialog.dismissDialog();
        if(nextAdvicePosition < adviceList.size() ){
            this.showAdviceAt(nextAdvicePosition);
        }
    }

    private void showAdvice(final int position) {
        final LoadingAdvice advice = this.adviceList.get(position);
        final ConfirmDialog dialog = AppSession.getInstance().getManualManager().createAdviceDialog(this.getContext(), advice);
        // The OK button carries position + 1, so advices appear one after another rather than all
        // at once.
        dialog.setOkButton((di,value)->this.acknowledgeAdvice(advice,dialog, position + 1, di, value));
        dialog.show();

    }


    /**
     * UI-thread end of a load: hides the progress bar, sets the empty message, attaches the new
     * adapter and refreshes the activity title, which carries the controller's date.
     */
    private void refreshTourList(){
        this.progressBar.setVisibility(View.GONE);
        if (this.adapter != null && this.adapter.getItemCount() > 0) {
            this.noToursView.setVisibility(View.GONE);
        } else {
            this.noToursView.setVisibility(View.VISIBLE);
        }
        this.recyclerView.setAdapter(this.adapter);
        final MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.setTitle(this.getTitle(this.getContext()));
        }
    }

    /**
     * Left toolbar action: the same loading state as reloadTours, but the controller is asked for
     * a yyyy-MM-dd string built from the system clock.
     */
    private void loadTodayTours(final View view){
        final TourController tourController = AppSession.getInstance().getTourController();
        if (tourController != null) {
            this.noToursView.setVisibility(View.GONE);
            this.recyclerView.setAdapter(null);
            this.progressBar.setVisibility(View.VISIBLE);
            tourController.addObserver(this);
            final String currentDateString = DateUtils.formatMillis("yyyy-MM-dd", System.currentTimeMillis());
            tourController.fetchTours(currentDateString);
        }
    }


    private void setupToolbarActions() {
        final MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.setToolbarButtonText(getString(de.adac.porta.II.R.string.fa_calendar_check));
            activity.setLeftButtonListener(this::loadTodayTours);
            activity.setStatusText(getString(de.adac.porta.II.R.string.fa_calendar));
            activity.setRightButtonListener(this::showTourDatePicker);
        }
    }

    /**
     * Leaving the page by submit drops the tour-dates listener; onReset installs it and the
     * toolbar actions again.
     */
    @Override
    public void onSubmit() {
        super.onSubmit();
        final ParameterModel pm = AppSession.getInstance().getParameters();
        if(pm != null) {
            pm.setTourDatesLoadListener(null);
        }
    }
    @Override
    public int getTabId() {
        return 30;
    }

    @Override
    public void onReset() {
        super.onReset();
        this.setupToolbarActions();
        final ParameterModel pm = AppSession.getInstance().getParameters();
        if(pm != null) {
            pm.setTourDatesLoadListener(this);
        }
    }

    @Override
    public void update(final Observable observable, final Object o) {
        // Fires for either observable, but always rebuilds from the controller's tours with a new
        // adapter and fresh advices, so advices not yet marked shown can be offered again. The
        // view refresh is posted to the UI thread only once onCreateView has set recyclerView.
        if (AppSession.getInstance().getTourController() != null) {
            this.tours = AppSession.getInstance().getTourController().getTours();
            this.adapter = new TourAdapter(this.getContext(), this.tours);
            this.computeHighPriorityAdvices();
            if(this.recyclerView != null){
                ViewUtils.runOnUiThread(this::refreshTourList);
            }
        }
    }

    // collects the high priority advices that were not yet shown for any of the tours
    private void computeHighPriorityAdvices() {
        // All tours' orders go into one getAdvicesForOrders lookup; a null result returns early
        // and keeps the previous adviceList.
        final List orders = this.tours.stream().flatMap(ToursFragment::getOrderStream).collect(Collectors.toList());
        final List<LoadingAdvice> advices = AppSession.getInstance().getManualManager().getAdvicesForOrders(orders);
        if(advices == null){
            return;
        }
        final List<LoadingAdvice> coll = new ArrayList<LoadingAdvice>();
        for (final LoadingAdvice advice : advices) {
            if (advice.getPriority() != LoadingAdvice.Priority.High) {
                continue;
            }
            // An advice marked for any one tour is left out. With tours A and B, an advice shown
            // only for A is skipped.
            boolean skip = false;
            for (final TourModel tour : tours) {
                if (AppSession.getInstance().getManualManager().isAdviceShown(tour.getPlainTournummer(), advice.getId())) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
               coll.add(advice);
            }
        }
        this.adviceList = coll;
        this.showAdviceAt(0);
    }

    private void showAdviceAt(final int start){
        // Returns without a dialog when the fragment has no context or nothing is queued; the
        // dialog is created on the UI thread. The index is not range-checked here, so callers keep
        // it inside adviceList.
        if (this.getContext() == null  || this.adviceList == null || this.adviceList.isEmpty()) {
            return;
        }
        ViewUtils.runOnUiThread(()->this.showAdvice(start));

    }

    @Override
    public void onTourDatesLoaded(List<CargoDateModel> tourDates) {

    }
}
