/*
 * Shows the details of the order the session currently holds as one tab page, copying its fields
 * into a set of section views and keeping them current by observing the order. The constructor or
 * onCreateView takes the order from AppSession and registers as its observer. onCreateView looks
 * up the sections and sets their visibility and alternating row colors, and onViewCreated then
 * allows and runs the first bindOrder. Clicks open the map preview, the location picker, diagnosis
 * capture, the status dialog or a tariff request whose reply comes back through publishResult.
 * Status dialog callbacks undo or apply the change, and closing an order removes it from the
 * session and returns to the list. The three teardown callbacks drop the observer registration so
 * a later onCreateView fetches the order again.
 */
package com.bosch.app.cosa.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.StatusActionInterface;
import com.bosch.app.cosa.model.StatusActionModel;
import com.bosch.app.cosa.model.TarifInfoModel;
import com.bosch.app.cosa.model.TelefonModel;
import com.bosch.app.cosa.model.axa.Axa;
import com.bosch.app.cosa.model.axa.DealerGarageModel;
import com.bosch.app.cosa.model.axa.UnknownModel;
import com.bosch.app.cosa.view.axa.SelectRecordingTypeFragment;
import com.bosch.app.cosa.view.orderdetails.AuftragGeberView;
import com.bosch.app.cosa.view.orderdetails.DiagnoseView;
import com.bosch.app.cosa.view.orderdetails.DisponentView;
import com.bosch.app.cosa.view.orderdetails.DokumenteView;
import com.bosch.app.cosa.view.orderdetails.EinsatzOrtView;
import com.bosch.app.cosa.view.orderdetails.FahrzeugView;
import com.bosch.app.cosa.view.orderdetails.ImageView;
import com.bosch.app.cosa.view.orderdetails.OrderDetailsExtView;
import com.bosch.app.cosa.view.orderdetails.TagView;
import com.bosch.app.cosa.view.orderdetails.TitleView;
import com.bosch.app.cosa.view.orderdetails.ZielortView;

import app.adapter.OrderCallback;
import app.config2.TariffInfoParser;
import app.forms.ActionController;
import app.forms.FormController;
import app.forms.OrderService;
import app.forms.SentFileCache;
import app.forms.StatusChangeDialog;
import app.login.DialogUtils;
import app.login.KeyboardUtils;
import app.login.Odb2Utils;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.push.ResultListener;
import app.session.AppSession;
import app.ui.map.DestinationPickerView;
import app.ui.map.MapOverlay;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.ViewUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

/**
 * Zeigt ein Einsatzdetails aus der Auftragsliste an.
 * <p>
 */
public class OrderDetailsFragmentView extends VisibilityFragment implements TabPage, View.OnClickListener, Observer, StatusActionInterface, ResultListener {

    /**
     * Set in onAttach and cleared in onDetach; the listener interface declares no methods, so this
     * mainly forces the host activity to implement it.
     */
    private OnFragmentInteractionListener fragmentListener;
    private ImageView imageView;
    private DokumenteView dokumenteView;
    private TextView dateTextView;
    private TextView statusColorTextView;
    private TextView havaristTextView;
    private TextView typeTextView;
    private TextView clubMemberNumberTextView;
    private TextView firstStatusTimeTextView;
    private TextView priorityIconTextView;
    private EinsatzOrtView einsatzOrtView;
    private FahrzeugView fahrzeugView;
    private Button changeStatusButton;
    private ZielortView zielortView;
    private DiagnoseView diagnoseView;
    private DisponentView disponentView;
    private OrderDetailsExtView orderDetailsExtView;
    private AuftragGeberView auftragGeberView;
    private TagView tagView;
    private TitleView titleView;
    private ZielortView fahrzeugbestimmungsortView;
    private OrderDetailsFragment swipeParentFragment;
    private OrderModel order;
    /**
     * Alternation state for nextRowColor; updateVisibility resets it to true so the first visible
     * section always gets the first of the two colors.
     */
    private boolean colorToggle = true;
    /**
     * Set to true only in onViewCreated; until then bindOrder returns at once, so the bind attempt
     * in onAttach has no effect before the views have been looked up.
     */
    private boolean contentVisible = false;

    /**
     * Handed to the image gallery in onCreateView, so setImageSerializer must be called before the
     * view is created to have any effect; it may stay null.
     */
    private SentFileCache imageSerializer;
    /**
     * Takes the session's current order only when it is an OrderModel and registers as its
     * observer; otherwise order stays null and onCreateView tries the session again.
     */
    public OrderDetailsFragmentView() {
        if (AppSession.getInstance().getCurrentOrder() instanceof OrderModel) {
            order = (OrderModel) AppSession.getInstance().getCurrentOrder();
            order.addObserver(this);
        }
    }

    /**
     * Passes this fragment as the StatusActionInterface, so the dialog's outcome comes back
     * through statusActionCancelled and statusActionCompleted.
     */
    private void startStatusAction() {
        StatusChangeDialog.showChangeStatusDialog(getContext(),
                order, this);
    }

    /**
     * Called from onDestroy, onDestroyView and onDetach; the null check makes repeated calls
     * harmless, and clearing the field makes onCreateView read the order from the session again.
     */
    private void unobserveOrder() {
        if (order != null) {
            order.deleteObserver(this);
            order = null;
        }
    }

