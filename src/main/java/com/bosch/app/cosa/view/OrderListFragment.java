package com.bosch.app.cosa.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.ParameterModel;

import app.adapter.OrderArrayAdapter;

import app.forms.ResultCallback;

import app.forms.OrderService;

import callback.DriverSelectionCallback;

import app.login.DialogUtils;
import app.login.KeyboardUtils;
import app.login.LoadingIndicator;

import app.session.AppSession;

import de.adac.porta.II.R;

import java.util.Observable;
import java.util.Observer;

/**
* Fragment which displays a list of orders.
*/
public class OrderListFragment extends BaseFragment implements TabPage, Observer, View.OnClickListener, ResultCallback {

	/**
	 * When true, items open read-only detail views and the toolbar button shows the map icon
	 * instead of the add icon.
	 */
	private boolean scheduleMode = false;                   // Set, if the current fragment show the order schedule
	private OrderListListener listener;
	private OrderModel[] orders = null;                  // For schedule only
	private ListView ordersListView;                    // Reference to the ListView
	private TextView noOrdersText;                      // Reference to the "No orders" text
	private Button createOrderButton;                   // Reference to the create order button
	/**
	 * Cleared again by the item click that follows a long click, which is then ignored.
	 */
	private boolean longClickPending = false;           // Set while a long click event is being handled
	private SwipeRefreshLayout refreshLayout;           // Layout for the pull down to refresh

	public OrderListFragment()
	{
	}

	/**
	* Updates the buttons in the toolbar of the schedule view. Icon might change dependent on schedule state.
	*/
	private void updateToolbarButtons()
	{
		MainActivity ui = MainActivity.getInstance();
		// The listener is cleared first, so in schedule-less mode outside PORTA no button handler
		// remains from an earlier state.
		if ((ui != null) && (isAdded())) {
			ui.setRightButtonListener(null);
			if (!isSchedule()) {
				// Show add button (we are not displaying a schedule)
				if ("PORTA".equals(AppSession.appName)) {  // Add order only in PORTA app
					ui.setRightButtonListener(this);
					ui.setStatusText(getString(R.string.fa_file_text_o));
				}
			} else {
				// Show the map button when viewing a schedule
				ui.setRightButtonListener(this);
				ui.setStatusText(getString(R.string.fa_map));
			}
		}
	}

	/**
	* Called, if the user has push on the add order button
	*/
	private void openNewOrder()
	{
		MainActivity ui = MainActivity.getInstance();
		if (ui != null) {
			ui.pushCurrentFragment();
			ui.showFragmentWithStack(new CreateOrderFragment(), false);
		}
	}

	/**
	* Called, when the order details screen should be opened. We are not opening the order itself here.
	*/
	private void openOrderDetails()
	{
		// Create new fragment
		OrderMapFragment fragment = new OrderMapFragment();
		// No single order is chosen; the detail view gets the whole schedule, and orders stays
		// null until setOrders has run.
		fragment.setOrder(null);  // Set the order which details should be shown
		fragment.setOrders(orders);

		// Setup the transaction
		MainActivity ui = MainActivity.getInstance();
		ui.addToBackStack(this);
		ui.showFragmentWithStack(fragment, false);
	}

	/**
	* An order has been selected. Open it.
	*
	* @param adapter
	* @param position
	*/
	private void openOrder(OrderArrayAdapter adapter, int position, boolean resetDriver)
	{
		AppSession.getInstance().setCurrentOrder((OrderModel)adapter.getItem(position));
		// Set this order as selected
		if (adapter.getItem(position) != null) {
			((OrderModel)adapter.getItem(position)).setSelected(true);
		}

		// Call our activity which shows the order details
		MainActivity ui = MainActivity.getInstance();
		// The pin dialog path passes false, since showPinDialog has already put this fragment on
		// the back stack.
		if (resetDriver) {
			ui.pushCurrentFragment();
		}
		ui.showFragmentWithStack(OrderDetailsFragment.newInstance(), false);
	}

