/*
 * Callback for the update-check error dialog; both methods take no action, so a button or back
 * press triggers nothing here.
 */
package com.valrinor.chatme;

import com.valrinor.chatme.dialog.DialogCallback;

class DismissDialogListener implements DialogCallback {
	final UpdateCheckTask task;

	DismissDialogListener(UpdateCheckTask task) {
		this.task = task;
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onResult(int dialogId, int buttonId) {
	}
}
