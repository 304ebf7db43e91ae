/*
 * Drives a registration screen where one scanned code is parsed into a registration and handed to
 * a ParameterLoader, with buttons to scan, retry and open a rescue code login. The registration
 * field is the shared state. attachRegistration stores a loader, onCreateView starts a stored
 * loader that has a parameter URL, update replaces it with whichever loader reported and may clear
 * it, and the retry button restarts whatever it holds. startRegistration subscribes this fragment
 * as observer and shows a loading indicator; update hides that indicator and handles integer
 * states 1 and 2 on the UI thread. A scan result arrives through onActivityResult, which builds a
 * new loader and observes it before asking it to reset the password.
 */
package com.bosch.app.cosa.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.ConfigModel;
import com.bosch.app.cosa.model.RegistrationModel;

import de.adac.porta.II.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.forms.ParameterLoader;

import app.login.LoadingIndicator;
import app.login.KeyboardUtils;

import app.config2.RegistrationParser;

import app.session.AppSession;

import app.util.ViewUtils;

import callback.FormGroupListener;

import org.json.JSONException;

public class BarcodeRegistrationFragment extends Fragment implements View.OnClickListener, Observer, FormGroupListener {

    /**
     * Set from the host context in onAttach, which throws if the context does not implement the
     * empty BarcodeRegistrationListener interface; cleared in onDetach and not read anywhere else
     * in this class.
     */
    private BarcodeRegistrationListener listener;
    private Button registerButton;
    private Button retryButton;
    private TextView retryIcon;
    /**
     * The loader currently in play; it may be set before the view exists, and becomes null after
     * state 2 or after a state 1 from a locked loader.
     */
    private ParameterLoader registration;
    /**
     * Created lazily on the first accepted scan and released in onDestroy, so repeated scans reuse
     * one generator.
     */
    private ToneGenerator toneG;

    public interface BarcodeRegistrationListener
    {

    }

    public BarcodeRegistrationFragment() {
        // Required empty public constructor
    }

    /**
     * Must only be called after onCreateView has assigned both retry fields; the button and its
     * icon always change together.
     */
    private void setRetryViewsVisible(boolean visible) {
        if (visible == false) {
            retryButton.setVisibility(View.GONE);
            retryIcon.setVisibility(View.GONE);

        } else {
            retryButton.setVisibility(View.VISIBLE);
            retryIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the scanner for at most one code through the max_barcodes extra, and the result comes
     * back in onActivityResult. Nothing happens when there is no MainActivity instance.
     */
    private void openScanner()
    {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            Intent intent = new Intent();
            intent.putExtra("max_barcodes", 1);
            activity.startActivityWithCallback(ScannerActivity.class, 815, this, intent);
        }
    }

    private void openLoginCode()
    {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            // Pushes this screen onto the activity's stack before the rescue code login fragment
            // is shown.
            activity.pushCurrentFragment();
            activity.showFragmentWithStack(new RescueCodeLoginFragment(), false);
        }
    }

    /**
     * Restarts the loader kept from the last update; does nothing once state 2 or a locked failure
     * has cleared it.
     */
    private void retryRegistration() {
        if (registration != null) {
            startRegistration(registration);
        }
    }

