/*
 * After the level-up animation, hides its view, picks a random piece from rewardList, deducts that
 * piece's puzzle bit for the current character, flips the layout and plays that piece's panel
 * animation; the level-up sound plays when the animation starts.
 */
package com.valrinor.chatme;

import android.view.View;
import android.view.animation.Animation;

import com.valrinor.chatme.util.AppPreferences;

import java.util.ArrayList;
import java.util.Random;

class RandomRewardListener implements Animation.AnimationListener {
	final ChatActivity activity;

	private final AppPreferences prefs;
	private final ArrayList rewardList;

	RandomRewardListener(ChatActivity activity, ArrayList rewardList, AppPreferences prefs) {
		this.activity = activity;
		this.rewardList = rewardList;
		this.prefs = prefs;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.levelUpView.setVisibility(View.GONE);
		Random random = new Random();
		// nextInt needs a positive bound, so rewardList must hold at least one Integer; for
		// example with three entries the index is 0, 1 or 2.
		int randomIndex = random.nextInt(rewardList.size());
		int luckyPiece = ((Integer) rewardList.get(randomIndex)).intValue();
		prefs.deductPuzzleBit(activity.characterIndex, luckyPiece);
		activity.flipLayout();
		activity.playPanelAnimation(luckyPiece);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		activity.playSound(R.raw.levelup);
	}
}
