/*
 * Ends a panel-hide animation by making one of ChatActivity's nine panel images invisible, chosen
 * by the viewIndex given at construction, then flipping the layout.
 */
package com.valrinor.chatme;

import android.view.View;
import android.view.animation.Animation;

class HideViewListener implements Animation.AnimationListener {
	final ChatActivity activity;

	private final int viewIndex;

	HideViewListener(ChatActivity activity, int viewIndex) {
		this.activity = activity;
		this.viewIndex = viewIndex;
	}

	@Override
	public void onAnimationEnd(Animation anim) {
		// viewIndex 1 to 9 maps to panelImage1 to panelImage9; any other value hides nothing,
		// though the layout still flips.
		if (viewIndex == 1) {
			activity.panelImage1.setVisibility(View.INVISIBLE);
		} else if (viewIndex == 2) {
			activity.panelImage2.setVisibility(View.INVISIBLE);
		} else if (viewIndex == 3) {
			activity.panelImage3.setVisibility(View.INVISIBLE);
		} else if (viewIndex == 4) {
			activity.panelImage4.setVisibility(View.INVISIBLE);
		} else if (viewIndex == 5) {
			activity.panelImage5.setVisibility(View.INVISIBLE);
		} else if (viewIndex == 6) {
			activity.panelImage6.setVisibility(View.INVISIBLE);
		} else if (viewIndex == 7) {
			activity.panelImage7.setVisibility(View.INVISIBLE);
		} else if (viewIndex == 8) {
			activity.panelImage8.setVisibility(View.INVISIBLE);
		} else if (viewIndex == 9) {
			activity.panelImage9.setVisibility(View.INVISIBLE);
		}
		// The flip starts after the panel is hidden, so the hidden panel is not seen during the
		// turn.
		activity.flipLayout();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
