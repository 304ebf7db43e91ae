/*
 * Builds the main menu as a table of tiles, one per feature in the session parameters, two per row
 * in portrait and three in landscape. A tile tap plays a rotation whose end calls onClick, which
 * dispatches on the feature type stored as the view tag. Notifications from the order service,
 * message store and tour controller recompute tile badges on the UI thread, and manual-manager
 * changes chain manual dialogs while resumed. Logout, update, crash-reporting consent and
 * location-permission dialogs start here too, plus a swipe refresh throttled to once per five
 * seconds.
 */
package com.bosch.app.cosa.view;

import android.view.Gravity;
import android.graphics.Color;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.controller.TourController;
import com.bosch.app.cosa.model.ControlMessageModel;
import com.bosch.app.cosa.model.Manual;
import com.bosch.app.cosa.model.OrderModel;
import com.bosch.app.cosa.model.OrtModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.adapter.LocationListAdapter;
import app.forms.ResultCallback;
import de.adac.porta.II.R;
import app.dialog.ConfirmDialog;
import app.forms.DiagnosticsReporter;
import app.forms.AttachmentManager;
import app.forms.ControlMessageQueue;
import app.forms.DriverService;
import app.forms.FormController;
import app.forms.MessageStore;
import app.forms.OrderService;
import listener.InformationListener;
import app.login.DeviceChecker;
import app.login.DialogUtils;
import app.login.KeyboardUtils;
import app.login.PageSelectListener;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.session.AppSession;
import app.stop.MainMenuButton;
import app.util.StringUtils;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as Observer for the order service, message store and tour controller, as the manual
 * manager's listener through onManualsChanged, and as the callback handed to permission requests;
 * onPageSelected and onPageDeselected switch on the same request codes this class passes to those
 * requests.
 */
