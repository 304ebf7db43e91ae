/*
 * Shows a waiting screen while the app configuration loads in the background, and an error state
 * with a retry button when showError is called. Retry puts the widgets back into the waiting state
 * and asks the session's background service to load the config again. The host must implement
 * LoadingFragmentListener, or attaching fails.
 */
package com.bosch.app.cosa.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.session.AppSession;

import com.bosch.app.cosa.session.BackgroundService;

import de.adac.porta.II.R;

public class LoadingFragment extends Fragment implements OnClickListener {
    private LoadingFragmentListener listener;
    private TextView infoTextView;
    private ProgressBar progressBar;
    private Button retryButton;

    /**
     * Switches the widgets back to the waiting state before it starts a new config load. If the
     * session has no background service, the screen still shows waiting, but no load is started.
     */
    private void restartLoading() {
        this.retryButton.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        this.infoTextView.setText(R.string.please_wait_dots);
        BackgroundService backgroundService = AppSession.getInstance().getBackgroundService();
        if (backgroundService != null) {
            backgroundService.loadConfigAsync(null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only hosts that implement the listener are accepted; any other context makes attach
        // throw a RuntimeException. The reference is dropped again in onDetach.
        if (context instanceof LoadingFragmentListener) {
            this.listener = (LoadingFragmentListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_loading_view, container, false);
        this.retryButton = inflatedView.findViewById(R.id.loadingRetryButton);
        // Hidden at first so the fragment opens in the waiting state; showError reveals it.
        this.retryButton.setVisibility(View.GONE);
        this.retryButton.setOnClickListener(this);
        this.infoTextView = inflatedView.findViewById(R.id.loadInfoTextView);
        this.progressBar = inflatedView.findViewById(R.id.progressBar);
        return inflatedView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.loadingRetryButton) {
            restartLoading();
        }
    }

    /**
     * Does the opposite of restartLoading. It uses the widgets found in onCreateView, so it must
     * only be called after the view exists.
     */
    public void showError(String message) {
        this.retryButton.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        this.infoTextView.setText(message);
    }

    public interface LoadingFragmentListener {
    }
}
