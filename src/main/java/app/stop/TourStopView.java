/*
 * Shows one tour stop as a row with a title, pickup and dropoff buttons, form buttons with upload
 * counters and status icons. The layout inflates asynchronously; bindStopView finds the children,
 * applies state cached by earlier setters, registers observers and sets bound. After that,
 * scheduleRefresh pushes cached state to the children on the UI thread. Pickup and dropoff run
 * through a lazily built StatusChangeHandler, and a transition it leaves pending is handled in
 * onDraw. Form and order notifications recount uploaded forms and refresh; attach and detach add
 * and remove the observers.
 */
package app.stop;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.callback.StapelResultListener;
import app.tour.TourStopCallback;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.view.FontHelper;
import com.bosch.app.cosa.view.FormOverviewFragment;
import com.bosch.app.cosa.view.FormOverviewFragment2;
import com.bosch.app.cosa.view.LoadingAdviceIconView;
import com.bosch.app.cosa.view.MapViewFragment;
import com.bosch.app.cosa.view.custom.ShowFormsButton;

import de.adac.porta.II.R;

import app.adapter.TourAdapter;
import app.dialog.ConfirmDialog;
import app.forms.FormController;
import app.forms.FormLauncher;
import app.forms.StatusChangeHandler;
import app.login.DialogUtils;
import app.login.HaltepunktUtils;
import app.login.ResourceStrings;
import app.session.AppSession;
import app.util.ViewUtils;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class TourStopView extends ConstraintLayout implements Observer, View.OnClickListener, TourStopCallback {

	/**
	 * Sub-tours served at this stop. getTourModel, openFormsFor, update and the form count all
	 * read it, so it must be set, possibly empty, before those run.
	 */
	private ArrayList<TourModel> subTourModels;
	/**
	 * Orders at this stop. The first one decides the address opened on click and the stop icon,
	 * and the whole list decides, via HaltepunktUtils, whether the stop is finished.
	 */
	private ArrayList<TourOrderModel> orderModels;

	private TextView stopTextView;
	private Button pickupButton;
	private Button dropoffButton;
	private TextView checkIcon;
	private TextView stopIcon;
	private ShowFormsButton formsLoadButton;
	private ShowFormsButton formsUnloadButton;
	private StatusChangeHandler actionController;
	private LoadingAdviceIconView loadingIcon;
	/**
	 * Requested visibility of the pickup and dropoff buttons, used when setTourHalteFinished
	 * applies the unfinished state.
	 */
	private boolean showLoadButton;
	private boolean showUnloadButton;
	/**
	 * Requested visibility of the load and unload form buttons, applied in bindStopView once those
	 * buttons exist.
	 */
	private boolean showFormLoad = true;
	private boolean showFormUnload = false;
	private int textColor = Color.WHITE;
	private int uploadedFormCount = 0;
	private String haltepunktId = "";
	private String title = "";
	private TourAdapter.TourViewHolder viewHolder;
	private StapelResultListener resultListener;
	/**
	 * Becomes true at the end of bindStopView; until then the child view fields are null and
	 * scheduleRefresh does nothing.
	 */
	private boolean bound;

	public TourStopView(Context context) {
		super(context);
		init();
	}

    /**
     * Returns an empty list for a null tour, otherwise the tour's form envelopes for this stop's
     * id; onDraw passes the result to collectStatusActions.
     */
    private List collectForms(final TourModel superiorModel) {
        if (superiorModel == null) {
            return new ArrayList<>();
        }
        return superiorModel.getFormController().getEnvelopesForHaltepunkt(getHaltepunktId());
	}

	private void init() {
		// onDraw resumes pending transitions, so this group must draw
		setWillNotDraw(false);
		inflateStopView();
	}

	private void inflateStopView() {
		final TourStopView self = this;
		// AsyncLayoutInflater inflates off the main thread and hands the unattached view to this
		// callback on the main thread; parent here is this view.
		new AsyncLayoutInflater(getContext()).inflate(R.layout.sd_cl_cargo_tours_haltepunkte_title, self, (view, resId, parent) -> {
			self.bindStopView(view, resId, parent);
		});
	}

	/**
	 * Opens the first order's address and does nothing with no orders; bindStopView registers it
	 * only for stopover stops.
	 */
	private void onStopTextClicked(View view) {
		if (orderModels != null && orderModels.size() > 0) {
			openAddressFor(orderModels.get(0));
		}
	}

	private void onStopIconClicked(View view) {
		if (orderModels != null && !orderModels.isEmpty()) {
			openAddressFor(orderModels.get(0));
		}
	}

	private void showPickupError(final InvalidObjectException exc) {
		Toast.makeText(getContext(), exc.getMessage(), Toast.LENGTH_LONG).show();
	}

	private void onPickupButtonClicked(View view) {
		// Runs only when the session dialog offers a pickup status. This view is added as an
		// observer of FormController.getInstance() before the pickup starts. An
		// InvalidObjectException from startPickup is shown as a long toast on the UI thread.
		if (AppSession.getInstance().getStatusChangeDialog().getPickupStatus() != null) {
			try {

				FormController.getInstance().addObserver(this);
				if (getStapelActionController() != null) {
					getStapelActionController().startPickup(orderModels, subTourModels, this);
				}
			} catch (InvalidObjectException exc) {
				final TourStopView self = this;
				ViewUtils.runOnUiThread(() -> {
					self.showPickupError(exc);
				});
			}
		}
	}

	private void showDropoffError(final InvalidObjectException exc) {
		Toast.makeText(this.getContext(), exc.getMessage(), Toast.LENGTH_LONG).show();
	}

	private void onDropoffButtonClicked(View view) {
		// Same flow as pickup, gated on a dropoff status and calling startDropoff.
		if (AppSession.getInstance().getStatusChangeDialog().getDropoffStatus() != null) {
			try {
				FormController.getInstance().addObserver(this);
				if (getStapelActionController() != null) {
					getStapelActionController().startDropoff(orderModels, subTourModels, this);
				}
			} catch (InvalidObjectException exc) {
				final TourStopView self = this;
				ViewUtils.runOnUiThread(() -> {
					self.showDropoffError(exc);
				});
			}
		}
	}

	private void bindStopView(View inflated, int resId, ViewGroup parent) {
		// The inflater does not attach the view, so it is added here before any lookups.
		parent.addView(inflated);
		this.stopTextView = inflated.findViewById(R.id.toursHaltepunktTextView);
		this.pickupButton = inflated.findViewById(R.id.tourPickupHaltepunktButton);
		this.dropoffButton = inflated.findViewById(R.id.tourDropoffBatchButton);
		this.checkIcon = inflated.findViewById(R.id.tourHaltePunktCheckIcon);
		this.stopIcon = inflated.findViewById(R.id.tourHaltepunktIcon);

		this.loadingIcon = inflated.findViewById(R.id.loadingAdviceIcon);

		this.formsLoadButton = inflated.findViewById(R.id.haltepunkt_forms_pickup);
		// Applies what was set before inflation (by default: load shown, unload hidden).
		setShowFormBeladenButton(this.showFormLoad);
		this.formsUnloadButton = inflated.findViewById(R.id.haltepunkt_forms_dropoff);
		setShowFormEntladeButton(this.showFormUnload);

		FontHelper.applyIconFont(getContext(), stopIcon);
		FontHelper.applyIconFont(getContext(), checkIcon);
		FontHelper.applyIconFont(getContext(), loadingIcon);

		stopIcon.setText(R.string.fa_map_marker);
		checkIcon.setText(R.string.fa_check);
		// Uses orderModels as set so far; later changes reach the children through refreshViews.
		setTourHalteFinished(isStopFinished());
		setTextColor(this.textColor);
		// A first order whose kind equals the stopover string swaps the icon and makes the title
		// clickable. Other stops keep the map marker and a title without a click handler.
		if (orderModels != null && !orderModels.isEmpty()
				&& orderModels.get(0).getAuftragsart().equals(getContext().getString(R.string.zwischenhalt))) {
			stopIcon.setText(R.string.fa_map_signs);
			this.stopTextView.setOnClickListener(view -> onStopTextClicked(view));
		}
		final String startSpaces = "   ";
		final String endSpaces = "  ";
		// The padding applies to whichever glyph was chosen above.
		stopIcon.setText(startSpaces + stopIcon.getText() + endSpaces);
		stopIcon.setOnClickListener(view -> onStopIconClicked(view));
		this.pickupButton.setOnClickListener(view -> onPickupButtonClicked(view));
		this.dropoffButton.setOnClickListener(view -> onDropoffButtonClicked(view));
		// parent is this view, which was passed to inflate above, so the cast holds and onClick
		// handles both form buttons.
		this.formsLoadButton.setOnClickListener((TourStopView) parent);
		this.formsUnloadButton.setOnClickListener((TourStopView) parent);

		AppSession.getInstance().getFormController().addObserver(this);
		// The per-stop upload listener is used only when the organization is empty and a tour can
		// be derived; onAttachedToWindow registers it under the same condition.
		if (AppSession.getInstance().isOrganizationEmpty() && getTourModel() != null) {
			getTourModel().getFormController().addUploadListener(haltepunktId, this);
		}
		// Set before scheduleRefresh, which skips the refresh while bound is false.
		this.bound = true;

		scheduleRefresh();
	}

	private void showSuccessToast() {
		Toast.makeText(this.getContext(), R.string.status_change_successful_title, Toast.LENGTH_LONG).show();
	}

	private static void onNotPossibleDismissed(DialogInterface dialogInterface, int which) {
		DialogUtils.dismiss(dialogInterface);
	}

	private static void onBlockedDismissed(DialogInterface dialogInterface, int which) {
		DialogUtils.dismiss(dialogInterface);
	}

	/**
	 * Built on first use from session singletons and then kept. It stays null while the session
	 * has no status change dialog, and callers then skip their work.
	 */
	private StatusChangeHandler getStapelActionController() {
		if (this.actionController == null) {
			if (AppSession.getInstance().getStatusChangeDialog() != null) {
				this.actionController = new StatusChangeHandler(AppSession.getInstance().getStatusChangeDialog(),
						FormController.getInstance(),
						new FormLauncher(FormController.getInstance()),
						ResourceStrings.getInstance(),
						getContext());
			}
		}
		return this.actionController;
	}

	private void refreshFormCount(TourModel superiorModel) {
		// Requires viewHolder, which update checks before calling. Shows the superior tour's
		// uploaded count on the holder's form button.
		this.viewHolder.formButton.setFormCounter(superiorModel.getUploadedFormCount());
		this.viewHolder.formButton.invalidate();
	}

	/**
	 * Pushes the cached fields to the bound children, and both form buttons show the same
	 * uploadedFormCount. It must run on the UI thread after binding, which scheduleRefresh
	 * ensures.
	 */
	private void refreshViews() {
        this.stopTextView.setText(this.title);
        this.formsLoadButton.setFormCounter(this.uploadedFormCount);
        this.formsUnloadButton.setFormCounter(this.uploadedFormCount);
        this.setTextColor(this.textColor);
        this.setTourHalteFinished(this.isStopFinished());
        this.setShowFormBeladenButton(this.showFormLoad);
        this.setShowFormEntladeButton(this.showFormUnload);
        this.loadingIcon.setLoadingAdvices(this.orderModels);
	}

	private void openAddressFor(TourOrderModel order) {
		// Does nothing without an address or a running activity. The map title is pickup, dropoff
		// or stopover depending on the order kind.
		MainActivity activity = MainActivity.getInstance();
		if (order.getAddress() != null && activity != null) {
			MapViewFragment mapViewFragment = new MapViewFragment();
			if (order.isPickup()) {
				mapViewFragment.setMapTitle(this.getContext().getString(R.string.pickup_address));
			} else if (order.isDropOff()) {
				mapViewFragment.setMapTitle(this.getContext().getString(R.string.dropoff_address));
			} else {
				mapViewFragment.setMapTitle(this.getContext().getString(R.string.stopover));
			}
			mapViewFragment.setLocation(order.getAddress());
			mapViewFragment.setDescription(order.getAddressStringExt());
			activity.prepareFragmentChange();
			activity.showFragment(mapViewFragment, false);
		}
	}

	private void showNotPossibleDialog(StatusChangeHandler.StateTransition comps) {
		// Auf gegenseitige Planung achten - sonst mehrere Eintraege in Meldung!
		Map<String, String> uniqueHalteAuftraege = new HashMap<>();
		if (comps.nextState().isPickup()) {
			List<TourOrderModel> conflictingOrders = (List<TourOrderModel>) comps.tourOrderModels();
			for (TourOrderModel confOrder : conflictingOrders) {
				if (confOrder.isPickup() && confOrder.getCorrespondingOrder() != null) {
					OrtModel addressHas = confOrder.getAddress();
					OrtModel addressPlant = confOrder.getCorrespondingOrder().getAddress();
					// The key combines both stop ids, so pickups sharing a route produce one line.
					// Orders from stop A in city X to stop B in city Y all map to "A_B" with the
					// line "X -> Y".
					String hash = addressHas.getHaltepunktId() + "_" + addressPlant.getHaltepunktId();
					if (!uniqueHalteAuftraege.containsKey(hash)) {
						uniqueHalteAuftraege.put(hash, addressHas.getStadt() + " -> " + addressPlant.getStadt());
					}
				}
			}
		} else if (comps.nextState().isDropoff()) {
			List<TourOrderModel> conflictingOrders = (List<TourOrderModel>) comps.tourOrderModels();
			for (TourOrderModel confOrder : conflictingOrders) {
				if (confOrder.isDropOff() && confOrder.getCorrespondingOrder() != null) {
					// For dropoffs the corresponding order is the origin, so lines still read
					// origin -> destination.
					OrtModel addressHas = confOrder.getCorrespondingOrder().getAddress();
					OrtModel addressPlant = confOrder.getAddress();
					String hash = addressHas.getHaltepunktId() + "_" + addressPlant.getHaltepunktId();
					if (!uniqueHalteAuftraege.containsKey(hash)) {
						uniqueHalteAuftraege.put(hash, addressHas.getStadt() + " -> " + addressPlant.getStadt());
					}
				}
			}
		}
		StringBuilder message = new StringBuilder();
		// HashMap values come in no fixed order. Each line is preceded by a newline, and one more
		// is appended before formatting into the resource text.
		for (String other : uniqueHalteAuftraege.values()) {
			message.append("\n");
			message.append(other);
		}

		message.append("\n");
		final String format = this.getContext()
				.getString(R.string.status_change_not_possible_haltepunkt, new Object[]{message.toString()});
		message = new StringBuilder(format);

		final String title = this.getContext().getString(R.string.status_change_failed_title);

		final ConfirmDialog confirm = new ConfirmDialog(this.getContext(), title);
		confirm.setMessageBuilder(message);
		confirm
				.setOkButton((dialog, which) -> onNotPossibleDismissed(dialog, which));
		confirm.show();
	}

	private void showBlockedDialog(StatusChangeHandler.StateTransition comps) {

		// With an empty organization the detailed conflict list is shown instead. Otherwise the
		// message names both states and the plain tour number of the first tour model, which must
		// exist.
		if ("".equals(AppSession.organization)) {
			this.showNotPossibleDialog(comps);
		} else {
			final String systemLine1 = this.getContext()
					.getString(R.string.status_change_not_possible,
							new Object[]{comps.currentState().getBezeichnungTranslated(), comps.nextState().getBezeichnungTranslated(),
									((TourModel) comps.tourModels().get(0)).getPlainTournummer()});

			final StringBuilder message = new StringBuilder(systemLine1);
			message.append("\n");
			message.append(this.getContext().getString(R.string.not_all_actions_completed));

			final String title = this.getContext().getString(R.string.status_change_failed_title);
			final ConfirmDialog confirm = new ConfirmDialog(this.getContext(), title);
			confirm.setMessageBuilder(message);
			confirm
					.setOkButton((dialog, which) -> onBlockedDismissed(dialog, which));
			confirm.show();
		}
	}

	/**
	 * Posts refreshViews to the UI thread only after binding; state set before that is applied by
	 * bindStopView's own call.
	 */
	private void scheduleRefresh() {
		if (this.bound) {
			final TourStopView self = this;
			ViewUtils.runOnUiThread(() -> {
				self.refreshViews();
			});
		}
	}

	/**
	 * Stores the count but does not display it. When the organization is empty and a tour exists,
	 * it is the number of uploaded forms for this stop. Otherwise it is the sum over the given
	 * sub-tours, so sub-tours with 2 and 3 uploaded forms give 5.
	 */
	public void updateUploadedFormCount(ArrayList<TourModel> subTourModels) {
        int count = 0;
        if (AppSession.getInstance().isOrganizationEmpty() && getTourModel() != null) {
            count = getTourModel().getFormController().getUploadedFormsForHaltepunkt(this.haltepunktId).size();
        } else {
            for (TourModel model : subTourModels) {
                count += AppSession.getInstance().getFormController().getUploadedFormCount(model);
            }
        }
        setUploadedFormCount(count);
	}

	public boolean isStopFinished() {
		return HaltepunktUtils.isFinished(orderModels);
	}

	public String getHaltepunktId() {
		return this.haltepunktId;
	}

	public LoadingAdviceIconView getLoadingAdivceIcon() {
		return this.loadingIcon;
	}

	public ArrayList<TourOrderModel> getOrderModels() {
		return this.orderModels;
	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * Prefers the first sub-tour's superior tour. With no sub-tours it falls back to the first
	 * order's tour, and with neither it returns null. Both lists must be non-null.
	 */
	public TourModel getTourModel() {
		if (subTourModels.size() == 0 && orderModels.size() > 0) {
			return this.orderModels.get(0).getTourModel();
		} else if (subTourModels.size() > 0) {
			TourModel firstOf = this.subTourModels.get(0);
			return firstOf.getSuperiorTour();
		} else {
			return null;
		}
	}

	public StapelResultListener getTourStapelResultListener() {
		return this.resultListener;
	}

	public int getUploadedFormCount() {
		return this.uploadedFormCount;
	}

	public void onFormsClicked() {
        if (getTourModel() != null) {
            openFormsFor(getTourModel());
        }
	}

	@Override
	public void onUploadedFormsChanged() {
		this.updateUploadedFormCount(this.subTourModels);
		this.scheduleRefresh();
	}

	public void openFormsFor(TourModel firstOf) {

		final MainActivity activity = MainActivity.getInstance();
		String fType = "haltepunkt";
		boolean grenzuebergang = false;
		// A sub-tour marked as a border crossing, while the session parameters enable the warning,
		// replaces the form overview with a warning message.
		for (TourModel tour : this.subTourModels) {
			if (tour.isGrenzUebergang() && AppSession.getInstance().getParameters().isShowGrenzuebergangWarnung()) {
				grenzuebergang = true;
				break;
			}
		}
		if (grenzuebergang) {
			final String message = getContext().getString(R.string.grenzuebergang_msg);
			final String messageTitle = getContext().getString(R.string.grenzuebergang);
			MainActivity.showMessage(messageTitle, message, false, true);
		} else {
			// An empty organization selects the per-stop overview built from the tour and stop id.
			// Otherwise the older overview is used, filtered by the "haltepunkt" form type.
			final boolean isNewType = AppSession.getInstance().isOrganizationEmpty();
			final FormOverviewFragment overviewFragment;
			if (isNewType) {
				overviewFragment = new FormOverviewFragment2(firstOf, haltepunktId);
				overviewFragment.setReferenceObject(subTourModels);

			} else {
				overviewFragment = new FormOverviewFragment();
				overviewFragment.setReferenceObject(subTourModels);
				overviewFragment.setFormType(fType);
			}

			if (activity != null) {
				// The observer is registered only when the fragment is actually shown.
				AppSession.getInstance().getFormController().addObserver(this);
				String title = activity.getString(R.string.haltepunktformulare);
				overviewFragment.setTitle(title);
				activity.prepareFragmentChange();
				activity.showFragment(overviewFragment, false);
			}
		}

	}

	/**
	 * Forwards the result to the listener, if one is set, then refreshes either way.
	 */
	public void onStapelResult(TourModel firstOf, int errorCode) {
		if (this.resultListener != null) {
			this.resultListener.onTourStatusResult(this, firstOf, errorCode);
		}
		this.scheduleRefresh();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Orders set while detached are subscribed here; setOrderModels covers orders set while
		// attached.
		if (this.orderModels != null) {
			for (TourOrderModel tom : this.orderModels) {
				tom.addObserver(this);
			}
		}

		if (AppSession.getInstance().isOrganizationEmpty() && getTourModel() != null) {
			getTourModel().getFormController().addUploadListener(haltepunktId, this);
		}

		final FormController manager = AppSession.getInstance().getFormController();
		if (manager != null) {
			manager.addObserver(this);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.haltepunkt_forms_dropoff || view.getId() == R.id.haltepunkt_forms_pickup) {
			onFormsClicked();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Undoes the registrations made on attach. The upload listener is removed whenever a tour
		// can be derived, whatever the organization.
		if (this.orderModels != null) {
			for (TourOrderModel tom : this.orderModels) {
				tom.deleteObserver(this);
			}
		}
		if (getTourModel() != null) {
			getTourModel().getFormController().removeUploadListener(haltepunktId, this);
		}

		final FormController manager = AppSession.getInstance().getFormController();
		if (manager != null) {
			manager.removeObserver(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.getStapelActionController() != null && this.getStapelActionController().getPendingTransition() != null) {

			// The transition is cleared before it is handled so a later redraw does not process it
			// again.
			StatusChangeHandler.StateTransition comps = this.getStapelActionController().getPendingTransition();
			this.getStapelActionController().setPendingTransition(null);

			// Any status actions still open for these orders, tours and this stop's forms block
			// the change.
			final List blocking = this.getStapelActionController()
					.collectStatusActions(comps.tourOrderModels(), comps.tourModels(), comps.currentState(), comps.nextState(), collectForms(getTourModel()));
			if (blocking.size() > 0) {
				// Transition ist blockiert
				this.showBlockedDialog(comps);
			} else {
				// Realisierung der Status-Transition
				this.getStapelActionController()
						.changeStatus(comps.tourOrderModels(), comps.tourModels(), this, comps.currentState(), comps.nextState(),
								this.getContext().getString(R.string.status_change_failed_title), comps.unprocessedItems());

				// The success toast is posted once changeStatus returns.
				final TourStopView self = this;
				ViewUtils.runOnUiThread(() -> {
					self.showSuccessToast();
				});

			}
		}
	}

	public void setHaltepunktId(String hp) {
		this.haltepunktId = hp;
	}

	public void setOrderModels(ArrayList<TourOrderModel> orderModels) {
		this.orderModels = orderModels;

		// Subscribes at once when attached; otherwise onAttachedToWindow does it.
		if (this.isAttachedToWindow()) {
			for (TourOrderModel tom : orderModels) {
				tom.addObserver(this);
			}
		}
	}

	/**
	 * Stores the request even before binding and updates the button only if it exists.
	 */
	public void setShowBeladen(boolean showLoadButton) {
		this.showLoadButton = showLoadButton;
		if (this.pickupButton != null) {
			this.pickupButton.setVisibility(showLoadButton ? View.VISIBLE : View.GONE);
		}
	}

	public void setShowEntladen(boolean showUnloadButton) {
		this.showUnloadButton = showUnloadButton;
		if (this.dropoffButton != null) {
			this.dropoffButton.setVisibility(showUnloadButton ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Also called by bindStopView and refreshViews to reapply the cached flag.
	 */
	public void setShowFormBeladenButton(boolean showFormLadenButton) {
		this.showFormLoad = showFormLadenButton;
		if (this.formsLoadButton != null) {
			this.formsLoadButton.setVisibility(showFormLadenButton ? View.VISIBLE : View.GONE);
		}
	}

	public void setShowFormEntladeButton(boolean showFormEntladeButton) {
		this.showFormUnload = showFormEntladeButton;
		if (this.formsUnloadButton != null) {
			this.formsUnloadButton.setVisibility(showFormEntladeButton ? View.VISIBLE : View.GONE);
		}
	}

	public void setSubTourModels(ArrayList<TourModel> subTourModels) {
		this.subTourModels = subTourModels;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		if (this.stopTextView != null) {
			this.stopTextView.setTextColor(textColor);
		}
	}

	/**
	 * Takes effect on the next refreshViews.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public void setTourStapelResultListener(StapelResultListener listener) {
		this.resultListener = listener;
	}

	/**
	 * Does not redraw; refreshViews shows the new value.
	 */
	public void setUploadedFormCount(int count) {
		this.uploadedFormCount = count;
	}

	public void setViewHolder(TourAdapter.TourViewHolder viewHolder) {
		this.viewHolder = viewHolder;
	}

	/**
	 * Requires checkIcon, so it is only called once bound. Hiding goes through
	 * setShowBeladen(false) and setShowEntladen(false), which also store false in the cached
	 * flags. A later unfinished state therefore keeps the buttons hidden until those setters are
	 * called again with true.
	 */
	private void setTourHalteFinished(boolean finished) {
		if (finished) {
			this.setShowBeladen(false);
			this.setShowEntladen(false);
			this.checkIcon.setVisibility(View.VISIBLE);
		} else {
			this.setShowBeladen(showLoadButton);
			this.setShowEntladen(showUnloadButton);
			this.checkIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		// View zeichnen nur, wenn sich die uploadedFormCount veraendert hat
		int oldUploadedFormCount = this.uploadedFormCount;
		// Re-syncs each sub-tour's uploaded forms from the store when the sizes differ, before
		// recounting.
		for (TourModel stour : this.subTourModels) {
			final Map forms = AppSession.getInstance().getFormController().getTourFormStore().getUploadedForms(stour);
			if (forms.size() != stour.getUploadedFormCount()) {
				stour.setUploadedForms(forms);
			}
		}
		this.updateUploadedFormCount(this.subTourModels);
		// A count going from 3 to 4, for example, refreshes the holder's form button; the row
		// itself is refreshed on every notification.
		if (oldUploadedFormCount != this.uploadedFormCount && this.viewHolder != null) {
			TourModel superiorModel = this.getTourModel();
            if (superiorModel != null) {
                final TourStopView self = this;
                ViewUtils.runOnUiThread(() -> {
                    self.refreshFormCount(superiorModel);
                });
            }
		}

		this.scheduleRefresh();
	}
}
