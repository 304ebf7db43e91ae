/*
 * Restores a pressed main-menu tile once its animation ends, then forwards the click to the
 * fragment, so the enabled background, title and badge are back before onClick opens the feature.
 */
package com.bosch.app.cosa.view;

import android.view.View;
import android.view.animation.Animation;

import app.stop.MainMenuButton;

import de.adac.porta.II.R;

class ButtonAnimationListener implements Animation.AnimationListener {
    final MainMenuButton tile;
    final MainMenuFragment fragment;
    final String title;
    final View view;

    ButtonAnimationListener(MainMenuFragment fragment, MainMenuButton tile, String title, View view) {
        this.fragment = fragment;
        this.tile = tile;
        this.title = title;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        tile.setBackgroundResource(R.drawable.sd_cc_background_enabled);
        tile.setTitle(title);
        tile.updateBadgeVisibility();
        // The view still carries the feature-type tag that was set before the animation started.
        fragment.onClick(view);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
