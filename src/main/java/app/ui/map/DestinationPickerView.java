/*
 * Lets the user fill in a place, either by typing it, picking from an autocomplete of repository
 * destinations, reverse-geocoding the current position, searching an address or choosing from a
 * fetched garage list. Every lookup reports back through this view's callbacks (onListLoaded,
 * onModelLoaded, onResult), which end in setOrtModel. setOrtModel replaces the shared ortModel,
 * copies its fields into the inputs and moves the map. saveSelection reads the inputs back into
 * that same model and then either hands it to a listener or writes it into the current order and
 * navigates back. onBackPressed then reports completion or cancellation depending on placeSaved.
 * setMapFragmentView must be called before any model is applied, and a model must be set before
 * saving or before a lookup result arrives, because both paths dereference the existing model.
 */
package app.ui.map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.AbstractOrderModel;
import com.bosch.app.cosa.model.DestinationModel;
import com.bosch.app.cosa.model.GarageModel;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.model.StatusActionInterface;
import com.bosch.app.cosa.model.StatusActionModel;
import com.bosch.app.cosa.view.MapViewFragment;

import app.adapter.DestinationAdapter;
import app.adapter.GarageListAdapter;
import app.adapter.OrderCallback;

import app.data.GeocodeTask;
import app.data.MapDataListener;

import app.forms.GarageFetcher;
import app.forms.GarageRepository;
import app.forms.OrderService;
import app.forms.ActionController;

import app.login.DialogUtils;
import app.login.KeyboardUtils;
import app.login.LoadingIndicator;

import app.session.AppSession;

import app.forms.ResultCallback;
import app.navigation.DocActiveListener;

import de.adac.porta.II.R;

import java.util.ArrayList;
import java.util.List;

public class DestinationPickerView extends LinearLayout implements View.OnClickListener, ResultCallback, DocActiveListener, MapDataListener
{

    /**
     * The place being edited; setOrtModel swaps it wholesale, and saveSelection overwrites its
     * fields in place from the inputs.
     */
    private OrtModel ortModel;


    /**
     * When set, saveSelection passes the model here instead of updating the order, and skips the
     * back navigation.
     */
    private OrderCallback savePlaceListener;
    private StatusActionInterface statusActionInterface;
    private StatusActionModel statusActionModel;
    /**
     * Not used by this view itself; it is only passed through to statusActionInterface in
     * onBackPressed.
     */
    private ActionController statusCallback;

    /**
     * Read by initView, which runs inside the constructor, so it is assigned before initView is
     * called.
     */
    private final boolean showGarages;
    private AutoCompleteTextView destinationInput = null;
    private EditText streetField = null;
    private EditText zipField = null;
    private EditText cityField = null;
    private EditText countryField = null;
    private EditText firstNameField = null;
    private EditText lastNameField = null;


    private MapViewFragment mapFragmentView = null;
    /**
     * Captured from the session in initView; saveSelection writes to it only when it is an
     * OrderModel.
     */
    private AbstractOrderModel orderModel = null;
    /**
     * Reset in initView and set by saveSelection; onBackPressed reads it to choose between
     * completed and cancelled.
     */
    private boolean placeSaved = false;

    /**
     * Chooses the layout and the order field that saveSelection writes. RECHNUNGSADRESSE shows the
     * name fields instead of the autocomplete; FAHRZEUGBESTIMMUNGSORT has no write branch, so in
     * that mode the order is left unchanged.
     */
    public enum PlaceMode
    {
        ZIELORT,
        EINSATZORT,
        RECHNUNGSADRESSE,
        FAHRZEUGBESTIMMUNGSORT
    }

    private PlaceMode mode = PlaceMode.ZIELORT;

    /**
     * showGarages is assigned before initView because initView reads it to decide on auto-fetching
     * garages.
     */
    public DestinationPickerView(Context context, boolean showGarages, PlaceMode mode)
    {
        super(context);
        this.showGarages = showGarages;
        initView(mode);
    }

    @Override
    public void onModelLoaded(OrtModel ortModel)
    {
        LoadingIndicator.getInstance().hide(MainActivity.getInstance());
        if (ortModel == null)
        {
            Toast.makeText(getContext(), R.string.no_place_found, Toast.LENGTH_LONG).show();
        }
        else
        {
            // Copies the names from the current model onto the result, so hand-typed names survive
            // the swap to the looked-up place.
            ortModel.setFirstName(this.ortModel.getFirstName());
            ortModel.setLastName(this.ortModel.getLastName());
            setOrtModel(ortModel);
        }
    }

