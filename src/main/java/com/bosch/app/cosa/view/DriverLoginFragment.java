package com.bosch.app.cosa.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.ConfigModel;
import com.bosch.app.cosa.model.DriverModel;
import com.bosch.app.cosa.model.ParameterModel;

import de.adac.porta.II.R;

import app.forms.DriverService;
import app.forms.LoginListener;

import app.login.KeyboardUtils;
import app.login.LoadingIndicator;

import app.session.AppSession;

import app.util.ViewUtils;

/**
 * Fragment zur Abbildung der Login-Funktion des Fahrers:
 *
 * der Fahrer gibt hier Mandant und Benutzer und ggf. ein neues Passwort ein
 */
public class DriverLoginFragment extends Fragment implements TabPage,
                Button.OnClickListener,
                TextView.OnEditorActionListener,
                LoginListener
{
    private DriverLoginListener listener = null;
    private EditText tenantEditText = null;
    private EditText userEditText = null;
    private EditText passwordEditText = null;
    private EditText repeatPasswordEditText = null;
    private LinearLayout newPasswordLayout = null;
    private LinearLayout repeatPasswordLayout = null;
    private Button validateButton = null;
    private DriverService loginRequest = null;
    private boolean passwordResetRequired = false;
    private boolean loginInProgress = false;

    public DriverLoginFragment()
    {
    }

    /**
     * Setzt den Fokus auf das übergebene Eingabefeld und aktiviert die Soft Keyboard
     * @param inputField Eingabefeld, das den Fokus erhalten soll
     */
    private void focusAndShowKeyboard(View inputField)
    {
        if(inputField != null)
        {
            inputField.clearFocus();
            inputField.requestFocus();
            Handler handler = new Handler();
            Context context = MainActivity.getInstance();
            InputMethodManager inputMethodManager;
            if (context != null)
            {
                inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null)
                {
                    inputMethodManager.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }

    /**
     * Aktualisiert den Zustand des Bestätigen-Buttons
     */
    static void updateValidateButton(DriverLoginFragment receiver)
    {
        receiver.refreshValidateState();
    }

    /**
     * Aktiviert bzw. dekativiert den Validate-Button
     */
    private void refreshValidateState()
    {
        boolean newState = false;
        // Tenant and user each need more than one character after trimming. For example, "a "
        // trims to length 1 and keeps the button off, while "ab" turns it on.
        if ( tenantEditText.getText().toString().trim().length()>1 &&
             userEditText.getText().toString().trim().length()>1)
        {
            if(passwordResetRequired)
            {
                // In reset mode the new password must also be longer than one character after
                // trimming. Both fields are compared untrimmed, so "ab " and "ab" do not match.
                if (   passwordEditText.getText().toString().trim().length()> 1
                    && passwordEditText.getText().toString().equals(repeatPasswordEditText.getText().toString()))
                {
                    newState = true;
                }
            }
            else
            {
                newState = true;
            }
        }
        validateButton.setEnabled(newState);
    }

    /**
     * Leert nach ungültigen Anmeldedaten die Eingabe-Textfelder
     * und zeigt einen Hinweis an
     */
    private void showInvalidCredentials()
    {
        LoadingIndicator.getInstance().hide(this.getActivity());
        userEditText.setText("");
        passwordEditText.setText("");
        repeatPasswordEditText.setText("");
        focusAndShowKeyboard(userEditText);
        Toast.makeText(this.getContext(), R.string.invalid_credentials, Toast.LENGTH_LONG).show();
    }

    /**
     * Übergibt den Fahrer zum Login in die weitere Datenverarbeitung
     * @param driver DriverModel Fahrer-Model
     */
    private static void completeLogin(DriverModel driver)
    {
        // The driver is set before navigating and logged in afterwards. checkOutDriver is
        // given the session's driver, so it runs only after loginDriver.
        AppSession.getInstance().setDriver(driver);
        MainActivity appForm = MainActivity.getInstance();
        // Without an activity instance no navigation happens, but the session is still updated.
        if (appForm != null)
        {
            LoadingIndicator.getInstance().hide(appForm);
            appForm.clearBackStack();
            appForm.showFragmentWithStack(new MainMenuFragment(),false);
        }
        AppSession.getInstance().loginDriver(driver);
        DriverService driverService = new DriverService();
        driverService.checkOutDriver(AppSession.getInstance().getDriver());
        AppSession.getInstance().setDriverService(driverService);
        AppSession.getInstance().resetLoginLimits();
    }

    /**
     * Deaktiviert die Eingabefelder für Benutzer und Mandant, zeigt die Eingabefelder
     * des neuen Passworts an und zeigt einen Hinweis, dass ein neues Passwort benötigt wird.
     */
    private void enterPasswordResetMode()
    {
        // Tenant and user are locked, so the new password is sent with the same identity.
        LoadingIndicator.getInstance().hide(this.getActivity());
        userEditText.setEnabled(false);
        tenantEditText.setEnabled(false);
        newPasswordLayout.setVisibility(View.VISIBLE);
        repeatPasswordLayout.setVisibility(View.VISIBLE);
        passwordEditText.requestFocus();
        // This setText fires the text watcher while passwordResetRequired is still false, which
        // may enable the button. The explicit disable below undoes that.
        repeatPasswordEditText.setText("");
        validateButton.setEnabled(false);
        Toast.makeText(this.getContext(), R.string.new_password_required, Toast.LENGTH_LONG).show();
        validateButton.setText(R.string.reset_password);
        // Set last, and nothing in this class ever resets it, so the form stays in reset mode for
        // the lifetime of this instance.
        passwordResetRequired = true;
    }

    /**
     * Versucht den Fahrer einzuloggen
     */
    private void attemptLogin()
    {
        if(passwordResetRequired)
        {
            // Stricter than the button rule. A two-character password enables the button but is
            // rejected here with password_to_short.
            if(passwordEditText.getText().toString().trim().length() <= 2)
            {
                Toast.makeText(this.getContext(), R.string.password_to_short, Toast.LENGTH_LONG).show();
                return;
            }
            else if(!passwordEditText.getText().toString().equals(repeatPasswordEditText.getText().toString()))
            {
                Toast.makeText(this.getContext(), R.string.passwords_not_equal, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The indicator is shown and the flag set before the request starts. Callbacks may arrive
        // on another thread, which is why every handler below posts to the UI thread.
        KeyboardUtils.hideKeyboard();
        LoadingIndicator.getInstance().show(this.getActivity(), this.getString(R.string.check_login_wait));
        // Never reset in this class, so after the first attempt onResume no longer refocuses the tenant
        // field.
        loginInProgress = true;
        loginRequest = new DriverService();
        // Only reset mode sends a password. loginSimple sends just tenant and user.
        if(passwordResetRequired)
        {
            loginRequest.login(tenantEditText.getText().toString(), userEditText.getText().toString(), passwordEditText.getText().toString(), this);
        }
        else
        {
            loginRequest.loginSimple(tenantEditText.getText().toString(), userEditText.getText().toString(), this);
        }
    }

    /**
     * Wird nach erfolgreicher Anmeldung aufgerufen und schließt den Login im UI-Thread ab.
     */
    @Override
    public void onLoginSuccess(DriverModel driver)
    {
        ViewUtils.runOnUiThread(
            () -> completeLogin(driver)
        );
    }

    /**
     * Wird aufgerufen, wenn das Fragment mit einer Activity assoziiert wird.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must implement DriverLoginListener, otherwise attachment throws.
        if (context instanceof DriverLoginListener)
        {
            listener = (DriverLoginListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Gibt den Titel dieses Tab-Views zurück
     */
    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.driver_login);
    }

    /**
     * Erzeugt die View. Ist eine Registrierungs-URL oder eine Logout-PIN
     * vorhanden, wird der Back-Stack geleert.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_driver_login_view, container, false);
        MainActivity mainActivity = MainActivity.getInstance();
        ConfigModel config = AppSession.getInstance().getConfig();
        ParameterModel parameterModel = AppSession.getInstance().getParameters();
        // && binds tighter than ||. The back stack is cleared when a registration URL is
        // configured or a non-empty complete-logout PIN is set, and only if the activity exists.
        if (mainActivity != null && (config != null && config.getRegistrationUrl() != null ||
            parameterModel != null && parameterModel.getCompleteLogoutPin() != null && !parameterModel.getCompleteLogoutPin().equals("")))
        {
            mainActivity.clearBackStack();
        }
        return view;
    }

    /**
     * Löst die Verbindung zum Listener.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    /**
     * Reagiert als Implementierung auf die LoginListener-Interaktion,
     * nämlich wenn das Passwort abgelaufen ist.
     */
    @Override
    public void onPasswordExpired()
    {
        ViewUtils.runOnUiThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    LoadingIndicator.getInstance().hide(getActivity());
                    Toast.makeText(getContext(), R.string.password_not_valid_anymore, Toast.LENGTH_LONG).show();
                }
            }
        );
    }

    /**
     * Reagiert als Implementierung auf die LoginListener-Interaktion
     * nämlich, wenn das Passwort zurückgesetzt werden muss.
     */
    @Override
    public void onResetPasswordRequired()
    {
        ViewUtils.runOnUiThread(
            () -> enterPasswordResetMode()
        );
    }

    /**
     * Reagiert als Implementierung auf die LoginListener-Interaktion,
     * nämlich wenn die Anmeldedaten komplett falsch sind.
     * Zeigt darüber auch ein Toast an.
     */
    @Override
    public void onInvalidCredentials()
    {
        // Posted delayed rather than run immediately. The handler clears user and password fields
        // but keeps the tenant.
        ViewUtils.runDelayed(
           () -> showInvalidCredentials(), 300
        );
    }

    /**
     * Reagiert als Implementierung auf Interaktionen mit der View
     * Führt den Log-In-Versuch durch,
     * nachdem der Bestätigen-Button geklickt wurde.
     */
    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        if(viewId == R.id.validateButton)
        {
            this.attemptLogin();
        }
    }

    /**
     * Reagiert als Implementierung auf Interaktionen mit der View
     * Führt dann den Validate-Button Klick durch, wenn es sich um eine Eingabe
     * handelt, die mit IME_ACTION_DONE losgeht.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // Returning false leaves the action unconsumed, so the editor's default DONE handling
        // still runs after the click.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            validateButton.performClick();
        }
        return false;
    }

    /**
     * Gibt die ID für diesen Tab zurück
     * @return int ID des Tabs
     */
    @Override
    public int getTabId()
    {
        return 10000;
    }

    /**
     * Setzt die Eingabefelder zurück
     * und setzt den Fokus auf den Mandanten, sofern kein Login läuft
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // The tenant is kept; only the user and password fields are cleared.
        userEditText.setText("");
        passwordEditText.setText("");
        repeatPasswordEditText.setText("");
        if(!loginInProgress)
        {
            focusAndShowKeyboard(tenantEditText);
        }
    }

    /**
     * Wird aufgerufen,
     * wenn sich die Tab-View nun in der Activity befindet
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ViewUtils.applyTypeface(view.getContext(),"fonts/font_fa.ttf", view.findViewById(R.id.iconMandantTextView));
        ViewUtils.applyTypeface(view.getContext(),"fonts/font_fa.ttf", view.findViewById(R.id.iconBenutzerTextView));
        ViewUtils.applyTypeface(view.getContext(),"fonts/font_fa.ttf", view.findViewById(R.id.iconPasswordTextView));
        ViewUtils.applyTypeface(view.getContext(),"fonts/font_fa.ttf", view.findViewById(R.id.iconRepeatPasswordTextView));

        newPasswordLayout = (LinearLayout)view.findViewById(R.id.newPasswordLinearLayout);
        repeatPasswordLayout = (LinearLayout)view.findViewById(R.id.repeatNewPasswordLinearLayout);
        // The new-password fields are hidden only outside reset mode, so a recreated view keeps
        // them while this instance is in reset mode.
        if(!passwordResetRequired)
        {
            newPasswordLayout.setVisibility(View.GONE);
            repeatPasswordLayout.setVisibility(View.GONE);
        }

        validateButton = (Button) view.findViewById(R.id.validateButton);
        validateButton.setOnClickListener(this);
        // The button starts disabled and is enabled only by the text watcher.
        validateButton.setEnabled(false);

        tenantEditText= (EditText) view.findViewById(R.id.mandantEditText);
        userEditText= (EditText) view.findViewById(R.id.benutzerEditText);
        passwordEditText= (EditText) view.findViewById(R.id.passwortEditText);
        passwordEditText.setOnEditorActionListener(this);
        repeatPasswordEditText= (EditText) view.findViewById(R.id.passwortRepeatEditText);
        repeatPasswordEditText.setOnEditorActionListener(this);

        focusAndShowKeyboard(tenantEditText);

        tenantEditText.setText("");
        userEditText.setText("");
        passwordEditText.setText("");
        repeatPasswordEditText.setText("");

        // Watchers are attached after the fields are cleared above, so those setText calls do not
        // run the validation.
        TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any change in any of the four fields recomputes the button state.
                DriverLoginFragment.updateValidateButton(DriverLoginFragment.this);
            }
        };
        tenantEditText.addTextChangedListener(textWatcher);
        userEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);
        repeatPasswordEditText.addTextChangedListener(textWatcher);
    }

    /**
     * Zu implementierende Schnittstelle
     */
    public interface DriverLoginListener
    {
    }
}
