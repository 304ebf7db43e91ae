/*
 * Draws a round page indicator instead of text. A filled dot at half the radius is red when
 * required, light gray when the page is inactive and blue when it is active. An active page also
 * gets a black ring at 0.8 of the radius. For example, a 40x60 view has a radius of 20, giving a
 * dot radius of 10 and a ring radius of 16. The setters store their flag and post a redraw to the
 * UI thread.
 */
package com.bosch.app.cosa.view.forms.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.ViewUtils;

public class PageIndicatorView extends AppCompatTextView {
    private boolean required;
    private boolean activePage;
    private final Paint paint;

    public PageIndicatorView(Context context) {
        super(context);
        this.required = false;
        this.activePage = false;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.paint = new Paint(1);
        // onDraw does not call super, so this text is never drawn, but the TextView still measures
        // itself from it.
        this.setText("xx");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = (float)this.getWidth();
        float height = (float)this.getHeight();
        float cx = width / 2.0F;
        float cy = height / 2.0F;
        float radius = Math.min(cx, cy);
        // Required wins over the active color; the active ring is still drawn on top of a red dot.
        if (this.required) {
            this.paint.setColor(Color.RED);
        } else if (!this.activePage) {
            this.paint.setColor(Color.LTGRAY);
        } else {
            this.paint.setColor(Color.BLUE);
        }

        this.paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, 0.5F * radius, this.paint);
        if (this.activePage) {
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(4.0F);
            this.paint.setColor(Color.BLACK);
            canvas.drawCircle(cx, cy, 0.8F * radius, this.paint);
        }

    }

    public void setActivePage(boolean activePageChanger) {
        // The flag is set on the calling thread, and only the invalidate is posted to the UI
        // thread.
        this.activePage = activePageChanger;
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PageIndicatorView.this.invalidate();
            }
        });
    }

    public void setRequired(boolean required) {
        this.required = required;
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PageIndicatorView.this.invalidate();
            }
        });
    }
}
