/*
 * Lets a user log in with a rescue code in two network steps. The login button is enabled only
 * after more than two non-blank characters are typed; clicking it shows a loading indicator and
 * asks RegistrationService for the code, and the reply arrives in publishResult. On a 200 reply
 * whose parsed registration is valid, a second RegistrationService registers it with this fragment
 * as Observer. The outcome state then arrives in update, which does its work on MainActivity's UI
 * thread. Each step hides the indicator shown by the step before it, and failures show a toast and
 * select the typed text so it can be retyped.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.RegistrationModel;

import de.adac.porta.II.R;

import forms.RegistrationService;
import app.login.LoadingIndicator;
import app.model.ResponseData;
import app.model.SecurityHeader;
import app.config2.RegistrationParser;
import app.push.ResultListener;
import app.session.AppSession;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

/**
 * The hosting context must implement Listener, or onAttach throws.
 */
public class RescueCodeLoginFragment extends Fragment implements View.OnClickListener, ResultListener, Observer {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private Listener mListener;

    private Button buttonLogin;
    private EditText editText;

    public RescueCodeLoginFragment() {
        // Required empty public constructor
    }

    /**
     * Sends the field text as it stands, not trimmed, with letters already upper-cased by the
     * input filter; this fragment gets the reply through publishResult.
     */
    private void requestRescueCode() {
        LoadingIndicator.getInstance().show(getActivity(), getString(R.string.wait_code_requested));
        new RegistrationService().requestRescueCode(editText.getText().toString(), this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            mListener = (Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rescue_code_login, container, false);

        buttonLogin = view.findViewById(R.id.loginRescueButton);
        buttonLogin.setOnClickListener(this);
        editText = view.findViewById(R.id.rescueEditText);
        // AllCaps converts letters as they are typed, so what is sent is upper case.
        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // Starts disabled until the watcher sees enough text: "  ab " trims to length 2 and stays
        // disabled, while "abc" enables it.
        buttonLogin.setEnabled(false);

        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // login is only possible with more than two non-blank characters
                buttonLogin.setEnabled(s != null && s.toString().trim().length() > 2);
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.loginRescueButton) {
            requestRescueCode();
        }
    }

    @Override
    public void publishResult(final ResponseData result, final SecurityHeader securityHeader) {
        // Hidden first, whatever the result, so no failure path leaves it showing.
        LoadingIndicator.getInstance().hide(getActivity());
        // A null result or any status other than 200 goes to the fetch-error branch at the end.
        if (result != null && result.getStatusCode() == 200) {
            RegistrationParser parser = new RegistrationParser(result.getMessage());
            // If parsing throws, the stack trace is printed and getRegistration is still read, so
            // the null and validity check below picks the branch.
            try {
                parser.parse();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RegistrationModel registration = parser.getRegistration();
            if (registration != null && registration.isValid()) {
                // Covers the register call and is hidden again in update, or right below when
                // register returns false.
                LoadingIndicator.getInstance().show(getActivity(), getString(R.string.check_credentials));
                RegistrationService registrationService = new RegistrationService();
                registrationService.addObserver(this);
                // Both URLs come from the session config and are set on the service before
                // register is called.
                registrationService.setParameterUrl(AppSession.getInstance().getConfig().getParmeterUrl());
                registrationService.setRegistrationUrl(AppSession.getInstance().getConfig().getRegistrationUrl());
                // On a false return the indicator is hidden here and an invalid-code toast is
                // shown.
                if (!registrationService.register(registration)) {
                    LoadingIndicator.getInstance().hide(getActivity());
                    Toast.makeText(getActivity(), R.string.rescue_code_invalid, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.rescue_code_cannot_processed, Toast.LENGTH_LONG).show();
                if (editText != null) {
                    // Selecting all lets the next typing replace the rejected code.
                    editText.selectAll();
                }
            }
        } else {
            Toast.makeText(getContext(), R.string.error_fetching_rescue_code, Toast.LENGTH_LONG).show();
            if (editText != null) {
                editText.selectAll();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the activity instance rather than the fragment's context, and skips the keyboard
        // when there is none.
        Context context = MainActivity.getInstance();
        if (context != null) {
            // The soft keyboard is requested only if the field actually took focus.
            if (editText != null && editText.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Throws NullPointerException if the input method service is unavailable.
                Objects.requireNonNull(imm);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        LoadingIndicator.getInstance().hide(getActivity());
        // Notifications from other observables, or with a non-Integer argument, only hide the
        // indicator.
        if (observable instanceof RegistrationService && arg instanceof Integer) {
            final int state = (Integer) arg;
            final RegistrationService registrationService = (RegistrationService) observable;
            final MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                // Toasts and finishing the login are posted to the UI thread; with no MainActivity
                // instance nothing further happens.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // State 1 with a registration ends the login and closes an open error
                        // dialog. Without a registration, the login still ends when the server
                        // was reachable (invalid credentials), and stays open when it was not.
                        // State 2 ends the login with a retry hint. Other states change nothing.
                        if (state == 1) {
                            if (AppSession.getInstance().isServiceReady()) {
                                mainActivity.onLoginFinished();
                                ErrorDialogs.show(null);
                            } else {
                                String message = getString(R.string.invalid_credentials);
                                if (registrationService.isServerReachable()) {
                                    mainActivity.onLoginFinished();
                                } else {
                                    message = getString(R.string.server_not_available);
                                }
                                if (getContext() != null) {
                                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else if (state == 2) {
                            mainActivity.onLoginFinished();
                            if (getContext() != null) {
                                Toast.makeText(getContext(), R.string.rescue_code_retry, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Has no methods and serves only as the type onAttach checks.
     */
    public interface Listener {
    }
}
