/*
 * Shows one card per tour in a RecyclerView and fills each card with that tour's orders. bind
 * clears the card's table layout and rebuilds it: either as stop groups (a TourStopView header
 * followed by a vertical layout of order rows) or as a flat list of order rows, where each row
 * pairs an order with its corresponding delivery or an empty placeholder. Four maps are shared by
 * bind, the toggle handlers and the status callback; they record which tours and group layouts are
 * collapsed, which holder shows each tour, and which row layout belongs to each stop header. The
 * adapter is the result listener of every stop view it creates, so onTourStatusResult can collapse
 * a finished tour or stop in place. Attaching to or detaching from the RecyclerView sets or clears
 * that listener on all stop views the adapter knows of.
 */
package app.adapter;

import android.content.Context;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.controller.TourController;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.view.FormOverviewFragment;
import com.bosch.app.cosa.view.FormOverviewFragment2;
import com.bosch.app.cosa.view.MapViewFragment;
import com.bosch.app.cosa.view.custom.ShowFormsButton;
import com.bosch.app.cosa.view.FontHelper;
import com.bosch.app.cosa.view.TourOrderDetailsFragment;

import app.callback.StapelResultListener;
import app.session.AppSession;
import app.stop.TourOrderView;
import app.stop.TourStopView;
import app.util.ViewUtils;

import de.adac.porta.II.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This Adapter populates the tour list.
 */
public class TourAdapter extends RecyclerView.Adapter<TourAdapter.TourViewHolder> implements StapelResultListener {

    /**
     * Used to build rows and stop views and to resolve colors and strings, including the alert
     * texts in onTourStatusResult.
     */
    private final Context context;

    /**
     * a list with cargo tours
     */
    private final List tours;

    /**
     * Collapse state per tour, written by bind, toggleTourExpansion and onTourStatusResult; a
     * missing entry lets bind decide from the finished flag alone.
     */
    private final Map<TourModel, Boolean> collapsedTours = new ArrayMap<>();

    /**
     * The holder that currently shows each tour, so onTourStatusResult can update a visible card
     * without rebinding it.
     */
    private final Map<TourModel, TourViewHolder> tourHolders = new ArrayMap<>();

    /**
     * Links each stop header to the vertical layout holding its order rows; onTourStatusResult
     * uses it to hide a finished stop's rows, and attach/detach walk its keys.
     */
    private final Map<TourStopView, ViewGroup> groupViews = new ArrayMap<>();

    /**
     * Collapse state per group layout, keyed by layouts created in createGroupLayout; bind drops
     * the entries of the children it removes.
     */
    private final Map<ViewGroup, Boolean> collapsedGroups = new ArrayMap<>();

    /**
     * the constructor
     *
     * @param context the calling context
     * @param tours   the list with tours
     */
    public TourAdapter(Context context, List tours) {
        this.context = context;
        this.tours = tours;
        // getItemId returns the position, so each item's id is its index in tours.
        setHasStableIds(true);
    }

    /**
     * the class holds all ui elements that will be modified
     */
    public class TourViewHolder extends RecyclerView.ViewHolder {

        public final ConstraintLayout container;

        public final TextView titleView;

        public final LinearLayout tableLayout;

        public final TextView finishedView;

        public final TextView mapView;

        public final ShowFormsButton formButton;

        /**
         * the constructor
         *
         * @param view the view of this item
         */
        public TourViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.tourTitleContainer);
            titleView = view.findViewById(R.id.toursTitleTextView);
            tableLayout = view.findViewById(R.id.tourTableLayout);
            finishedView = view.findViewById(R.id.toursFinishedTextView);
            mapView = view.findViewById(R.id.tourShowMapTextView);
            formButton = view.findViewById(R.id.tourCreateFormTextView);
            // The icon font is applied so the icon string resources set on these views render.
            FontHelper.applyIconFont(view.getContext(), finishedView);
            FontHelper.applyIconFont(view.getContext(), mapView);
            mapView.setText(R.string.fa_map);
            mapView.setText("  " + mapView.getText() + "  ");
            mapView.setOnClickListener(this::onMapClick);

