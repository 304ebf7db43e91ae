/*
 * Shows one tour order as a card with a map preview, status color, order number, address, contact,
 * phone, car count and an e-waybill marker. The layout is inflated asynchronously, so child view
 * fields stay null until the inflate callback fills them and sets the inflated flag. updateViews
 * only renders once both a model and the inflated views exist, so whichever of the two arrives
 * last triggers the first render. The view observes both the order and its tour: tour changes only
 * reload the map, while order changes redraw everything. The corresponding flag switches to a
 * reduced design that hides contact and phone and shows a scheduled date instead.
 */
package app.stop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.view.FontHelper;

import de.adac.porta.II.R;

import app.data.StaticMapUrls;
import app.session.AppSession;
import app.util.DateUtils;
import app.util.ViewUtils;

import java.text.ParseException;
import java.util.Observable;
import java.util.Observer;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

public class TourOrderView extends ConstraintLayout implements Observer {
	private TextView statusColorLabel;              // Shows the status color of the order
	private ConstraintLayout parentLayout;          // For changing layout size
	private ImageView backgroundImageView;          // The map preview image
	private TextView orderStatusLabel;              // The label with the translated order type
	private TextView teilauftragLabel;              // The label with number of order/partial order
	private TextView ortsInfoLabel;                 // The label with address string
	private TextView ewaybillLabel;                 // The visual icon indicating an e-waybill
	private TextView ansprechPartnerIconLabel;      // The visual icon text for displaying a person/contact symbol
	private TextView ansprechPartnerLabel;          // The label with contact name
	private TextView phoneIconLabel;                // The visual icon text for displaying a phone symbol
	private TextView phoneLabel;                    // The label with phone number
	private TextView fahrzeugeIconLabel;            // The visual icon text for displaying a car symbol
	private TextView fahrzeugeLabel;                // The label with number of cars of the order
	private TextView dropoffAt;                     // Shows the scheduled date of a corresponding order
	private boolean inflated = false;               // Indicator for inflation of the view
	private boolean corresponding = false;          // Indicator to use for design of corresponding loads
	private boolean withoutTopBorder = false;       // Indicator to use for design without top border
	private TourOrderModel tourOrderModel;          // The corresponding model. Contains address, status, orderIds, ...
	private boolean fullHeight = false;             // If true, the height is set to match_parent, otherwise to wrap_content

	public TourOrderView(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		inflateLayout();
	}

	/**
	 * The inflated layout is added to this view inside the callback, so any setter called before
	 * the callback finishes only stores its value.
	 */
	private void inflateLayout() {
		AsyncLayoutInflater inflater = new AsyncLayoutInflater(getContext());
		inflater.inflate(R.layout.sd_cl_cargo_tour_order_overview, this, new AsyncLayoutInflater.OnInflateFinishedListener() {
			@Override
			public void onInflateFinished(View view, int resid, ViewGroup parent) {
				// The parent passed back is this view, because this was given as the root to
				// inflate.
				parent.addView(view);
				parentLayout = view.findViewById(R.id.t_parentLayout);
				// Re-applies the stored height now that parentLayout exists; a call made before
				// inflation could only size the outer view.
				setFullHeight(fullHeight);

				backgroundImageView = view.findViewById(R.id.t_backgroundImageView);
				statusColorLabel = view.findViewById(R.id.t_statusColorLabel);
				orderStatusLabel = view.findViewById(R.id.t_orderStatusLabel);
				teilauftragLabel = view.findViewById(R.id.t_teilauftragLabel);
				ewaybillLabel = view.findViewById(R.id.t_ewaybill);
				ortsInfoLabel = view.findViewById(R.id.t_ortsInfoLabel);
				ansprechPartnerIconLabel = view.findViewById(R.id.t_ansprechPartnerIconLabel);
				ansprechPartnerLabel = view.findViewById(R.id.t_ansprechPartnerLabel);
				phoneIconLabel = view.findViewById(R.id.t_phoneIconLabel);
				phoneLabel = view.findViewById(R.id.t_phoneLabel);
				fahrzeugeLabel = view.findViewById(R.id.t_fahrzeugeLabel);
				fahrzeugeIconLabel = view.findViewById(R.id.t_fahrzeugeIconLabel);
				dropoffAt = view.findViewById(R.id.t_dropoff_at);

				ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", phoneIconLabel);
				ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", fahrzeugeIconLabel);
				ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", ansprechPartnerIconLabel);
				FontHelper.applyIconFont(getContext(), ewaybillLabel);

				// These icon texts are defaults; updateViews overwrites them on every render.
				ewaybillLabel.setText(R.string.fa_icon_envelope);
				phoneIconLabel.setText(R.string.fa_phone);
				ansprechPartnerIconLabel.setText(R.string.fa_icon_user);
				fahrzeugeIconLabel.setText("");

				// Setting the flag before calling updateViews lets a model assigned during
				// inflation be rendered now.
				inflated = true;
				updateViews();
			}
		});
	}

