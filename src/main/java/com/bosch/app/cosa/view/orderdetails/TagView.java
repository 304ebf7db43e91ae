/*
 * Shows the order's tags as colored chips under a title bar. setTags() rebuilds the chips from a
 * list of ClientCredentials entries. Each chip takes its label, background color, text color and
 * an optional click message from four fields of its entry. Passing a null title hides the title
 * bar.
 */
package com.bosch.app.cosa.view.orderdetails;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.app.cosa.MainActivity;
import com.lawa_solutions.core.ui.util.TagLayout;

import de.adac.porta.II.R;

import java.util.List;

import app.model.ClientCredentials;

import app.util.ColorUtils;

public class TagView extends RelativeLayout {

    private TitleView titleView;

    /**
     * Set after the superclass constructor and before initViews(), which reads it.
     */
    private String title = getContext().getString(R.string.order_tags);

    public TagView(Context context) {
        super(context);
        initViews();
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.sd_cl_order_details_tags, this);
        titleView = findViewById(R.id.tagTitleView);
        setTitle(title);
    }

    /**
     * The list must be non-null; an empty list just clears the chips. The layout is emptied first,
     * so each call replaces the previous chips. MainActivity.getInstance() is used without a null
     * check and must return an activity.
     */
    public void setTags(List<ClientCredentials> tags) {
        TagLayout tagLayout = findViewById(R.id.odDetailsTagView);
        tagLayout.removeAllViews();
        LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
        for (final ClientCredentials tag : tags) {
            View v = inflater.inflate(R.layout.sd_cl_tag_layout, null, false);
            TextView tagTextView = v.findViewById(R.id.tagLayout);
            tagTextView.setText(tag.getClientId());
            // The chip background's current drawable must be a GradientDrawable. ColorUtils parses
            // the fill color from the refresh-token field and the text color from the access-token
            // field.
            GradientDrawable tagShape = (GradientDrawable) tagTextView.getBackground().getCurrent();
            tagShape.setColor(ColorUtils.parseColor(tag.getRefreshToken()));
            tagTextView.setTextColor(ColorUtils.parseColor(tag.getAccessToken()));
            // Only a non-blank client secret makes the chip clickable, and a click shows that text
            // in a long toast.
            if (tag.getClientSecret() != null && !tag.getClientSecret().trim().equals("")) {
                tagTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getContext(), tag.getClientSecret(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            tagLayout.addView(v);
        }

        this.invalidate();
    }

    /**
     * A null title hides the title bar with GONE instead of showing it empty.
     */
    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            if (title != null) {
                titleView.setTitle(title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setTitle("");
                titleView.setVisibility(View.GONE);
            }
            titleView.setLogo(R.string.fa_tags);
        }
    }
}