public class MainMenuFragment extends Fragment
        implements TabPage, View.OnClickListener, Observer, ResultCallback, PageSelectListener, InformationListener {

    /**
     * Holds the host activity from onAttach until onDetach, which sets it back to null.
     */
    private OnFragmentInteractionListener listener;
    private TextView gpsStatusView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Tiles per table row: 3 in landscape, 2 otherwise. Set in onCreateView and
     * onConfigurationChanged before each rebuildMenu call, which uses it both as the row weight
     * sum and as the wrap point of the column index.
     */
    private int columnCount;
    private TableLayout menuTable;
    /**
     * These three fields let refreshBadges reach the tiles that show counts. rebuildMenu nulls
     * them and configureFeatureTile assigns them by feature type, so a type missing from the
     * parameters' feature list keeps its field null and its badge update is skipped.
     */
    private MainMenuButton ordersTile;
    private MainMenuButton messagesTile;
    private MainMenuButton toursTile;
    /**
     * Wall-clock time in ms of the last refresh that actually issued requests; starting at 0 lets
     * the first swipe always pass the five-second throttle in onRefresh.
     */
    private long lastRefreshTime = 0;

    /**
     * Runs from an OnShowListener, so the positive and negative buttons are looked up once the
     * dialog is showing.
     */
    private static void tintDialogButtons(AlertDialog alert, DialogInterface dialogInterface) {
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(MainActivity.getInstance().getColor(R.color.iosDarkAnthrazit));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(MainActivity.getInstance().getColor(R.color.iosDarkAnthrazit));
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        DialogUtils.dismiss(dialogInterface);
    }

    /**
     * Three outcomes: a blank entry (after trimming) replaces the dialog message with the PIN
     * prompt through StringUtils.colorText, a PIN accepted by isValidLogoutPin dismisses the
     * dialog and starts logoutAndRestart, and anything else shows the invalid-PIN message. In the
     * first and third case the dialog stays open for another try.
     */
    private static void onPinEntered(EditText editText, AlertDialog alert, Context context, ParameterModel parentActivity, DialogInterface ai, View w) {
        if (editText.getText().toString().trim().isEmpty()) {
            alert.setMessage(StringUtils.colorText(context.getString(R.string.pin_logout_msg), -65536));
        } else if (parentActivity.isValidLogoutPin(editText.getText().toString())) {
            DialogUtils.dismiss(ai);
            logoutAndRestart();
        } else {
            alert.setMessage(StringUtils.colorText(context.getString(R.string.pin_logout_not_valid), -65536));
        }
    }

    /**
     * The builder gave the positive button a null listener; overriding the button's own click
     * handler after show keeps a wrong or empty PIN from closing the dialog, so onPinEntered alone
     * decides when to dismiss.
     */
    private static void setupPinDialog(AlertDialog alert, EditText editText, Context context, ParameterModel parentActivity, DialogInterface ai) {
        Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        b.setOnClickListener(view -> onPinEntered(editText, alert, context, parentActivity, ai, view));
    }

    /**
     * Opens the APK URL from the parameters with an ACTION_VIEW intent, leaving download and
     * install to whatever app handles that URI; showUpdateDialog only offers this when getApkUrl()
     * is non-null.
     */
    private void onUpdateConfirmed(ParameterModel parentActivity, DialogInterface dialog, int which) {
        DialogUtils.dismiss(dialog);
        String url = parentActivity.getApkUrl();
        Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(installIntent);
    }

    private static void dismissUpdateDialog(DialogInterface dialog, int which) {
        DialogUtils.dismiss(dialog);
    }

    private static void tintUpdateDialogButtons(AlertDialog alert, DialogInterface ai) {
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
    }

    /**
     * Unlike the other openers, which call addToBackStack(this), this one uses pushCurrentFragment
     * before showing the language screen. Does nothing when no MainActivity instance exists.
     */
    private void openLanguageSettings() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.pushCurrentFragment();
            mainActivity.showFragmentWithStack(new LanguageFragment(), false);
        }
    }

    /**
     * Two layouts of the same dialog. With a non-empty complete-logout PIN configured, only driver
     * logout is offered: the positive button cancels and the negative one logs the driver out.
     * Otherwise the positive button starts a complete logout through onCompleteLogoutChosen and
     * the negative one logs the driver out.
     */
    private void showLogoutDialog() {
        ConfirmDialog dialog = new ConfirmDialog(requireContext(), getString(R.string.logout));
        ParameterModel parentActivity = AppSession.getInstance().getParameters();
        if (parentActivity != null && parentActivity.getCompleteLogoutPin() != null && !parentActivity.getCompleteLogoutPin().equals("")) {
            dialog.setMessageBuilder(new StringBuilder(getString(R.string.logout_driver_question)));
            dialog.setPositiveButton(getString(R.string.cancel), (dialog1, which) -> cancelLogoutDialog(dialog, dialog1, which));
            dialog.setNegativeButton(getString(R.string.logout_driver), (dialog1, which) -> confirmDriverLogout(dialog, dialog1, which));
        } else {
            dialog.setMessageBuilder(new StringBuilder(getString(R.string.logout_question)));
            MainMenuFragment parent = this;
            dialog.setPositiveButton(getString(R.string.complete), (dialog1, which) -> parent.onCompleteLogoutChosen(dialog, dialog1, which));
            dialog.setNegativeButton(getString(R.string.driver), (dialog1, which) -> confirmDriverLogoutAction(dialog, dialog1, which));
        }
        dialog.show();
    }

    /**
     * Fetches the manual link asynchronously from the manual manager; openManualLink turns the
     * response into a browser intent or a toast.
     */
    private void openManual() {
        if (MainActivity.getInstance() != null) {
            MainMenuFragment parent = this;
            AppSession.getInstance().getManualManager().fetchManualLink((msg, error) -> parent.openManualLink(msg, error));
        }
    }

    /**
     * The navigation tile does nothing when parameters are missing or when either
     * isRestrictToFirstOrder or isOrderDetailsRequiresPin is set. Otherwise the locations from
     * LocationListAdapter.buildLocationList are listed in a plain ListView dialog.
     */
    private void showNavigationTargets() {
        ParameterModel parentActivity = AppSession.getInstance().getParameters();
        if (parentActivity != null) {
            if (!parentActivity.isRestrictToFirstOrder() && !parentActivity.isOrderDetailsRequiresPin()) {
                List<OrtModel> locs = LocationListAdapter.buildLocationList(requireContext());
                LocationListAdapter itemListAdapter = new LocationListAdapter(getContext(), R.layout.sd_cl_dialog_listview_item, locs);
                ListView locationListView = new ListView(getContext());
                locationListView.setAdapter(itemListAdapter);
                AlertDialog alert = DialogUtils.createBuilder(getContext(), locationListView, getString(R.string.select_target), null).create();
                MainMenuFragment parent = this;
                // The alert and adapter are captured so a tap can dismiss the dialog and read the
                // chosen item by position.
                locationListView.setOnItemClickListener((parent1, view, position, id) -> parent.onTargetSelected(alert, itemListAdapter, parent1, view, position, id));
                alert.show();
            }
        }
    }

    /**
     * When open-form checking is enabled and the form controller reports a non-blank summary, a
     * warning lists the open forms first and only its yes button continues to showLogoutDialog;
     * cancel ends the flow. With no open forms, no parameters or no form controller, the logout
     * dialog appears directly.
     */
    private void onLogoutClicked() {
        FormController parentActivity = AppSession.getInstance().getFormController();
        ParameterModel parent = AppSession.getInstance().getParameters();
        if (parent != null && parent.isCheckOpenFormsOnLogout() && parentActivity != null) {
            String openForms = parentActivity.buildFormsSummary(AppSession.getInstance());
            if (openForms != null && !openForms.trim().equals("")) {
                ConfirmDialog dialog = new ConfirmDialog(requireContext(), getString(R.string.open_forms));
                dialog.setMessageBuilder(new StringBuilder(getString(R.string.open_forms_msg)).append("\n\n").append(parentActivity.buildFormsSummary(AppSession.getInstance())));
                MainMenuFragment parent1 = this;
                dialog.setYesButton((dialog2, which) -> parent1.onOpenFormsConfirmed(dialog, dialog2, which));
                dialog.setNegativeButton(getString(R.string.cancel), (dialog2, which) -> cancelOpenFormsDialog(dialog, dialog2, which));
                dialog.show();
                return;
            }
        }
        showLogoutDialog();
    }

    /**
     * Offers one changed manual. Open marks it read and opens its document link, later only flags
     * it as shown; both dismiss and call showNextManual, so the dialogs chain while the manager's
     * list has entries. Nothing is shown once the fragment has no context.
     */
    private void showManualChanges(Manual manual) {
        if (getContext() != null) {
            ConfirmDialog dialog = new ConfirmDialog(requireContext(), getString(R.string.manual_changes));
            dialog.setMessageBuilder(new StringBuilder(getString(R.string.manual_changes_dialog_text_1))
                    .append("\n")
                    .append(manual.getName())
                    .append("\n\n")
                    .append(getString(R.string.manual_changes_dialog_text_2)));
            MainMenuFragment parent = this;
            dialog.setPositiveButton(getString(R.string.open_up), (dialog2, which) -> parent.onManualOpenConfirmed(manual, dialog, dialog2, which));
            dialog.setNegativeButton(getString(R.string.open_later), (dialog2, which) -> parent.onManualLaterChosen(manual, dialog, dialog2, which));
            dialog.show();
        }
    }

    /**
     * Shows the pause screen and checks in the current driver through the driver service; when
     * that service is missing, the background-restricted dialog appears instead and no check-in
     * happens.
     */
    private void pauseTracking() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            DriverService parent = AppSession.getInstance().getDriverService();
            if (parent != null) {
                mainActivity.showFragmentWithStack(new PauseFragment(), false);
                parent.checkInDriver(AppSession.getInstance().getDriver());
            } else {
                mainActivity.showBackgroundRestrictedDialog();
            }
        }
    }

    /**
     * Recomputes the three badges only while the service is ready and a user is logged in;
     * otherwise the tiles keep whatever badge they had. A count of zero clears the badge with an
     * empty string, e.g. 3 open orders show "3", none shows "".
     */
    private void refreshBadges() {
        if (AppSession.getInstance().isServiceReady() && AppSession.getInstance().isLoggedIn()) {
            OrderModel[] orders = AppSession.getInstance().getOrders();
            if (ordersTile != null) {
                if (orders.length > 0) {
                    ordersTile.setBadge(String.valueOf(orders.length));
                } else {
                    ordersTile.setBadge("");
                }
            }

            // The tours badge counts open tours from the tour controller and is skipped when there
            // is no controller or no tours tile.
            if (toursTile != null && AppSession.getInstance().getTourController() != null) {
                int count = AppSession.getInstance().getTourController().countOpenTours();
                if (count > 0) {
                    toursTile.setBadge(String.valueOf(count));
                } else {
                    toursTile.setBadge("");
                }
            }

            MessageStore parentActivity = AppSession.getInstance().getMessageStore();
            // The messages badge is only touched when the parameters list a messages feature; a
            // missing message store clears it rather than leaving an old count.
            if (AppSession.getInstance().getParameters().hasFeature("messages") && messagesTile != null) {
                if (parentActivity != null) {
                    int messageCount = parentActivity.countUnread();
                    if (messageCount > 0) {
                        messagesTile.setBadge(String.valueOf(messageCount));
                    } else {
                        messagesTile.setBadge("");
                    }
                } else {
                    messagesTile.setBadge("");
                }
            }
        }
    }

    /**
     * With justAlert false the dialog appears at most once while AppSession's logging flag stays
     * set, because the first such call sets it; with justAlert true it appears every time and
     * leaves the flag alone. The negative button then either requests the background-location
     * permission or opens the app settings, see onBackgroundPermissionChosen.
     */
    private void showBackgroundPermissionDialog(boolean justAlert) {
        Context parentActivity = getContext();
        // Skipped when the fragment is detached or has no context, since getString and the dialog
        // builder need both.
        if (parentActivity != null && isAdded()) {
            if (!AppSession.getInstance().isLogging() || justAlert) {
                if (!justAlert) {
                    AppSession.getInstance().setLogging(true);
                }

                // The tracking message is picked by AppSession.appName and gets the fixed name as
                // its format argument; the background-restriction details follow after a blank
                // line.
                int msg = "PORTA".equals(AppSession.appName) ? R.string.position_tracking_message_porta : R.string.position_tracking_message;
                String str = getString(msg, "AMPPORTA")
                        + "\n\n" + getString(R.string.background_restricted_details);
                AlertDialog.Builder builder = DialogUtils.createBuilder(parentActivity, null, getString(R.string.background_restricted), str);
                builder.setPositiveButton(R.string.ok, (dialog1, which) -> dismissBackgroundDialog(dialog1, which));
                MainMenuFragment parent = this;
                builder.setNegativeButton(justAlert ? R.string.request_permission : R.string.open_permission_settings,
                        (dialog1, which) -> parent.onBackgroundPermissionChosen(justAlert, dialog1, which));
                AlertDialog alert = builder.create();
                alert.setOnShowListener(a -> tintDialogButtons(alert, a));
                alert.show();
            }
        }
    }

    /**
     * Always takes the first entry of the manager's list, so which manual comes next depends on
     * how the manager maintains that list; an empty list triggers requestManuals instead.
     */
    private void showNextManual() {
        List<Manual> manuals = AppSession.getInstance().getManualManager().getManuals();
        if (!manuals.isEmpty()) {
            showManualChanges(manuals.get(0));
        } else {
            AppSession.getInstance().getManualManager().requestManuals();
        }
    }

    /**
     * Static so it works with any context. Without a configured complete-logout PIN it logs out
     * and restarts immediately; with one, it asks for the PIN and only a valid entry logs out.
     */
    public static void showPinDialog(Context context) {
        ParameterModel parentActivity = AppSession.getInstance().getParameters();
        if (parentActivity != null && parentActivity.getCompleteLogoutPin() != null && !parentActivity.getCompleteLogoutPin().equals("")) {
            final EditText editText = new EditText(context);
            editText.setInputType(18);
            editText.setHint(R.string.enter_number);
            AlertDialog.Builder builder = DialogUtils.createBuilder(context, editText, context.getString(R.string.pin), context.getString(R.string.pin_logout_msg));
            // A null listener here, replaced in setupPinDialog once the dialog is shown.
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.cancel, (dialog1, which) -> dismissDialog(dialog1, which));
            AlertDialog alert = builder.create();
            alert.setOnShowListener(dialog1 -> setupPinDialog(alert, editText, context, parentActivity, dialog1));
            alert.show();
        } else {
            logoutAndRestart();
        }
    }

    private void openTours() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            ToursFragment fragment = new ToursFragment();
            mainActivity.addToBackStack(this);
            mainActivity.showFragmentWithStack(fragment, false);
        }
    }

    /**
     * Offers the download of the version named by getAndroidVersion(); does nothing when
     * parameters or the APK URL are missing.
     */
    private void showUpdateDialog() {
        ParameterModel parentActivity = AppSession.getInstance().getParameters();
        if (parentActivity != null && parentActivity.getApkUrl() != null) {
            AlertDialog.Builder builder = DialogUtils.createBuilder(getContext(), null, getString(R.string.new_version),
                    getString(R.string.version) + " "
                            + parentActivity.getAndroidVersion() + " "
                            + getString(R.string.available_download));
            MainMenuFragment parent = this;
            builder.setPositiveButton(R.string.yes, (dialog1, which) -> parent.onUpdateConfirmed(parentActivity, dialog1, which));
            builder.setNegativeButton(R.string.later, (dialog1, which) -> dismissUpdateDialog(dialog1, which));
            AlertDialog alert = builder.create();
            alert.setOnShowListener(a -> tintUpdateDialogButtons(alert, a));
            alert.show();
        }
    }

    /**
     * endSession(false, false) runs now. resetSession() runs 250 ms later on the main looper, so
     * code after this call still sees the session before resetSession().
     */
    public static void logoutAndRestart() {
        AppSession.getInstance().endSession(false, false);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            resetSession();
        }, 250);
    }

    /**
     * Sets up one tile from one feature. When the feature asks for local translation and the
     * shared resourceIds map has its title as a key, the title becomes that string resource;
     * otherwise the server title is kept. The resolved title is captured for the click handler so
     * the animation end can restore it.
     */
    private void configureFeatureTile(ParameterModel.Feature feature, MainMenuButton feature1) {
        String id = feature.getFaIcon();
        String title = feature.getTitle();
        if (ParameterModel.Feature.resourceIds != null && feature.isTranslateLocal()) {
            Integer messageId = ParameterModel.Feature.resourceIds.get(title);
            if (messageId != null) {
                title = getString(messageId);
            }
        }

        // Only these three types are remembered for badges; any other type leaves the tile fields
        // untouched.
        switch (feature.getType()) {
            case "orders":
                ordersTile = feature1;
                break;
            case "messages":
                messagesTile = feature1;
                break;
            case "tours":
                toursTile = feature1;
                break;
        }

        MainMenuFragment parent = this;
        String finalTitle = title;
        feature1.setButton(id, view -> parent.onFeatureTileClicked(feature1, finalTitle, feature, view));
        feature1.setTitle(title);
        // Every rebuild therefore starts with empty badges until refreshBadges runs again.
        feature1.setBadge("");
    }

    private void openDispatching() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            OrderListFragment orderListFragment = new OrderListFragment();
            orderListFragment.setSchedule(true);
            mainActivity.addToBackStack(this);
            mainActivity.showFragmentWithStack(orderListFragment, false);
        }
    }

    private void openDocuments() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            FormOverviewFragment formOverviewFragment = new FormOverviewFragment<>();
            formOverviewFragment.setFormType("generic");
            mainActivity.showFragmentWithStack(formOverviewFragment, false);
            mainActivity.addToBackStack(this);
        }
    }

    private void openFiles() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.showFragmentWithStack(FileOverviewFragment
                    .newInstance(AppSession.getInstance().getAttachmentManager()), false);
            mainActivity.addToBackStack(this);
        }
    }

    /**
     * Rebuilds the grid from scratch: tile references are cleared, the table is emptied, and
     * features are placed row by row with i as the column index, starting a new row whenever i
     * wraps to 0. Example with 5 features and 2 columns: rows [1 2], [3 4], [5 blank]; i ends at
     * 1, so one padding cell is added. With 6 features i ends at 0 and no padding is needed.
     */
    private void rebuildMenu() {
        ordersTile = null;
        messagesTile = null;
        toursTile = null;
        menuTable.removeAllViews();

        ParameterModel parentActivity = AppSession.getInstance().getParameters();
        if (parentActivity != null) {
            TableRow row = null;

            int i = 0;
            for (ParameterModel.Feature feature : parentActivity.getFeatures()) {
                MainMenuButton featureTile = new MainMenuButton(getContext());
                // The int constructor sets the column index; weight 1 against the row's weight sum
                // of columnCount gives each cell an equal share of the width.
                TableRow.LayoutParams params1 = new TableRow.LayoutParams(i);
                params1.weight = 1;
                params1.gravity = Gravity.CENTER_HORIZONTAL;
                featureTile.setLayoutParams(params1);
                featureTile.setGravity(Gravity.CENTER_HORIZONTAL);
                configureFeatureTile(feature, featureTile);

                if (i == 0) {
                    row = new TableRow(getContext());
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    row.setLayoutParams(params);
                    row.setWeightSum(columnCount);
                    menuTable.addView(row);
                }
                // row is non-null here, because the first feature has i == 0 and creates it.
                row.addView(featureTile);

                i++;
                if (i >= columnCount) {
                    i = 0;
                }
            }

            // pad the last row with empty cells
            for (int j = i; i > 0 && j < columnCount; j++) {
                // Runs columnCount - i times only when the last row is partly filled; i == 0 means
                // the row is full or there were no features.
                TextView textView = new TextView(getContext());
                TableRow.LayoutParams params2 = new TableRow.LayoutParams(i);
                params2.weight = 1;
                params2.gravity = Gravity.CENTER_HORIZONTAL;
                textView.setLayoutParams(params2);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                if (row != null) {
                    row.addView(textView);
                }
            }
        } else {
            // Without parameters the table stays empty and the background-restricted dialog is
            // shown instead.
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.showBackgroundRestrictedDialog();
            }
        }
    }

    /**
     * Static, so the delayed runnable posted by logoutAndRestart holds no reference to a fragment.
     */
    private static void resetSession() {
        AppSession instance = AppSession.getInstance();
        instance.resetSession();
    }

    /**
     * First half of a tile tap: shows the pressed background, hides title and badge, stores the
     * feature type as the view's tag and starts the rotation. ButtonAnimationListener later
     * restores the tile and calls onClick, which reads that tag, so the tag has to be set before
     * the animation can end.
     */
    private void onFeatureTileClicked(MainMenuButton feature1, String finalTitle, ParameterModel.Feature feature, View view) {
        Animation animationRotateFwd = AnimationUtils.loadAnimation(getContext(), R.anim.rotatebutton);
        animationRotateFwd.setAnimationListener(new ButtonAnimationListener(this, feature1, finalTitle, view));
        feature1.setBackgroundResource(R.drawable.sd_cc_background_pressed_main);
        view.setTag(feature.getType());
        feature1.setTitle("");
        feature1.updateBadgeVisibility();
        feature1.startAnimation(animationRotateFwd);
    }

    private static void cancelLogoutDialog(ConfirmDialog dialog, DialogInterface dialog1, int which) {
        dialog.dismissDialog();
    }

    /**
     * Dismisses the dialog and logs out only the driver through AppSession.logoutDriver.
     */
    private static void confirmDriverLogout(ConfirmDialog dialog, DialogInterface dialog1, int which) {
        dialog.dismissDialog();
        AppSession.getInstance().logoutDriver();
    }

    private static void cancelVehicleChangeDialog(ConfirmDialog dialog, DialogInterface dialog1, int which) {
        dialog.dismissDialog();
    }

    /**
     * Yes on the vehicle-change question continues to the PIN step, which logs out directly when
     * no PIN is configured.
     */
    private void onVehicleChangeConfirmed(ConfirmDialog dialog, DialogInterface dialog1, int which) {
        dialog.dismissDialog();
        showPinDialog(requireContext());
    }

    /**
     * The complete-logout path: with isConfirmChangeLkw set, a yes/no dialog asks about changing
     * the vehicle first and only yes reaches showPinDialog; without that flag showPinDialog runs
     * right away. It is reached only when no complete-logout PIN is configured, so showPinDialog
     * then calls logoutAndRestart without asking, as long as the parameters have not changed
     * meanwhile.
     */
    private void onCompleteLogoutChosen(ConfirmDialog dialog, DialogInterface dialog1, int which) {
        dialog.dismissDialog();
        ParameterModel parentActivity = AppSession.getInstance().getParameters();
        if (parentActivity != null && parentActivity.isConfirmChangeLkw()) {
            ConfirmDialog dialog2 = new ConfirmDialog(requireContext(), getString(R.string.logout));
            dialog2.setMessageBuilder(new StringBuilder(getString(R.string.change_vehicle)));
            dialog2.setNoButton((dialog3, which2) -> cancelVehicleChangeDialog(dialog2, dialog3, which2));
            MainMenuFragment parent = this;
            dialog2.setYesButton((dialog3, which2) -> parent.onVehicleChangeConfirmed(dialog2, dialog3, which2));
            dialog2.show();
        } else {
            showPinDialog(requireContext());
        }
    }

    /**
     * Same steps as confirmDriverLogout, used by the driver button of the no-PIN layout.
     */
    private static void confirmDriverLogoutAction(ConfirmDialog dialog, DialogInterface dialog1, int which) {
        dialog.dismissDialog();
        AppSession.getInstance().logoutDriver();
    }

    /**
     * Expects a successful response whose message is a JSON object with a link field. optString
     * yields "" when the field is missing, which gives the not-provided toast; a body that is not
     * valid JSON gives the format toast, and a null or failed response the not-available toast.
     */
    private void openManualLink(ResponseData msg, SecurityHeader error) {
        if (msg != null && msg.isSuccessful()) {
            try {
                JSONObject response = new JSONObject(msg.getMessage());
                String imei = response.optString("link");

                if (!imei.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(imei));
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.manual_link_not_provided, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getContext(), R.string.manual_link_format_unknown, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.manual_link_not_available, Toast.LENGTH_LONG).show();
        }
    }

    private static void dismissAddressDialog(DialogInterface dialog, int which) {
        DialogUtils.dismiss(dialog);
    }

    private static void tintAddressDialogButtons(AlertDialog alert, DialogInterface ai) {
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
    }

    /**
     * Dismisses the picker first. A real location goes straight to
     * MapViewFragment.navigateToLocation; a null item or the entry whose getStadt() equals the
     * marker string opens a free-text address dialog instead, but only while the fragment is
     * attached.
     */
    private void onTargetSelected(AlertDialog alert, LocationListAdapter itemListAdapter, AdapterView<?> parent1, View view, int position, long id) {
        DialogUtils.dismiss(alert);
        OrtModel model1 = (OrtModel) itemListAdapter.getItem(position);
        if (model1 != null && !model1.getStadt().equals("_-_-_-_-_")) {
            MapViewFragment.navigateToLocation(model1);
        } else {
            if (isAdded() && getContext() != null) {
                final EditText editText = new EditText(getContext());
                AlertDialog alert2 = DialogUtils.createBuilder(getContext(), editText, getString(R.string.address), getString(R.string.enter_address)).create();
                MainMenuFragment parent = this;
                alert2.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        (dialogInterface, i) -> parent.onAddressEntered(editText, alert2, dialogInterface, i));
                alert2.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                        (dialogInterface, i) -> dismissAddressDialog(dialogInterface, i));
                alert2.setOnShowListener(a -> tintAddressDialogButtons(alert2, a));
                alert2.show();
            }
        }

    }

    /**
     * Accepts addresses longer than two characters: "abc" is handed to navigateToAddress, while
     * "ab" only changes the dialog message to the minimum-length hint.
     */
    private void onAddressEntered(EditText editText, AlertDialog alert, DialogInterface dialogInterface, int i) {
        if (editText.getText().toString().length() > 2) {
            DialogUtils.dismiss(alert);
            MapViewFragment.navigateToAddress(editText.getText().toString());
        } else {
            alert.setMessage(getString(R.string.char_at_least));
        }
    }

    /**
     * Throttled: a swipe within 5000 ms of the last full refresh only stops the spinner. Example:
     * last refresh at 10000, swipe at 14000 gives 4000, not more than 5000, so nothing is reloaded
     * and lastRefreshTime stays 10000. Each source is re-registered before its reload, and
     * java.util.Observable ignores an observer that is already registered.
     */
    private void onRefresh() {
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime > 5000) {
            // Order sessions are refreshed for every product line except the one checked here, and
            // tours are loaded only for that one.
            if (!"PORTA".equals(AppSession.productLine)) {
                OrderService localSettings = AppSession.getInstance().getOrderService();

                if (localSettings != null) {
                    localSettings.addObserver(this);
                    localSettings.refreshSession();
                }
            }

            MessageStore vehicle = AppSession.getInstance().getMessageStore();
            if (vehicle != null) {
                vehicle.addObserver(this);
                vehicle.fetchMessages();
            }

            FormController localSettings = AppSession.getInstance().getFormController();
            if (localSettings != null) {
                localSettings.loadFormsFromServer(false);
            }

            if ("PORTA".equals(AppSession.productLine)) {
                TourController tourController = AppSession.getInstance().getTourController();

                if (tourController != null) {
                    tourController.addObserver(this);
                    tourController.loadToday();
                }
            }

            AttachmentManager preferences = AppSession.getInstance().getAttachmentManager();
            if (preferences != null) {
                preferences.requestFileList();
            }

            // Stamped right after the requests are issued, without waiting for their results, so
            // the five-second wait starts even if a request later fails.
            lastRefreshTime = now;
            AppSession.getInstance().getManualManager().refresh();
        }

        // Runs on every swipe, throttled or not, so the indicator does not stay spinning; it does
        // not wait for the started loads to finish.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Stores the choice and the requested flag together, so onViewCreated stops asking, then
     * applies the choice to Crashlytics collection right away.
     */
    private static void enableCrashlytics(MainActivity mainActivity, DialogInterface dialog1, int which) {
        mainActivity.setPreference("ENABLE_CRASHLYTICS", true);
        mainActivity.setPreference("ENABLE_CRASHLYTICS_REQUESTED", true);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        DialogUtils.dismiss(dialog1);
    }

    /**
     * Same as enableCrashlytics with collection turned off; the requested flag is still set, so
     * declining is remembered too.
     */
    private static void disableCrashlytics(MainActivity mainActivity, DialogInterface dialog1, int which) {
        mainActivity.setPreference("ENABLE_CRASHLYTICS", false);
        mainActivity.setPreference("ENABLE_CRASHLYTICS_REQUESTED", true);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        DialogUtils.dismiss(dialog1);
    }

    private static void tintCrashDialogButtons(AlertDialog alert, MainActivity mainActivity, DialogInterface ai) {
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mainActivity
                .getColor(R.color.iosDarkAnthrazit));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(mainActivity
                .getColor(R.color.iosDarkAnthrazit));
    }

    /**
     * Confirms leaving despite open forms and continues to the normal logout dialog.
     */
    private void onOpenFormsConfirmed(ConfirmDialog dialog, DialogInterface dialog1, int which) {
        dialog.dismissDialog();
        showLogoutDialog();
    }

    private static void cancelOpenFormsDialog(ConfirmDialog dialog, DialogInterface dialog1, int which) {
        dialog.dismissDialog();
    }

    /**
     * Marks the manual read for the current driver's user id before launching the document link,
     * then moves on to the next manual. A driver must be present in the session for getUserId() to
     * be reached.
     */
    private void onManualOpenConfirmed(Manual manual, ConfirmDialog dialog, DialogInterface dialog1, int which) {
        AppSession.getInstance().getManualManager()
                .markManualRead(manual, AppSession.getInstance().getDriver().getUserId());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(manual.getDocumentLink()));
        startActivity(intent);

        dialog.dismissDialog();
        showNextManual();
    }

    /**
     * Later calls setShown(true) on the manual instead of markManualRead, so it is not reported as
     * read.
     */
    private void onManualLaterChosen(Manual manual, ConfirmDialog dialog, DialogInterface dialog1, int which) {
        manual.setShown(true);
        dialog.dismissDialog();
        showNextManual();
    }

    private static void dismissBackgroundDialog(DialogInterface dialog, int which) {
        DialogUtils.dismiss(dialog);
    }

    /**
     * On Android 10 or later with justAlert set, asks for background location directly, using the
     * request code that onPageSelected and onPageDeselected switch on; in every other case the
     * user is sent to the app's settings screen.
     */
    private void onBackgroundPermissionChosen(boolean justAlert, DialogInterface dialog1, int which) {
        DialogUtils.dismiss(dialog1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && justAlert) {
            MainActivity.getInstance().requestPermissionsWithCallback(new String[]{
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 47110816, this);
        } else {
            DeviceChecker.openAppSettings(MainActivity.getInstance());
        }
    }

    /**
     * Ignored unless the fragment is resumed, so manual dialogs do not appear while another screen
     * is on top; onResume registers this listener and onPause removes it.
     */
    @Override
    public void onManualsChanged(List manuals) {
        if (isResumed()) {
            showNextManual();
        }
    }

    /**
     * The host must implement OnFragmentInteractionListener; any other context makes attaching
     * fail with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Returns the parameters' name plus the fixed suffix; without parameters it returns the suffix
     * alone and also raises the background-restricted dialog as a side effect.
     */
    @Override
    public String getTitle(Context context) {
        String result = "AMPPORTA";
        ParameterModel parentActivity = AppSession.getInstance().getParameters();
        if (parentActivity != null) {
            result = AppSession.getInstance().getParameters().getName() +  " - AMPPORTA";
        } else {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.showBackgroundRestrictedDialog();
            }
        }
        return result;
    }

    /**
     * Wires the screen before the first layout: column count from orientation, observer
     * registration with the message store, order service and tour controller, the swipe listener,
     * the update button and finally the tile grid.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu_view, container, false);
        columnCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;

        menuTable = view.findViewById(R.id.mainMenuTableLayout);

        MessageStore vehicle = AppSession.getInstance().getMessageStore();
        if (vehicle != null) {
            vehicle.addObserver(this);
            SecurityHeader rm = AppSession.getInstance().getSecurityHeader();
            if (rm != null) {
                // Restores the IDs of messages already read, stored per tenant and user in the
                // default shared preferences; onClick's messages case saves them under the same
                // keys.
                vehicle.loadReadIds(PreferenceManager
                                .getDefaultSharedPreferences(getContext()),
                        rm.getTenant(), rm.getUser());
            }
        }

        OrderService localSettings = AppSession.getInstance().getOrderService();
        if (localSettings != null) {
            localSettings.addObserver(this);
        }

        gpsStatusView = view.findViewById(R.id.gpsStatusTextView);
        ViewUtils.applyTypeface(view.getContext(), "fonts/font_fa.ttf", gpsStatusView);

        refreshLayout = view.findViewById(R.id.mainMenuSwipeRefreshLayout);
        TourController tourController = AppSession.getInstance().getTourController();
        if (tourController != null) {
            tourController.addObserver(this);
        }
        MainMenuFragment parent = this;
        refreshLayout.setOnRefreshListener(() -> parent.onRefresh());

        KeyboardUtils.hide(view.getWindowToken());

        ParameterModel parent1 = AppSession.getInstance().getParameters();
        if (parent1 != null) {
            new PhoneCallHelper(getContext(), parent1.getTelefonModels(), null);
        } else {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.showBackgroundRestrictedDialog();
            }
        }

        // The update button has no String tag, which is why onClick matches it by id; it is
        // visible only when the parameters report a newer version.
        Button updateButton = (Button) view.findViewById(R.id.updateButton);
        if (updateButton != null) {
            updateButton.setOnClickListener(this);
            ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", updateButton);
            updateButton.setText(R.string.fa_cloud_download);

            parent1 = AppSession.getInstance().getParameters();
            if (parent1 != null && parent1.isNewVersionAvailable()) {
                updateButton.setVisibility(View.VISIBLE);
            } else {
                updateButton.setVisibility(View.GONE);
            }
        }

        // Runs last because it needs columnCount and menuTable from above.
        rebuildMenu();
        return view;
    }

    public void onItemsLoaded(ArrayList items) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Same request codes as onPageSelected, with a stricter location case: the location service is
     * bound only on Android 10 or later with fine location granted, and the background-permission
     * dialog appears if background access is still missing. Before Android 10 neither case does
     * anything.
     */
    @Override
    public void onPageDeselected(final int requestCode) {
        switch (requestCode) {
            // location permission request
            case 47110815: {
                BackgroundService backgroundService = AppSession.getInstance().getBackgroundService();

                if (backgroundService != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && DeviceChecker.getInstance().hasFineLocationPermission(getContext())) {
                    if (!DeviceChecker.getInstance().hasBackgroundLocationPermission(getContext())) {
                        showBackgroundPermissionDialog(false);
                    }
                    backgroundService.bindLocationService();
                }
            }
            break;
            // background location permission request
            case 47110816: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!DeviceChecker.getInstance().hasBackgroundLocationPermission(getContext())) {
                        showBackgroundPermissionDialog(false);
                    }
                }
            }
            break;
        }
    }

    /**
     * For the location request the service is bound whenever it exists, and on Android 10 or later
     * a granted fine permission without background permission opens the explanation dialog. For
     * the background request, a still-missing background permission opens the dialog.
     */
    @Override
    public void onPageSelected(final int requestCode) {
        switch (requestCode) {
            // location permission request
            case 47110815: {
                BackgroundService backgroundService = AppSession.getInstance().getBackgroundService();

                if (backgroundService != null) {
                    backgroundService.bindLocationService();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (DeviceChecker.getInstance().hasFineLocationPermission(getContext())
                                && !DeviceChecker.getInstance().hasBackgroundLocationPermission(getContext())) {
                            // justAlert is true above Android 10, so the dialog's button requests
                            // the permission; on Android 10 itself, where onViewCreated already
                            // asked for fine and background together, it is false and the button
                            // opens the settings.
                            showBackgroundPermissionDialog(Build.VERSION.SDK_INT != Build.VERSION_CODES.Q);
                        }
                    }
                }
            }
            break;
            // background location permission request
            case 47110816: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!DeviceChecker.getInstance().hasBackgroundLocationPermission(getContext())) {
                        showBackgroundPermissionDialog(false);
                    }
                }
            }
            break;
        }
    }

    /**
     * Casts the result to ArrayList and forwards it to onItemsLoaded; a result of another type
     * fails with a ClassCastException.
     */
    @Override
    public void onResult(Object data) {
        onItemsLoaded((ArrayList) data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the task-queue observer that onResume() adds.
        AppSession.getInstance().getManualManager().removeObserver(this);
    }

    /**
     * Dispatches on a String tag holding the feature type, and unknown types do nothing. The
     * update button carries no String tag and is recognised by its id. Nothing happens when getActivity()
     * returns null.
     */
    @Override
    public void onClick(View button) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            if (button.getTag() != null && button.getTag() instanceof String) {
                String buttonType = (String) button.getTag();

                switch (buttonType) {
                    case "logout":
                        onLogoutClicked();
                        break;
                    case "orders":
                        // The order list is shown first and this fragment then goes on the back
                        // stack; the other openers use one of the two orders.
                        mainActivity.showFragmentWithStack(new OrderListFragment(), false);
                        mainActivity.addToBackStack(this);
                        break;
                    case "messages":
                        // The new messages screen is registered with the store before it opens,
                        // and incoming messages are marked read and the read IDs saved, so the
                        // saved IDs match what loadReadIds restores in onCreateView.
                        final MessagesFragment m = new MessagesFragment();

                        MessageStore vehicle = AppSession.getInstance().getMessageStore();
                        if (vehicle != null) {
                            vehicle.addObserver(m);
                            vehicle.markIncomingAsRead();

                            SecurityHeader rm = AppSession.getInstance().getSecurityHeader();
                            if (rm != null) {
                                vehicle.saveReadIds(PreferenceManager
                                                .getDefaultSharedPreferences(getContext()),
                                        rm.getTenant(), rm.getUser());
                            }
                        }

                        mainActivity.showFragmentWithStack(m, false);
                        mainActivity.addToBackStack(this);
                        break;
                    case "manual":
                        openManual();
                        break;
                    case "dispatching":
                        openDispatching();
                        break;
                    case "tours":
                        openTours();
                        break;
                    case "navigation":
                        showNavigationTargets();
                        break;
                    case "language":
                        openLanguageSettings();
                        break;
                    case "pause":
                        pauseTracking();
                        break;
                    case "documents":
                        openDocuments();
                        break;
                    case "files":
                        openFiles();
                        break;
                }
            } else if (button.getId() == R.id.updateButton) {
                showUpdateDialog();
            }
        }
    }

    /**
     * rebuildMenu recreates every tile with an empty badge, so refreshBadges must follow to put
     * the counts back.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.columnCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        rebuildMenu();
        refreshBadges();
    }

    @Override
    public int getTabId() {
        return 2;
    }

    /**
     * Badges are recomputed here because rebuildMenu in onCreateView leaves every badge empty; the
     * manual listener added here is removed again in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshLayout.clearFocus();
        refreshLayout.requestFocus();
        KeyboardUtils.hide(refreshLayout.getWindowToken());
        refreshBadges();
        AppSession.getInstance().getManualManager().addObserver(this);
    }

    /**
     * Observable notifications can come from any thread, so the badge update is posted to the UI
     * thread of MainActivity's current instance; with no instance the notification is dropped.
     */
    @Override
    public void update(Observable observable, Object o) {
        Activity activity = MainActivity.getInstance();
        if (activity != null) {
            MainMenuFragment parent = this;
            activity.runOnUiThread(() -> parent.refreshBadges());
        }
    }

    /**
     * Runs once the view exists: shows queued control messages, asks once for crash-reporting
     * consent, checks location permissions and, when enabled, sends the app settings.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ControlMessageQueue messageQueue = ControlMessageQueue.getInstance();

        // The showing flag is set after the whole queue has been shown, so later view creations
        // skip the queue while the flag stays true.
        if (!messageQueue.isShowing()) {
            for (ControlMessageModel message : (List<ControlMessageModel>) messageQueue.getMessages()) {
                ControlMessageQueue.showInputDialog(getContext(), message);
            }

            messageQueue.setShowing(true);
        }

        final MainActivity mainActivity = MainActivity.getInstance();
        // Consent is asked only for the product name checked here and only until
        // ENABLE_CRASHLYTICS_REQUESTED is stored by one of the two buttons; closing the dialog
        // without a choice leaves the flag unset, so it is asked again on the next view creation.
        if (mainActivity != null && "PORTA".equals(AppSession.productName)
                && !mainActivity.getBooleanPreference("ENABLE_CRASHLYTICS_REQUESTED")) {
            AlertDialog.Builder builder = DialogUtils.createBuilder(getContext(), null, getString(R.string.crash_reporting),
                    getString(R.string.crash_reporting_info));

            builder.setPositiveButton(R.string.yes, (dialog1, which) ->
                    enableCrashlytics(mainActivity, dialog1, which));
            builder.setNegativeButton(R.string.no, (dialog1, which) ->
                    disableCrashlytics(mainActivity, dialog1, which));
            final AlertDialog alert = builder.create();
            alert.setOnShowListener(ai -> tintCrashDialogButtons(alert, mainActivity, ai));
            alert.show();
        }

        // Missing fine location starts the permission request, asking for background location in
        // the same request only on Android 10; with fine location granted but background missing
        // on Android 10 or later, the explanation dialog is shown instead.
        if (mainActivity != null && !DeviceChecker.getInstance().hasFineLocationPermission(getContext())) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                mainActivity.showPositionPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 47110815, this);
            } else {
                mainActivity.showPositionPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 47110815, this);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mainActivity != null && !DeviceChecker.getInstance().hasBackgroundLocationPermission(getContext())) {
            showBackgroundPermissionDialog(false);
        }

        // Sending the settings is wrapped so any exception is reported to Crashlytics instead of
        // breaking view creation.
        try {
            ParameterModel parentActivity = AppSession.getInstance().getParameters();

            if (parentActivity != null && parentActivity.isSendAppSettings()) {
                new DiagnosticsReporter().sendSettings(AppSession.getInstance().getBackgroundService(),
                        PreferenceManager.getDefaultSharedPreferences(getContext()),
                        DeviceChecker.getInstance(), false,
                        parentActivity.getSendAppSettingsInterval());
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Empty interface that the host activity must implement, checked in onAttach.
     */
    public interface OnFragmentInteractionListener {}
}