    @Override
    public void onListLoaded(List list)
    {
        LoadingIndicator.getInstance().hide(MainActivity.getInstance());
        // Only the first hit is used: a search returning three places applies entry 0 and drops
        // the rest.
        if (list != null && list.size() > 0)
        {
            OrtModel model = (OrtModel) list.get(0);
            onModelLoaded(model);
        }
        else
        {
            Toast.makeText(getContext(), R.string.place_request_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void initView(PlaceMode mode)
    {
        // The layout must be inflated into this view before any findViewById call below can find
        // the fields.
        View.inflate(getContext(), R.layout.sd_cl_zielort_erfassen_view, this);

        this.mode = mode;
        destinationInput = (AutoCompleteTextView) findViewById(R.id.ezoBezEditText);
        firstNameField = (EditText) findViewById(R.id.ezoFirstnameEditText);
        lastNameField = (EditText) findViewById(R.id.ezoLastnameEditText);
        View nameSection = findViewById(R.id.ezoNameSectionLayout);

        // Billing mode hides the autocomplete and shows the name section; every other mode does
        // the reverse.
        if (mode == PlaceMode.RECHNUNGSADRESSE)
        {
            destinationInput.setVisibility(View.GONE);
            nameSection.setVisibility(View.VISIBLE);
        }
        else
        {
            nameSection.setVisibility(View.GONE);
            destinationInput.setVisibility(View.VISIBLE);
            destinationInput.setSelectAllOnFocus(true);

            // The suggestions are built from the garages the repository holds when the view is
            // constructed.
            final DestinationAdapter adapter = new DestinationAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, GarageRepository.getInstance().getGarages());
            destinationInput.setAdapter(adapter);

            destinationInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id)
                {
                    // An empty model is still applied when the adapter returns null, so the inputs
                    // are overwritten in that case too.
                    OrtModel ortModel = new OrtModel();
                    DestinationModel model = adapter.getItem(position);
                    if (model != null)
                    {
                        ortModel.setText(model.getName());
                        ortModel.setStrasse(model.getStrasse());
                        ortModel.setLand(model.getLand());
                        ortModel.setStadt(model.getStadt());
                        ortModel.setPlz(model.getPlz());
                        ortModel.setLatitude(model.getLatitude());
                        ortModel.setLongitude(model.getLongitude());
                    }

                    setOrtModel(ortModel);
                }
            });
        }

        streetField = (EditText) findViewById(R.id.ezoStrasseEditText);
        streetField.setSelectAllOnFocus(true);

        zipField = (EditText) findViewById(R.id.ezoPLZEditText);
        zipField.setSelectAllOnFocus(true);

        cityField = (EditText) findViewById(R.id.ezoStadtEditText);
        cityField.setSelectAllOnFocus(true);

        countryField = (EditText) findViewById(R.id.ezoLandEditText);
        countryField.setSelectAllOnFocus(true);

        // All three buttons route to onClick, which dispatches on the view id.
        Button updateZieloertButton = (Button) findViewById(R.id.zielortUebernehmenButton);
        updateZieloertButton.setOnClickListener(this);
        Button searchZieloertButton = (Button) findViewById(R.id.zielortSuchenButton);
        searchZieloertButton.setOnClickListener(this);
        Button locateButton = (Button) findViewById(R.id.locateMeButton);
        locateButton.setOnClickListener(this);

