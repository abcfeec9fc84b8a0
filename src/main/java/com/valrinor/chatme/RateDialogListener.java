/*
 * Handles the out-of-date dialog opened by RateAppTask: the positive button opens the app's store
 * page, and any button then finishes the chat activity.
 */
package com.valrinor.chatme;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.valrinor.chatme.dialog.DialogCallback;

class RateDialogListener implements DialogCallback {
	final RateAppTask task;

	RateDialogListener(RateAppTask task) {
		this.task = task;
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onResult(int dialogId, int buttonId) {
		if (buttonId == R.id.positive_button) {
			// If no app can open the store link the exception is ignored and the activity still
			// finishes.
			try {
				Uri uri = Uri.parse("market://details?id=com.valrinor.chatme");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				task.activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		}

		task.activity.finish();
	}
}
