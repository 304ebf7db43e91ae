package app.adapter;

import app.stop.PkwRowView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bosch.app.cosa.model.PKWModel;
import com.bosch.app.cosa.model.TourOrderModel;

import app.stop.TourOrderInfoView;

/**
 * This Adapter holds the views for the tour order details for use with a RecyclerView.
 */
public class PkwAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * a mContext
     */
    private final Context context;

    /**
     * this tour order holds all PKW objects
     */
    private final TourOrderModel order;

    /**
     * the constructor
     *
     * @param context the mContext
     * @param order   the data model
     */
    public PkwAdapter(Context context, TourOrderModel order) {
        this.context = context;
        this.order = order;
        // Ids are not stable, so rows are not matched across data changes by id.
        this.setHasStableIds(false);
    }

    /**
     * The ViewHolder contains the gui for the TourOrderDetails
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        /**
         * the tour order infos
         */
        public final TourOrderInfoView header;

        /**
         * constructor
         *
         * @param itemView the view to display in the recyclerview
         */
        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.header = (TourOrderInfoView) itemView;
        }
    }

    /**
     * The ViewHolder contains the gui for a single PKW row
     */
    public class PkwViewHolder extends RecyclerView.ViewHolder {

        /**
         * the pkw order infos
         */
        public final PkwRowView pkwView;

        /**
         * constructor
         *
         * @param itemView the view to display in the recyclerview
         */
        public PkwViewHolder(View itemView) {
            super(itemView);
            this.pkwView = (PkwRowView) itemView;
        }
    }

    /**
     * gets the number of pkw items in the list. (+1 for header)
     *
     * @return the number of list entries
     */
    @Override
    public int getItemCount() {
        // One header row plus one row per PKW, so 3 PKWs give 4 rows. getPKWNum must not exceed
        // the size of getPkwModels, or binding goes out of range.
        return order.getPKWNum() + 1;
    }

    /**
     * returns the type of view
     *
     * @param position position of the item
     *
     * @return the viewType
     */
    @Override
    public int getItemViewType(final int position) {
        // The view type is the position itself. Position 0 is the header, and every other position
        // gets its own type, which onCreateViewHolder turns into a PKW row.
        return position;
    }

    /**
     * binds data to the GUI objects
     *
     * @param holder   the viewholder that will be used
     * @param position the current position in the recyclerview
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Row 0 is always the header. Row n shows PKW n-1 and is passed n, so row 1 shows the
        // first PKW and gets 1.
        if (position == 0) {
            HeaderViewHolder hHolder = (HeaderViewHolder) holder;
            //bind data to the info view
            hHolder.header.setTourOrderModel(order);
        } else {
            PkwViewHolder pHolder = (PkwViewHolder) holder;
            PKWModel pkwModel = (PKWModel) order.getPkwModels().get(position - 1);
            pHolder.pkwView.bind(pkwModel, position);
        }

    }

    /**
     * the OnCreateViewHolder function creates the ViewHolder objects.
     *
     * @param parent   the parent viewgroup
     * @param viewType the type of the objects to create
     *
     * @return a new create viewHolder object
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            TourOrderInfoView infoView = new TourOrderInfoView(context);
            // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height.
            infoView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new HeaderViewHolder(infoView);
        } else {
            PkwRowView pkwView = new PkwRowView(context);
            pkwView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new PkwViewHolder(pkwView);
        }
    }
}
