package com.valrinor.chatme;

import android.view.animation.Animation;

/**
 * Listens to the repeating "tap to start" animation of the title screen, which only blinks; the
 * first tap is handled by TitleActivity itself.
 */
class TapStartAnimationListener implements Animation.AnimationListener {
	final TitleActivity activity;

	TapStartAnimationListener(TitleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
