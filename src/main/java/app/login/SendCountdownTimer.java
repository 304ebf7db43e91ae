package app.login;

import android.os.CountDownTimer;

import com.bosch.app.cosa.view.DataListener;

/**
 * Waits a while after a form reached a sendable state and then asks the listener to offer
 * sending it. Paused while a dialog decides, reset when nothing is left to send.
 */
public class SendCountdownTimer {

    private final long millisInFuture;
    private final long interval;
    private final DataListener listener;
    private CountDownTimer timer;
    private boolean pending;
    private boolean paused;
    private int total = -1;
    private int reached = -1;

    public SendCountdownTimer(long millisInFuture, long interval, DataListener listener) {
        this.millisInFuture = millisInFuture;
        this.interval = interval;
        this.listener = listener;
    }

    /**
     * Starts the countdown when the state changed (a state is offered once until reset): total
     * intermediate states and how many are reached (0, 0 for a complete form). While paused it
     * starts on resume.
     */
    public void updateProgress(int total, int reached) {
        if (this.total == total && this.reached == reached) {
            return;
        }
        this.total = total;
        this.reached = reached;
        this.pending = true;
        if (!paused) {
            start();
        }
    }

    public void pause() {
        paused = true;
        cancel();
    }

    public void resume() {
        paused = false;
        if (pending && timer == null) {
            start();
        }
    }

    public void reset() {
        total = -1;
        reached = -1;
        pending = false;
        paused = false;
        cancel();
    }

    private void start() {
        cancel();
        timer = new CountDownTimer(millisInFuture, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                timer = null;
                pending = false;
                if (listener != null) {
                    listener.showSendHint(total, reached);
                }
            }
        };
        timer.start();
    }

    private void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
