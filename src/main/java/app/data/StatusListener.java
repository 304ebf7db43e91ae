/*
 * Callbacks reporting whether status definitions loaded or failed.
 */
package app.data;

import app.forms.StatusChangeDialog;

public interface StatusListener {
	public void onStatusLoaded(StatusChangeDialog dialog);
	public void onStatusFailed();
}
