/*
 * Lists DealerGarageModel objects in the platform two-line row layout and passes a row tap to the
 * DealerGarageSelectionListener with that row's garage. The list is held by reference, so the
 * caller must notify the adapter after changing it.
 */
package app.dealer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.axa.DealerGarageModel;

import java.util.List;

/**
 * One row per dealer garage: its name (or id when it has none) and its address. A tap on a row
 * reports the garage to the listener.
 */
public class DealerGarageAdapter extends RecyclerView.Adapter<DealerGarageAdapter.ViewHolder> {
    private final List dealerGarageModels;
    private final DealerGarageSelectionListener listener;

    public DealerGarageAdapter(List dealerGarageModels, DealerGarageSelectionListener listener) {
        this.dealerGarageModels = dealerGarageModels;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final DealerGarageModel garage = (DealerGarageModel) dealerGarageModels.get(position);
        OrtModel address = garage.getAddress();
        String name = address != null ? address.getText() : null;
        // If there is no address, or its text is blank, the garage id is shown as the row's first
        // line.
        holder.nameView.setText(name == null || name.trim().isEmpty() ? garage.getId() : name);
        // Builds "street, zip city" from the address; without an address the second line is empty.
        holder.addressView.setText(address != null ? address.getStrasse() + ", " + address.getPlz() + " " + address.getStadt() : "");
        // The click listener is set again on every bind, so a recycled row always reports the
        // garage it currently shows. The listener must not be null.
        holder.itemView.setOnClickListener(v -> listener.onDealerGarageSelected(garage));
    }

    @Override
    public int getItemCount() {
        return dealerGarageModels.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView addressView;

        ViewHolder(View view) {
            super(view);
            nameView = view.findViewById(android.R.id.text1);
            addressView = view.findViewById(android.R.id.text2);
        }
    }
}
