/*
 * Shows the login form for tenant, user and password, and drives the login through the session's
 * authenticate check, ParameterLoader requests and, when no config is known yet, an asynchronous
 * config load. Credentials are read from and written to SecureStorage under three fixed keys. A
 * request reports back through update, which saves the credentials and calls performLogin when the
 * service is ready, and otherwise shows an error toast; onConfigLoaded restarts a login with the
 * config's parameter URL. The static performLogin shows a driver screen and starts a background
 * thread that loads the feeds, forms, configuration, garages, attachment list and logo for the
 * session. loginInProgress keeps onResume from taking focus while a request runs.
 */
package com.bosch.app.cosa.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.ConfigModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.bosch.app.cosa.session.BackgroundService;

import de.adac.porta.II.R;

import app.data.ConfigTask;
import app.data.CredentialCheck;
import app.data.LoginListener;
import app.data.MessageFeed;
import app.data.OrderFeed;
import app.data.PolygonFeed;
import app.data.StatusFeed;
import app.forms.AttachmentManager;
import app.forms.FormController;
import app.forms.FormImageCache;
import app.forms.OrderService;
import app.forms.GarageRepository;
import app.forms.ParameterLoader;
import app.login.LoadingIndicator;
import app.session.AppSession;
import app.util.SecureStorage;
import app.util.ViewUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * Fragment with the login form.
 *
 */
