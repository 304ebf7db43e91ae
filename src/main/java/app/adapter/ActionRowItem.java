/*
 * Holds the data for one ActionListAdapter row: a title, a subtitle, an opaque payload, optional
 * delete and view click listeners, and a text color resource id. The adapter reads every field
 * except the payload.
 */
package app.adapter;

import android.view.View.OnClickListener;

public class ActionRowItem {
    private String title;
    private String subtitle;
    private Object payload;
    private OnClickListener deleteListener;
    private OnClickListener viewListener;
    private int textColor;

    /**
     * Leaves both listeners null and the color at 0, so the adapter shows the row with no buttons
     * and the default text color.
     */
    public ActionRowItem(String title, String subtitle, Object payload) {
        this.title = title;
        this.subtitle = subtitle;
        this.payload = payload;
    }

    public ActionRowItem(String title, String subtitle, Object payload, OnClickListener deleteListener, OnClickListener viewlistener, int textColor) {
        this.title = title;
        this.subtitle = subtitle;
        this.payload = payload;
        this.deleteListener = deleteListener;
        this.viewListener = viewlistener;
        this.textColor = textColor;
    }

    public OnClickListener getViewListener() {
        return this.viewListener;
    }

    public OnClickListener getDeleteListener() {
        return this.deleteListener;
    }

    public String getTitle() {
        return this.title;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public Object getPayload() {
        return this.payload;
    }

    public String getSubtitle() {
        return this.subtitle;
    }
}