    /**
     * Chooses one of three texts for the vehicle destination: an unknown destination with its
     * reason, the address of the selected partner garage, or the plain destination address. For
     * example, the explanation PROBABLY_TOTAL_LOSS gives the unknown-destination heading, a colon,
     * a line break and the total-loss string. A null axa hides the view entirely.
     */
    private void bindAxaDestination(ZielortView view, Axa axa) {
        if (axa != null) {

            view.setShowTarifButton(false);
            UnknownModel unknownModel = axa.getVehicleDestinationModel().getUnknown();

            if (unknownModel != null) {
                String txt = this.getString(de.adac.porta.II.R.string.vehicle_destination_unknown) + ":\n";
                String explanation = axa.getVehicleDestinationModel().getUnknown().getExplanation();
                if (explanation.equals("NOT_ABLE_TO_DETERMINE_VEHICLE_DESTINATION")) {
                    txt += this.getString(de.adac.porta.II.R.string.unknown_destination);
                } else if (explanation.equals("PROBABLY_TOTAL_LOSS")) {
                    txt += this.getString(de.adac.porta.II.R.string.possible_total_loss);
                } else {
                    txt += this.getString(de.adac.porta.II.R.string.other);
                    // Only the fallback reason appends the free text, and only when it is
                    // non-empty, giving for example "Other (text)" after the heading.
                    if (axa.getVehicleDestinationModel().getUnknown().getExplanationFreeText() != null && !axa.getVehicleDestinationModel().getUnknown().getExplanationFreeText().isEmpty()) {
                        txt += " ("+axa.getVehicleDestinationModel().getUnknown().getExplanationFreeText()+")";
                    }
                }
                // The address is cleared before the alternative text is set, here and in the
                // garage branch.
                view.setOrtModel(null);
                view.setAlternativeText(txt);
            } else {
                if (axa.getVehicleDestinationModel().getSelectedGarageId() != null) {
                    String txt = this.getString(de.adac.porta.II.R.string.selected_axa_partner_garage) + ":\n";
                    if (axa.getDealerGarageModels() != null) {
                        // Linear search by id where the first match wins; if no garage matches, or
                        // the list is null, the text holds only the heading line.
                        for (DealerGarageModel dealerGarageModel : axa.getDealerGarageModels()) {
                            if (dealerGarageModel.getId().equals(axa.getVehicleDestinationModel().getSelectedGarageId())) {
                                txt += dealerGarageModel.getAddress().toString();
                                break;
                            }
                        }
                    }

                    view.setOrtModel(null);
                    view.setAlternativeText(txt);
                } else {
                    // Falls back to null when either the destination model or its address is
                    // missing.
                    view.setOrtModel(axa.getVehicleDestinationModel() != null && axa.getVehicleDestinationModel().getAddress() != null ? axa.getVehicleDestinationModel().getAddress() : null);
                }
            }

            view.setTitle(this.getContext().getString(de.adac.porta.II.R.string.vehicle_destination));
            // Every shown variant, whatever text it carries, opens the partner-garage screen when
            // clicked.
            view.setGeneralOnClickListener(this::openAxaPartnerGarage);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void openDiagnoseCapture() {
        // Requires the host activity to be a MainActivity; prepareFragmentChange runs before
        // showFragment, the same order used by every other navigation in this class.
        MainActivity ma =(MainActivity)this.getActivity();
        ma.prepareFragmentChange();
        ma.showFragment(new ObdInputFragment(), false);
    }

    /**
     * Each call flips the toggle, so starting from true successive calls return the first color,
     * the second, the first again, and so on. Only updateVisibility uses it.
     */
    private int nextRowColor() {
        if (colorToggle) {
            colorToggle = false;
            return ContextCompat.getColor(requireContext(), de.adac.porta.II.R.color.colorContentOrderDetails);
        } else {
            colorToggle = true;
            return ContextCompat.getColor(requireContext(), de.adac.porta.II.R.color.colorContentOrderDetails2);
        }
    }

    private void openAxaPartnerGarage(View v) {
        // The clicked view is ignored; the new screen works on this fragment's current order.
        SelectRecordingTypeFragment axaFragment = new SelectRecordingTypeFragment(this.order);
        MainActivity.getInstance().prepareFragmentChange();
        MainActivity.getInstance().showFragment(axaFragment, false);
    }

    private void openStatusHistory(View ignored) {
        StatusChangeDialog.showStatusHistory(getContext(), order);
    }

    /**
     * Shows the dialog only when isAdded() returns true.
     */
    private void showTarifInfoIfVisible(final TarifInfoModel[] tarifInfoModel) {
        // Reached from publishResult after a network round trip and a post to the UI thread, by
        // which time the fragment may already have been removed.
        if (isAdded()) {
            showTarifInfoDialog(tarifInfoModel);
        }
    }
    /**
     * Rebinds only when isAdded() returns true.
     */
    private void refreshOrderDetails() {
        // Runs on the UI thread after update() has swapped in the session's current order.
        if (isAdded()) {
            bindOrder(order);
        }
    }

    /**
     * Handles click on OK button inside the "Tarif Info" dialog
     *
     * @param dialog the dialog to dismiss
     * @param id     not in use
     */
    private static void onTarifDialogOk(final DialogInterface dialog, final int id) {
        DialogUtils.dismissDialog(dialog);
    }

    /**
     * Invoked when the "Tarif Info" dialog is shown; sets the background of the positive "OK" button.
     *
     * @param dialog alert dialog object in which the (already bound) button resides
     */
    private void onTarifDialogShow(final AlertDialog dialog, final DialogInterface dialogInterface) {
        // The positive button is looked up inside the show listener because an AlertDialog creates
        // its buttons only when it is shown.
        final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setBackground(
                ResourcesCompat.getDrawable(
                        this.getResources(),
                        de.adac.porta.II.R.drawable.sd_cc_button_background,
                        null
                )
        );
    }

    private static void showCancelToast(final StatusActionModel actionModel) {
        // Uses the MainActivity instance as context rather than this fragment, and
        // statusActionCancelled posts the call to the UI thread.
        Toast toast = Toast.makeText(MainActivity.getInstance(), actionModel.getCancelMessage(), Toast.LENGTH_LONG);
        toast.show();
    }

    private void returnToList(MainActivity activity) {

        // The guard skips closing when the fragment is no longer added, since update() may post
        // this after removal.
        if (this.isAdded()) {
            swipeParentFragment.closeOrder(activity, true);
        }
    }
/**
 * Nimmt die Instanz des Swipe-Parent Fragments entgegen (OrderdetailsFragment).
 *
 */
    public static OrderDetailsFragmentView newInstance(OrderDetailsFragment orderDetailsFragment) {
        // Only this factory sets swipeParentFragment, which the closing paths and the documents
        // section rely on; instances from the plain constructor leave it null.
        final OrderDetailsFragmentView viewMe = new OrderDetailsFragmentView();
        viewMe.swipeParentFragment = orderDetailsFragment;
        return viewMe;
    }

    /**
     * Opens a read-only map of one location. Tariff polygons are always shown. The radius around
     * the place of operation is added only when showRadius is true and the radius is positive. The
     * nearest-workshop radius is added whenever it is a positive number, scaled by 1000, so 2.5
     * becomes 2500.
     */
    private void openMapPreview(OrtModel ortModel, String title, boolean showRadius) {
        MainActivity ma = (MainActivity) getActivity();
        MapViewFragment mapViewFragment = new MapViewFragment();

        //Tarif-Polygone immer anzeigen
        mapViewFragment.setShowTariffPolygons(true);
        if (order != null) {
            mapViewFragment.setFiliale(order.getFilialNummer());

            if (showRadius) {
                if (order.getRadiusWidthAroundEinsatzort() > 0) {
                    mapViewFragment.addExtraMarker(new MapOverlay(order.getRadiusWidthAroundEinsatzort()));
                }
            }
            if (!Double.isNaN(order.getRadiusNaechstGeeigneteWerkstattKm()) && order.getRadiusNaechstGeeigneteWerkstattKm() > 0) {
                mapViewFragment.addExtraMarker(
                        new MapOverlay(order.getRadiusNaechstGeeigneteWerkstattKm() * 1000
                        , 0x4df09330
                        , Color.BLACK, ""));
            }
        }
        mapViewFragment.setMapTitle(title);
        mapViewFragment.setLocation(ortModel);
        // The description is built as street, then CRLF, then postcode and city separated by a
        // space.
        mapViewFragment.setDescription(ortModel.getStrasse() + "\r\n" + ortModel.getPlz() + " " + ortModel.getStadt());
        ma.prepareFragmentChange();
        ma.showFragment(mapViewFragment, false);
    }
    /**
     * Öffnet den Mapviewer mit dem Locationpicker.
     * <p>
     */

    public static void openLocationPicker(OrtModel orig
            , boolean allowRadius
            , AbstractOrderModel order
            , final DestinationPickerView.PlaceMode placeMode
            , boolean showRadius
            , OrderCallback savePlaceHandler) {
        // Static so that other screens can open the picker; it does nothing when no MainActivity
        // instance exists.
        MainActivity ma = MainActivity.getInstance();
        if (ma != null) {
            ma.prepareFragmentChange();
            MapViewFragment mapViewFragment = new MapViewFragment();
            // Billing address and vehicle destination modes get their own title and no wrench
            // button. Other modes take the wrench setting from the session parameters, keeping the
            // fragment default when those are missing, and use the capture-location title only for
            // EINSATZORT.
            if (placeMode == DestinationPickerView.PlaceMode.RECHNUNGSADRESSE) {
                mapViewFragment.setMapTitle(ma.getString(de.adac.porta.II.R.string.edit_billing_address));
                mapViewFragment.setWrenchEnabled(false);
            } else if (placeMode == DestinationPickerView.PlaceMode.FAHRZEUGBESTIMMUNGSORT) {
                mapViewFragment.setMapTitle(ma.getString(de.adac.porta.II.R.string.edit_fahrzeug_bestimmungsort));
                mapViewFragment.setWrenchEnabled(false);
            } else {
                ParameterModel parameter = AppSession.getInstance().getParameters();
                if (parameter != null) {
                    mapViewFragment.setWrenchEnabled(parameter.isShowGarageButton());
                }
                mapViewFragment.setMapTitle(ma.getString(placeMode == DestinationPickerView.PlaceMode.EINSATZORT ? de.adac.porta.II.R.string.capture_location : de.adac.porta.II.R.string.capture_destination));
            }
            DestinationPickerView dpv = new DestinationPickerView(ma, allowRadius, placeMode);

            // Tariff polygons and the branch number are set only for full OrderModel orders; other
            // AbstractOrderModel types get a plain map.
            if (order instanceof OrderModel) {
                mapViewFragment.setShowTariffPolygons(true);
                mapViewFragment.setFiliale(order.getFilialNummer());
            }
            if (order != null) {
                // Unlike openMapPreview, both radius overlays here require showRadius, and both
                // also require the order to be an OrderModel.
                if (showRadius) {
                    mapViewFragment.setFiliale(order.getFilialNummer());

                    if (order instanceof OrderModel) {
                        OrderModel myOrder = (OrderModel) order;
                        if (myOrder.getRadiusWidthAroundEinsatzort() > 0) {
                            mapViewFragment.addExtraMarker(new MapOverlay(myOrder.getRadiusWidthAroundEinsatzort()));
                        }
                    }
                    if (order instanceof OrderModel) {
                        OrderModel myOrder = (OrderModel) order;
                        if (!Double.isNaN(myOrder.getRadiusNaechstGeeigneteWerkstattKm()) && myOrder.getRadiusNaechstGeeigneteWerkstattKm() > 0) {
                            mapViewFragment.addExtraMarker(
                                    new MapOverlay(myOrder.getRadiusNaechstGeeigneteWerkstattKm() * 1000
                                            , 0x4df09330
                                            , Color.BLACK, ""));
                        }
                    }
                }
            }
            // The picker gets the map fragment, the save handler (null when called from onClick)
            // and the starting place before it becomes the map's content.
            dpv.setMapFragmentView(mapViewFragment);
            dpv.setSavePlaceClickListener(savePlaceHandler);
            dpv.setOrtModel(orig);

            mapViewFragment.setContent(dpv);
            mapViewFragment.setLocation(orig);
            ma.showFragment(mapViewFragment, false);
        }
    }

    /**
     * Walks the sections from top to bottom and gives each visible one the next alternating color,
     * skipping hidden ones so the stripes stay alternating. For example, an order with tags that
     * is not a door opening gives tags the first color, place of operation the second, and vehicle
     * the first. Runs once per created view, from onCreateView.
     */
    private void updateVisibility() {
        colorToggle = true;
        final boolean isTueroeffnung = order != null && order.isTueroeffnung();
        if (this.order != null && this.order.getTagModels() != null && !this.order.getTagModels().isEmpty()) {
            tagView.setBackgroundColor(nextRowColor());
            tagView.setVisibility(View.VISIBLE);
        } else {
            tagView.setVisibility(View.GONE);
        }

        einsatzOrtView.setBackgroundColor(this.nextRowColor());

        if (!isTueroeffnung) {
            fahrzeugView.setBackgroundColor(this.nextRowColor());
            fahrzeugView.setVisibility(View.VISIBLE);
        } else {
            // For door-opening orders the vehicle section is hidden and the destination section is
            // reused for the billing address, which is colored only when requested and hidden
            // otherwise. For other orders the destination section's color and visibility are left
            // as the layout defines them.
            fahrzeugView.setVisibility(View.GONE);
            // billing address only if show it is requested
            if ((order.getTueroeffnungModel() != null) && (order.getTueroeffnungModel().isShowBillingAddress()) ) {
                zielortView.setBackgroundColor(this.nextRowColor());
            } else {
                zielortView.setVisibility(View.GONE);
            }
        }

        bindAxaDestination(fahrzeugbestimmungsortView, order.getAxa());

        // A color is consumed only when the section is shown, matching bindAxaDestination's
        // visibility rule.
        if (order.getAxa() != null)
            fahrzeugbestimmungsortView.setBackgroundColor(this.nextRowColor());

        // Diagnosis needs diagnostic codes loaded in the session and is never shown for
        // door-opening orders.
        if (AppSession.getInstance().getDiagCodes() != null && !AppSession.getInstance().getDiagCodes().isEmpty() && !isTueroeffnung) {
            diagnoseView.setBackgroundColor(this.nextRowColor());
            diagnoseView.setVisibility(View.VISIBLE);
        } else {
            diagnoseView.setVisibility(View.GONE);
        }

        FormController mgr = AppSession.getInstance().getFormController();
        // The image section appears only when the session's form has a situation-photo activator
        // for "order" and this order.
        if (mgr != null && mgr.getForm() != null
                && mgr.getForm().hasSituationsFotoActivator("order", order)) {
            imageView.setBackgroundColor(this.nextRowColor());
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        dokumenteView.setBackgroundColor(this.nextRowColor());
        dokumenteView.setVisibility(View.VISIBLE);


        // The extension section is possible only when the app name is "PORTA", and then only when
        // the order has properties under the key held by the aux string resource.
        if ("PORTA".equals(AppSession.appName)) {
            if (this.order.getProperties(getString(de.adac.porta.II.R.string.aux)) != null) {
                this.orderDetailsExtView.setBackgroundColor(this.nextRowColor());
                this.orderDetailsExtView.setVisibility(View.VISIBLE);
            } else {
                this.orderDetailsExtView.setVisibility(View.GONE);
            }
        } else {
            this.orderDetailsExtView.setVisibility(View.GONE);
        }

        // Client and dispatcher always take the last two colors, even when bindOrder later hides
        // the dispatcher section.
        auftragGeberView.setBackgroundColor(this.nextRowColor());
        disponentView.setBackgroundColor(this.nextRowColor());
    }

    /**
     * Copies the order's fields into the section views. It is a no-op for a null order or before
     * onViewCreated, and is called from onAttach, onViewCreated and refreshOrderDetails.
     */
    private void bindOrder(OrderModel orderModel) {
        if (orderModel == null || !contentVisible) return;

        if (orderModel.isPriority())
            priorityIconTextView.setText(de.adac.porta.II.R.string.fa_exclamation);
        else
            priorityIconTextView.setText("");

        if (tagView != null && orderModel.getTagModels() != null && !orderModel.getTagModels().isEmpty()) {
            tagView.setTags(orderModel.getTagModels());
            tagView.setVisibility(View.VISIBLE);
        } else {
            tagView.setVisibility(View.GONE);
        }

        if (orderDetailsExtView != null) {
            orderDetailsExtView.setSelectedOrder(orderModel);
        }

        // The appointment time is shown in red. When it formats to an empty string, the order date
        // in dot format is shown in the border color instead, and a parse failure leaves the text
        // empty but red.
        String dateAndTime = DateUtils.formatIsoDefault(orderModel.getTermin());

        if (getContext() != null) {
            dateTextView.setTextColor(ContextCompat.getColor(getContext(), de.adac.porta.II.R.color.colorRed));
        }
        if (dateAndTime.equals("")) {
            try {
                dateAndTime = DateUtils.isoToDotDate(orderModel.getDatum());
                if (getContext() != null) {
                    dateTextView.setTextColor(ContextCompat.getColor(getContext(), de.adac.porta.II.R.color.colorBorderControls));
                }
            } catch (ParseException ignore) {
            }
        }
        dateTextView.setText(dateAndTime);

        if (orderModel.getCurrentStatus() != null) {
            statusColorTextView.setBackgroundColor(ColorUtils.parseColor(orderModel.getCurrentStatus().getColor()));
        }

        // The first non-blank number gets a leading line break and later ones are joined with ",
        // ", so numbers "", "0123" and "0456" give "\n0123, 0456" after the name.
        ArrayList<TelefonModel> phones = orderModel.getTelefonModel("havarist");
        StringBuilder phoneText = new StringBuilder();
        for (TelefonModel telefonModel : phones) {
            if (telefonModel != null) {
                if (telefonModel.getPhone() != null && !telefonModel.getPhone().trim().equals("")) {
                    if (phoneText.toString().equals(""))
                        phoneText =new StringBuilder("\n" + telefonModel.getPhone());
                    else {
                        phoneText.append(", ").append(telefonModel.getPhone());
                    }
                }
            }
        }

        String h_et = orderModel.getHavarist() + phoneText;
        havaristTextView.setText(h_et);

        String h_eta = "";
        if ((orderModel.getEta() != null) && (!orderModel.getEta().equals(""))) {
            h_eta = "\nETA: "+ DateUtils.formatIsoWithPattern(orderModel.getEta(), "dd.MM.yyyy, HH:mm");
        }

        String filialeAddition = "";
        if ((orderModel.getFiliale()!= null) && (! orderModel.getFiliale().equals(""))) {
            filialeAddition = "\n"+orderModel.getFiliale();
        }
        String facility = "";
        if (orderModel.isTueroeffnung()) {
            facility = "\n"+ orderModel.getTueroeffnungModel().getFacitlityStyle();
        }
        // Order type followed by the optional branch, the ETA in dd.MM.yyyy, HH:mm and the
        // door-opening facility style, each on its own line when present.
        String typ_et = orderModel.getAuftragsart() + filialeAddition +h_eta+facility;
        typeTextView.setText(typ_et);

        String clubMitgliedsnummer = orderModel.getMitgliedsnummerClub();

        // Mitgliedsnummer und Kundenart zusammenfügen, zunächst auf die richtigen von Art und Nummer abfragen
        if ( clubMitgliedsnummer == null || clubMitgliedsnummer.isEmpty() ) {
            clubMitgliedsnummer = orderModel.getKundenart();
        }
        else {
            // For example, number "123" with customer type "Plus" gives "123\nPlus", while an
            // empty number shows "Plus" alone.
            if (orderModel.getKundenart() != null && !orderModel.getKundenart().isEmpty()) {
                clubMitgliedsnummer += "\n" + orderModel.getKundenart();
            }
        }
        // Zeigen, wenn string nicht leer
        if (clubMitgliedsnummer != null && clubMitgliedsnummer.length() > 0) {
            clubMemberNumberTextView.setVisibility(View.VISIBLE);
            clubMemberNumberTextView.setText(clubMitgliedsnummer);
        }
        else { // ausblenden, falls leer
            clubMemberNumberTextView.setVisibility(View.GONE);
        }

        if (orderModel.getCurrentStatus() != null) {
            changeStatusButton.setText(orderModel.getCurrentStatus().getBezeichnungTranslated());
        } else {
            changeStatusButton.setText(de.adac.porta.II.R.string.unknown_state);
        }

        // The first status change time is written only for the product name "PORTA" and a
        // non-empty value; otherwise the text view keeps its previous content.
        if (firstStatusTimeTextView != null && orderModel.getErsterAppStatusWechsel() != null && !orderModel.getErsterAppStatusWechsel().equals("")){
            if ("PORTA".equals(AppSession.productName)) {
                firstStatusTimeTextView.setText(DateUtils.formatIsoDefault(orderModel.getErsterAppStatusWechsel()));
            }
        }

        // An HTML remark wins, and the plain remark is blanked so the two are not shown together.
        if ((orderModel.getBemerkungHtml() != null) && !orderModel.getBemerkungHtml().equals("")) {
            einsatzOrtView.setBemerkungHtml(orderModel.getBemerkungHtml());
            einsatzOrtView.setBemerkung("");
        } else {
            einsatzOrtView.setBemerkung(orderModel.getBemerkung());
        }
        einsatzOrtView.setOrtModel(orderModel.getEinsatzOrt());

        fahrzeugView.setVehicle(orderModel.getFahrzeug(), orderModel.isUseEuLicensePlate());

        zielortView.setFestpreisgebietMax(orderModel.getFestpreisgebietMax());
        zielortView.setRadiusNaechstGeeigneteWerkstattKm(orderModel.getRadiusNaechstGeeigneteWerkstattKm());

        // Door-opening orders show the billing address in the destination section with the billing
        // mode and title; others show the destination itself.
        if (orderModel.isTueroeffnung()) {
            zielortView.setType(DestinationPickerView.PlaceMode.RECHNUNGSADRESSE);
            zielortView.setOrtModel(orderModel.getTueroeffnungModel().getBillingAddress());
            zielortView.setTitle(getString(de.adac.porta.II.R.string.billing_address));
        } else {
            zielortView.setOrtModel(orderModel.getZielOrt());
        }

        // Matches the order's diagnostic code against the session's code list and shows the code,
        // a CRLF, and the description of the matches.
        ArrayList matches = Odb2Utils.matchCodes(orderModel.getOdb2code(), AppSession.getInstance().getDiagCodes());
        diagnoseView.setBeschreibung(orderModel.getOdb2code() + "\r\n" + Odb2Utils.describe(matches));


        // Builds up to two lines, "Dispatcher: name" and "Acceptance: time", joined by a line
        // break; when both are blank the section is hidden.
        String disponent = "";
        if (orderModel.getDisponent() != null && !orderModel.getDisponent().trim().equals("")) {
            disponent = getString(de.adac.porta.II.R.string.disponent) + ": " + orderModel.getDisponent();
        }

        if (orderModel.getAnnahme() != null && !orderModel.getAnnahme().trim().equals("")) {
            if (!disponent.equals("")) {
                disponent += "\n";
            }
            disponent += getString(de.adac.porta.II.R.string.acceptance) + ": " + DateUtils.formatIsoDefault(orderModel.getAnnahme());
        }

        if (!disponent.equals("")) {
            disponentView.setDisponentText(disponent);
            disponentView.setVisibility(View.VISIBLE);
        } else {
            disponentView.setVisibility(View.GONE);
        }

        auftragGeberView.setOrderModel(orderModel);

        dokumenteView.setFormCount(orderModel.getUploadedFormCount());
        // Relies on the attachment list being non-null, since its size is read directly.
        dokumenteView.setAttachmentCount(orderModel.getAttachmentFileList().size());
        bindAxaDestination(fahrzeugbestimmungsortView, order.getAxa());
        // The undo state is refreshed after the status button's text has been set.
        StatusChangeDialog.updateUndoButton(changeStatusButton, orderModel);
    }

    @Override
    public boolean isValid() {
        return false;
    }

    public void setImageSerializer(SentFileCache imageCache) {
        this.imageSerializer = imageCache;
    }

    /**
     * Builds one table row per tariff entry and shows them in a styled dialog; a null or empty
     * array shows a toast instead. The dialog is built on the MainActivity instance rather than
     * this fragment's context.
     */
    public void showTarifInfoDialog(final TarifInfoModel[] tarifInfoModel) {
        final Activity activity = MainActivity.getInstance();
        if (tarifInfoModel != null && tarifInfoModel.length > 0) {
            final AlertDialog.Builder tarifInfoDialog =
                    new AlertDialog.Builder(activity, de.adac.porta.II.R.style.tarifinfo_dialog)
                            .setTitle(de.adac.porta.II.R.string.tarif_info_title)
                            .setPositiveButton(de.adac.porta.II.R.string.ok, OrderDetailsFragmentView::onTarifDialogOk);

            // Create and populate the TarifInfo dialog
            final LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated without a parent because the view is handed to the dialog, which attaches
            // it itself.
            @SuppressLint("InflateParams") final View tarifInfoDialogLayout =
                    inflater.inflate(de.adac.porta.II.R.layout.sd_cl_tarifinfo_dialog, null);
            // get table layout and append data rows...
            final TableLayout tableLayout =
                    (TableLayout) tarifInfoDialogLayout.findViewById(de.adac.porta.II.R.id.tarifinfo_table);
            for (final TarifInfoModel tarifInfo : tarifInfoModel) {
                final View tarifInfoRow = inflater.inflate(de.adac.porta.II.R.layout.sd_cl_tarifinfo_dialog_row, null);
                // populate content
                ((TextView) tarifInfoRow.findViewById(de.adac.porta.II.R.id.tarifinfo_row_tarifgebiet))
                        .setText(tarifInfo.getTitle());
                ((TextView) tarifInfoRow.findViewById(de.adac.porta.II.R.id.tarifinfo_row_route))
                        .setText(String.format(getResources().getConfiguration().locale, "%.3f", tarifInfo.getRoute()));
                ((TextView) tarifInfoRow.findViewById(de.adac.porta.II.R.id.tarifinfo_row_spur))
                        .setText(String.format(getResources().getConfiguration().locale, "%.3f", tarifInfo.getSpur()));
                double tarifInfoPrice = tarifInfo.getPrice();
                // Prices up to 0.009 show "-", so 0.005 gives "-" while 12.5 gives "12.50€" or
                // "12,50€" depending on the locale.
                if (tarifInfoPrice > 0.009) {
                    String tarifRowPrice = String.format(getResources().getConfiguration().locale, "%.2f", tarifInfoPrice) + "\u20ac";
                    ((TextView) tarifInfoRow.findViewById(de.adac.porta.II.R.id.tarifinfo_row_preis)).setText(tarifRowPrice);
                } else {
                    ((TextView) tarifInfoRow.findViewById(de.adac.porta.II.R.id.tarifinfo_row_preis)).setText("-");
                }
                // add the row...
                tableLayout.addView(tarifInfoRow);
            }

            // Add the populated layout into the Dialog
            tarifInfoDialog.setView(tarifInfoDialogLayout);

            // Finally, show the "Tarif Info" dialog...
            final AlertDialog createdTarifInfoDialog = tarifInfoDialog.create();
            // Button styling is deferred to the show listener because the buttons do not exist
            // before the dialog is shown.
            createdTarifInfoDialog.setOnShowListener((dialog) ->
                    onTarifDialogShow(createdTarifInfoDialog, dialog)
            );
            createdTarifInfoDialog.show();
        } else {
            Toast.makeText(getContext(), de.adac.porta.II.R.string.no_tarifinfo, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Re-registering is harmless because Observable ignores an observer that is already added;
        // the bind here has effect only once the view content has been created.
        if (order != null) {
            order.addObserver(this);
            bindOrder(order);
        }
        if (context instanceof OnFragmentInteractionListener) {
            fragmentListener = (OnFragmentInteractionListener) context;
        } else {
            // The host activity must implement OnFragmentInteractionListener, otherwise attaching
            // fails with this exception.
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public String getTitle(Context context) {
        // Uses the combined number when the trimmed customer order number is non-blank and differs
        // from the order number. For example, customer number "K1" with order "A1" gives the
        // combined number, while customer number "A1" gives the order label followed by "A1". The
        // highlight string is appended in both cases.
        if (order != null) {
            if (order.getKundenAuftragsnummer() != null && !order.getKundenAuftragsnummer().trim().equals("")
                    && (!order.getKundenAuftragsnummer().trim().equals(order.getAuftragsnummer())))
                return order.getAuftragsNummerCombined() + " " + order.getHighlightString();
            else
                return context.getString(de.adac.porta.II.R.string.order) + " " + order.getAuftragsnummer() + " " + order.getHighlightString();
        }
        return context.getString(de.adac.porta.II.R.string.order);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(de.adac.porta.II.R.layout.fragment_order_details_view, container, false);

        // Shown again (Back from a form): onDestroyView dropped the order, the session still has it.
        if (order == null && AppSession.getInstance().getCurrentOrder() instanceof OrderModel) {
            order = (OrderModel) AppSession.getInstance().getCurrentOrder();
            order.addObserver(this);
        }
        // With no order, or one that is no longer selected, the parent is asked to close it and no
        // view is returned, so the fields stay unset and onViewCreated is not called.
        if (order == null || !order.isSelected()) {
            if (swipeParentFragment != null) {
                swipeParentFragment.closeOrder(MainActivity.getInstance(), true);
            }
            return null;
        }

        dateTextView = (TextView) view.findViewById(de.adac.porta.II.R.id.orderDetailsDateTextView);
        statusColorTextView = (TextView) view.findViewById(de.adac.porta.II.R.id.orderDetailsStatusColorTextView);
        havaristTextView = (TextView) view.findViewById(de.adac.porta.II.R.id.orderDetailsHavaristTextView);
        typeTextView = (TextView) view.findViewById(de.adac.porta.II.R.id.orderDetailsTypTextView);
        clubMemberNumberTextView = (TextView) view.findViewById(de.adac.porta.II.R.id.orderDetailsClubMitgliedsnummer);
        firstStatusTimeTextView = (TextView) view.findViewById(de.adac.porta.II.R.id.firstStatustimeTextview);

        Button changeDelForecastButton = (Button) view.findViewById(de.adac.porta.II.R.id.changeAuslieferprognose);
        // The listener keeps one Calendar, which starts at the current time; the picker callback
        // writes the chosen date into it and submit sends it with the order id.
        changeDelForecastButton.setOnClickListener(new View.OnClickListener() {
            final Calendar calendar = Calendar.getInstance();

            private void setDate(DatePicker view, int year, int month, int dayOfMonth) {
                // Calendar months are zero-based like DatePicker's month argument, so the value is
                // copied unchanged; the time-of-day fields keep their values from when the
                // listener was created.
                calendar.set(year, month, dayOfMonth);
            }

            private void submitForecast(View view) {
                OrderService orderService = AppSession.getInstance().getOrderService();
                // Nothing is sent when the session has no order service.
                if (orderService != null) {
                    orderService.updateDeliveryForecast(order.getTa_id(), calendar);
                }
            }

            @Override
            public void onClick(View v) {
                ActionController.showDatePickerDialog(getContext(),
                        getString(de.adac.porta.II.R.string.auslieferprognose),
                        getString(de.adac.porta.II.R.string.auslieferprognose_msg),
                        (view, year, month, day) -> setDate(view, year, month, day),
                        (view) -> submitForecast(view),
                        null);
            }
        });

        // The delivery-forecast button is shown only for orders that have a forecast.
        changeDelForecastButton.setVisibility(order.isHatAuslieferprognose() ? View.VISIBLE : View.GONE);
        einsatzOrtView = (EinsatzOrtView) view.findViewById(de.adac.porta.II.R.id.odEinsatzOrtView);
        einsatzOrtView.setMapPreviewOnClickListener(this);
        // The place-of-operation preview gets a color filter only when there is a radius around
        // it.
        if (order != null && order.getRadiusWidthAroundEinsatzort() > 0) {
            einsatzOrtView.setColorfilter(0x4dafff66);
        }
        fahrzeugView = (FahrzeugView) view.findViewById(de.adac.porta.II.R.id.odFahrzeugView);
        zielortView = (ZielortView) view.findViewById(de.adac.porta.II.R.id.odZielortView);
        zielortView.setGeneralOnClickListener(this);

        fahrzeugbestimmungsortView = (ZielortView) view.findViewById(de.adac.porta.II.R.id.odFahrzeugbestimmungsortView);

        diagnoseView = (DiagnoseView) view.findViewById(de.adac.porta.II.R.id.odDiagnoseView);
        diagnoseView.setButtonOnClickListener(this);

        changeStatusButton = (Button) view.findViewById(de.adac.porta.II.R.id.orderDetailsChangeStatusButton);
        changeStatusButton.setOnClickListener(this);
        // Read-only orders keep the status button visible but disabled.
        changeStatusButton.setEnabled(order != null && !order.isReadOnly());

        imageView = (ImageView) view.findViewById(de.adac.porta.II.R.id.odImageView);
        // The gallery is limited to two rows and uses whatever cache setImageSerializer provided.
        ImageGalleryController imageController = new ImageGalleryController(getContext());
        imageController.setMaxRows(2);
        imageController.setImageSerializer(imageSerializer);
        imageView.setOrderImageView(imageController);

        dokumenteView = (DokumenteView) view.findViewById(de.adac.porta.II.R.id.odDokumenteView);
        dokumenteView.setOrderModel(order);
        dokumenteView.setOrderDetailsSwipeParentFragment(swipeParentFragment);
        disponentView = (DisponentView) view.findViewById(de.adac.porta.II.R.id.odDisponentView);

        orderDetailsExtView = (OrderDetailsExtView) view.findViewById(de.adac.porta.II.R.id.odDetailsExtView);
        orderDetailsExtView.setSelectedOrder(order);
        auftragGeberView = (AuftragGeberView) view.findViewById(de.adac.porta.II.R.id.odAuftraggberView);
        auftragGeberView.setOrderModel(order);

        tagView = (TagView) view.findViewById(de.adac.porta.II.R.id.odTagView);

        titleView = (TitleView) view.findViewById(de.adac.porta.II.R.id.orderDetailsTitle);
        titleView.setLogo(de.adac.porta.II.R.string.fa_icon_list);
        titleView.setTitle(getString(de.adac.porta.II.R.string.order_details_upper_case));

        priorityIconTextView = (TextView) view.findViewById(de.adac.porta.II.R.id.odPriorityIconTextView);
        ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", priorityIconTextView);
        priorityIconTextView.setText("");

        ParameterModel parameter = AppSession.getInstance().getParameters();
        MainActivity mainActivity = MainActivity.getInstance();

        if (parameter != null) {
            // The first-status time becomes a link to the status history only when the parameter
            // enables it and the app is not "PORTA"; missing parameters are reported to the
            // activity instead.
            if (parameter.isShowStatusHistory() && firstStatusTimeTextView != null && !"PORTA".equals(AppSession.appName)) {
                firstStatusTimeTextView.setTextColor(getContext().getColor(de.adac.porta.II.R.color.colorAccent));
                firstStatusTimeTextView.setOnClickListener(this::openStatusHistory);
            }
        } else
            if (mainActivity != null) {
                mainActivity.handleMissingParameters();
            }
        KeyboardUtils.hideKeyboard(view.getWindowToken());

        // Visibility and colors are set here, before onViewCreated calls bindOrder, which may
        // still change the visibility of tags, club number and dispatcher.
        updateVisibility();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unobserveOrder();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unobserveOrder();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is dropped together with the observer so a detached fragment keeps no
        // reference to its host.
        unobserveOrder();
        fragmentListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case de.adac.porta.II.R.id.odTarifInfoButton:
                // The request code passed here is the one publishResult checks before parsing, and
                // the reply arrives through this fragment as ResultListener.
                OrderService.getInstance().fetchRouteDistance(order.getTa_id(), this, 20118969);
                break;
            case de.adac.porta.II.R.id.einsatzOrtMapButton:
            case de.adac.porta.II.R.id.einsatzOrtMapPreview:
                openMapPreview(order.getEinsatzOrt(), getString(de.adac.porta.II.R.string.location), true);
                break;
            //diagnose
            case de.adac.porta.II.R.id.odDiagnoseErfassenButton:
                openDiagnoseCapture();
                break;
            case de.adac.porta.II.R.id.odZielortErfassenButton:
                // Door-opening orders edit the billing address, others the destination; neither
                // mode shows a radius or passes a save handler.
                if (order.isTueroeffnung()) {

                    OrtModel editLocation = order.getTueroeffnungModel().getBillingAddress();
                    OrderDetailsFragmentView.openLocationPicker(editLocation,
                            false, this.order, DestinationPickerView.PlaceMode.RECHNUNGSADRESSE,false,null);
                } else {
                    final OrtModel editLocation = order.getZielOrt();
                    OrderDetailsFragmentView.openLocationPicker(editLocation,
                            false, this.order, DestinationPickerView.PlaceMode.ZIELORT,false,null);

                }
                break;
            case de.adac.porta.II.R.id.odZielortMapButton:
            case de.adac.porta.II.R.id.odZielortMapImage:
                // Unlike the place-of-operation preview, the destination preview leaves out the
                // radius around the place of operation.
                openMapPreview(order.getZielOrt(), getString(de.adac.porta.II.R.string.target), false);
                break;

            case de.adac.porta.II.R.id.orderDetailsChangeStatusButton:
                startStatusAction();
                break;
        }
    }

    @Override
    public void publishResult(ResponseData rd, SecurityHeader sh) {
        // Failed or empty responses are logged and dropped without telling the user.
        if (rd == null || !rd.isSuccessful() || rd.getMessage() == null) {
            Log.e("HTTP ERROR", "publishResult in OrderDetailFragmentView: ", null);
            return;
        }

        TariffInfoParser tariffInfoParser = new TariffInfoParser(rd.getMessage());
        // Only the reply to the tariff request started in onClick is handled; parse errors are
        // printed, and the dialog is posted to the UI thread because this callback may run
        // elsewhere.
        if (rd.getResultCode() == 20118969) {
            try {
                final TarifInfoModel[] tarifInfoModel = tariffInfoParser.parse();

                ViewUtils.runOnUiThread(() -> {
                    showTarifInfoIfVisible(tarifInfoModel);
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public int getTabId() {
        return 6;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Moving focus onto the title view takes it away from any input field before the keyboard
        // is hidden.
        if (titleView != null) {
            // dismiss keyboard
            titleView.clearFocus();
            titleView.requestFocus();
            KeyboardUtils.hideKeyboard(titleView.getWindowToken());
        }
        KeyboardUtils.resetKeyboardState();
    }



    /**
     * @see StatusActionInterface#statusActionCancelled(ActionController
     * , StatusActionModel, Object, boolean)
     */
    @Override
    public void statusActionCancelled(ActionController handler, StatusActionModel action, Object source, boolean isUndo) {
        // Callbacks whose source is not a ActionController, or that come without a handler, are
        // ignored.
        if (source instanceof ActionController && handler != null) {
            // An optional action that was cancelled is undone when possible and applied otherwise;
            // a required one is not applied, and only its cancel message is shown on the UI
            // thread.
            if (!action.isRequired()) {
                if (!handler.undoLastAction(isUndo)) {
                    handler.applyStatusChange(getContext());
                }
            } else {
                MainActivity.getInstance()
                        .runOnUiThread(() -> showCancelToast(action));
            }
        }
    }

    /**
     * @see StatusActionInterface#statusActionCompleted(ActionController
     * ,StatusActionModel, Object, boolean)
     */
    @Override
    public void statusActionCompleted(ActionController handler, StatusActionModel action, Object source, boolean isUndo) {
        // Callbacks whose source is not an ActionController, or that come without a handler, are
        // ignored, as they are in statusActionCancelled.
        if (!(source instanceof ActionController) || handler == null) {
            return;
        }

        // Closing the order applies the status, stops observing this order and removes it by id from
        // the session before returning to the list. Any other action is undone if possible and
        // applied otherwise.
        if (action.getActionType() == StatusActionModel.ACTION.CLOSE_ORDER) {
            // apply status change
            handler.applyStatusChange(getContext());

            // The observer is removed before the session drops the order, so this fragment no
            // longer reacts to changes to it; the field itself keeps the old reference.
            if (order != null && order.getTa_id() != null) {
                order.deleteObserver(this);
                AppSession.getInstance().removeOrder(order.getTa_id());
            }
            // Passes false where returnToList passes true.
            swipeParentFragment.closeOrder(MainActivity.getInstance(), false);
        } else if (!handler.undoLastAction(isUndo)) {
                handler.applyStatusChange(getContext());
        }
    }


    @Override
    public void onTabDestroy() {
        super.onTabDestroy();
        KeyboardUtils.resetKeyboardState();
        // Attaches keyboard dismissal to the title view as it stands, which is null when
        // onCreateView returned early.
        KeyboardUtils.attachKeyboardDismiss(titleView);
    }

    /**
     * Observer callback that may arrive off the UI thread, so view work is posted. A deselected
     * order returns to the list; otherwise the fragment switches to the session's current order,
     * re-observes it and rebinds. When the session no longer holds an OrderModel, the old order is
     * kept but no longer observed.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (order == null || getContext() == null) return;
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            if (!order.isSelected()) {
                mainActivity.runOnUiThread(() -> returnToList(mainActivity));
            } else {
                order.deleteObserver(this);
                if (AppSession.getInstance().getCurrentOrder() instanceof OrderModel) {
                    order = (OrderModel) AppSession.getInstance().getCurrentOrder();
                    order.addObserver(this);
                    mainActivity.runOnUiThread(()-> refreshOrderDetails());
                }
            }
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // contentVisible must be set before bindOrder, which returns at once while it is false.
        contentVisible = true;
        bindOrder(order);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