        this.orderModel = AppSession.getInstance().getCurrentOrder();
        MainActivity activity = MainActivity.getInstance();
        // Starts unsaved, so backing out before saving reports a cancellation.
        placeSaved = false;
        if (activity != null)
        {
            // Takes over the toolbar label and clears the left button listener while this view is
            // shown.
            activity.setToolbarButtonText(getResources().getString(R.string.fa_location));
            activity.setLeftButtonListener(null);
            // onBackPressed removes this registration again.
            activity.setBackHandler(this);
        }
        ParameterModel parameterModel = AppSession.getInstance().getParameters();
        // Garages are auto-fetched only when the flag is set and the session parameters exist and
        // allow it.
        if (showGarages && parameterModel != null && parameterModel.isAutoShowGarageList())
        {
            fetchGarages();
        }
    }

    private void locateMe()
    {
        // Progress is shown before the checks, so the failure branch must hide it again.
        showTargetProgress();
        Location location = AppSession.getInstance().getLocation();
        // A fix at exactly 0,0 is treated as having no position; for example, latitude 0.0 and
        // longitude 0.0 gives the toast.
        if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0))
        {
            LoadingIndicator.getInstance().hide(MainActivity.getInstance());
            Toast.makeText(getContext(), R.string.pos_not_available, Toast.LENGTH_SHORT).show();
        }
        else
        {
            GeocodeTask task = new GeocodeTask(getContext(), this);
            task.setMode(GeocodeTask.Mode.REVERSE);
            task.setCoordinates(location.getLatitude(), location.getLongitude());
            // Runs on the parallel thread pool rather than the default serial AsyncTask executor;
            // the result arrives through this view's listener callbacks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new OrtModel[0]);
        }
    }

    private void saveSelection()
    {
        // Every input is copied back, including fields hidden in the current mode, such as the
        // autocomplete text in billing mode.
        ortModel.setLastName(lastNameField.getText().toString());
        ortModel.setFirstName(firstNameField.getText().toString());
        this.ortModel.setText(destinationInput.getText().toString());
        this.ortModel.setStrasse(streetField.getText().toString());
        this.ortModel.setPlz(zipField.getText().toString());
        this.ortModel.setStadt(cityField.getText().toString());
        this.ortModel.setLand(countryField.getText().toString());
        // On the listener path, placeSaved stays unchanged and the view does not navigate back
        // itself.
        if (this.savePlaceListener != null)
        {
            this.savePlaceListener.accept(ortModel);
        }
        else
        {
            OrderService orderService = AppSession.getInstance().getOrderService();
            if (orderService != null)
            {
                if (orderModel instanceof OrderModel)
                {
                    OrderModel order = (OrderModel) orderModel;
                    if (this.mode == PlaceMode.ZIELORT)
                    {
                        order.setZielOrt(ortModel);
                        orderService.updateOrder(order);
                    }
                    else if (this.mode == PlaceMode.RECHNUNGSADRESSE)
                    {
                        // Billing mode writes the place both as zielOrt and as the billing address
                        // of getTueroeffnungModel before updating.
                        order.setZielOrt(ortModel);
                        order.getTueroeffnungModel().setBillingAddress(ortModel);
                        orderService.updateOrder(order);
                    }
                    else if (this.mode == PlaceMode.EINSATZORT)
                    {
                        order.setEinsatzOrt(ortModel);
                        orderService.updateOrder(order);
                    }
                }
            }
            // Set even when nothing was persisted, and before going back, since
            // onBackPressed reads it to report completion rather than cancellation.
            placeSaved = true;
            MainActivity activity = MainActivity.getInstance();
            if (activity != null)
            {
                activity.onBackPressed();
            }
        }
    }

    private void searchAddress()
    {
        showTargetProgress();
        // Each part is trimmed, and the free text from the autocomplete goes alongside the
        // structured fields into one lookup capped at five results.
        String plz = this.zipField.getText().toString().trim();
        String ort = this.cityField.getText().toString().trim();
        String str = this.streetField.getText().toString().trim();
        String ctry = this.countryField.getText().toString().trim();

        GeocodeTask task = new GeocodeTask(getContext(), this);
        task.setMode(GeocodeTask.Mode.ADDRESS);
        task.setAddress(this.destinationInput.getText().toString().trim(), plz, ort, str, ctry);
        task.setLimit(5);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new OrtModel[0]);
    }

    /**
     * Garage results arrive through onResult.
     */
    private void fetchGarages()
    {
        // Shown before the location check, so both branches are responsible for hiding it.
        showProgress(getContext().getString(R.string.garages), getContext().getString(R.string.fetching_garages));
        Location location = AppSession.getInstance().getLocation();
        // Unlike locateMe, only a missing location is rejected here; a 0,0 position is still sent
        // to the fetcher.
        if (location == null)
        {
            LoadingIndicator.getInstance().hide(MainActivity.getInstance());
            Toast.makeText(getContext(), R.string.pos_not_available, Toast.LENGTH_LONG).show();
        }
        else
        {
            GarageFetcher fetcher = new GarageFetcher();
            fetcher.fetchGarages(location, this);
        }
    }

    private void showTargetProgress()
    {
        showProgress(getContext().getString(R.string.target_dot), getContext().getString(R.string.fetch_targe));
    }

    private void showProgress(String title, String message)
    {
        // Joins the two strings with a period, so "A" and "B" are shown as "A. B".
        LoadingIndicator.getInstance().show(MainActivity.getInstance(), title + ". " + message, true);
    }

    public void showGarages(final ArrayList garages)
    {
        // With no activity nothing is shown, not even the failure toast.
        final Activity activity = MainActivity.getInstance();
        if (activity != null)
        {
            LoadingIndicator.getInstance().hide(activity);
            // The UI work is posted to the UI thread, so this can be called from the fetcher's
            // callback thread.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // A null list means the fetch failed, an empty list means no garages were
                    // found, and anything else opens the picker dialog.
                    if (garages == null)
                    {
                        Toast.makeText(getContext(), R.string.garages_fetch_failed, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (garages.size() < 1)
                        {
                            Toast.makeText(getContext(), R.string.no_garages_found, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            final GarageListAdapter adapter = new GarageListAdapter(getContext(), R.layout.sd_cl_werkstattliste_row, garages);
                            ListView view = new ListView(getContext());
                            view.setAdapter(adapter);
                            final AlertDialog dialog = DialogUtils.createDialog(getContext(), view, getContext().getString(R.string.garages), getContext().getString(R.string.please_select_dots)).create();
                            dialog.show();
                            // Picking a garage takes over its address and closes the dialog
                            view.setOnItemClickListener(new AdapterView.OnItemClickListener()
                            {
                                public void onItemClick(AdapterView parent, View view, int position, long id)
                                {
                                    // A GarageModel is applied directly as the place, because
                                    // setOrtModel accepts it as an OrtModel.
                                    GarageModel model = (GarageModel) adapter.getItem(position);
                                    setOrtModel(model);
                                    DialogUtils.dismissDialog(dialog);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    public OrtModel getOrtModel()
    {
        return ortModel;
    }

    public StatusActionInterface getStatusActionInterface()
    {
        return statusActionInterface;
    }

    public StatusActionModel getStatusActionModel()
    {
        return statusActionModel;
    }

    @Override
    public void onResult(Object data)
    {
        // Expects an ArrayList or null; null passes through to the fetch-failed toast in
        // showGarages.
        showGarages(((ArrayList) data));
    }

    /**
     * Both values are only consumed in onBackPressed, when the status action is completed or
     * cancelled.
     */
    public void setStatusAction(StatusActionModel model, ActionController callback)
    {
        this.statusActionModel = model;
        this.statusCallback = callback;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.locateMeButton:
            // The toolbar ids trigger the same actions as the locate and garage buttons.
            case R.id.toolbarButton:
                locateMe();
                break;

            case R.id.toolbarButton2:
                fetchGarages();
                break;

            case R.id.zielortUebernehmenButton:
                saveSelection();
                break;

            case R.id.zielortSuchenButton:
                searchAddress();
                break;
        }
    }

    public void setMapFragmentView(MapViewFragment mapFragmentView)
    {
        this.mapFragmentView = mapFragmentView;
    }

    public void setOrtModel(OrtModel ortModel)
    {
        // The model is stored first, so later saves mutate this exact instance.
        this.ortModel = ortModel;
        if (getContext() != null)
        {
            lastNameField.setText(ortModel.getLastName());
            firstNameField.setText(ortModel.getFirstName());
            destinationInput.setText(ortModel.getText());
            streetField.setText(ortModel.getStrasse());
            zipField.setText(ortModel.getPlz());
            cityField.setText(ortModel.getStadt());
            countryField.setText(ortModel.getLand());
            // Requires setMapFragmentView to have been called beforehand.
            mapFragmentView.setLocation(ortModel);
        }
        // Runs even when there is no context, so the keyboard closes after every selection.
        KeyboardUtils.hide(this.getWindowToken());
    }

    public void setSavePlaceClickListener(OrderCallback listener)
    {
        this.savePlaceListener = listener;
    }

    public void setStatusActionInterface(StatusActionInterface statusActionInterface)
    {
        this.statusActionInterface = statusActionInterface;
    }

    @Override
    public boolean onBackPressed()
    {
        // Unregisters first, so later back presses no longer reach this view.
        MainActivity.getInstance().setBackHandler(null);
        if (statusActionInterface != null)
        {
            if (placeSaved)
            {
                // The saved place is stored as the action value only on completion; a cancellation
                // leaves the action model untouched.
                if (statusActionModel != null)
                {
                    statusActionModel.setValue(ortModel);
                }
                statusActionInterface.statusActionCompleted(statusCallback, statusActionModel, this, true);
            }
            else
            {
                statusActionInterface.statusActionCancelled(statusCallback, statusActionModel, this, true);
            }
        }
        // Always lets the default back navigation run.
        return true;
    }


}
