/*
 * Schedules a repeating reminder for an order on the Android main thread and reports each firing
 * to a ReminderInterface. configureReminder computes the first delay from remindAtTime, the
 * order's update age from OrderService and the session parameters. It then posts a Runnable that
 * notifies the listener, marks the order updated and reposts itself. State reminders repeat on the
 * parameters' state-change interval in seconds, others on getInterval(); when that is not
 * positive, referObject is cleared and nothing is reposted. cancelReminder removes the pending
 * post and nulls the fields isActive checks.
 */
package com.bosch.app.cosa.model;

import android.os.Handler;
import android.os.Looper;

import app.forms.OrderService;
import app.session.AppSession;
import app.util.DateUtils;

import java.util.Date;

public class ReminderModel<T extends AbstractOrderModel> {

	private String id = "";
	private String message = "";
	/**
	 * Milliseconds; used as the repeat delay and as the step when catching up to a past
	 * remindAtTime.
	 */
	private long interval;
	private int status_id = -1;
	private String taId = "";
	/**
	 * Chooses which rescheduling branch the Runnable takes after each firing.
	 */
	private final boolean stateReminder;
	private T referObject;
	/**
	 * Absolute epoch milliseconds, compared against System.currentTimeMillis().
	 */
	private long remindAtTime;
	private Handler handler;
	private Runnable runnable;
	/**
	 * Epoch milliseconds of the next planned firing, read only by toString; 0 until something is
	 * scheduled.
	 */
	private long nextRemindTimestamp = 0;
	
	public ReminderModel(boolean stateReminder) {
		this.stateReminder = stateReminder;
	}
	
	/**
	 * Returns the time left until remindAtTime or, once it has passed, until the first
	 * remindAtTime + e*interval that lies ahead. Example: remindAtTime 250 ms ago with interval
	 * 100 gives -150, then -50, then 50 ms.
	 */
	private long getIntelligentNextTimespan() {
		long d = remindAtTime - System.currentTimeMillis();
		if (d > 0) {
			return d;
		}
		int e = 1;
		while (d <= 0) {
			d = (remindAtTime + interval*(e++)) - System.currentTimeMillis();
		}
		return d;
	}

	/**
	 * Checks in order: a future remindAtTime; the rest of the interval if the order was updated
	 * less than interval ago; the start delay on initial start; otherwise the catch-up timespan.
	 * Without referObject, orderAge is Long.MAX_VALUE, so the update-age branch is skipped.
	 */
	private long getRemindTime(boolean initialStart) {
		if (remindAtTime - System.currentTimeMillis() > 0) {
			return remindAtTime - System.currentTimeMillis();
		}
		OrderService os = AppSession.getInstance().getOrderService();
		long orderAge = Long.MAX_VALUE;
		if (referObject != null) {
			orderAge = os.getUpdateAge(referObject.getTa_id(), getId());
		}
		if (orderAge - interval < 0) {
			ParameterModel pm = AppSession.getInstance().getParameters();
			if (pm == null || pm.isReminderStupidInterval()) {
				// Example: interval 60000 and orderAge 45000 leave 15000 ms.
				return interval - orderAge;
			} else {
				return getIntelligentNextTimespan();
			}
		}
		if (interval > 0) {
			if (initialStart) {
				ParameterModel pm = AppSession.getInstance().getParameters();
				if (pm != null) {
					return pm.getReminderStartDelay();
				} else {
					return 100;
				}
			} else {
				return getIntelligentNextTimespan();
			}
		}
		// Reached only when remindAtTime is not in the future and interval is not positive, so the
		// result is not positive and configureReminder posts nothing.
		return remindAtTime - System.currentTimeMillis();
	}
	
	private boolean isActive() {
		// cancelReminder nulls both fields and the Runnable's stop paths null referObject, so
		// listeners then get false.
		return referObject != null && message != null;
	}
	
