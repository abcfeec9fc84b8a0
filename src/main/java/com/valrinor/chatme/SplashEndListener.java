/*
 * When the splash animation ends, starts TitleActivity and finishes the splash activity, so back
 * from the title screen does not return to the splash.
 */
package com.valrinor.chatme;

import android.content.Intent;
import android.view.animation.Animation;

class SplashEndListener implements Animation.AnimationListener {
	final SplashActivity activity;

	SplashEndListener(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		Intent i = new Intent(activity, TitleActivity.class);
		activity.startActivity(i);
		activity.finish();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
