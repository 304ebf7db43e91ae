/*
 * List view over an owner's flat element array, where entry i's key sits at slot 2i and its value
 * at slot 2i + 1. Size and contents are read from the owner on every call.
 */
package app.collect;

import java.util.AbstractMap;

final class EntryListView extends AbstractEntryList {
    final EntryListOwner owner;

    EntryListView(EntryListOwner owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final Object get(int index) {
        Checks.checkIndex(index, EntryListOwner.sizeOf(this.owner), "index");
        // Example: index 3 reads its key from slot 6 and its value from slot 7. getClass() throws
        // NullPointerException for a null slot.
        Object k = EntryListOwner.elementsOf(this.owner)[index + index];
        k.getClass();
        Object v = EntryListOwner.elementsOf(this.owner)[index + index + 1];
        v.getClass();
        return new AbstractMap.SimpleImmutableEntry(k, v);
    }

    @Override
    public final int size() {
        return EntryListOwner.sizeOf(this.owner);
    }
}
