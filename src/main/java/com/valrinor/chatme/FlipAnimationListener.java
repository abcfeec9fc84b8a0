/*
 * First half of a container flip: it stores the container's centre when built and, when the first
 * animation ends, posts a FlipRunnable that swaps views and turns the container back.
 */
package com.valrinor.chatme;

import android.view.animation.Animation;

class FlipAnimationListener implements Animation.AnimationListener {
	final ChatActivity activity;

	float centerX;
	float centerY;

	FlipAnimationListener(ChatActivity activity) {
		this.activity = activity;
		// The centre is measured once, at construction, so a later size change is not reflected in
		// the second half.
		centerX = (activity.containerView.getWidth() / 2.0f);
		centerY = (activity.containerView.getHeight() / 2.0f);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.containerView.post(new FlipRunnable(this));
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
