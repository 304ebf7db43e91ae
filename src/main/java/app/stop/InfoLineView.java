/*
 * Shows a title and value pair from an inflated layout. setInfo stores both texts and posts a
 * UI-thread update that writes them into the labels, with null shown as an empty string.
 */
package app.stop;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bosch.app.cosa.view.FontHelper;

import de.adac.porta.II.R;

import app.util.ViewUtils;

public class InfoLineView extends ConstraintLayout {

	private String titleText = "";
	private String valueText = "";
	/**
	 * Set once the layout is inflated in the constructor; updateLabels does nothing before that.
	 */
	private boolean viewReady;
	private boolean highlightTitle;
	private TextView titleLabel;
	private TextView valueLabel;

	public InfoLineView(Context context) {
		super(context);
		this.viewReady = false;
		this.highlightTitle = false;
		initViews();
	}

	private void initViews() {
		View.inflate(getContext(), R.layout.sd_cl_cargo_order_text_info_line, this);
		this.titleLabel = findViewById(R.id.coTextInfoLineTitleLabel);
		this.valueLabel = findViewById(R.id.coTextInfoLineValueLabel);
		this.viewReady = true;
		updateLabels(titleText, valueText);
	}

	private void updateLabels(final String title, final String value) {
		if (viewReady) {
			ViewUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (title == null) {
						titleLabel.setText("");
					} else {
						if (highlightTitle) {
							// The icon font is not reverted here, so a later call with
							// highlightTitle false keeps it on the title.
							FontHelper.applyIconFont(getContext(), titleLabel);
						}
						titleLabel.setText(title);
					}
					if (value == null) {
						valueLabel.setText("");
					} else {
						valueLabel.setText(value);
					}
				}
			});
		}
	}

	public void setInfo(final String title, final String value, boolean highlightTitle) {
		this.titleText = title;
		this.valueText = value;
		this.highlightTitle = highlightTitle;
		updateLabels(title, value);
	}

	/**
	 * valueLabel is bound in the constructor, so this works right after construction.
	 */
	public void setTextSelectable(boolean selectable) {
		valueLabel.setTextIsSelectable(selectable);
	}
}
