/*
 * Runs on the container's message queue after the first half of a flip: it shows whichever of the
 * list and frame layouts was hidden and inverts introShown, then turns the container from 270 to
 * 360 degrees over 500 ms, with FlipEndListener handling the end.
 */
package com.valrinor.chatme;

import android.view.View;

import com.valrinor.chatme.util.Rotate3dAnimation;

class FlipRunnable implements Runnable {
	final FlipAnimationListener flip;

	FlipRunnable(FlipAnimationListener flip) {
		this.flip = flip;
	}

	@Override
	public void run() {
		// introShown decides which layout becomes visible and is inverted here, so each flip
		// alternates between the two.
		if (flip.activity.introShown) {
			flip.activity.listLayout.setVisibility(View.GONE);
			flip.activity.frameLayout.setVisibility(View.VISIBLE);
			flip.activity.introShown = false;
		} else {
			flip.activity.listLayout.setVisibility(View.VISIBLE);
			flip.activity.frameLayout.setVisibility(View.GONE);
			flip.activity.introShown = true;
		}

		Rotate3dAnimation rotation = new Rotate3dAnimation(270.0f, 360.0f, flip.centerX, flip.centerY, 0.0f, false);
		rotation.setDuration(500);
		rotation.setAnimationListener(new FlipEndListener(this));
		flip.activity.containerView.startAnimation(rotation);
	}
}
