/*
 * Shows either a single location or a whole tour on an embedded Google Map, and hands coordinates
 * or addresses to external navigation apps. Callers configure the fragment through setters
 * (location, tour, description, content view, overlays, tariff polygon filter), which work whether
 * or not its view exists yet. Setters that change what is drawn call getMapAsync again, and
 * onMapReady redraws everything from the current fields. A tour becomes numbered markers joined by
 * a polyline, with the camera fitted to them; without a tour, one marker is placed at the stored
 * coordinates. The last coordinates, description and title are written to default shared
 * preferences before navigating, and read back when the view is created with neither a location
 * nor a tour.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.TarifpolygonModel;
import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.TourOrderModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.util.ColorUtils;
import app.login.HaltepunktUtils;
import app.login.MapUtils;
import app.ui.map.DestinationPickerView;
import app.ui.map.MapOverlay;
import app.session.AppSession;

/**
 * Implements TabPage for the title and tab id, View.OnClickListener for the toolbar button wired
 * in setLocationTracking, and OnMapReadyCallback so that every getMapAsync request ends in
 * onMapReady.
 */
public class MapViewFragment extends Fragment implements TabPage, View.OnClickListener, OnMapReadyCallback {
    /**
     * Read only in onMapReady, so changing it after the map is drawn has no effect until the map
     * is requested again.
     */
    private boolean showTariffPolygons = false;
    /**
     * Branch key used to filter tariff polygons; null means every polygon is drawn.
     */
    private String filiale = null;
    private OnFragmentInteractionListener listener;
    /**
     * Coordinates of the single-marker view and the centre of every extra overlay circle; 0,0
     * until a location or saved state is loaded.
     */
    private double latitude = 0.0D;
    private double longitude = 0.0D;
    private TourModel tour;
    private OrtModel location;
    private String description;
    private String mapTitle;
    private TextView descriptionView;
    /**
     * Markers this fragment placed itself, kept so clearOverlays can remove them; created in
     * onCreateView or lazily by clearOverlays.
     */
    private List markers;
    private Button mapLayerButton;
    private MapView mapView;
    private Polyline polyline;
    private View contentView = null;
    private LinearLayout contentContainer = null;
    /**
     * Stop ids already drawn in the current tour, used by addOrderMarker to put only one marker on
     * each shared stop.
     */
    private Set haltepunktIds = new HashSet();
    /**
     * When false, a DestinationPickerView content does not take over the status text and right
     * toolbar button.
     */
    private boolean wrenchEnabled = true;
    /**
     * Overlay circles drawn on each onMapReady; entries added after the map is ready appear only
     * on the next redraw.
     */
    private List extraMarkers = new ArrayList();
    /**
     * Decides whether the left toolbar button navigates to this location (see setLocationTracking
     * and onClick).
     */
    private boolean locationTracking = true;

