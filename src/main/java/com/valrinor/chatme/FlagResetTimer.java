/*
 * Countdown timer that clears ChatActivity's listening flag when it runs out and ignores every
 * tick.
 */
package com.valrinor.chatme;

import android.os.CountDownTimer;

class FlagResetTimer extends CountDownTimer {
	final ChatActivity activity;

	FlagResetTimer(ChatActivity activity, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
	}

	@Override
	public void onFinish() {
		activity.listening = false;
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}
}