            //check if the button should be displayed
            final ParameterModel parameterModel = AppSession.getInstance().getParameters();
            if (parameterModel == null || parameterModel.isHideTourFormularButton()) {
                formButton.setVisibility(View.GONE);
            } else {
                formButton.setText(R.string.fa_file_text_o);
                formButton.setOnClickListener(this::onFormClick);
            }
        }

        private void onMapClick(View view) {
            //position of this holder in the list
            final int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Each adapter position is exactly one tour, so the position indexes tours directly.
            final TourModel model = (TourModel) tours.get(position);
            showTourInfo(model);
        }

        private void onFormClick(View view) {
            //position of this holder in the list
            final int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            final TourModel model = (TourModel) tours.get(position);
            showTourForms(model);
        }
    }

    /**
     * Builds the stop header for one group, wraps it in a host LinearLayout and appends it to the
     * card's table layout. Title, stop id, form count and the load/unload buttons all come from
     * the first order, so a null or empty group leaves them unset. When the tour allows group
     * actions, a pickup gets only the load button and any other order only the unload button;
     * otherwise both are hidden.
     */
    private TourStopView createGroupView(TourViewHolder holder, ArrayList<TourOrderModel> orderModels, ArrayList<TourModel> subtours) {
        //create a host layout for the TourStopView
        LinearLayout hostLayout = new LinearLayout(context);
        hostLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        hostLayout.setWeightSum(2f);

        //create TourStopView
        TourStopView stopView = new TourStopView(context);
        // Registering the adapter routes the stop view's status results to onTourStatusResult.
        stopView.setTourStapelResultListener(this);
        stopView.setViewHolder(holder);
        stopView.setOrderModels(orderModels);
        stopView.setSubTourModels(subtours);
        if (orderModels != null && !orderModels.isEmpty()) {
            stopView.setTitle(orderModels.get(0).getAddressStringExt());
            stopView.setHaltepunktId(orderModels.get(0).getAddress().getHaltepunktId());
            stopView.updateUploadedFormCount(subtours);
            //check if group actions are allowed for this tour
            TourModel tourModel = orderModels.get(0).getTourModel();
            if (tourModel.isGroupActionsAllowed()) {
                if (orderModels.get(0).isPickup()) {
                    stopView.setShowBeladen(true);
                    stopView.setShowEntladen(false);
                } else {
                    stopView.setShowBeladen(false);
                    stopView.setShowEntladen(true);
                }
            } else {
                stopView.setShowBeladen(false);
                stopView.setShowEntladen(false);
            }
        }
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A weight of 2 equals the host's weight sum, so the header spans the whole row.
        viewParams.weight = 2f;
        stopView.setLayoutParams(viewParams);
        hostLayout.addView(stopView);
        holder.tableLayout.addView(hostLayout);
        return stopView;
    }

    /**
     * Each row is a horizontal host with a weight sum of 2 and two weight-1 halves: the order on
     * the left, and on the right the corresponding delivery for a pickup or an empty TextView for
     * other orders. A pickup without a corresponding order leaves the right half empty. The row
     * goes into orderLayout when one is given, else straight into the card's table layout.
     */
    private void addOrderRow(TourViewHolder holder, TourOrderModel order, TourModel tourModel, int rowIndex, ViewGroup orderLayout) {

        //create a host layout
        LinearLayout hostLayout = new LinearLayout(context);
        hostLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        hostLayout.setWeightSum(2f);

        //create the TourOrderView
        TourOrderView orderView = new TourOrderView(context);
        orderView.setOnClickListener(v -> openOrderDetail(order, v));
        // Width 0 with weight 1 lets the weights split the row width evenly; -2 is WRAP_CONTENT
        // height.
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(0, -2);
        viewParams.weight = 1f;
        orderView.setLayoutParams(viewParams);
        orderView.setTourOrderModel(order);
        // Only the row with index 0 keeps its top border; the index restarts at 0 for each group
        // layout and for the flat list.
        orderView.setWithoutTopBorder(rowIndex > 0);

        //add order to host layout
        hostLayout.addView(orderView);
        if (order.isPickup()) {
            //add the corresponding delivery to the row
            TourOrderModel corresponding = tourModel.getCorrespondingOrder(order);
            if (corresponding != null) {
                TourOrderView orderView2 = new TourOrderView(context);
                orderView2.setOnClickListener(v -> openCorrespondingOrderDetail(corresponding, v));
                // -1 is MATCH_PARENT, so the right half stretches to the row height set by the
                // left order.
                LinearLayout.LayoutParams viewParams2 = new LinearLayout.LayoutParams(0, -1);
                viewParams2.weight = 1f;
                orderView2.setLayoutParams(viewParams2);
                orderView2.setTourOrderModel(corresponding);
                orderView2.setCorresponding(true);
                orderView2.setMinimumHeight(orderView.getHeight());
                orderView2.setFullHeight(true);
                hostLayout.addView(orderView2);
            }
        } else {
            //add a placeholder view for orders that are no pickup
            TextView dummy = new TextView(context);
            LinearLayout.LayoutParams viewParams2 = new LinearLayout.LayoutParams(0, -1);
            viewParams2.weight = 1f;
            dummy.setLayoutParams(viewParams2);
            hostLayout.addView(dummy);
        }
        if (orderLayout != null) {
            orderLayout.addView(hostLayout);
        } else {
            holder.tableLayout.addView(hostLayout);
        }
    }

    /**
     * Adds a vertical layout of rows for one group to the table layout, skipping orders that fail
     * the controller's date match when a controller exists. rowIndex counts only rows actually
     * added: with three orders where the first fails, the other two get indexes 0 and 1, so the
     * first shown row keeps its border. The layout is registered as expanded; bind may then mark
     * it collapsed.
     */
    private ViewGroup createGroupLayout(ArrayList<TourOrderModel> groupItems, TourController controller, TourViewHolder holder) {
        //create the layout for the order items
        LinearLayout orderLayout = new LinearLayout(context);
        orderLayout.setOrientation(LinearLayout.VERTICAL);
        orderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        int rowIndex = 0;
        for (TourOrderModel orderModel : groupItems) {
            if (controller != null) {
                if (!controller.matchesOrderDate(orderModel)) {
                    continue;
                }
            }
            addOrderRow(holder, orderModel, orderModel.getTourModel(), rowIndex, orderLayout);
            rowIndex++;
        }
        holder.tableLayout.addView(orderLayout);
        collapsedGroups.put(orderLayout, Boolean.FALSE);
        return orderLayout;
    }

    /**
     * Pushes the current fragment, then shows the bound details fragment without a back-stack
     * entry; with no MainActivity instance the fragment is built but never shown.
     */
    private static void openOrderDetail(TourOrderModel order, View v) {
        //get order view
        TourOrderDetailsFragment orderDetailFragment = new TourOrderDetailsFragment();
        orderDetailFragment.bindOrder(order);
        MainActivity activity = MainActivity.getInstance();
        //show details as new fragment
        if (activity != null) {
            activity.pushCurrentFragment();
            activity.showFragmentNoStack(orderDetailFragment, false);
        }
    }

    /**
     * Same steps as openOrderDetail, used for the delivery shown in the right half of a pickup
     * row.
     */
    private static void openCorrespondingOrderDetail(TourOrderModel order, View v) {
        //get order view
        TourOrderDetailsFragment orderDetailFragment = new TourOrderDetailsFragment();
        orderDetailFragment.bindOrder(order);
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            //show details as new fragment
            activity.pushCurrentFragment();
            activity.showFragmentNoStack(orderDetailFragment, false);
        }
    }

    /**
     * Flips the tour's collapse flag. The entry always exists here, because bind writes it before
     * setting this click listener. Expanding shows the table, calls tourModel.updateView 300 ms
     * later on the UI thread and turns the title white; collapsing hides the table and uses the
     * accent color.
     */
    private void toggleTourExpansion(TourModel tourModel, TourViewHolder holder, View view) {
        Boolean isCollapsed = collapsedTours.get(tourModel);
        if (isCollapsed) {
            //expand children
            collapsedTours.put(tourModel, false);
            holder.tableLayout.setVisibility(View.VISIBLE);
            ViewUtils.runOnUiThreadDelayed(tourModel::updateView, 300);
            holder.titleView.setTextColor(context.getColor(R.color.colorWhite));
        } else {
            //collapse children
            collapsedTours.put(tourModel, true);
            holder.tableLayout.setVisibility(View.GONE);
            holder.titleView.setTextColor(context.getColor(R.color.iosAccent));
        }
    }

    /**
     * Same flip for one stop group; the entry is written by createGroupLayout, and bind may then
     * set it to TRUE. The stop header's text color marks the state.
     */
    private void toggleGroupVisibility(ViewGroup orderLayout, TourModel tourModel, TourStopView stopView, View view) {
        Boolean isCollapsed = collapsedGroups.get(orderLayout);
        if (isCollapsed) {
            //expand children
            collapsedGroups.put(orderLayout, false);
            orderLayout.setVisibility(View.VISIBLE);
            ViewUtils.runOnUiThreadDelayed(tourModel::updateView, 300);
            stopView.setTextColor(context.getColor(R.color.colorWhite));
        } else {
            //collapse children
            collapsedGroups.put(orderLayout, true);
            orderLayout.setVisibility(View.GONE);
            stopView.setTextColor(context.getColor(R.color.iosAccent));
        }
    }

    /**
     * gets all forms of a tour
     *
     * @param tourModel the current tour
     */
    private void showTourForms(TourModel tourModel) {
        // The organization value chooses the overview fragment: one variant gets the tour and an
        // empty reference, the other the tour, no reference object and the form type "haltepunkt".
        String orgString = AppSession.organization;
        FormOverviewFragment formOverview;
        if ("".equals(orgString)) {
            formOverview = new FormOverviewFragment2(tourModel, "");
        } else {
            formOverview = new FormOverviewFragment();
            formOverview.setTourModel(tourModel);
            formOverview.setReferenceObject(null);
            formOverview.setFormType("haltepunkt");
        }

        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            // The title adds the tour number; unlike order details, the overview is shown with a
            // back-stack entry.
            formOverview.setTitle(activity.getString(R.string.tour_forms) + ": " + tourModel.getTournummer());
            activity.pushCurrentFragment();
            activity.showFragmentWithStack(formOverview, false);
        }
    }

    /**
     * displays a map containing this tour on the main page
     *
     * @param tourModel the tour data
     */
    private void showTourInfo(TourModel tourModel) {
        MainActivity activity = MainActivity.getInstance();
        // Does nothing for a null tour or when no MainActivity instance exists.
        if (tourModel != null && activity != null) {
            MapViewFragment mapViewFragment = new MapViewFragment();
            mapViewFragment.setTour(tourModel);
            mapViewFragment.setDescription("");
            mapViewFragment.setMapTitle(tourModel.getName());
            mapViewFragment.setLocationTracking(false);
            activity.pushCurrentFragment();
            activity.showFragmentWithStack(mapViewFragment, false);
        }
    }

    /**
     * binds the data to the ui elements of the currently visible item
     *
     * @param holder the viewholder
     * @param pos    the current item position
     */
    public void bind(TourViewHolder holder, int pos) {
        TourModel tourModel = (TourModel) tours.get(pos);
        // A recycled card drops the rows of the tour it showed before
        for (int i = 0; i < holder.tableLayout.getChildCount(); i++) {
            // Group layouts are direct children of the table, and stop headers are the first child
            // of their host layout; removing both keeps the maps from holding views of the tour
            // this card showed before.
            final View child = holder.tableLayout.getChildAt(i);
            collapsedGroups.remove(child);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof TourStopView) {
                groupViews.remove(((ViewGroup) child).getChildAt(0));
            }
        }
        holder.tableLayout.removeAllViews();
        //set title
        holder.titleView.setText(tourModel.getName());

        //read the form counters
        holder.formButton.setFormCounter(AppSession.getInstance().getFormController().getUploadedFormCount(tourModel));
        //check if tour is finished
        boolean bFinished = tourModel.isFinished();
        //save the holder for later use
        tourHolders.values().remove(holder);
        // The removal before this put keeps one mapping per holder, so a recycled holder is never
        // reported as showing its previous tour.
        tourHolders.put(tourModel, holder);
        //hide the order correctly
        if (bFinished && (collapsedTours.get(tourModel) == null || collapsedTours.get(tourModel))) {
            holder.tableLayout.setVisibility(View.GONE);
            collapsedTours.put(tourModel, true);
            holder.titleView.setTextColor(context.getColor(R.color.iosAccent));
        } else {
            holder.tableLayout.setVisibility(View.VISIBLE);
            collapsedTours.put(tourModel, false);
            holder.titleView.setTextColor(context.getColor(R.color.colorWhite));
        }
        if (bFinished) {
            holder.finishedView.setText(R.string.fa_check);
        } else {
            holder.finishedView.setText("");
        }
        //click to toggle list
        holder.container.setOnClickListener(v -> toggleTourExpansion(tourModel, holder, v));
        // In grouped mode the table children come in pairs: a host holding the stop header, then
        // that stop's row layout.
        if (tourModel.isGroupByHaltepunkte()) {
            final List<ArrayList<TourOrderModel>> orderGroups = tourModel.getOrdersGroupedByHaltepunkt();
            for (ArrayList<TourOrderModel> orderModels : orderGroups) {
                final TourStopView stopView = createGroupView(holder, orderModels, tourModel.getTourModelsForHaltepunkt(orderModels));
                final ViewGroup groupLayout = createGroupLayout(orderModels, tourModel.getTourController(), holder);
                final TourOrderModel orderModel = orderModels.get(0);
                groupViews.put(stopView, groupLayout);
                // Groups whose first order has the Auftragsart "Zwischenhalt" get all action
                // buttons hidden, start collapsed and get no click listener, so their rows cannot
                // be expanded.
                if (orderModel.getAuftragsart().equals("Zwischenhalt")) {
                    stopView.setShowBeladen(false);
                    stopView.setShowEntladen(false);
                    stopView.setShowFormEntladeButton(false);
                    stopView.setShowFormBeladenButton(false);
                    collapsedGroups.put(groupLayout, Boolean.TRUE);
                    groupLayout.setVisibility(View.GONE);
                } else {
                    // A finished stop starts collapsed, with accent color and no load/unload
                    // buttons; other stops keep the expanded state set in createGroupLayout, so a
                    // group's collapse state is reset on every bind.
                    if (stopView.isStopFinished()) {
                        collapsedGroups.put(groupLayout, Boolean.TRUE);
                        groupLayout.setVisibility(View.GONE);
                        stopView.setTextColor(context.getColor(R.color.iosAccent));
                        stopView.setShowBeladen(false);
                        stopView.setShowEntladen(false);
                    }

                    stopView.setOnClickListener(v -> toggleGroupVisibility(groupLayout, tourModel, stopView, v));
                }
            }
        } else {
            //create order rows
            int rowIndex = 0;
            // The flat list applies the same date filter as createGroupLayout, and rowIndex counts
            // only added rows.
            for (TourOrderModel orderModel : tourModel.getOrders()) {
                if (tourModel.getTourController() != null) {
                    if (!tourModel.getTourController().matchesOrderDate(orderModel)) {
                        continue;
                    }
                }
                addOrderRow(holder, orderModel, tourModel, rowIndex, null);
                rowIndex++;
            }
        }
    }

    @Override
    public TourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false because the RecyclerView attaches the card itself.
        final View view = inflater.inflate(R.layout.sd_cl_cargo_tours_card_view, parent, false);

        return new TourViewHolder(view);
    }

    @Override
    public void onTourStatusResult(Object caller, TourModel tourModel, int result) {
        // Any result above zero only shows the failure alert; zero or below is handled as success.
        if (result > 0) {
            MainActivity.showAlert(context.getString(R.string.status_change), context.getString(R.string.status_change_failed));
        } else {
            if (tourModel != null && tourModel.isFinished()) {
                // A holder exists only while the tour is bound to a card, so an off-screen tour
                // gets no update here and is collapsed by bind's finished check instead.
                TourViewHolder holder = tourHolders.get(tourModel);
                if (holder != null) {
                    holder.tableLayout.setVisibility(View.GONE);
                    collapsedTours.put(tourModel, true);
                    holder.titleView.setTextColor(context.getColor(R.color.iosAccent));
                    holder.finishedView.setText(R.string.fa_check);
                }
            }
            // Group action results come from a stop view; its row layout is looked up through
            // groupViews to collapse it.
            if (caller instanceof TourStopView) {
                TourStopView stopView = (TourStopView) caller;
                if (stopView.isStopFinished()) {
                    stopView.setShowEntladen(false);
                    stopView.setShowBeladen(false);
                    ViewGroup groupLayout = groupViews.get(stopView);
                    if (groupLayout != null) {
                        collapsedGroups.put(groupLayout, Boolean.TRUE);
                        groupLayout.setVisibility(View.GONE);
                        stopView.setTextColor(context.getColor(R.color.iosAccent));
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return tours == null ? 0 : tours.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, matching the stable-ids setting in the constructor.
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Registers the adapter again on every stop view created so far, since detaching clears
        // the listener.
        for (TourStopView view : groupViews.keySet()) {
            view.setTourStapelResultListener(this);
        }
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(TourViewHolder holder, int position) {
        // All binding work is in bind, which rebuilds the card's contents on every call.
        bind(holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Clearing the listener stops stop views from calling back into an adapter that is no
        // longer attached.
        for (TourStopView view : groupViews.keySet()) {
            view.setTourStapelResultListener(null);
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