    public static void navigateToAddress(String address) {
        Context context = MainActivity.getInstance();
        // Blank or missing addresses, or no activity instance, silently do nothing.
        if (context != null && address != null && !address.trim().isEmpty()) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://maps.google.com/maps?daddr=" + address.trim()));
            intent.setPackage("com.google.android.apps.maps");
            // Starts the activity only if the maps app package can resolve the intent; otherwise
            // nothing happens and no message is shown.
            if (!context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                context.startActivity(intent);
            }
        }
    }

    private void saveState() {
        // Each value is written with its own edit and apply; loadState reads the same four keys
        // back. The doubles are narrowed to float here, so restored coordinates lose some
        // precision.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance());
        settings.edit().putFloat("lat", (float)this.latitude).apply();
        settings.edit().putFloat("lon", (float)this.longitude).apply();
        settings.edit().putString("desc", this.description).apply();
        settings.edit().putString("map_title", this.mapTitle).apply();
    }

    /**
     * Clears the previous markers and polyline, then adds one marker per stop in visiting order.
     * The same points feed the polyline and a bounds builder used to fit the camera.
     */
    private void drawTour(GoogleMap map, TourModel tour) {
        this.clearOverlays();
        this.haltepunktIds.clear();
        PolylineOptions points = (new PolylineOptions()).clickable(false).color(Color.BLUE);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Running number shown in each marker title. In grouped mode it advances once per
        // non-empty group. In ungrouped mode it advances for every order, even one skipped as a
        // repeated stop: orders A and B at stop h1 and C at h2 give A the number 1 and C the
        // number 3.
        int order = 1;
        if (tour.isGroupByHaltepunkte()) {
            Iterator groupIterator = tour.getOrdersGroupedByHaltepunkt().iterator();

            while(groupIterator.hasNext()) {
                ArrayList orderGroup = (ArrayList)groupIterator.next();
                if (orderGroup != null && !orderGroup.isEmpty()) {
                    TourOrderModel firstOrder = (TourOrderModel)orderGroup.get(0);
                    // Only the first order of a group is drawn; the group's highlight flag from
                    // HaltepunktUtils selects the special marker value in addOrderMarker.
                    this.addOrderMarker(map, firstOrder, order, points, builder, HaltepunktUtils.isHighlighted(orderGroup));
                    ++order;
                }
            }
        } else {
            Iterator orderIterator = tour.getOrders().iterator();

            while(orderIterator.hasNext()) {
                TourOrderModel orderModel = (TourOrderModel)orderIterator.next();
                this.addOrderMarker(map, orderModel, order, points, builder, false);
                ++order;
            }
        }

        // Added even when empty, so clearOverlays always has this tour's polyline to remove on the
        // next redraw.
        this.polyline = map.addPolyline(points);
        if (!points.getPoints().isEmpty()) {
            final LatLngBounds bounds = builder.build();
            final GoogleMap targetMap = map;
            // newLatLngBounds with padding needs a measured map view, so when the view has no size
            // yet the camera move is deferred until the map has loaded.
            if (this.mapView != null && this.mapView.getWidth() > 0 && this.mapView.getHeight() > 0) {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
            } else {
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        targetMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                    }
                });
            }
        }

    }

    /**
     * Titles use "\r\n" to separate title from snippet. For "Entladung (2) \r\nMain St 1" the
     * marker title is "Entladung (2) " and the snippet "Main St 1". If the first part is empty or
     * a single space, the second part becomes the title with no snippet; parts after the second
     * are ignored. A null title gives an empty title, and every marker uses zoom value 15.
     */
    private Marker createMarker(GoogleMap map, double latitude, double longitude, String title, float yOffset) {
        Marker marker = null;
        if (title != null) {
            String[] parts = title.split("\r\n");
            if (parts.length > 1) {
                if (parts[0].equals("") || parts[0].equals(" ")) {
                    marker = MapUtils.addMarker(map, latitude, longitude, 15.0F, parts[1], yOffset);
                } else {
                    marker = MapUtils.addMarkerWithSnippet(map, latitude, longitude, 15.0F, parts[0], parts[1], yOffset);
                }
            } else {
                marker = MapUtils.addMarker(map, latitude, longitude, 15.0F, title, yOffset);
            }
        } else {
            marker = MapUtils.addMarker(map, latitude, longitude, 15.0F, "", yOffset);
        }

        return marker;
    }

    private void addOrderMarker(GoogleMap map, TourOrderModel orderModel, int order, PolylineOptions points, LatLngBounds.Builder builder, boolean haltepunktGroup) {
        OrtModel address = orderModel.getAddress();
        // Skips orders without an address, and orders whose stop id was already drawn. Orders with
        // a null or empty stop id are always drawn, because the null and empty checks bypass the
        // duplicate test.
        if (address != null && (!this.haltepunktIds.contains(address.getHaltepunktId()) || address.getHaltepunktId() == null || address.getHaltepunktId().equals(""))) {
            // Marker hue depends on the order type; highlighted stop groups get their own hue
            float offset = 0.0F;
            // Sets the last createMarker argument: 120 for "Entladung", 240 for "Zwischenhalt", 0
            // for any other type, and 60 overriding all of these for a highlighted group.
            if (orderModel.getAuftragsart().equals("Entladung")) {
                offset = 120.0F;
            } else if (orderModel.getAuftragsart().equals("Zwischenhalt")) {
                offset = 240.0F;
            }

            if (haltepunktGroup) {
                offset = 60.0F;
            }

            // The title takes the form "type (n) \r\naddress", which createMarker splits into
            // title and snippet.
            this.markers.add(this.createMarker(map, address.getLatitude(), address.getLongitude(), orderModel.getAuftragsart() + " (" + order + ") \r\n" + orderModel.getAddressStringExt(), offset));
            points.add(new LatLng(address.getLatitude(), address.getLongitude()));
            builder.include(new LatLng(address.getLatitude(), address.getLongitude()));
            // Recorded after drawing, so later orders at the same stop are skipped.
            this.haltepunktIds.add(address.getHaltepunktId());
        }

    }

    /**
     * Removes only the markers and polyline this fragment tracked, leaving extra circles and
     * tariff polygons in place. The markers list is also created here when onCreateView has not
     * run yet, so that addMarker can always add to it.
     */
    private void clearOverlays() {
        if (this.markers != null) {
            Iterator markerIterator = this.markers.iterator();

            while(markerIterator.hasNext()) {
                Marker marker = (Marker)markerIterator.next();
                marker.remove();
            }

            this.markers.clear();
        } else {
            this.markers = new ArrayList();
        }

        if (this.polyline != null) {
            this.polyline.remove();
        }

    }

    private void loadState() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance());
        // Defaults of 0 and "" apply when nothing was saved; the title falls back to the localized
        // map string.
        this.latitude = (double)settings.getFloat("lat", 0.0F);
        this.longitude = (double)settings.getFloat("lon", 0.0F);
        this.description = settings.getString("desc", "");
        this.mapTitle = settings.getString("map_title", this.getString(de.adac.porta.II.R.string.map));
    }

    /**
     * Tries three targets in turn. First a custom start action carrying float latitude and
     * longitude extras. If nothing handles that, a geo URI query with the full double values. Then
     * a maps web URL restricted to the maps app package. If none resolves, a toast is shown; with
     * no activity instance the call does nothing.
     */
    public static void navigateToCoordinates(double lat, double lang) {
        Intent intent = new Intent("android.intent.action.navigon.START_PUBLIC");
        intent.putExtra("latitude", (float)lat);
        intent.putExtra("longitude", (float)lang);
        Context context = MainActivity.getInstance();
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager.queryIntentActivities(intent, 0).isEmpty()) {
                intent = new Intent("android.intent.action.VIEW", Uri.parse("geo:0,0?q=" + lat + "," + lang));
                if (!packageManager.queryIntentActivities(intent, 0).isEmpty()) {
                    context.startActivity(intent);
                } else {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse("https://maps.google.com/maps?daddr=" + (float)lat + "," + (float)lang));
                    intent.setPackage("com.google.android.apps.maps");
                    if (!packageManager.queryIntentActivities(intent, 0).isEmpty()) {
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, de.adac.porta.II.R.string.no_map_app, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                context.startActivity(intent);
            }

        }
    }

    public static void navigateToLocation(OrtModel ortModel) {
        if (ortModel != null) {
            String addressString;
            // Exactly 0,0 counts as "no coordinates", and the postal address is used instead.
            // Street "Main St 1", postcode "12345" and city "Town" give "Main St 1, 12345 Town";
            // with no postcode the result is "Main St 1 Town".
            if (ortModel.getLongitude() == 0.0D && ortModel.getLatitude() == 0.0D) {
                addressString = "";
                if (ortModel.getStrasse() != null && !ortModel.getStrasse().trim().isEmpty()) {
                    addressString = addressString + ortModel.getStrasse().trim();
                }

                if (ortModel.getPlz() != null && !ortModel.getPlz().trim().isEmpty()) {
                    if (!addressString.isEmpty()) {
                        addressString = addressString + ", ";
                    }

                    addressString = addressString + ortModel.getPlz().trim();
                }

                if (ortModel.getStadt() != null && !ortModel.getStadt().trim().isEmpty()) {
                    if (!addressString.isEmpty()) {
                        addressString = addressString + " ";
                    }

                    addressString = addressString + ortModel.getStadt().trim();
                }

                // If every address part is blank, no navigation is started.
                if (!addressString.trim().isEmpty()) {
                    navigateToAddress(addressString);
                }
            } else {
                navigateToCoordinates(ortModel.getLatitude(), ortModel.getLongitude());
            }
        }

    }

    /**
     * Stores the view even before onCreateView; onCreateView calls this again once the container
     * exists, so the view is attached then.
     */
    public void setContent(View contentView) {
        this.contentView = contentView;
        if (this.contentContainer != null) {
            if (contentView != null) {
                this.contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // A view can have only one parent, so it is detached from this container and from
                // any other parent before addView; otherwise reattaching it would throw.
                this.contentContainer.removeView(this.contentView);

                if (this.contentView.getParent() != null) {
                    ((ViewGroup)this.contentView.getParent()).removeView(this.contentView);
                }

                this.contentContainer.addView(this.contentView);
                // A destination picker turns off the left navigation button. When the wrench is
                // enabled, it also takes the status text and receives the right toolbar button
                // clicks, so it must implement View.OnClickListener.
                if (this.contentView instanceof DestinationPickerView) {
                    this.setLocationTracking(false);
                    MainActivity activity = MainActivity.getInstance();
                    if (activity != null && this.isWrenchEnabled()) {
                        activity.setStatusText(this.getResources().getString(de.adac.porta.II.R.string.fa_wrench));
                        activity.setRightButtonListener((View.OnClickListener)this.contentView);
                    }
                }
            } else {
                this.contentContainer.removeAllViews();
            }

            this.contentContainer.invalidate();
        }
    }

    /**
     * A blank or null description hides the text view instead of showing an empty line. Before the
     * view exists, only the field is set, and onCreateView applies it later.
     */
    public void setDescription(String description) {
        this.description = description;
        if (this.descriptionView != null) {
            if (description != null && !description.trim().isEmpty()) {
                this.descriptionView.setText(this.description);
                this.descriptionView.setVisibility(View.VISIBLE);
            } else {
                this.descriptionView.setText("");
                this.descriptionView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Clears all tracked overlays first, so the single-location view shows only this one marker,
     * with createMarker's title handling.
     */
    public void addMarker(GoogleMap map, double latitude, double longitude, String title) {
        this.clearOverlays();
        this.markers.add(this.createMarker(map, latitude, longitude, title, 0.0F));
    }

    /**
     * A null location leaves the previous coordinates and map untouched. Otherwise the map is
     * requested again so onMapReady redraws at the new position.
     */
    public void setLocation(OrtModel location) {
        this.location = location;
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            if (this.mapView != null) {
                this.mapView.getMapAsync(this);
            }
        }

    }

    public void setFiliale(String filiale) {
        this.filiale = filiale;
    }

    public void setWrenchEnabled(boolean wrenchEnabled) {
        this.wrenchEnabled = wrenchEnabled;
    }

    /**
     * Uses getActivity, so it has no effect while the fragment is detached. onCreateView calls it
     * again to apply the stored flag.
     */
    public void setLocationTracking(boolean locationTracking) {
        this.locationTracking = locationTracking;
        MainActivity activity = (MainActivity)this.getActivity();
        if (activity != null) {
            if (this.locationTracking) {
                // This fragment's onClick handles the button only when the clicked view has the
                // toolbarButton id.
                activity.setLeftButtonListener(this);
                activity.setToolbarButtonText(this.getString(de.adac.porta.II.R.string.fa_location));
            } else {
                activity.setLeftButtonListener(null);
                activity.setToolbarButtonText("");
            }
        }

    }

    public void setShowTariffPolygons(boolean showTariffPolygons) {
        this.showTariffPolygons = showTariffPolygons;
    }

    public void setMapTitle(String mapTitle) {
        this.mapTitle = mapTitle;
    }

    /**
     * Only triggers a redraw once the view exists; before that, onCreateView's own getMapAsync
     * picks up the tour.
     */
    public void setTour(TourModel tour) {
        this.tour = tour;
        if (this.tour != null && this.mapView != null) {
            this.mapView.getMapAsync(this);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface; attaching to any other context throws
        // immediately.
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public String getTitle(Context context) {
        return this.mapTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(de.adac.porta.II.R.layout.fragment_map_view, container, false);
        // Created before getMapAsync so the marker list exists when onMapReady runs.
        this.markers = new ArrayList();
        this.mapView = (MapView)rootView.findViewById(de.adac.porta.II.R.id.mapView);
        // MapView needs its own onCreate before any map request; the other lifecycle calls are
        // forwarded in the overrides below.
        this.mapView.onCreate(savedInstanceState);
        this.mapLayerButton = (Button)rootView.findViewById(de.adac.porta.II.R.id.mapLayerSwitchButton);
        FontHelper.applyIconFont(this.getContext(), this.mapLayerButton);
        this.mapLayerButton.setText(de.adac.porta.II.R.string.fa_map);
        // Hidden until onMapReady finds that session parameters allow switching the map type.
        this.mapLayerButton.setVisibility(View.GONE);
        this.descriptionView = (TextView)rootView.findViewById(de.adac.porta.II.R.id.mapViewDescriptionTextView);
        // An explicit location takes priority. A tour draws from its own orders, and only when
        // neither is set are the saved coordinates and texts restored.
        if (this.location != null) {
            this.latitude = this.location.getLatitude();
            this.longitude = this.location.getLongitude();
        } else if (this.tour == null) {
            this.loadState();
        }

        if (this.mapTitle == null) {
            this.setMapTitle(this.getString(de.adac.porta.II.R.string.map));
        } else {
            this.setMapTitle(this.mapTitle);
        }

        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.setTitle(this.mapTitle);
        }

        this.setDescription(this.description);
        // The callback is asynchronous, so the content container and toolbar setup below are done
        // before onMapReady runs.
        this.mapView.getMapAsync(this);
        this.contentContainer = (LinearLayout)rootView.findViewById(de.adac.porta.II.R.id.mapContentViewContainer);
        this.setLocationTracking(this.locationTracking);
        this.setContent(this.contentView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.mapView != null) {
            this.mapView.onPause();
        }

    }

    /**
     * Called again after each getMapAsync from setLocation or setTour, so the whole map is cleared
     * and rebuilt from the current fields each time.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        googleMap.clear();
        if (this.tour != null) {
            this.drawTour(googleMap, this.tour);
        } else {
            this.addMarker(googleMap, this.latitude, this.longitude, this.description);
        }

        ParameterModel params = AppSession.getInstance().getParameters();
        if (params != null && params.isAllowMapSatelliteSwitch()) {
            this.mapLayerButton.setVisibility(View.VISIBLE);
            this.mapLayerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between two map type values and swaps the button icon to match.
                    if (googleMap.getMapType() == 4) {
                        googleMap.setMapType(1);
                        MapViewFragment.getMapLayerButton(MapViewFragment.this).setText(de.adac.porta.II.R.string.fa_map);
                    } else {
                        googleMap.setMapType(4);
                        MapViewFragment.getMapLayerButton(MapViewFragment.this).setText(de.adac.porta.II.R.string.fa_map_o);
                    }

                }
            });
        }

        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // The my-location layer is enabled only when fine or coarse location permission is already
        // granted; no permission is requested here.
        if (ContextCompat.checkSelfPermission(this.getContext(), "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(this.getContext(), "android.permission.ACCESS_COARSE_LOCATION") == 0) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }

        googleMap.getUiSettings().setMapToolbarEnabled(true);
        Iterator iterator;
        if (this.extraMarkers != null && !this.extraMarkers.isEmpty()) {
            iterator = this.extraMarkers.iterator();

            while(iterator.hasNext()) {
                MapOverlay marker = (MapOverlay)iterator.next();
                // Every circle is centred on the fragment's latitude and longitude; each overlay
                // supplies only radius and colours.
                googleMap.addCircle((new CircleOptions()).center(new LatLng(this.latitude, this.longitude)).radius(marker.getRadius()).strokeWidth(5.0F).fillColor(marker.getFillColor()).strokeColor(marker.getStrokeColor()));
            }
        }

        if (this.showTariffPolygons) {
            iterator = AppSession.getInstance().getTariffPolygons().iterator();

            while(true) {
                while(true) {
                    TarifpolygonModel tarifpolygonModel;
                    do {
                        if (!iterator.hasNext()) {
                            googleMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
                                @Override
                                public void onPolygonClick(Polygon clickedPolygon) {
                                    if (clickedPolygon != null && clickedPolygon.getTag() != null) {
                                        Toast.makeText(MapViewFragment.this.getContext(), clickedPolygon.getTag().toString(), Toast.LENGTH_LONG).show();
                                    }

                                }
                            });
                            return;
                        }

                        tarifpolygonModel = (TarifpolygonModel)iterator.next();
                    } while(this.filiale != null && tarifpolygonModel.getFiliale() != null && !tarifpolygonModel.getFiliale().equals("") && !tarifpolygonModel.getFiliale().equals("0") && !this.filiale.equals(tarifpolygonModel.getFiliale()));

                    PolygonOptions polygon = new PolygonOptions();
                    polygon.clickable(true);
                    polygon.fillColor(ColorUtils.parseColor(tarifpolygonModel.getFillColor()));
                    polygon.strokeColor(ColorUtils.parseColor(tarifpolygonModel.getColor()));
                    // Polygons with fewer than three points are skipped.
                    if (tarifpolygonModel.getPoints() != null && tarifpolygonModel.getPoints().size() > 2) {
                        Iterator pointIterator = tarifpolygonModel.getPoints().iterator();

                        while(pointIterator.hasNext()) {
                            Location point = (Location)pointIterator.next();
                            polygon.add(new LatLng(point.getLatitude(), point.getLongitude()));
                        }

                        if (polygon.getPoints() != null) {
                            Polygon figure = googleMap.addPolygon(polygon);
                            // The title stored as the tag is what the click listener shows in a
                            // toast.
                            figure.setTag(tarifpolygonModel.getTitle());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Saves coordinates and texts before leaving the app, so loadState can restore them. A
        // location is routed through navigateToLocation, which can fall back to its postal
        // address.
        if (view.getId() == de.adac.porta.II.R.id.toolbarButton) {
            this.saveState();
            if (this.location != null) {
                navigateToLocation(this.location);
            } else {
                navigateToCoordinates(this.latitude, this.longitude);
            }
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (this.mapView != null) {
            this.mapView.onLowMemory();
        }

    }

    @Override
    public int getTabId() {
        // Fixed id that identifies this page to the TabPage host.
        return 3;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mapView != null) {
            this.mapView.onResume();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.mapView != null) {
            this.mapView.onStart();
        }

    }

    public void addExtraMarker(MapOverlay markerOptions) {
        this.extraMarkers.add(markerOptions);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.mapView != null) {
            this.mapView.onStop();
        }

    }

    public boolean isWrenchEnabled() {
        return this.wrenchEnabled;
    }

    /**
     * Accessor used by the map type listener in onMapReady to update the button's icon.
     */
    static Button getMapLayerButton(MapViewFragment fragment) {
        return fragment.mapLayerButton;
    }

    /**
     * Empty interface that the hosting context must implement for onAttach to succeed.
     */
    public interface OnFragmentInteractionListener {
    }
}
