/*
 * Immutable entry for ListDialog and DialogListAdapter. Title and subtitle must be non-null, while
 * the action may be null, in which case the row shows no icon and tapping it does nothing.
 */
package app.adapter;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class PopupItem {
    private final String title;

    private final String subtitle;

    private final Function0 action;

    public PopupItem(String title, String subTitle, Function0 action) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(subTitle, "subTitle");
        this.title = title;
        this.subtitle = subTitle;
        this.action = action;
    }

    public final Function0 getAction() {
        return this.action;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final String getTitle() {
        return this.title;
    }
}
