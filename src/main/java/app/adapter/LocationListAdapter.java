/*
 * Builds and displays a list of OrtModel locations. The list starts with a fixed other-target
 * entry, followed by locations gathered from the session's orders or, when there are none, from
 * the orders of every tour. Each collected location is labelled with its source and shown with an
 * address line assembled by formatAddress. The fixed entry is marked by the sentinel city
 * "_-_-_-_-_", which getView checks so that it can leave that entry's address line empty.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.TourOrderModel;

import de.adac.porta.II.R;

import app.session.AppSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationListAdapter extends ArrayAdapter {
    private final int layoutRes;
    private final Context context;
    private List locations;

    public LocationListAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);

        this.context = context;
        this.layoutRes = resource;
        this.locations = objects;
    }

    /**
     * Order locations take priority: when the session holds at least one order, tours are never
     * read. Each tour contributes through collectTourLocations, so a tour with a null order list
     * adds nothing.
     */
    public static List buildLocationList(Context context) {
        ArrayList list = new ArrayList();

        OrtModel ortModel = new OrtModel();

        ortModel.setText(context.getString(R.string.other_target));
        // getView compares against this sentinel to tell the fixed entry apart and blank its
        // details line.
        ortModel.setStadt("_-_-_-_-_");

        list.add(ortModel);

        AppSession.getInstance().getOrders();

        if (AppSession.getInstance().getOrders().length > 0) {
            list.addAll(collectOrderLocations(AppSession.getInstance().getOrders(), context));
        } else if (AppSession.getInstance().getTourController().getTours() != null) {
            for (TourModel tour : (List<TourModel>) AppSession.getInstance().getTourController().getTours()) {
                list.addAll(collectTourLocations(tour.getOrders()));
            }
        }

        return list;
    }

    private static List collectTourLocations(List orders) {
        ArrayList list = new ArrayList();

        if (orders != null) {
            Iterator iterator = orders.iterator();

            while (iterator.hasNext()) {
                TourOrderModel order = (TourOrderModel) iterator.next();

                // An address qualifies when isLatLonValid or containsContent is true, and a null
                // address is skipped. The object returned by getCopy is then labelled with the
                // tour name, " - ", and getAuftragsartTranslated.
                if (order.getAddress() != null && (order.getAddress().isLatLonValid() || order.getAddress().containsContent())) {
                    OrtModel ort = order.getAddress().getCopy();

                    ort.setText(order.getTourModel().getName() + " - " + order.getAuftragsartTranslated());
                    list.add(ort);
                }
            }
        }

        return list;
    }

    private static List collectOrderLocations(OrderModel[] orders, Context context) {
        List list = new ArrayList();

        if (orders != null) {
            OrderModel[] orderArray = orders;
            int count = orders.length;

            // Each order can add two entries, its getEinsatzOrt first and its getZielOrt second.
            // They are labelled with the order number plus R.string.location or R.string.target,
            // using the same qualifying test as for tours. An order with neither location
            // qualifying adds nothing.
            for (int index = 0; index < count; ++index) {
                OrderModel order = orderArray[index];

                if (order.getEinsatzOrt() != null && (order.getEinsatzOrt().isLatLonValid() || order.getEinsatzOrt().containsContent())) {
                    OrtModel ort = order.getEinsatzOrt().getCopy();

                    ort.setText(context.getString(R.string.order) + " " + order.getAuftragsnummer() + " - " + context.getString(R.string.location));
                    list.add(ort);
                }

                if (order.getZielOrt() != null && (order.getZielOrt().isLatLonValid() || order.getZielOrt().containsContent())) {
                    OrtModel ort = order.getZielOrt().getCopy();

                    ort.setText(context.getString(R.string.order) + " " + order.getAuftragsnummer() + " - " + context.getString(R.string.target));
                    list.add(ort);
                }
            }
        }

        return list;
    }

    /**
     * Joins the trimmed, non-blank values of getStrasse, getPlz and getStadt, adding ", " or " "
     * only when text already precedes the part. With all three set it gives "Main St, 12345 Town".
     * Without a street it gives "12345 Town". A street and a city without a postcode give "Main St
     * Town". A null address gives an empty string.
     */
    private String formatAddress(OrtModel address) {
        String stringAddress = "";

        if (address != null) {
            if (address.getStrasse() != null && address.getStrasse().trim().length() > 0) {
                stringAddress = stringAddress + address.getStrasse().trim();
            }

            if (address.getPlz() != null && address.getPlz().trim().length() > 0) {
                if (stringAddress.trim().length() > 0) {
                    stringAddress = stringAddress + ", ";
                }

                stringAddress = stringAddress + address.getPlz().trim();
            }

            if (address.getStadt() != null && address.getStadt().trim().length() > 0) {
                if (stringAddress.trim().length() > 0) {
                    stringAddress = stringAddress + " ";
                }

                stringAddress = stringAddress + address.getStadt().trim();
            }
        }

        return stringAddress;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater inflater;

        if (view == null) {
            inflater = LayoutInflater.from(this.getContext());
            view = inflater.inflate(this.layoutRes, viewGroup, false);
        }

        final TextView titleView = (TextView) view.findViewById(R.id.titleNavPopupTextView);
        final TextView detailsView = (TextView) view.findViewById(R.id.detailsNavPopupTextView);

        // A null list or an out-of-range position leaves the recycled row's text unchanged, but
        // the background below is still set.
        if (this.locations != null && position < this.locations.size()) {
            OrtModel ort = (OrtModel) this.locations.get(position);

            if (ort != null) {
                titleView.setText(ort.getText());

                if (!ort.getStadt().equals("_-_-_-_-_")) {
                    detailsView.setText(this.formatAddress(ort));
                } else {
                    detailsView.setText("");
                }
            }
        }

        // Even positions use colorListItem2 and odd ones colorListItem1, so row 0, the fixed entry
        // in a list from buildLocationList, takes colorListItem2.
        if (position % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorListItem2));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorListItem1));
        }

        return view;
    }
}
