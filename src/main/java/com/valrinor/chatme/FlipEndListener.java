/*
 * Ends a flip by re-enabling the mic button unless the activity is busy, and for a flip run with
 * the animating flag set while the list is showing, it may also start the panel reward animation.
 */
package com.valrinor.chatme;

import android.view.animation.Animation;

import com.valrinor.chatme.util.AppPreferences;

class FlipEndListener implements Animation.AnimationListener {
	final FlipRunnable flip;

	FlipEndListener(FlipRunnable flip) {
		this.flip = flip;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// flip.flip reaches the FlipAnimationListener, whose activity is the ChatActivity shared
		// by every part of the flip.
		if (!flip.flip.activity.busy) {
			AppPreferences appPreferences = new AppPreferences(flip.flip.activity);
			if (flip.flip.activity.animating && flip.flip.activity.introShown) {
				flip.flip.activity.micButton.setEnabled(true);
				flip.flip.activity.micButton.setImageResource(R.drawable.mic);
				int score = appPreferences.getScore(flip.flip.activity.characterAdapter.getCount() - 1);
				// The panel animation with -1 plays only when the last character's saved score
				// equals the level threshold exactly and the adapter reports it is complete.
				if (score == flip.flip.activity.getLevelThreshold() && flip.flip.activity.characterAdapter.isComplete()) {
					flip.flip.activity.playPanelAnimation(-1);
				}
				// Clearing animating means later flip ends take the plain branch below until the
				// activity sets the flag again.
				flip.flip.activity.animating = false;
			} else if (!flip.flip.activity.animating) {
				flip.flip.activity.micButton.setEnabled(true);
				flip.flip.activity.micButton.setImageResource(R.drawable.mic);
			}
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