	/**
	* Refreshes the orderlist with the specific orders. Runs on the UI thread.
	*
	* @param orders
	*/
	private void refreshOrders(final OrderModel[] orders) {

		// Run on UI thread
		Activity activity = MainActivity.getInstance();
		if (activity != null) {
			// update() and the asynchronous schedule callback can arrive off the UI thread, so
			// list changes are posted to it.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// List the orders in the listview
					populateList(getContext(), orders);
					// Stop the refresh indicator
					if (refreshLayout != null) {
						// The spinner stops on every refresh, including one with an empty
						// schedule.
						refreshLayout.setRefreshing(false);
					}
				}
			});
		}

	}

	/**
	* Show a pin edit dialog.
	*
	* @param adapter
	* @param position
	*/
	private void showPinDialog(final OrderArrayAdapter adapter, final int position) {
		MainActivity ui = (MainActivity)getActivity();
		PinFragment dialog = new PinFragment();
		dialog.setActive(true);
		// Add callback
		dialog.setPinCallback(new DriverSelectionCallback() {
			@Override
			public void onFailure() {
			}

			@Override
			public void onSuccess() {
				// We can open the order now
				openOrder(adapter, position, false);
			}
		});
		// Show the dialog
		ui.showFragmentWithStack(dialog, false);
		ui.addToBackStack(this);
	}
	
	/**
	* Creates or updates the orderlist. Can be ran inside a UI thread.
	*
	* @param context
	*/
	private void populateList(final Context context, final OrderModel[] orders)
	{
		// Nothing is listed, and the empty text stays as it is, unless isServiceReady() is true
		// and the view exists.
		if ((AppSession.getInstance().isServiceReady()) && (context != null) && (ordersListView != null)) {
			// Get the orders array either from param or from the session
			OrderModel[] ordersArray = orders;
			// A null argument means the live session orders; setOrders never passes null, so a
			// schedule never falls back to them.
			if (ordersArray == null) {
				ordersArray = AppSession.getInstance().getOrders();
			}

			// Set the orders in the listView
			if (ordersArray != null) {
				final OrderArrayAdapter adapter = new OrderArrayAdapter(context, R.layout.sd_cl_order_listview_item_row, ordersArray);
				ordersListView.setAdapter(adapter);

				if (!"PORTA".equals(AppSession.appName)) {
					// Outside PORTA a long press opens the order directly, skipping the pin and
					// first-order checks of the click handler.
					ordersListView.setLongClickable(true);
					ordersListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
							// Avoid onItemClick call
							longClickPending = true;

							// Call open order
							openOrder(adapter, position, true);
							// Returning false leaves the event unconsumed, so the list also fires
							// onItemClick on release; longClickPending turns that click into a
							// no-op.
							return false;
						}
					});
				}

				ordersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						// Check, if the last we received is a longclick event
						if (longClickPending) {
							// Ignore this event and reset flag
							longClickPending = false;
						} else {
							if (!isSchedule()) {

								// Check, if we are allowed to change order, because of pin request
								ParameterModel parameters = AppSession.getInstance().getParameters();
								// With isRestrictToFirstOrder only position 0 opens, and other
								// rows do nothing here. With no parameters loaded both this and
								// the inner check fail, so every row shows the first-order dialog.
								if ((parameters != null) && (!parameters.isOrderDetailsRequiresPin())) {
									// Check, if we are restricted to a single order
									if ((!parameters.isRestrictToFirstOrder()) || (position == 0)) {
										// Open selected order
										openOrder(adapter, position, true);
									}
								} else {
									// Check, if we are restricted to a single order
									if ((parameters != null) && ((!parameters.isRestrictToFirstOrder()) || (position == 0))) {
										// Open pin edit dialog and loads order if the user enters a valid pin
										showPinDialog(adapter, position);
									} else {
										// Show dialog: Order can be only edit, if the first order is finished first
										final androidx.appcompat.app.AlertDialog alertDialog = DialogUtils.createDialogBuilder(getContext(), null,
											getString(R.string.edit_order),
											getString(R.string.first_order_has_to_be_finished)).create();
										alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
											@Override
											public void onShow(DialogInterface dialog) {
												// Dialog buttons exist only once the dialog is
												// shown, so the colour is set in the show listener.
												Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
												button.setTextColor(Color.BLACK);
											}
										});
										alertDialog.show();
									}
								}

							// *****************************************************
							// Here we show the schedule
							// *****************************************************
							} else if ((adapter.getCount() > position) && (adapter.getItem(position) != null)) {
								// PORTA opens one order by its id; other apps open
								// OrderMapFragment with the whole schedule array next to the
								// tapped order.
								if ("PORTA".equals(AppSession.appName)) {
									// Create new fragment
									TruckDispoFragment fragment = new TruckDispoFragment();
									fragment.setOrderId(((OrderModel)adapter.getItem(position)).getTa_id());
									fragment.setOrder((OrderModel)adapter
											.getItem(position)); // Set the order which details should be shown

									// Setup the transaction
									MainActivity ui = MainActivity.getInstance();
									ui.addToBackStack(OrderListFragment.this);
									ui.showFragmentWithStack(fragment, false);

								} else {

									// Create new fragment
									OrderMapFragment fragment = new OrderMapFragment();
									fragment.setOrder((OrderModel)adapter
											.getItem(position)); // Set the order which details should be shown
									fragment.setOrders(OrderListFragment.this.orders);

									// setup the transaction
									MainActivity ui = MainActivity.getInstance();
									ui.addToBackStack(OrderListFragment.this);
									ui.showFragmentWithStack(fragment, false);
								}
							}
						}
					}
				});
				ordersListView.invalidate();
				// An empty adapter shows the no-orders text; the create button appears only in
				// PORTA and only for an empty list.
				if (adapter.getCount() > 0) {
					noOrdersText.setVisibility(View.GONE);
				} else {
					noOrdersText.setVisibility(View.VISIBLE);
				}
				if (("PORTA".equals(AppSession.appName)) && (adapter.getCount() == 0)) {
					createOrderButton.setVisibility(View.VISIBLE);
				} else {
					createOrderButton.setVisibility(View.GONE);
				}

			} else {
				// A null array shows the no-orders text but leaves the previous adapter and the
				// create button as they were.
				noOrdersText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	* Set the orders for the schedule.
	*
	* @param orders
	*/
	public void setOrders(OrderModel[] orders)
	{
		// Prevent NullPointerException
		if (orders == null) {
			// An empty array keeps the loop below working and makes populateList show the
			// no-orders text instead of loading session orders.
			orders = new OrderModel[0];
		}

		// Mark the order as "readonly"
		for (OrderModel order : orders) {
			// Every schedule entry is marked read-only on the passed objects themselves before it
			// reaches the list.
			order.setReadOnly(true);
		}

		this.orders = orders;

		refreshOrders(orders);

		MainActivity ui = MainActivity.getInstance();
		// Hides the indicator shown before loadDispatchableOrders was triggered.
		LoadingIndicator.getInstance().hide(ui);
	}

	// *************************************************************************************************
	// Getter and setter
	// *************************************************************************************************

	/**
	* Checks, if we have to show the orderlist as order schedule.
	*
	* @return
	*/
	public boolean isSchedule()
	{
		return scheduleMode;
	}

	/**
	* Setup the orders as schedule flag
	*
	* @param scheduleMode
	*/
	public void setSchedule(boolean scheduleMode)
	{
		this.scheduleMode = scheduleMode;
	}

	@Override
	public boolean isValid()
	{
		// Only allowed for schedule
		return isSchedule();
	}

	// *************************************************************************************************
	// Fragment events
	// *************************************************************************************************

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Attaching to a context that does not implement OrderListListener throws.
		if (context instanceof OrderListListener) {
			listener = (OrderListListener)context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public String getTitle(Context context)
	{
		return context.getString(isSchedule() ? R.string.order_schedule : R.string.orders);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View result = inflater.inflate(R.layout.fragment_order_view, container, false);

		// Find visual components
		ordersListView = (ListView)result.findViewById(R.id.ordersListView);
		noOrdersText = (TextView)result.findViewById(R.id.odersNoOrdersTextView);
		createOrderButton = (Button)result.findViewById(R.id.ordersCreateOrderButton);

		// Setup create order button
		if (("PORTA".equals(AppSession.appName)) && (!isSchedule())) {  // Add order only in PORTA app
			createOrderButton.setOnClickListener(this);
		} else {
			createOrderButton.setVisibility(View.GONE);
		}

		// Attach observer to be notified, when a new order was received
		final OrderService formManager = AppSession.getInstance().getOrderService();
		// Only the plain list observes formManager; schedule data arrives through onResult
		// instead.
		if ((formManager != null) && (!isSchedule())) {
			formManager.addObserver(this);
		}

		// Setup the pull down to refresh
		refreshLayout = (SwipeRefreshLayout)result.findViewById(R.id.orderSRL);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (formManager != null) {
					// Refresh method depending on the schedule state
					if (!isSchedule()) {
						formManager.refreshSession();
					} else {
						// Show loading indicator
						LoadingIndicator.getInstance().show(MainActivity.getInstance(), getString(R.string.lade_bitte_warten));
						// Trigger update
						formManager.loadDispatchableOrders(
								OrderListFragment.this);  // For schedule we "refresh" the ordersview with the data we received from backend (Is asynchronously)
					}
				}
			}
		});

		// Disable transparent mode
		MainActivity ui = MainActivity.getInstance();
		if (ui != null) {
			ui.setToolbarTransparent(false);
		}

		if (!isSchedule()) {
			populateList(result.getContext(), null);
		} else {
			// Refresh the schedule
			if (formManager != null) {
				// Show loading indicator
				LoadingIndicator.getInstance().show(ui, getString(R.string.lade_bitte_warten));
				// Trigger update
				formManager.loadDispatchableOrders(
						this);  // For schedule we "refresh" the ordersview with the data we received from backend (Is asynchronously)
			}
		}

		// Setup toolbar buttons
		updateToolbarButtons();

		ParameterModel parameters = AppSession.getInstance().getParameters();
		if (parameters != null) {
			// Remove the list dividers, if map previews are disabled
			if (parameters.isDisableMapPreviews()) {
				ordersListView.setDividerHeight(0);
			}

			new PhoneCallHelper(getContext(), parameters.getTelefonModels(), null);
		} else if (ui != null) {
			// Without parameters this dialog is shown, and the divider and phone setup are
			// skipped.
			ui.showBackgroundRestrictedDialog();
		}

		return result;
	}

	@Override
	public void onDestroyView()
	{
		// Stop observing the order service once the view is gone
		OrderService formManager = AppSession.getInstance().getOrderService();
		if (formManager != null) {
			formManager.deleteObserver(this);
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	/**
	 * Receives the schedule requested by loadDispatchableOrders(this); data is cast to OrderModel[], and
	 * null becomes an empty schedule.
	 */
	@Override
	public void onResult(Object data)
	{
		// Show received orders
		setOrders((OrderModel[])data);
	}

	// *************************************************************************************************
	// Button click events
	// *************************************************************************************************

	@Override
	public void onClick(View v)
	{
		// Depending on the clicked button
		switch (v.getId()) {

			case R.id.toolbarButton2:

				// Check, if it is the schedule
				if (isSchedule()) {
					// In schedule mode the same toolbar button opens the schedule details instead
					// of a new order.
					openOrderDetails();
				} else {
					openNewOrder();
				}

				break;

			// Request intent to create a new order
			case R.id.ordersCreateOrderButton:
				openNewOrder();
				break;
		}
	}

	// *************************************************************************************************
	// TabPage interface implementation
	// *************************************************************************************************

	public static interface OrderListListener
	{
	}

	@Override
	public int getTabId()
	{
		// Tab identifier; MessagesFragment returns 4 and PauseFragment 8.
		return 7;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Close any open keyboard
		if (refreshLayout != null) {
			refreshLayout.clearFocus();
			refreshLayout.requestFocus();
			KeyboardUtils.hideForWindow(refreshLayout.getWindowToken());
		}
	}

	/**
	 * isValid() holds only in schedule mode, so the plain list skips super.onReset() and the
	 * toolbar update entirely.
	 */
	@Override
	public void onReset()
	{
		// Check the user state
		if (isValid()) {
			// Call super
			super.onReset();

			// Close any open keyboard
			if (refreshLayout != null) {
				refreshLayout.clearFocus();
				refreshLayout.requestFocus();
				KeyboardUtils.hideForWindow(refreshLayout.getWindowToken());
			}

			// Setup the buttons in the toolbar
			updateToolbarButtons();
		}
	}

	// *************************************************************************************************
	// Observer interface implementation
	// *************************************************************************************************

	@Override
	public void update(Observable observable, Object data)
	{
		// Show list of orders
		refreshOrders(null);
	}
}