	public void cancelReminder() {
		// A reminder never configured or already cancelled has no handler, so the call does
		// nothing.
		if (handler != null) {
			handler.removeCallbacks(runnable);
			referObject = null;
			message = null;
			handler = null;
		}
	}
	
	public void configureReminder(final ReminderInterface ri) {
		if (ri == null) { return; }
		long intervalTime;
		ParameterModel pm = AppSession.getInstance().getParameters();
		// With no parameters or the start-immediately flag set, getRemindTime takes its
		// initial-start branch.
		boolean startImmediately = (pm == null || pm.isReminderStartsImmediately());
		intervalTime = getRemindTime(startImmediately);
		// A non-positive delay means no reminder is posted at all.
		if (intervalTime <= 0) { return; }
		nextRemindTimestamp = System.currentTimeMillis() + intervalTime;
		runnable = new Runnable() {
			@Override
			public void run() {
				ri.onRemind(ReminderModel.this, isActive());
				OrderService localSettings = AppSession.getInstance().getOrderService();
				if (localSettings != null && referObject != null) {
					localSettings.markUpdated(referObject.getTa_id(), getId());
				}
				if (isStateReminder()) {
					if (AppSession.getInstance().getParameters() != null) {
						if (AppSession.getInstance().getParameters().getStateChangeReminderInterval() > 0) {
							// Removing pending posts before reposting keeps only one copy of the
							// Runnable queued on this handler.
							if (handler == null) {
								handler = new Handler(Looper.getMainLooper());
							} else {
								handler.removeCallbacks(runnable);
							}
							// The parameter is in seconds; for example 300 becomes a 300000 ms
							// delay.
							long timeout = AppSession.getInstance().getParameters().getStateChangeReminderInterval() * 1000;
							nextRemindTimestamp = System.currentTimeMillis() + timeout;
							handler.postDelayed(runnable, timeout);
						} else {
							referObject = null;
						}
					} else {
						referObject = null;
					}
				} else {
					// This local shadows the field and may be the computed getRemindTime(false)
					// rather than the stored interval.
					long interval = getInterval();
					if(interval > 0) {
						if(handler == null)
							handler = new Handler(Looper.getMainLooper());
						else
							handler.removeCallbacks(runnable);
						nextRemindTimestamp = System.currentTimeMillis() + interval;
						handler.postDelayed(runnable, interval);
					} else {
						referObject = null;
					}
				}
			}
		};
		// Posting on the main looper runs every reminder callback on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(runnable, intervalTime);
	}
	
	public String getId() {
		// Falls back to status_id as text when no id is set; status_id 7 gives "7", the default
		// gives "-1".
		return (id == null || id.equals("") ? status_id + "" : id);
	}
	public long getInterval() {
		ParameterModel pm = AppSession.getInstance().getParameters();
		// With parameters present and the flag off, the repeat delay is recomputed through
		// getRemindTime instead of returning the fixed interval.
		if (pm != null && !pm.isReminderStupidInterval()) {
			return getRemindTime(false);
		}
		return interval;
	}
	public String getMessage() {
		return message;
	}
	public T getReferObject() {
		return referObject;
	}
	public int getStatus_id() {
		return status_id;
	}
	public String getTaId() {
		return taId;
	}
	
	public boolean isStateReminder() {
		return stateReminder;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setInterval(long interval) {
		this.interval = interval;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setReferObject(T referObject) {
		this.referObject = referObject;
	}
	
	public void setRemindAtTime(long remindAtTime) {
		this.remindAtTime = remindAtTime;
	}
	public void setStatus_id(int state_id) {
		this.status_id = state_id;
	}
	public void setTaId(String taId) {
		this.taId = taId;
	}

	@Override
	public String toString() {
		// Before anything is scheduled the timestamp is 0, so the epoch start is formatted.
		return getTaId() + ": " + getMessage() + " / " + DateUtils.formatDateTime(new Date(nextRemindTimestamp));
	}
}
