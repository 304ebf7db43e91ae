/*
 * Receives a loaded list of items in one call.
 */
package app.forms;

import java.util.List;

public interface ItemsCallback {
    void onItemsLoaded(List items);
}
