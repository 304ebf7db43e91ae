package com.bosch.app.cosa.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bosch.app.cosa.MainActivity;
import com.bosch.app.cosa.model.ParameterModel;

import app.login.KeyboardUtils;

import app.session.AppSession;

import app.util.DateUtils;
import app.util.ViewUtils;

import de.adac.porta.II.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment which implements all elements to show while the break state is active.
 */
public class PauseFragment extends androidx.fragment.app.Fragment implements TabPage, View.OnClickListener {

	private Timer timer;				// The timer which can be canceled to stop the ticks
	private TextView pauseTimeText;		// Reference to the element which shows the current time

	/**
	 * Required empty constructor.
	 */
	public PauseFragment() {
	}

	/**
	 * Only touched on the UI thread; flips on every tick so the separator alternates between shown
	 * and hidden.
	 */
	boolean separatorVisible = true;

	// *************************************************************************************************
	// Fragment events
	// *************************************************************************************************

	private PauseListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof PauseListener) {
			listener = (PauseListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.break_);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_pause_view, container, false);

		// Find visual components
		Button pauseStopButton = (Button)view.findViewById(R.id.pauseStopButton);
		pauseStopButton.setOnClickListener(this);
		ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", pauseStopButton);
		pauseStopButton.setText(R.string.fa_stop);
		pauseTimeText = (TextView)view.findViewById(R.id.pauseTimeTextView);

		// Init time
		pauseTimeText.setText("00:00");

		// Schedule timer to refresh the shown time every second
		timer = new Timer();
		// Ticks every 1000 ms starting at once; when getActivity() returns null the task cancels its own
		// timer instead of posting.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Show current time, if visible
				Activity ui = getActivity();
				if (ui != null) {
					ui.runOnUiThread(new Runnable() {
						public void run() {
							// The value shown is the time since the pause started, formatted as UTC
							// hour and minute.
							String showTime = DateUtils.formatUtcHourMinute(AppSession.getInstance().getPauseDuration());

							// Animate time separator
							if (separatorVisible) {
								separatorVisible = false;
							} else {
								// On alternate ticks "12:34" becomes "12 34", so the colon blinks
								// with a two-second period.
								separatorVisible = true;

								// Remove time separator
								showTime = showTime.replace(":"," ");
							}

							pauseTimeText.setText(showTime);
						}
					});
				} else {
					// Stop animation
					timer.cancel();
				}
			}
		}, 0, 1000);

		ParameterModel parameters = AppSession.getInstance().getParameters();
		if (parameters != null) {
			new PhoneCallHelper(getContext(), parameters.getTelefonModels(), null);
		} else {
			MainActivity ui = MainActivity.getInstance();
			if (ui != null) {
				ui.showBackgroundRestrictedDialog();
			}
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// Cancel "Pause" state (now goto main menu screen)
			case R.id.pauseStopButton:

				// Stop timer repaint
				if (timer != null) {
					// The timer is cancelled before leaving, as its task would otherwise keep
					// posting while getActivity() is non-null.
					timer.cancel();
				}

				// Show main menu
				MainActivity ui = (MainActivity)getActivity();
				// The main menu is shown first, then the pause ends for the session's current
				// driver.
				ui.showFragmentWithStack(new MainMenuFragment(), false);

				// Leave the pause state
				AppSession.getInstance().getDriverService().endPause(AppSession.getInstance().getDriver());
				break;
		}
	}

	// *************************************************************************************************
	// TabPage interface implementation
	// *************************************************************************************************

	public static interface PauseListener {
	}

	@Override
	public int getTabId() {
		// Tab identifier; the other pages here use 4 and 7.
		return 8;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Close any open keyboard
		pauseTimeText.clearFocus();
		pauseTimeText.requestFocus();

		KeyboardUtils.hideForWindow(pauseTimeText.getWindowToken());
	}

}
