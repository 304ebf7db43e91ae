/*
 * Renders a tour order as a vertical stack of title/value rows, discarding and rebuilding every
 * child view on each refresh. Rows come from the order, its address, its tags and its cost
 * approvals; a value that is null, blank or just "-" produces no row at all. Rows that take a
 * background alternate between two drawables by the parity of rowCount, which restarts at zero on
 * each rebuild. The view observes its TourOrderModel, registering when a model is set or the view
 * is attached and unregistering on replacement or detach, and each notification or setter call
 * triggers a rebuild.
 */
package app.stop;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.util.DateUtils;
import app.util.ViewUtils;

import com.bosch.app.cosa.model.CostApproval;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.bosch.app.cosa.view.orderdetails.TagView;

import de.adac.porta.II.R;

import java.text.ParseException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TourOrderInfoView extends LinearLayout implements Observer {
    private boolean initialized = false;
    private boolean corresponding = false;
    private boolean withoutTopBorder = false;
    private TourOrderModel tourOrderModel;
    /**
     * Counts only rows that received a background, so the striping follows visible filled rows
     * rather than child positions.
     */
    private int rowCount = 0;

    public TourOrderInfoView(Context context) {
        super(context);
        markInitialized();
    }

    /**
     * Plain rows get a background, are not selectable and show no link highlight.
     */
    private void addTextRow(String title, String info) {
        addRowView(title, info, true, false, false);
    }

    private void addRowView(String title, String info, boolean fillBackground, boolean selectable, boolean highlightLink) {
        // Blank check trims first, so a value like " - " is skipped just like null or "".
        if (!(info == null || info.trim().equals("") || info.trim().equals("-"))) {
            InfoLineView view = new InfoLineView(getContext());
            view.setTextSelectable(selectable);
            view.setInfo(title, info, highlightLink);
            if (fillBackground) {
                // Even count picks background_1 and odd picks background_2: the first filled row
                // gets 1, the second 2, the third 1 again.
                view.setBackgroundResource(rowCount % 2 == 0 ? R.drawable.sd_cc_tour_order_info_background_1 : R.drawable.sd_cc_tour_order_info_background_2);
                rowCount++;
            }
            addView(view);
        }
    }

    /**
     * The tag block always takes a background and advances rowCount, so when tags exist it is the
     * first stripe and the order number row starts on background_2.
     */
    private void addTagView(List models) {
        TagView view = new TagView(getContext());
        view.setTitle(null);
        view.setTags(models);
        view.setBackgroundResource(rowCount % 2 == 0 ? R.drawable.sd_cc_tour_order_info_background_1 : R.drawable.sd_cc_tour_order_info_background_2);
        rowCount++;
        addView(view);
    }

    private void markInitialized() {
        initialized = true;
    }

    private void refresh() {
        if (tourOrderModel != null && initialized) {
            ViewUtils.runOnUiThread(new Runnable() {
                public void run() {
                    ViewGroup.LayoutParams params = getLayoutParams();
                    if (params == null) {
                        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    }
                    params.width = LayoutParams.MATCH_PARENT;
                    params.height = LayoutParams.WRAP_CONTENT;
                    setLayoutParams(params);
                    setOrientation(LinearLayout.VERTICAL);
                    // Clearing children and resetting rowCount together keeps rows from piling up
                    // across refreshes and makes each rebuild's striping start on background_1.
                    removeAllViews();
                    rowCount = 0;
                    OrtModel addressModelForOrderModel = tourOrderModel.getAddress();
                    if (!(tourOrderModel.getTagModels() == null || tourOrderModel.getTagModels().size() <= 0)) {
                        addTagView(tourOrderModel.getTagModels());
                    }
                    addTextRow(getContext().getString(R.string.order_number), tourOrderModel.getAuftragsnummer());
                    addTextRow(getContext().getString(R.string.customer_order_number), tourOrderModel.getKundenAuftragsnummer());
                    addTextRow(getContext().getString(R.string.customer), tourOrderModel.getAuftraggeber());
                    addTextRow(getContext().getString(R.string.mail), addressModelForOrderModel.getEmail());
                    addTextRow(getContext().getString(R.string.contact_person), addressModelForOrderModel.getAnsprechpartner());
                    addTextRow(getContext().getString(R.string.opening_hours), addressModelForOrderModel.getOeffnungszeitenExt());
                    addTextRow(getContext().getString(R.string.holidays), addressModelForOrderModel.getHolidays());
                    addTextRow(getContext().getString(R.string.modalities), addressModelForOrderModel.getAnliefermodilaeten());
                    addTextRow(getContext().getString(R.string.information), tourOrderModel.getFreitext());
                    addTextRow(getContext().getString(R.string.expected_arrival), tourOrderModel.getExpectedArrival());
                    addTextRow(getContext().getString(R.string.expected_depature), tourOrderModel.getExpectedDeparture());
                    addTextRow(getContext().getString(R.string.anfahrt), tourOrderModel.getTimeWindow());
                    // If the date cannot be converted to dotted form the row gets "", which
                    // addRowView drops, so an unparseable date simply omits the row.
                    try {
                        addTextRow(getContext().getString(R.string.fahren_am), DateUtils.isoToDotDate(tourOrderModel.getDatum()));
                    } catch (ParseException e) {
                        addTextRow(getContext().getString(R.string.fahren_am), "");
                    }
                    // With no final order the empty value likewise suppresses the final target
                    // row.
                    if (tourOrderModel.getFinalOrder() != null) {
                        addTextRow(getContext().getString(R.string.final_target), tourOrderModel.getFinalOrder().getAddressString());
                    } else {
                        addTextRow(getContext().getString(R.string.final_target), "");
                    }
                    // The comment row is the only one built here with selectable text.
                    addRowView(getContext().getString(R.string.comment), tourOrderModel.getBemerkung(), true, true, false);
                    // Approvals are joined one per line as name, " - ", value; e.g. entries A/10
                    // and B/20 give "A - 10" and "B - 20" on two lines, and an absent or empty
                    // list adds no row.
                    if (!(tourOrderModel.getCostApprovals() == null || tourOrderModel.getCostApprovals().isEmpty())) {
                        StringBuilder sb = new StringBuilder();
                        for (CostApproval costApproval : tourOrderModel.getCostApprovals()) {
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }
                            sb.append(costApproval.getName());
                            sb.append(" - ");
                            sb.append(costApproval.getValue());
                        }
                        addTextRow(getContext().getString(R.string.cost_approval), sb.toString());
                    }
                    addTextRow(getContext().getString(R.string.load), tourOrderModel.getPKWString());
                    if (tourOrderModel.isEWaybill()) {
                        // For e-waybill orders the icon string serves as the row title and link
                        // highlighting is switched on for the notice text.
                        addRowView(getContext().getString(R.string.fa_icon_envelope), getContext().getString(R.string.ewaybill_notice), true, false, true);
                    }
                }
            });
        }
    }

    /**
     * Registration here pairs with removal in onDetachedFromWindow; Observable skips duplicates,
     * so attaching after setTourOrderModel keeps a single registration.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (tourOrderModel != null) {
            tourOrderModel.addObserver(this);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (tourOrderModel != null) {
            tourOrderModel.deleteObserver(this);
        }
    }

    /**
     * Stores the flag and rebuilds; the stored value is not read anywhere in the rebuild.
     */
    public void setCorresponding(boolean corresponding) {
        this.corresponding = corresponding;
        refresh();
    }

    /**
     * Unregisters from the previous model before switching so only the current order can trigger
     * rebuilds; a null model leaves existing rows in place because refresh skips when no model is
     * set.
     */
    public void setTourOrderModel(TourOrderModel tourOrderModel) {
        if (this.tourOrderModel != null) {
            this.tourOrderModel.deleteObserver(this);
        }
        this.tourOrderModel = tourOrderModel;
        if (tourOrderModel != null) {
            tourOrderModel.addObserver(this);
        }
        refresh();
    }

    /**
     * Like setCorresponding, stores the flag and triggers a full rebuild.
     */
    public void setWithoutTopBorder(boolean withoutTopBorder) {
        this.withoutTopBorder = withoutTopBorder;
        refresh();
    }

    /**
     * Any model notification, whatever its argument, discards and recreates all rows.
     */
    public void update(Observable observable, Object arg) {
        refresh();
    }
}