	private void updateViews() {
		// Returns without doing anything until both conditions hold, so an early call from a
		// setter is not lost: the inflate callback renders again afterwards.
		if(tourOrderModel != null && inflated) {
			ViewUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final ParameterModel parameters = AppSession.getInstance().getParameters();

					orderStatusLabel.setText(tourOrderModel.getAuftragsartTranslated());
					teilauftragLabel.setText(tourOrderModel.getAuftragsnummer());
					ortsInfoLabel.setText(tourOrderModel.getAddressString());
					// Each run first resets the contact and phone rows to their default content
					// and visibility, so turning a parameter off, or leaving the corresponding
					// design, restores them on the next update.
					ansprechPartnerLabel.setText(tourOrderModel.getAddress().getAnsprechpartner());
					phoneLabel.setText(tourOrderModel.getAddress().getTelefonString());
					ansprechPartnerIconLabel.setText(R.string.fa_icon_user);
					phoneIconLabel.setText(R.string.fa_phone);
					ansprechPartnerLabel.setVisibility(View.VISIBLE);
					ansprechPartnerIconLabel.setVisibility(View.VISIBLE);
					phoneIconLabel.setVisibility(View.VISIBLE);
					phoneLabel.setVisibility(View.VISIBLE);

					// With null parameters, neither replacement applies and the map preview is
					// still loaded below.
					if (parameters != null) {
						// The VIN setting reuses the contact row: its icon becomes a tag and its
						// text becomes the combined vehicle identifiers.
						if (parameters.isShowVinInTourOverview()) {
							ansprechPartnerIconLabel.setText(R.string.fa_tags);
							ansprechPartnerLabel.setText(tourOrderModel.getFINsProdsCombined());
						}

						// The parking-space setting reuses the phone row in the same way, with a
						// map icon and the parking spaces.
						if (parameters.isShowStellplatzInTourOverview()) {
							phoneIconLabel.setText(R.string.fa_map);
							phoneLabel.setText(tourOrderModel.getStellplaetze());
						}
					}

					if(tourOrderModel.isEWaybill()) {
						ewaybillLabel.setVisibility(VISIBLE);
					} else {
						ewaybillLabel.setVisibility(GONE);
					}

					statusColorLabel.setBackgroundColor(tourOrderModel.getStatusColor());
					String pkwText = "";
					// The car icon appears only for a positive count: 0 leaves the icon empty, and
					// 3 shows the icon next to the text from getPKWString.
					if(tourOrderModel.getPKWNum() > 0) {
						pkwText += getContext().getString(R.string.fa_icon_car);
					}
					fahrzeugeIconLabel.setText(pkwText);
					fahrzeugeLabel.setText(tourOrderModel.getPKWString());
					// The preview is skipped only when parameters exist and disable map previews;
					// null parameters still load the map.
					if (parameters == null || !parameters.isDisableMapPreviews()) {
						StaticMapUrls.loadMapDefaultSize(getContext(), tourOrderModel.getAddress(), backgroundImageView, false, false, false);
					}

					if(withoutTopBorder) {
						setBackgroundResource(R.drawable.sd_cc_tour_content_background_wo_top_border);
					}

					// This runs after the border check, so for a corresponding order its
					// background replaces the one without a top border.
					if(corresponding) {
						setBackgroundResource(R.drawable.sd_cc_tour_content_background_wo_left_border);
						// The contains check keeps the corresponding suffix from being added a
						// second time when the label text already includes it.
						if(orderStatusLabel.getText()==null || !orderStatusLabel.getText().toString().contains(getContext().getString(R.string.corresponding))) {
							orderStatusLabel.setText(orderStatusLabel.getText() + " (" + getContext().getString(R.string.corresponding) + ")");
						}
						statusColorLabel.setText(" ");
						ansprechPartnerIconLabel.setText(" ");
						ansprechPartnerLabel.setText(" ");
						ansprechPartnerLabel.setVisibility(View.GONE);
						ansprechPartnerIconLabel.setVisibility(View.GONE);
						phoneIconLabel.setVisibility(View.GONE);
						phoneLabel.setVisibility(View.GONE);
						phoneIconLabel.setText(" ");
						phoneLabel.setText(" ");
						fahrzeugeLabel.setText(" ");
						dropoffAt.setText(" ");
						// If the order date cannot be parsed, the label falls back to a blank text
						// and keeps its earlier visibility and color.
						try {
							dropoffAt.setText(getContext().getString(R.string.scheduled_for)+": "+ DateUtils.isoDateToDotDate(tourOrderModel.getDatum()));
							// The date turns orange when the order is not valid for the date, and
							// white otherwise.
							if(tourOrderModel.isValidForDate()) {
								dropoffAt.setTextColor(getContext().getColor(R.color.colorWhite));
							} else {
								dropoffAt.setTextColor(getContext().getColor(R.color.iosOrange));
							}

							dropoffAt.setVisibility(View.VISIBLE);
						} catch (ParseException e) {
							dropoffAt.setText(" ");
						}
						fahrzeugeIconLabel.setText(" ");
						// A transparent status bar hides the color set earlier in this run for
						// corresponding orders.
						statusColorLabel.setBackgroundColor(getContext().getColor(R.color.colorTransparent));
					}
				}
			});
		}
	}

	/**
	 * Re-registers after a detach; java.util.Observable does not add an observer twice, so the
	 * registration made by setTourOrderModel is not duplicated.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(tourOrderModel != null) {
			tourOrderModel.getTourModel().addObserver(this);
			tourOrderModel.addObserver(this);
		}
	}

	/**
	 * Unregisters from both observables and clears the order's update listener, so a detached view
	 * gets no further updates.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (tourOrderModel != null) {
			tourOrderModel.getTourModel().deleteObserver(this);
			tourOrderModel.deleteObserver(this);
			tourOrderModel.setTourOrderUpdateViewListener(null);
		}
	}

	/**
	 * Works on the view's current layout params, so it expects them to be set already. The value
	 * is also stored so the inflate callback can apply it to the inner layout.
	 */
	public void setFullHeight(boolean fullHeight) {
		this.fullHeight = fullHeight;
		ViewGroup.LayoutParams params = getLayoutParams();
		if(fullHeight) {
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		setLayoutParams(params);

		// The inner layout only exists after inflation; until then only the outer view is resized.
		if(parentLayout != null) {
			ViewGroup.MarginLayoutParams parentParams = (ConstraintLayout.LayoutParams) parentLayout.getLayoutParams();
			parentParams.height = params.height;
			parentLayout.setLayoutParams(parentParams);
		}
	}

	/**
	 * Like the other design setters, this re-renders at once when already inflated, or takes
	 * effect at the first render otherwise.
	 */
	public void setCorresponding(boolean corresponding) {
		this.corresponding = corresponding;
		updateViews();
	}

	/**
	 * Registers with the order and its tour, so getTourModel must not return null. A null model
	 * clears the field and unregisters from the previous order, and the views keep their content.
	 */
	public void setTourOrderModel(TourOrderModel tourOrderModel) {
		if(this.tourOrderModel != null) {
			this.tourOrderModel.getTourModel().deleteObserver(this);
			this.tourOrderModel.deleteObserver(this);
		}
		this.tourOrderModel = tourOrderModel;
		if(tourOrderModel != null) {
			tourOrderModel.getTourModel().addObserver(this);
			tourOrderModel.addObserver(this);
		}
		// Renders with the new model, or does nothing when it is null or the layout is not yet
		// inflated.
		updateViews();
	}

	public void setWithoutTopBorder(boolean without) {
		withoutTopBorder = without;
		updateViews();
	}

	@Override
	public void update(Observable o, Object arg) {
		// A tour change only reloads the map, under the same inflation and map-preview checks as
		// updateViews.
		if(o instanceof TourModel) {    // Triggered when the tour changes. Only the map is updated
			if(tourOrderModel != null && inflated) {
				ParameterModel parameters = AppSession.getInstance().getParameters();
				if (parameters == null || !parameters.isDisableMapPreviews()) {
					StaticMapUrls.loadMapDefaultSize(getContext(), tourOrderModel.getAddress(), backgroundImageView, false, false, false);
				}
			}
		} else {                        // Triggered when tourOrderModel changes
			// Any other observable this view is registered with is the order itself, so the whole
			// card is redrawn.
			updateViews();
		}
	}
}
