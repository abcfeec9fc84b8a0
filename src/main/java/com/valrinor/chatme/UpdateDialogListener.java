/*
 * Handles the out-of-date dialog from UpdateCheckTask: the positive button opens the app's store
 * page, and any button then finishes the title activity.
 */
package com.valrinor.chatme;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.valrinor.chatme.dialog.DialogCallback;

class UpdateDialogListener implements DialogCallback {
	final UpdateCheckTask task;

	UpdateDialogListener(UpdateCheckTask task) {
		this.task = task;
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onResult(int dialogId, int buttonId) {
		if (buttonId == R.id.positive_button) {
			// If no app can open the store link the exception is ignored and the title activity
			// still finishes.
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
