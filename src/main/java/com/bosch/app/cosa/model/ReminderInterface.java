package com.bosch.app.cosa.model;

/**
 * OnTimeReminderEvent melden.
 */
public interface ReminderInterface
{
	/**
	 * OnTimeReminderEvent.
	 *
	 * @param reminderModel
	 *            Reminder, bei dem die Zeit abgelaufen ist
	 * @param appvisible
	 *            gibt an, ob die App gerade sichtbar ist
	 */
	public void onRemind(final ReminderModel<? extends AbstractOrderModel> reminderModel, boolean appvisible);
}
