/*
 * Shows a four-digit PIN screen in which one input field receives the typed characters and four
 * separate boxes only mirror them, flipping each box as a new digit arrives. A text watcher keeps
 * the boxes in step with the input field. When the fourth character lands, it checks the PIN
 * against the session's driver and reports the result through the callback given to
 * setPinCallback, clearing the input and vibrating on failure. onPinFailed either finishes the
 * activity once the passed count reaches the configured retry limit, or locks input behind a
 * countdown donut that polls the session every 200 ms until the wait is over. The active flag, set
 * from outside, decides whether onResume restores the lockout view or reopens the keyboard.
 */
package com.bosch.app.cosa.view;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.DriverModel;
import com.bosch.app.cosa.model.ParameterModel;
import com.lawa_solutions.core.ui.progress.DonutProgress;

import callback.DriverSelectionCallback;
import de.adac.porta.II.R;
import app.login.DeviceChecker;
import app.session.AppSession;
import app.util.HashUtils;
import app.util.ViewUtils;

public class PinFragment extends Fragment {
    private OnFragmentInteractionListener interactionListener;
    /**
     * Holds the PIN that is actually typed and checked; the four digit boxes are redrawn from its
     * text on every change.
     */
    private EditText pinEditText;

    /**
     * These boxes only display digits; a click on any of them refocuses pinEditText and raises the
     * keyboard.
     */
    private EditText firstDigitEdit;
    private EditText secondDigitEdit;
    private EditText thirdDigitEdit;
    private EditText fourthDigitEdit;
    /**
     * pinLayout and progressBar swap visibility: the digit row is shown while entry is allowed,
     * and the donut while a lockout countdown runs.
     */
    private LinearLayout pinLayout;
    private DonutProgress progressBar;
    /**
     * May stay null; every call site checks it before reporting success or failure.
     */
    private DriverSelectionCallback pinCallback;
    /**
     * Read only in onResume and false by default, so a fragment that was never passed true does
     * not take focus on resume.
     */
    private boolean active;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener interface fails at attach time with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            this.interactionListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                         Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_pin2, container, false);

        pinLayout = rootView.findViewById(R.id.pinFragmentLinearLayout);
        pinEditText = rootView.findViewById(R.id.pinEditText2);
        firstDigitEdit = rootView.findViewById(R.id.pin1EditText);
        secondDigitEdit = rootView.findViewById(R.id.pin2EditText);
        thirdDigitEdit = rootView.findViewById(R.id.pin3EditText);
        fourthDigitEdit = rootView.findViewById(R.id.pin4EditText);
        progressBar = rootView.findViewById(R.id.pinDonut);
        // The fragment starts in entry mode, and the lockout donut stays hidden until onPinFailed
        // shows it.
        progressBar.setVisibility(View.GONE);
        pinLayout.setVisibility(View.VISIBLE);

        firstDigitEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showKeyboardAndFocus();
            }
        });
        secondDigitEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showKeyboardAndFocus();
            }
        });
        thirdDigitEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showKeyboardAndFocus();
            }
        });
        fourthDigitEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showKeyboardAndFocus();
            }
        });

        // With no digits typed yet, the first box gets the focused background and the rest the
        // unfocused one; the watcher repeats this same layout whenever the text becomes empty.
        firstDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_focused);
        secondDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_unfocused);
        thirdDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_unfocused);
        fourthDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_unfocused);

        firstDigitEdit.setTextColor(Color.WHITE);
        secondDigitEdit.setTextColor(Color.WHITE);
        thirdDigitEdit.setTextColor(Color.WHITE);
        fourthDigitEdit.setTextColor(Color.WHITE);

        pinEditText.addTextChangedListener(new TextWatcher() {
            // Stores the length seen on the previous change. A box flips only when the length has
            // just grown by one to reach it, so deleting digits redraws the boxes without
            // animation.
            private int previousLength = 0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each branch redraws all four boxes from scratch: boxes before the current length
                // get the entered background and their character, the next box gets the focused
                // one, and the rest are blank. Text longer than four characters matches no branch,
                // so the boxes and previousLength stay unchanged.
                if (s.length() == 0) {
                    firstDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_focused);
                    secondDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_unfocused);
                    thirdDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_unfocused);
                    fourthDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_unfocused);
                    firstDigitEdit.setText("");
                    secondDigitEdit.setText("");
                    thirdDigitEdit.setText("");
                    fourthDigitEdit.setText("");
                    previousLength = 0;
                } else if (s.length() == 1) {
                    // A previous length of 4 counts as a fresh start because of the failure path
                    // below. Clearing the text re-enters this watcher and sets previousLength to
                    // 0, but the outer call then writes 4, so the first digit of the next attempt
                    // sees 4.
                    if (previousLength == 0 || previousLength == 4) {
                        animateDigitRotation(firstDigitEdit);
                    }
                    firstDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_entered);
                    secondDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_focused);
                    thirdDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_unfocused);
                    fourthDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_unfocused);
                    firstDigitEdit.setText(s.toString().substring(0,1));
                    secondDigitEdit.setText("");
                    thirdDigitEdit.setText("");
                    fourthDigitEdit.setText("");
                    previousLength = s.length();
                } else if (s.length() == 2) {
                    if (previousLength == 1) {
                        animateDigitRotation(secondDigitEdit);
                    }
                    firstDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_entered);
                    secondDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_entered);
                    thirdDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_focused);
                    fourthDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_unfocused);
                    firstDigitEdit.setText(s.toString().substring(0,1));
                    secondDigitEdit.setText(s.toString().substring(1,2));
                    thirdDigitEdit.setText("");
                    fourthDigitEdit.setText("");
                    previousLength = s.length();
                } else if (s.length() == 3) {
                    if (previousLength == 2) {
                        animateDigitRotation(thirdDigitEdit);
                    }
                    firstDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_entered);
                    secondDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_entered);
                    thirdDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_entered);
                    fourthDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_focused);
                    firstDigitEdit.setText(s.toString().substring(0,1));
                    secondDigitEdit.setText(s.toString().substring(1,2));
                    thirdDigitEdit.setText(s.toString().substring(2,3));
                    fourthDigitEdit.setText("");
                    previousLength = s.length();
                } else if (s.length() == 4) {
                    if (previousLength == 3) {
                        animateDigitRotation(fourthDigitEdit);
                    }
                    firstDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_entered);
                    secondDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_entered);
                    thirdDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_entered);
                    fourthDigitEdit.setBackgroundResource(R.drawable.sd_cc_pin_entered);
                    firstDigitEdit.setText(s.toString().substring(0,1));
                    secondDigitEdit.setText(s.toString().substring(1,2));
                    thirdDigitEdit.setText(s.toString().substring(2,3));
                    fourthDigitEdit.setText(s.toString().substring(3,4));
                    // PIN des Nutzers prüfen
                    DriverModel driver = AppSession.getInstance().getDriver();
                    // The check runs only once all four characters are present. Without a driver
                    // in the session, no check happens and the activity's background-restricted
                    // dialog is shown instead.
                    if (driver == null) {
                        MainActivity mainActivity = MainActivity.getInstance();
                        if (mainActivity != null) {
                            mainActivity.showBackgroundRestrictedDialog();
                        }
                    } else {
                        ParameterModel modelParams = AppSession.getInstance().getParameters();
                        // Without parameters, the id passed to isValidPin is an empty string.
                        // Otherwise it is the MD5 of characters 9 through 15 of the STATES URL, so
                        // that URL must be at least 16 characters long for substring to succeed.
                        String devicePartId = (modelParams == null ?
                                "" : HashUtils.md5(modelParams.getUrl(ParameterModel.URL_TYPE.STATES).substring(9, 16)));
                        if (driver.isValidPin(pinEditText.getText().toString(),
                                devicePartId)) {
                            if (pinCallback != null) {
                                pinCallback.onSuccess();
                            }
                        } else {
                            // Clearing the input resets all four boxes through the empty-text
                            // branch before the failure is reported.
                            pinEditText.setText("");
                            // Vibrieren
                            MainActivity mainActivity = MainActivity.getInstance();
                            if (mainActivity != null) {
                                // With the vibrate permission, the device vibrates for 250 ms.
                                // Without it, the activity is asked to request the permission, so
                                // that failure produces no vibration.
                                if (DeviceChecker.getInstance().hasVibratePermission(
                                        PinFragment.this.getContext())) {
                                    Vibrator v = (Vibrator)mainActivity.getSystemService(
                                            Context.VIBRATOR_SERVICE);
                                    v.vibrate(250);
                                } else {
                                    mainActivity.requestPermissionWithRationale(
                                            Manifest.permission.VIBRATE,
                                            123,
                                            null);
                                }
                            }
                            // Callback
                            if (pinCallback != null) {
                                pinCallback.onFailure();
                            }
                        }
                    }
                    // On a failed PIN this runs after the nested empty-text callback and
                    // overwrites its 0 with 4.
                    previousLength = s.length();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /* Nutzername setzen */
        TextView textViewDriverIcon = rootView.findViewById(R.id.pinDriverIcon);
        // The icon text set next is displayed in the typeface applied here.
        ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", textViewDriverIcon);
        textViewDriverIcon.setText(R.string.fa_icon_user);
        TextView pinDriverName = rootView.findViewById(R.id.pinDriverName);
        // When no driver is in the session, the name label keeps whatever text the layout gives
        // it.
        if (AppSession.getInstance().getDriver() != null) {
            pinDriverName.setText(AppSession.getInstance().getDriver()
                    .getFormattedName());
        }

        return rootView;
    }

    private void animateDigitRotation(View view) {
        // Returns without animating when the fragment has no context, because both the animator
        // and the display metrics need one.
        if (getContext() == null) {
            return;
        }
        ObjectAnimator rotateY = (ObjectAnimator)AnimatorInflater.loadAnimator(
                getContext(), R.animator.rotate_pin_edittext);
        // The camera distance scales with screen density, so the rotation's perspective looks
        // alike across screens; for example, 1300 at density 2.0 gives 2600.
        float distance = 1300;
        float scale = getContext().getResources().getDisplayMetrics().density;
        view.setCameraDistance(distance * scale);

        rotateY.setTarget(view);
        // This duration replaces any duration declared in the animator resource.
        rotateY.setDuration(500);
        rotateY.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so a detached fragment keeps no link to the activity.
        this.interactionListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (active) {
            // If seconds remain in a lockout, the countdown view is restored, with the
            // failed-login count passed as the value compared against the retry limit. Otherwise
            // focus is cleared and then requested again through the delayed helper, which reopens
            // the keyboard.
            if (AppSession.getInstance().getSecondsUntilLogin() > 0) {
                onPinFailed(AppSession.getInstance().getFailedLoginCount());
            } else {
                pinEditText.clearFocus();
                showKeyboardAndFocus();
            }
        }
    }

    /**
     * The argument is compared with the configured maximum retries. For example, with a limit of
     * 5, a value of 5 resets the login limits and finishes the activity instead of showing a
     * countdown. A limit of zero or less turns this reset off.
     */
    public void onPinFailed(long timeElapsed) {
        MainActivity activity = MainActivity.getInstance();
        ParameterModel modelParams = AppSession.getInstance().getParameters();
        if (modelParams != null && modelParams.getPinMaxRetries() > 0
                && timeElapsed >= modelParams.getPinMaxRetries()) {
            // App muss zurückgesetzt werden
            if (activity != null) {
                AppSession.getInstance().resetLoginLimits();
                // The reset and finish happen only when an activity exists, but the method returns
                // in either case.
                activity.finish();
            }
            return;
        }
        // Back-Button deaktivieren
        if (activity != null) {
            // Back stays disabled for the whole countdown and is re-enabled only when the polling
            // runnable sees zero seconds left.
            activity.setBackEnabled(false);
        }

        // Only a fragment that is still added switches to the countdown view, starts polling and
        // shows the toast.
        if (isAdded()) {
            pinEditText.clearFocus();

            pinLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Max and progress both start at the remaining seconds, so the donut begins full and
            // drains as the session's value falls.
            progressBar.setMax(AppSession.getInstance().getSecondsUntilLogin());
            progressBar.setProgress(AppSession.getInstance().getSecondsUntilLogin());
            progressBar.setText(
                    (AppSession.getInstance().getSecondsUntilLogin())
                            +"\n"+getString(R.string.sec));
            final TranslateAnimation animShake = new TranslateAnimation(0, 20, 0, 20);
            animShake.setDuration(150L);
            animShake.setRepeatMode(Animation.REVERSE);
            // The shake covers roughly the whole wait because each repeat lasts 150 ms; for
            // example, 30 seconds gives 30000 / 150 = 200 repeats by integer division. It is also
            // cancelled explicitly when the wait ends.
            animShake.setRepeatCount(AppSession.getInstance().getSecondsUntilLogin() * 1000 / 150);
            progressBar.startAnimation(animShake);

            if (activity != null && activity.getWindow() != null) {
                // Hiding the keyboard and disabling the field means no digits can be entered while
                // the lockout runs.
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            pinEditText.setEnabled(false);

            // Fortschrittsanzeige
            final Handler handler = new Handler();
            // The first run comes after 200 ms. Each run reschedules itself 200 ms later while
            // seconds remain, and stops without rescheduling once the fragment is no longer added
            // or has lost its context.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded() || getContext() == null) {
                        return;
                    }
                    if (AppSession.getInstance().getSecondsUntilLogin() > 0) {
                        progressBar.setProgress(AppSession.getInstance().getSecondsUntilLogin());
                        progressBar.setText(
                                (AppSession.getInstance().getSecondsUntilLogin())
                                        + "\n" + getString(R.string.sec));
                        if (getContext() != null) {
                            handler.postDelayed(this, 200);
                        }
                    } else {
                        // When no seconds remain, the shake stops, the digit row fades in while
                        // the donut fades out, and visibility, input and back navigation are
                        // restored.
                        animShake.cancel();
                        progressBar.setProgress(0);

                        Animation animFadeout =
                                AnimationUtils.loadAnimation(
                                        getContext(), android.R.anim.fade_out);
                        animFadeout.setDuration(500);
                        Animation animFadeIn =
                                AnimationUtils.loadAnimation(
                                        getContext(), android.R.anim.fade_in);
                        animFadeIn.setDuration(500);
                        pinLayout.startAnimation(animFadeIn);
                        progressBar.startAnimation(animFadeout);

                        pinLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        pinEditText.setEnabled(true);
                        // Clearing the text redraws four empty boxes through the watcher and
                        // resets its previousLength to 0.
                        pinEditText.setText("");
                        // Back-Button aktivieren
                        if (activity != null) {
                            activity.setBackEnabled(true);
                            // The keyboard is reopened only when an activity exists to supply the
                            // input method service.
                            showKeyboardAndFocus();
                        }
                    }
                }
            }, 200);

            // The toast is shown once when the lockout starts, not on each poll.
            Toast.makeText(getContext(), R.string.login_failed,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showKeyboardAndFocus() {
        final MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            // The field is made focusable again each time, because requestFocus fails on a view
            // that cannot take focus.
            pinEditText.setFocusable(true);
            pinEditText.setFocusableInTouchMode(true);
            Handler handler = new Handler();
            // Focus is requested after 300 ms, and the runnable returns early if the fragment has
            // been detached by then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded() || getContext() == null) {
                        return;
                    }
                    // The keyboard is shown only when requestFocus actually gives the field focus,
                    // and only if the input method service is available.
                    if (pinEditText.requestFocus()) {
                        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            // SHOW_FORCED asks for the keyboard explicitly rather than as an
                            // implicit request.
                            imm.showSoftInput(pinEditText, InputMethodManager.SHOW_FORCED);
                        }
                    }
                }
            }, 300);
        }
    }

    /**
     * The watcher reads this field when the fourth digit arrives, so a callback set later still
     * applies to later attempts.
     */
    public void setPinCallback(DriverSelectionCallback pinCallback) {
        this.pinCallback = pinCallback;
    }

    /**
     * Affects only later onResume calls; it does not change focus or the keyboard by itself.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Declares no methods; a host implements it only to pass the check in onAttach.
     */
    public interface OnFragmentInteractionListener {
    }
}
