/*
 * Shows the photo section of the order details: a title bar with an image icon and a container
 * into which an image gallery built elsewhere is placed.
 */
package com.bosch.app.cosa.view.orderdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bosch.app.cosa.view.ImageGalleryController;

import de.adac.porta.II.R;

import java.util.Locale;

public final class ImageView extends RelativeLayout {

    private TitleView titleView;

    /**
     * initViews() replaces this with an uppercase copy.
     */
    private String title = getContext().getString(R.string.situationsfotos);

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private final void initViews() {
        inflate(getContext(), R.layout.sd_cl_order_details_images, this);
        titleView = findViewById(R.id.odDetailsExtTitleView);
        String title = this.title;
        // Locale.ROOT makes the uppercasing independent of the device locale, so language-specific
        // rules such as the Turkish dotted i are not applied.
        Locale locale = Locale.ROOT;
        String upperCaseTitle = title.toUpperCase(locale);
        this.title = upperCaseTitle;
        String title2 = this.title;
        setTitle(title2);
        return;
    }

    /**
     * A null title is shown as empty text, and the image icon is set on every call.
     */
    private final void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            if (title != null) {
                TitleView titleView = this.titleView;
                titleView.setTitle(title);
            } else {
                TitleView titleView2 = this.titleView;
                titleView2.setTitle("");
            }
            TitleView titleView3 = this.titleView;
            titleView3.setLogo(R.string.fa_image);
        }
        return;
    }

    /**
     * Each call appends the given gallery to the container as one more child, with wrapped width
     * and full parent height, then refreshes it. The gallery must not already have a parent.
     */
    public final void setOrderImageView(ImageGalleryController imageGalleryController) {
        LinearLayout imagePreviewLayout_ll = findViewById(R.id.ll);
        imageGalleryController.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        imagePreviewLayout_ll.addView(imageGalleryController);
        imageGalleryController.refresh();
        return;
    }
}
