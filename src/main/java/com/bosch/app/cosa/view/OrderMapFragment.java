/*
 * Shows a map for dispatching an order to a truck: the order's site, other orders, trucks and
 * tariff areas are drawn, and tapping a truck offers to schedule the order to it. onCreateView
 * starts the asynchronous map load and asks TruckCache for trucks; trucks arrive through onResult
 * and the map through onMapReady, in either order. Both paths meet in drawTrucks, which draws only
 * once the map is ready, using the list cached in trucks. A confirmed schedule goes to
 * OrderService.dispatchOrder, and publishResult reports it and leaves the page on success.
 */
package com.bosch.app.cosa.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.TarifpolygonModel;
import com.bosch.app.cosa.model.TruckModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import app.forms.ResultCallback;
import de.adac.porta.II.R;
import app.forms.OrderService;
import app.forms.TruckCache;
import app.login.DialogUtils;
import app.login.LoadingIndicator;
import app.login.MapUtils;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.ResultListener;
import app.session.AppSession;
import app.util.ColorUtils;
import view.TruckInfoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must
 * implement the {@link FragmentInteractionListener} interface.
 */
public class OrderMapFragment extends Fragment implements ResultCallback, ResultListener, TabPage, OnMapReadyCallback {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String paramOne;
    private String paramTwo;
    /**
     * When set, a successful schedule also refreshes the order session and pops two back-stack
     * entries instead of one; the flag is also handed to TruckDispoFragment.
     */
    private boolean scheduleNow;

    private FragmentInteractionListener listener;
    private OrderModel order;
    private OrderModel[] orders;
    /**
     * Last truck list received, kept so onMapReady can draw it when the trucks arrived before the
     * map.
     */
    private ArrayList trucks;
    private MapView mapView;
    private GoogleMap map;
    /**
     * Set in onMapReady; drawTrucks checks it so a truck list that arrives early is not drawn onto
     * a map that does not exist yet.
     */
    private boolean mapReady = false;
    /**
     * Maps each order's Ta_id to its OrderModel; created in onCreateView and refilled by every
     * drawOrders call.
     */
    private Map orderMarkers;
    /**
     * Name of the truck whose id equals the session parameters' getLkwId(), found in drawTrucks
     * and used by the right toolbar button; it stays null until drawTrucks has matched a truck.
     */
    private String truckName;

    public OrderMapFragment() {
        // Required empty public constructor
    }

    public void setScheduleNow(boolean scheduleNow) {
        this.scheduleNow = scheduleNow;
    }

    public void setOrder(OrderModel order) {
        this.order = order;
    }

    public void setOrders(OrderModel[] orders) { this.orders = orders; }

    private void drawOrders() {
        // The focused order's site is drawn first, as a marker centered at zoom 9; the map is
        // cleared beforehand, which is why onMapReady calls this before drawing trucks.
        if (order != null) {
            OrtModel deliveryAddress = order.getEinsatzOrt();
            if (deliveryAddress != null) {
                // A position of exactly 0,0 counts as unknown and is skipped; a site at latitude 0
                // and longitude 8.6 is still drawn, because only one coordinate has to be
                // non-zero.
                if (deliveryAddress.getLatitude() != 0 || deliveryAddress.getLongitude() != 0) {
                    // clear the map before adding the order markers
                    map.clear();
                    MapUtils.addCenteredMarker(map, deliveryAddress.getLatitude(), deliveryAddress .getLongitude(), 9.f, getString(R.string.order), order.getMarkerInformationString());
                }
            }
        }
        if (orders != null) {
            orderMarkers.clear();
            for (OrderModel order : orders) {
                // Other orders get plain markers only when a focused order exists, and the focused
                // order is skipped so it is not marked twice; every order still lands in
                // orderMarkers.
                if ((this.order != null) && (!order.getTa_id().equals(this.order.getTa_id()))) {
                    OrtModel deliveryAddress = order.getEinsatzOrt();
                    if (deliveryAddress != null) {
                        if (deliveryAddress.getLatitude() != 0 || deliveryAddress .getLongitude() != 0) {
                            MapUtils.addMarker(map, deliveryAddress.getLatitude(), deliveryAddress.getLongitude(), getString(R.string.order), order.getMarkerInformationString(), false);
                        }
                    }
                }
                orderMarkers.put(order.getTa_id(), order);
            }
        }
    }

