/*
 * Drives the listening display during speech recognition: each tick adds an egg for the current
 * speechState and advances it, and on finish recognition stops, the state resets to 0 and the eggs
 * clear.
 */
package com.valrinor.chatme;

import android.os.CountDownTimer;

class ListeningTimer extends CountDownTimer {
	final ChatActivity activity;

	ListeningTimer(ChatActivity activity, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
	}

	@Override
	public void onFinish() {
		activity.speechRecognizer.stopListening();
		activity.speechState = 0;
		activity.eggAdapter.clear();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		activity.eggAdapter.addEgg(activity.speechState);
		activity.speechState++;
	}
}
