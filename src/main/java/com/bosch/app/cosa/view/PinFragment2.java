/*
 * Asks the driver selected in AppSession for a PIN and reacts to the result. A correct PIN logs
 * that driver in, checks them out through a new DriverService and, after 300 ms, replaces the back
 * stack with MainMenuFragment. A wrong PIN goes through AppSession's failure counting, and
 * handleFailedAttempt then does one of two things. It finishes the activity once the
 * ParameterModel retry limit is reached. Otherwise it locks the field and button and polls
 * getSecondsUntilLogin every 200 ms until the wait is over. onResume enters that lockout again
 * while a wait is still pending, so leaving and returning to the screen does not skip it.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.DriverModel;
import com.bosch.app.cosa.model.ParameterModel;

import app.forms.DriverService;
import app.session.AppSession;
import app.util.ViewUtils;

public class PinFragment2 extends Fragment implements TabPage, View.OnClickListener {
    private OnFragmentInteractionListener listener;

    // view members
    private EditText pinField;

    private Button loginButton;

    /**
     * Icon-font text view that shows the lock state: the unlock glyph in green on success, red
     * with a shake on failure, and white again when a lockout ends.
     */
    private TextView lockIcon;

    public PinFragment2() {
        // Required empty public constructor
        this.loginButton = null;
        this.pinField = null;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement OnFragmentInteractionListener fails at once
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public String getTitle(final Context ctx) {
        return ctx.getString(de.adac.porta.II.R.string.driver_pin);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(de.adac.porta.II.R.layout.fragment_pin_view, container, false);

        // Both icon text views get the asset font, which the unlock string set on lockIconTextView
        // in attemptLogin depends on.
        ViewUtils.applyTypeface(view.getContext(), "fonts/font_fa.ttf", view.findViewById(de.adac.porta.II.R.id.userIconTextView));
        ViewUtils.applyTypeface(view.getContext(), "fonts/font_fa.ttf", view.findViewById(de.adac.porta.II.R.id.lockIconTextView));

        this.lockIcon = (TextView) view.findViewById(de.adac.porta.II.R.id.lockIconTextView);

        TextView textView = (TextView)view.findViewById(de.adac.porta.II.R.id.driverNameTextView);
        final DriverModel selectedModel = AppSession.getInstance().getDriver();
        // With no selected driver the name line keeps its inflated text; otherwise it shows
        // getNachname, a comma and space, then getVorname.
        if(selectedModel != null){
            textView.setText(selectedModel.getNachname() + ", " + selectedModel.getVorname());
        }

        this.loginButton = (Button) view.findViewById(de.adac.porta.II.R.id.loginButton);
        this.loginButton.setOnClickListener(this);

        this.pinField = (EditText) view.findViewById(de.adac.porta.II.R.id.pinEditText);
        this.pinField.setText("");

        final MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            final Bitmap bmp = mainActivity.getLogoBitmap();
            if (bmp != null) {
                ImageView logoView = (ImageView) view.findViewById(de.adac.porta.II.R.id.pinLogoImageView);
                logoView.setImageBitmap(bmp);
            }
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case de.adac.porta.II.R.id.loginButton:
                this.attemptLogin();
                break;
            default:
                break;
        }

    }

    private void attemptLogin() {
        // The PIN is checked by the session's current driver, so a driver must be selected in
        // AppSession before the button is pressed.
        String testPin = this.pinField.getText().toString();
        final boolean isvalid = AppSession.getInstance().getDriver().isValidPin(testPin);
        if (isvalid) {
            lockIcon.setText(de.adac.porta.II.R.string.fa_icon_unlock);
            lockIcon.setTextColor(ContextCompat.getColor(this.getContext(), de.adac.porta.II.R.color.colorGreen));
            // Navigation waits 300 ms so the green unlock icon stays on screen first; the Runnable
            // reads getActivity() again because the fragment may be detached by then.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.clearBackStack();
                        mainActivity.showFragmentWithStack(new MainMenuFragment(), false);
                    }

                }
            }, 300);
            // These session updates run at once, before the delayed navigation, and
            // resetLoginLimits means a later PIN screen starts without a lockout.
            AppSession.getInstance().loginDriver(AppSession.getInstance().getDriver());
            DriverService driverService = new DriverService();
            driverService.checkOutDriver(AppSession.getInstance().getDriver());
            AppSession.getInstance().setDriverService(driverService);
            AppSession.getInstance().resetLoginLimits();
        } else {
            // run animation
            this.handleFailedAttempt(AppSession.getInstance().registerFailedLogin());
        }
    }

    /**
     * The argument is compared with getPinMaxRetries, not used as a time. With a limit of 3, a
     * value of 3 or more resets the limits and finishes MainActivity. A limit of 0 or missing
     * parameters never finishes. If the limit is hit but no MainActivity instance exists, the
     * method returns without locking anything.
     */
    private void handleFailedAttempt(final long timeMillis){

        MainActivity main = MainActivity.getInstance();
        ParameterModel appSettings = AppSession.getInstance().getParameters();
        if(appSettings != null && appSettings.getPinMaxRetries() > 0 && timeMillis >= appSettings.getPinMaxRetries() ){
            if(main != null){
                AppSession.getInstance().resetLoginLimits();
                main.finish();
            }
            return;
        }
        // run animation
        if(main != null){
            main.setBackEnabled(false);
        }

        this.pinField.setText("");


        // Shifts the icon 2 px right over 100 ms; REVERSE with two repeats plays it three times
        // (out, back, out), about 300 ms in all.
        Animation shake = new TranslateAnimation(0, 2, 0, 0);
        shake.setDuration(100);
        shake.setRepeatMode(Animation.REVERSE);
        shake.setRepeatCount(2);

        this.lockIcon.setTextColor(ContextCompat.getColor(this.getContext(), de.adac.porta
                .II.R.color.colorRed));
        this.lockIcon.startAnimation(shake);
        // disable login button
        this.loginButton.setEnabled(false);

        this.pinField.clearFocus();

        if(this.getActivity() != null && this.getActivity().getWindow() != null) {

            this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        this.pinField.setEnabled(false);


        // timer
        final Handler retryHandler = new Handler();
        final MainActivity mainActivity=  main;
        retryHandler.postDelayed(new Runnable() {
            public void run() {
                // Runs every 200 ms so the button counts down the seconds. Reposting stops once
                // the fragment has no context, which leaves the controls disabled until onResume
                // starts a new lockout.
                if(AppSession.getInstance().getSecondsUntilLogin() > 0) {
                    // set text
                    loginButton.setText("" + AppSession.getInstance().getSecondsUntilLogin());
                    if(getContext() != null){
                        retryHandler.postDelayed(this, 200);
                    }

                }else {
                    // Focus, keyboard, back navigation and the white icon are only restored when a
                    // MainActivity instance was captured.
                    loginButton.setEnabled(true);
                    loginButton.setText(de.adac.porta.II.R.string.login);


                    pinField.setEnabled(true);

                    if (mainActivity != null) {
                        mainActivity.setBackEnabled(true);
                        lockIcon.setTextColor(ContextCompat.getColor(mainActivity, de.adac.porta
                                .II.R.color.colorWhite));
                        if(pinField.requestFocus()){
                            InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(pinField, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }


                    }
            }
        }, 200);
        Toast.makeText(this.getContext(), de.adac.porta.II.R.string.login_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public int getTabId() {
        return 9;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending wait re-enters the lockout with getFailedLoginCount, which rechecks the retry
        // limit and shows the failure toast again. Otherwise the field is refocused and the
        // keyboard shown; 1 is the value of InputMethodManager.SHOW_IMPLICIT.
        final long retryCount = AppSession.getInstance().getSecondsUntilLogin();
        if(retryCount > 0) {
            this.handleFailedAttempt(AppSession.getInstance().getFailedLoginCount());
        }else{
            this.pinField.clearFocus();
            this.pinField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this.pinField, 1);
        }
    }

    public interface OnFragmentInteractionListener {
    }
}
