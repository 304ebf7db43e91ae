/*
 * Contract for objects whose content can be reloaded on request.
 */
package app.forms;

public interface Refreshable {
	void refresh();
}