    private void drawTrucks(ArrayList trucks) {
        // Returns without drawing until the map is ready and a list exists; onMapReady repeats the
        // call with the cached list.
        if ((null != trucks) && (null != map) && (null != mapView) && (mapReady)) {
            double minLat = Double.MAX_VALUE;
            double maxLat = Double.MIN_VALUE;
            double minLng = Double.MAX_VALUE;
            double maxLng = Double.MIN_VALUE;

            for (final TruckModel truck : (ArrayList<TruckModel>)trucks) {
                // The session's own truck, matched by id, supplies the name the right toolbar
                // button puts in the dialog.
                ParameterModel parameters = AppSession.getInstance().getParameters();
                if ((null != parameters) && truck.getId() == parameters.getLkwId()) {
                    truckName = truck.getName();
                }
                // A marker needs a Context for its TruckInfoView bitmap, so none is added while
                // the fragment is detached.
                if (this.getContext() != null) {
                    TruckInfoView truckInfoView = new TruckInfoView(this.getContext());
                    truckInfoView.setInfo(truck.getName());
                    truckInfoView.setOpenOrders("" + truck.getOpenOrders());
                    Marker marker = MapUtils.addTruckMarker(map, truck.getLat(), truck.getLon(), truck.getMarkerTitle(getString(R.string.lkw)), truck.getMarkerDescriptionText(getString(R.string.license_plate), getString(R.string.last_contact)), false, truckInfoView.getBitmap());
                    // The tag carries the TruckModel so the marker click listener can recover the
                    // truck.
                    marker.setTag(truck);
                }
                if (truck.getLat() > maxLat) {
                    maxLat = truck.getLat();
                }
                if (truck.getLat() < minLat) {
                    minLat = truck.getLat();
                }
                if (truck.getLon() > maxLng) {
                    maxLng = truck.getLon();
                }
                if (truck.getLon() < minLng) {
                    minLng = truck.getLon();
                }
            }
            // The camera goes to the order's site at zoom 9 when it has a position; without an
            // order it goes to the session's location, or to fixed coordinates when none is known.
            if (order != null) {
                OrtModel deliveryAddress = order.getEinsatzOrt();
                if (deliveryAddress != null) {
                    if (deliveryAddress.getLatitude() != 0 || deliveryAddress.getLongitude() != 0) {
                        MapUtils.moveCamera(map, deliveryAddress.getLatitude(), deliveryAddress.getLongitude(), 9.f);
                    }
                }
            }
            else {
                Location currentLocation = AppSession.getInstance().getLocation();
                if (null == currentLocation) {
                    currentLocation = new Location("");
                    currentLocation.setLatitude(50.58939);
                    currentLocation.setLongitude(8.668608);
                }
                MapUtils.moveCamera(map, currentLocation.getLatitude(), currentLocation.getLongitude(), 9.f);
            }
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Untagged markers and markers tagged with anything but a TruckModel are
                    // ignored, and truck taps do nothing when no order is set.
                    if (null != marker.getTag()) {
                        if (marker.getTag().getClass() == TruckModel.class) {
                            TruckModel markerTruck = (TruckModel)marker.getTag();
                            if (order != null) {
                                requestSchedule(markerTruck.getId(), markerTruck.getName());
                            }
                        }
                    }
                    // Returning false lets the map still run its default marker handling, such as
                    // showing the info window.
                    return false;
                }
            });
        }
    }

    /**
     * Asks for confirmation before scheduling the current order to the given truck; order must be
     * non-null, which both callers check first.
     */
    private void requestSchedule(final int truckId, String name) {
        AlertDialog dialog = new AlertDialog.Builder(this.getContext()).create();
        SpannableString titleText = new SpannableString(getString(R.string.schedule));
        // The span colors the whole title black, from index 0 to its length.
        titleText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, titleText.length(), 0);
        dialog.setTitle(titleText);
        dialog.setMessage(getString(R.string.schedule_order, order.getAuftragsnummer(), name));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_schedule), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                DialogUtils.dismissDialog(dialog);
                final OrderService os = AppSession.getInstance().getOrderService();

                if (null != os) {
                    LoadingIndicator.getInstance().show(getActivity(), getString(R.string.scheduling_order));
                    // The truck id is sent as a string with this fragment as listener;
                    // publishResult hides the loading indicator shown here.
                    os.dispatchOrder(order.getTa_id(), "" + truckId, OrderMapFragment.this);
                }
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                DialogUtils.dismissDialog(dialog);
            }
        });

        // Button colors are set in the show listener because AlertDialog creates its buttons only
        // when shown, and getButton returns null before that.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).
                        setTextColor(Color.BLACK);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).
                        setTextColor(Color.BLACK);
            }
        });
        dialog.show();
    }

    /**
     * Caches the list and draws it on the UI thread, since the result may arrive on another thread
     * and map calls must run on the main one.
     */
    public void onTrucksLoaded(final ArrayList trucks) {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OrderMapFragment.this.trucks = trucks;
                drawTrucks(trucks);
            }
        });
    }

    public interface FragmentInteractionListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paramOne = getArguments().getString(ARG_PARAM1);
            paramTwo = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public String getTitle(Context context) {
        // Without an order or order number the plain title is used; otherwise the number follows
        // the order_schedule_of text after a space.
        if ((order == null) || (order.getAuftragsnummer() == null)) {
            return context.getString(R.string.order_schedule);
        }
        return context.getString(R.string.order_schedule_of) + " " + order.getAuftragsnummer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if ("PORTA".equals(AppSession.productName)) {
            // Reset because a recreated view gets a new map that is not ready yet.
            mapReady = false;
            View mapLayout = inflater.inflate(R.layout.fragment_truck_dispo_map, container, false);
            orderMarkers = new ArrayMap();

            mapView = (MapView) mapLayout.findViewById(R.id.dispoMapView);
            // The MapView needs its own onCreate with the saved state before the map is requested.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);

            // Trucks are requested for the order's Ta_id, or "0" when there is no order. The list
            // arrives through onResult.
            TruckCache trucks = TruckCache.getInstance();
            if (order != null) {
                trucks.requestTrucks(this, order.getTa_id());
            }
            else {
                trucks.requestTrucks(this, "0");
            }
            final MainActivity activity = MainActivity.getInstance();
            // Toolbar buttons are wired only when an order is set, since both handlers use it.
            if (null != activity && null != order) {
                activity.setToolbarButtonText(getString(R.string.fa_icon_list));
                activity.setLeftButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TruckDispoFragment details = new TruckDispoFragment();

                        details.setOrderId(order.getTa_id());
                        details.setOrder(order);
                        details.setOrderScheduled(scheduleNow);
                        MainActivity mainActivity = MainActivity.getInstance();
                        // The current fragment is pushed before the dispatch list is shown, so
                        // going back returns here.
                        mainActivity.pushCurrentFragment();
                        mainActivity.showFragmentWithStack(details, false);
                    }
                });
                activity.setStatusText(getString(R.string.fa_sign_in));
                activity.setRightButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Schedules to the session's own truck by getLkwId(), naming it with the
                        // truckName that drawTrucks captured.
                        ParameterModel parameters = AppSession.getInstance().getParameters();
                        if ((null != parameters) && (order != null)) {
                            requestSchedule(parameters.getLkwId(), truckName);
                        }
                    }
                });
            }
            return mapLayout;
        }
        else {
            return new View(this.getContext());
        }
    }

    /**
     * MapView must receive the host's lifecycle calls; this and the other forwards below pass each
     * one on when a map exists.
     */
    public void onPause() {
        super.onPause();
        if (null != mapView) {
            mapView.onPause();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResult(Object data) {
        // The truck list requested in onCreateView arrives here as a raw ArrayList.
        this.onTrucksLoaded((ArrayList)data);
    }

    public void onResume() {
        super.onResume();
        if (null != mapView) {
            mapView.onResume();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Set before drawTrucks, which would otherwise return without drawing.
        mapReady = true;
        map = googleMap;
        // Orders go first because drawOrders may clear the map, which would wipe truck markers
        // added before it.
        drawOrders();
        if (null != trucks) {
            drawTrucks(trucks);
        }
        // map with areas
        List<TarifpolygonModel> tariffPolys = AppSession.getInstance().getTariffPolygons();

        for (TarifpolygonModel area : tariffPolys) {
            if (area != null) {
                // Areas with fewer than three points cannot form a polygon and are skipped.
                if (area.getPoints() != null && area.getPoints().size() > 2) {
                    PolygonOptions options = new PolygonOptions();
                    options.clickable(true);
                    options.fillColor(ColorUtils.parseColor(area.getFillColor()));
                    options.strokeColor(ColorUtils.parseColor(area.getColor()));
                    for (Location point : area.getPoints()) {
                        options.add(new LatLng(point.getLatitude(), point.getLongitude()));
                    }
                    Polygon polygon = map.addPolygon(options);
                    // The area title is kept as the polygon tag and shown as a long toast when the
                    // polygon is tapped.
                    polygon.setTag(area.getTitle());
                }
            }
        }
        map.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon polygon) {
                Toast toast = Toast.makeText(getContext(), polygon.getTag().toString(), Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    public void onLowMemory() {
        super.onLowMemory();
        if (null != mapView) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void publishResult(final ResponseData response, final SecurityHeader securityResponseHeader) {
        final MainActivity activity = MainActivity.getInstance();
        if (null != activity) {
            // The loading indicator is hidden right away, whether scheduling succeeded or failed.
            LoadingIndicator.getInstance().hide(activity);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or unsuccessful response only shows the failure toast and keeps the
                    // page open.
                    if (response != null && response.isSuccessful()) {
                        Toast.makeText(activity, R.string.order_schedule_success, Toast.LENGTH_LONG).show();
                        // With scheduleNow the order session is refreshed and popBackStack(2) is
                        // called; otherwise a single back press leaves the page.
                        if (scheduleNow) {
                            final OrderService os = AppSession.getInstance().getOrderService();
                            if (os != null) {
                                os.refreshSession();
                            }
                            activity.popBackStack(2);
                        }
                        else {
                            activity.onBackPressed();
                        }
                    }
                    else {
                        Toast.makeText(activity, R.string.schedule_order_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public int getTabId() {
        // 17 is the tab id this page reports through TabPage.
        return 17;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != mapView) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != mapView) {
            mapView.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mapView) {
            mapView.onDestroy();
        }
    }
}
