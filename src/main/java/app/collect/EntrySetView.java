/*
 * Entry set view of a MapHolder. Membership is checked against the entry set of the holder's
 * delegate, iteration uses EntryIterator, and removal goes through MapUtil on the holder's keyMap.
 */
package app.collect;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

final class EntrySetView extends AbstractEntryView {
    final MapHolder backingMap;

    EntrySetView(MapHolder backingMap) {
        this.backingMap = backingMap;
    }

    @Override
    final Map backingMap() {
        return this.backingMap;
    }

    @Override
    public final boolean contains(Object o) {
        Collection entries = this.backingMap.delegate.entrySet();
        entries.getClass();
        boolean result = false;

        try {
            result = entries.contains(o);
        } catch (ClassCastException | NullPointerException e) {
            // entries of an incompatible type or null are simply not contained
        }

        return result;
    }

    @Override
    public final Iterator iterator() {
        return new EntryIterator(this.backingMap);
    }

    @Override
    public final boolean remove(Object o) {
        // Removes only when an equal entry, matching both key and value, is present, and then
        // removes by key alone. It returns true without looking at MapUtil's result.
        if (this.contains(o)) {
            Map.Entry entry = (Map.Entry)o;
            MapUtil.remove(this.backingMap.keyMap, entry.getKey());
            return true;
        } else {
            return false;
        }
    }
}
