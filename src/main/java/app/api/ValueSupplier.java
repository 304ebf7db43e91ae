package app.api;

import function.ItemAction;

/**
 * ItemAction with a Lifecycle that also returns a value.
 */
public interface ValueSupplier extends Lifecycle, ItemAction {
    Object get();
}
