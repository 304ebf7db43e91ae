package savedstate;

import android.view.View;

import wa.l_2;

/**
 * Stores the owner on a view under the shared tag id so tree lookups can find it.
 */
public abstract class ViewTreeOwnersKt {
    public static final void setOwners(View receiver, SavedStateRegistryOwner owner) {
        l_2.e(receiver, "<this>");
        receiver.setTag(TagIds.viewTreeOwnerTagId, owner);
    }
}