    /**
     * A loader is only refreshed while the session service is not ready; when the service is ready
     * this returns without observing, showing the indicator or refreshing. addObserver comes
     * before refresh so that states raised by the refresh reach update.
     */
    private void startRegistration(ParameterLoader registration) {
        if (registration != null) {
            if (AppSession.getInstance().isServiceReady() == false) {
                registration.addObserver(this);
                LoadingIndicator.getInstance().show(getActivity(), getString(R.string.check_login_wait));
                registration.refresh();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof BarcodeRegistrationListener) {
            listener = (BarcodeRegistrationListener) context;

        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_barcode_registration, container, false);

        registerButton = (Button)view.findViewById(R.id.registerFahrzeugButton);
        registerButton.setOnClickListener(this);

        Button loginCodeButton = (Button)view.findViewById(R.id.loginCodeButton);
        loginCodeButton.setOnClickListener(this);

        TextView icon = (TextView)view.findViewById(R.id.barcodeTextIcon);
        ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", icon);
        icon.setText(R.string.fa_qr_code);

        retryIcon = (TextView)view.findViewById(R.id.retryTextIcon);
        ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", retryIcon);
        retryIcon.setText(R.string.fa_repeat);

        TextView loginCodeIcon = (TextView)view.findViewById(R.id.loginCodeTextIcon);
        ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", loginCodeIcon);
        loginCodeIcon.setText(R.string.fa_life_ring);

        ConfigModel config = AppSession.getInstance().getConfig();
        // The rescue login button and icon appear only when a config exists with a non-blank
        // rescue URL; a missing config, a null URL or a URL of only whitespace hides both.
        if (config != null && config.getRescueUrl() != null && config.getRescueUrl().trim().equals("") == false) {
            loginCodeButton.setVisibility(View.VISIBLE);
            loginCodeIcon.setVisibility(View.VISIBLE);
        } else {
            loginCodeButton.setVisibility(View.GONE);
            loginCodeIcon.setVisibility(View.GONE);
        }

        retryButton = (Button)view.findViewById(R.id.registerRetryButton);
        retryButton.setOnClickListener(this);
        // Retry controls start hidden and are shown only when update handles a state 1 from an
        // unlocked loader.
        setRetryViewsVisible(false);

        MainActivity activity = MainActivity.getInstance();
        // If the activity has a background drawable, it becomes the screen image and the back
        // stack is cleared; without one, the layout's image stays and the stack is untouched.
        if (activity != null &&
                activity.getBackgroundDrawable() != null) {
            ImageView imageView = (ImageView)view.findViewById(R.id.barcodeImageView);
            imageView.setImageDrawable(activity.getBackgroundDrawable());
            activity.clearBackStack();
        }

        // Starts a loader stored by attachRegistration before the view existed; a loader without a
        // parameter URL is kept but not started.
        if (registration != null && registration.getParameterUrl() != null) {
            startRegistration(registration);
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result that carries data is handled, whatever the request code; every other
        // result goes to the superclass.
        if (resultCode == Activity.RESULT_OK &&
                data != null) {
            ArrayList<String> result = data.getStringArrayListExtra("qr_code_results");
            if (result != null &&
                    result.isEmpty() == false) {
                try {
                    // The tone is only a cue. A generator that cannot be created or played is
                    // ignored, and parsing goes on.
                    if (toneG == null) {
                        toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                    }
                    toneG.startTone(44, 100);
                } catch (Exception e) {

                }

                // Only the first code in the list is used, matching the one-code limit set in
                // openScanner.
                String scannerResult = result.get(0);

                RegistrationParser parser = new RegistrationParser(scannerResult);
                try {
                    parser.parse();
                    RegistrationModel registration = parser.getRegistration();
                    // A null or invalid registration and a JSONException from parse both end in
                    // the qr_unknown toast; only a valid registration reaches a loader.
                    if (registration != null &&
                            registration.isValid()) {
                        // The new loader is observed before resetPassword, so its later states
                        // reach update, which then stores it in the registration field.
                        ParameterLoader loader = new ParameterLoader();
                        loader.addObserver(this);
                        loader.setParameterUrl(AppSession.getInstance().getConfig().getParmeterUrl());
                        loader.setPasswordUrl(AppSession.getInstance().getConfig().getRegistrationUrl());
                        // A false return from resetPassword shows the qr_not_valid_anymore toast.
                        if (loader.resetPassword(registration) == false) {
                            Toast.makeText(getActivity(), R.string.qr_not_valid_anymore, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(getActivity(), R.string.qr_unknown, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Toast.makeText(getActivity(), R.string.qr_unknown, Toast.LENGTH_LONG).show();
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (toneG != null) {
            toneG.release();
            toneG = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.registerFahrzeugButton:
                openScanner();
                break;

            case R.id.registerRetryButton:
                retryRegistration();
                break;

            case R.id.loginCodeButton:
                openLoginCode();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Needs registerButton from onCreateView for the window token used to hide the soft
        // keyboard each time the screen resumes.
        KeyboardUtils.hideKeyboard(registerButton.getWindowToken());
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only ParameterLoader notifications with an Integer argument are handled. Other integer
        // states still store the loader and hide the indicator, but change nothing else.
        if (o instanceof ParameterLoader && arg instanceof Integer) {
            int state = (int) arg;
            // Stored before the UI work, so a later retry restarts the loader that reported.
            registration = (ParameterLoader) o;

            final MainActivity activity = MainActivity.getInstance();
            if (activity != null)
            {
                // The indicator is hidden on the calling thread, before the state handling is
                // posted to the UI thread.
                LoadingIndicator.getInstance().hide(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // State 2 refreshes the session, drops the loader, hides retry and shows
                        // the barcode_could_not_be_registered toast when a context exists.
                        if (state == 2)
                        {
                            activity.refreshSession();
                            registration = null;
                            setRetryViewsVisible(false);

                            if (getContext() != null) {
                                Toast.makeText(getContext(), R.string.barcode_could_not_be_registered, Toast.LENGTH_LONG).show();
                            }

                        } else if (state == 1)
                        {
                            // With the service ready, an error dialog is shown instead of a toast,
                            // and the loader is kept.
                            if (AppSession.getInstance().isServiceReady()) {
                                activity.refreshSession();
                                ErrorDialogs.show(null);

                            } else {
                                // The message starts as invalid_credentials, and it is kept only
                                // for a locked loader.
                                String message = getContext() != null ? getString(R.string.invalid_credentials) : null;

                                // A locked loader is dropped: the session is refreshed, retry is
                                // hidden and the invalid-credentials toast follows.
                                if (registration != null && registration.isLocked()) {
                                    activity.refreshSession();
                                    registration = null;
                                    setRetryViewsVisible(false);

                                } else {
                                    // Trace: an unlocked loader shows retry and ends with a null
                                    // message, so no toast; server_not_available survives only
                                    // when registration is null at this point.
                                    setRetryViewsVisible(true);
                                    message = getContext() != null ? getString(R.string.server_not_available) : null;

                                    if (registration != null && registration.isLocked() == false) {
                                        message = null;
                                    }
                                }

                                if (getContext() != null && message != null) {
                                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores the argument even when it is null, which clears any previous loader; a non-null
     * loader is started right away when a context exists.
     */
    public void attachRegistration(ParameterLoader registration) {
        this.registration = registration;
        // If getContext() returns null, the loader is only stored. onCreateView starts it later.
        if (registration != null && getContext() != null) {
            startRegistration(registration);
        }
    }
}
