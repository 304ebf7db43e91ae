/*
 * Attaches the owner to a view as a tag under TagIds.viewTreeOwnerTagId, replacing any earlier
 * value stored under that id.
 */
package savedstate;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewTreeOwnersKt {
    public static final void setOwners(View receiver, SavedStateRegistryOwner owner) {
        Intrinsics.checkNotNullParameter(receiver, "<this>");
        receiver.setTag(TagIds.viewTreeOwnerTagId, owner);
    }
}
