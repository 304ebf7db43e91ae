/*
 * Wraps a titled button and a badge label from an inflated layout. The button gets an icon font.
 * Activation and background changes on the wrapper are passed on to the inner button.
 */
package app.stop;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.adac.porta.II.R;

import app.util.ViewUtils;

public class MainMenuButton extends LinearLayout {

	private TextView badgeView;
	private TextView titleView;
	private Button button;

	public MainMenuButton(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		View.inflate(getContext(), R.layout.main_menu_button_layout, this);

		this.badgeView = findViewById(R.id.mainMenuButtonBadge);
		this.titleView = findViewById(R.id.mainMenuButtonTitle);
		this.button = findViewById(R.id.mainMenuButton);
		ViewUtils.applyTypeface(getContext(), "fonts/font_fa.ttf", button);
	}

	public void setButton(final String title, final OnClickListener onClickListener) {
		if (this.button != null) {
			this.button.setText(title);
			this.button.setOnClickListener(onClickListener);
		}
	}

	/**
	 * Toggles the badge: a visible badge is hidden, and a hidden one is shown only when its text
	 * is non-blank, so an empty badge stays gone.
	 */
	public void updateBadgeVisibility() {
		if (this.badgeView != null) {
			if (this.badgeView.getVisibility() == View.VISIBLE) {
				this.badgeView.setVisibility(GONE);
			} else if (this.badgeView.getText() != null && !this.badgeView.getText().toString().trim().equals("")) {
				this.badgeView.setVisibility(VISIBLE);
			}
		}
	}

	@Override
	public void setActivated(boolean activated) {
		super.setActivated(activated);
		button.setActivated(activated);
	}

	@Override
	public void setBackgroundResource(int resid) {
		// Applies to the inner button only; the layout's own background is left unchanged.
		button.setBackgroundResource(resid);
	}

	public void setBadge(final String badgeText) {
		if (this.badgeView != null) {
			this.badgeView.setText(badgeText);
			// Null or whitespace-only text such as "  " hides the badge; any other text shows it.
			if (badgeText == null || badgeText.trim().equals("")) {
				this.badgeView.setVisibility(GONE);
			} else {
				this.badgeView.setVisibility(VISIBLE);
			}
			// Make sure the badge is on top
			this.badgeView.getParent().bringChildToFront(this.badgeView);
		}
	}

	public void setTitle(final String title) {
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}
}