public class LoginFragment extends Fragment implements
        TabPage,
        View.OnClickListener,
        TextView.OnEditorActionListener,
        Observer,
        LoginListener {

    /**
     * Set in onAttach and cleared in onDetach; the interface declares no methods.
     */
    private LoginFragmentListener listener;
    /**
     * The login handed in through setLoginRequest. In update, its tenant and user are written back
     * to the fields, and it is cleared there after every result.
     */
    private ParameterLoader pendingLogin;
    private EditText mandantEditText, userEditText, passwordEditText;
    private Button validateButton;
    /**
     * True from startLoginRequest until update runs; while it is true, onResume does not refocus
     * the tenant field.
     */
    private boolean loginInProgress = false;

    public interface LoginFragmentListener {}

    /**
     * Picks the driver screen: DriverLoginFragment when the parameters ask for a username/password
     * driver login, otherwise DriverListFragment, which is also used when the parameters are null.
     * The given fragment goes on the back stack behind it. MainActivity.getInstance() is used
     * without a check here, so it must be non-null when this is called.
     */
    public static void performLogin(final Fragment fragmentToAuthenticate) {
        final MainActivity parentActivity = MainActivity.getInstance();
        final ParameterModel parameters = AppSession.getInstance().getParameters();
        DriverListFragment driverListFragment = null;
        if(parameters != null && parameters.isDriverLoginWithUsernamePassword()) {
            parentActivity.showFragmentWithStack(new DriverLoginFragment(), false);
        } else {
            driverListFragment = new DriverListFragment();
            parentActivity.showFragmentWithStack(driverListFragment, false);
        }
        if(fragmentToAuthenticate != null) {
            parentActivity.addToBackStack(fragmentToAuthenticate);
        }
        // Null on the username/password path, where no CredentialCheck is created and so no
        // observer is needed.
        final Observer loginObserver = driverListFragment;
        // All the loads run in the order below on one new thread, so the caller returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The credential check runs only on the driver-list path, and the list fragment
                // observes its result.
                if(parameters == null || !parameters.isDriverLoginWithUsernamePassword()) {
                    CredentialCheck credentialCheck = new CredentialCheck();
                    credentialCheck.addObserver(loginObserver);
                    credentialCheck.load();
                }
                // The session locale is taken from the background service's language, and the
                // pending-logout flag is cleared before any feed loads.
                AppSession.getInstance().setLocale(AppSession.getInstance().getBackgroundService().getLanguage());
                BackgroundService.logoutPending = false;

                OrderFeed orderFeed = new OrderFeed();

                StatusFeed statusFeed = new StatusFeed();
                // Status results go to the order feed, which is marked initialized before the
                // status load starts.
                statusFeed.setListener(orderFeed);
                orderFeed.setInitialized(true);
                statusFeed.load();

                // For the product line tested here, only forms are loaded, with
                // loadFormsFromServer(true). Every other line also loads orders, polygons and the
                // order-service callbacks, and calls loadFormsFromServer(false).
                if("PORTA".equals(AppSession.productLine)) {
                    final FormController formController = AppSession.getInstance().getFormController();
                    if (formController != null) {
                        formController.runCleanupInBackground();
                        formController.loadFormsFromServer(true);
                    }
                } else {
                    // The image cache is added as an observer before load, so it is registered
                    // before the order feed starts loading.
                    orderFeed.addObserver(new FormImageCache(MainActivity.getInstance()));
                    orderFeed.load();

                    OrderService formManager = AppSession.getInstance().getOrderService();
                    if (formManager != null) {
                        // The order service is registered as both the order callback and the
                        // status callback of the session.
                        AppSession.getInstance().setOrderCallback(formManager);
                        AppSession.getInstance().setStatusCallback(formManager);
                    }

                    PolygonFeed polygonFeed = new PolygonFeed();
                    polygonFeed.load();

                    final FormController formController = AppSession.getInstance().getFormController();
                    if (formController != null) {
                        formController.runCleanupInBackground();
                        formController.loadFormsFromServer(false);
                    }
                }

                MessageFeed messageFeed = new MessageFeed();
                messageFeed.load();

                ConfigTask configTask = new ConfigTask();
                configTask.load();

                GarageRepository.getInstance().refresh();

                AttachmentManager attachmentManager = AppSession.getInstance().getAttachmentManager();
                if(attachmentManager != null) {
                    attachmentManager.requestFileList();
                }

                // The parameters are fetched again here instead of reusing the earlier local
                // value, and the logo is loaded only when both they and the activity exist.
                ParameterModel finalParameters = AppSession.getInstance().getParameters();
                final MainActivity activity = MainActivity.getInstance();
                if(activity != null && finalParameters != null) {
                    activity.loadLogo(finalParameters.getUrl_logo());
                }
            }
        }).start();
    }

    /**
     * Clearing the focus and then requesting it makes the field take focus again even when it
     * already had it, and the soft keyboard is then asked to open for the field.
     */
    private void focusMandantField() {
        mandantEditText.clearFocus();
        mandantEditText.requestFocus();
        Handler handler = new Handler();
        Context context = MainActivity.getInstance();
        if(context != null) {
            final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mandantEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Writes the current field texts, password included, under the same three keys that
     * restoreCredentials reads.
     */
    private void saveCredentials() {
        Context context = getContext();
        if(context != null) {
            SecureStorage.writeSecret(context, "login_edittext_mandant", mandantEditText.getText().toString());
            SecureStorage.writeSecret(context, "login_edittext_user", userEditText.getText().toString());
            SecureStorage.writeSecret(context, "login_edittext_pw", passwordEditText.getText().toString());
        }
    }

    /**
     * A null loader is ignored. This fragment observes the loader, so the result arrives in
     * update, and a wait indicator stays shown until then.
     */
    private void startLoginRequest(ParameterLoader parameterLoader) {
        if(parameterLoader != null) {
            // loginInProgress is set before execute so onResume does not move focus while the request
            // runs; update clears it.
            parameterLoader.addObserver(this);
            LoadingIndicator.getInstance().show(getActivity(), getString(de.adac.porta.II.R.string.check_login_wait));
            loginInProgress = true;
            parameterLoader.execute();
        }
    }

    /**
     * A local authenticate success saves the credentials and logs in at once. Otherwise a remote
     * check runs: when the config is known, a new loader uses its parameter URL; when it is not,
     * the config is loaded asynchronously and onConfigLoaded continues the login.
     */
    private void validateLogin() {
        if (AppSession.getInstance().authenticate(mandantEditText.getText().toString(), userEditText.getText().toString(), passwordEditText.getText().toString())) {
            saveCredentials();
            performLogin(this);
        } else {
            ConfigModel configModel = AppSession.getInstance().getConfig();
            if(configModel != null) {
                loginWithUrlInternal(configModel.getParmeterUrl(), null);
            } else {
                BackgroundService service = AppSession.getInstance().getBackgroundService();
                if(service != null) {
                    service.loadConfigAsync(null);
                    service.setLoginCallback(LoginFragment.this);
                }
            }
        }
    }

    /**
     * When no loader is given, one is built from the current field values with the last argument
     * false. The URL is set on whichever loader is used before it starts.
     */
    private void loginWithUrlInternal(String url, ParameterLoader parameterLoader) {
        if(parameterLoader == null) {
            parameterLoader = new ParameterLoader();
            parameterLoader.configure(
                    mandantEditText.getText().toString(),
                    userEditText.getText().toString(),
                    passwordEditText.getText().toString(),
                    false);
        }
        parameterLoader.setParameterUrl(url);
        startLoginRequest(parameterLoader);
    }

    /**
     * Each missing key falls back to an empty string, so the field text is replaced even when
     * nothing is stored.
     */
    private void restoreCredentials() {
        String mandant = SecureStorage.readSecret(getContext(), "login_edittext_mandant", "");
        String user = SecureStorage.readSecret(getContext(), "login_edittext_user", "");
        String password = SecureStorage.readSecret(getContext(), "login_edittext_pw", "");

        mandantEditText.setText(mandant);
        userEditText.setText(user);
        passwordEditText.setText(password);
    }

    public void setLoginRequest(ParameterLoader loginRequest) {
        // Started at once only when getContext() is non-null; kept as pendingLogin either way so
        // onCreateView and update can use it.
        if(loginRequest != null && getContext() != null) {
            startLoginRequest(loginRequest);
        }
        pendingLogin = loginRequest;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoginFragmentListener) {
            listener = (LoginFragmentListener) context;
        } else {
            // A host that does not implement LoginFragmentListener makes attaching fail.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(de.adac.porta.II.R.string.login);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(de.adac.porta.II.R.layout.fragment_login_fragment_view, container, false);

        // The three icon labels use the bundled font at fonts/font_fa.ttf.
        ViewUtils.applyTypeface(v.getContext(), "fonts/font_fa.ttf", v.findViewById(de.adac.porta.II.R.id.iconMandantTextView));
        ViewUtils.applyTypeface(v.getContext(), "fonts/font_fa.ttf", v.findViewById(de.adac.porta.II.R.id.iconBenutzerTextView));
        ViewUtils.applyTypeface(v.getContext(), "fonts/font_fa.ttf", v.findViewById(de.adac.porta.II.R.id.iconPasswordTextView));

        validateButton = v.findViewById(R.id.validateButton);
        validateButton.setOnClickListener(this);

        mandantEditText = v.findViewById(R.id.mandantEditText);
        // Focus is requested as soon as the tenant field is found, before the other fields are
        // looked up.
        focusMandantField();

        userEditText = v.findViewById(R.id.benutzerEditText);
        passwordEditText = v.findViewById(R.id.passwortEditText);
        passwordEditText.setOnEditorActionListener(this);

        // Fields are refilled from storage also when a pending login starts right away: update
        // reports only its tenant and user back, and saves the password shown here again.
        restoreCredentials();
        // A pending login that already has a URL starts directly. One without a URL takes it from
        // the config when the config is known; otherwise it waits for onConfigLoaded after an
        // asynchronous config load.
        if(pendingLogin != null && pendingLogin.getParameterUrl() != null) {
            startLoginRequest(pendingLogin);
        } else if(pendingLogin != null) {
            ConfigModel configModel = AppSession.getInstance().getConfig();
            if(configModel != null) {
                pendingLogin.setParameterUrl(configModel.getParmeterUrl());
                startLoginRequest(pendingLogin);
            } else {
                BackgroundService service = AppSession.getInstance().getBackgroundService();
                if(service != null) {
                    service.loadConfigAsync(null);
                    service.setLoginCallback(LoginFragment.this);
                }
                restoreCredentials();
            }
        } else {
            restoreCredentials();
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == de.adac.porta.II.R.id.validateButton) {
            validateLogin();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            // Done on the keyboard acts like a press of the validate button; returning false
            // leaves the action unconsumed.
            validateButton.performClick();
        }
        return false;
    }

    @Override
    public int getTabId() {
        // The fixed tab id this page reports to its TabPage host.
        return 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!loginInProgress) {
            focusMandantField();
        }
    }

    @Override
    public void update(Observable observable, final Object arg) {
        // Any result ends the request; UI work is posted to the main thread because update may
        // arrive from another thread. Nothing happens when MainActivity is gone or isAdded() is false.
        loginInProgress = false;
        final MainActivity activity = MainActivity.getInstance();
        if(activity != null && isAdded()) {
            final LoadingIndicator indicator = LoadingIndicator.getInstance();
            // The indicator is dismissed directly, before the UI work is posted.
            indicator.dismiss(activity);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(pendingLogin != null) {
                        userEditText.setText(pendingLogin.getUsername());
                        mandantEditText.setText(pendingLogin.getMandant());
                    }
                    // With the service ready the login proceeds and the credentials are saved;
                    // otherwise an error toast is shown, using arg when it is a String.
                    if (AppSession.getInstance().isServiceReady()) {
                        activity.refreshSession();
                        saveCredentials();
                        performLogin(LoginFragment.this);
                    } else {
                        // A locked loader also refreshes the session before the error is shown.
                        if(pendingLogin != null && pendingLogin.isLocked()) {
                            activity.refreshSession();
                        }
                        focusMandantField();
                        String message = getString(de.adac.porta.II.R.string.invalid_credentials);
                        if(arg instanceof String) {
                            message = (String)arg;
                        }
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                    // Cleared after every outcome, so a later onConfigLoaded builds a new loader
                    // from the fields.
                    pendingLogin = null;
                }
            });
        }
    }

    @Override
    public void onConfigLoaded(final ConfigModel configModel) {
        // A null config is ignored. Otherwise the login is retried on the UI thread with the
        // config's parameter URL and the pending loader, or with a new loader when none is
        // pending.
        if(configModel != null) {
            final Activity activity = MainActivity.getInstance();
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginWithUrlInternal(configModel.getParmeterUrl(), pendingLogin);
                    }
                });
            }
        }
    }
}
