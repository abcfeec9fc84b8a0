/*
 * Routes the chat screen's dialog results to ChatActivity: dialog 0 calls chooseLanguage and
 * dialog 1 calls selectLanguage, and dialog 1 is removed after either and after back.
 */
package com.valrinor.chatme;

import com.valrinor.chatme.dialog.DialogCallback;

class ChatDialogListener implements DialogCallback {
	final ChatActivity activity;

	ChatDialogListener(ChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onBackPressed() {
		activity.removeDialog(1);
	}

	@Override
	public void onResult(int dialogId, int checkedItem) {
		if (dialogId == 0) {
			activity.chooseLanguage(checkedItem);
			activity.removeDialog(1);
		} else if (dialogId == 1) {
			activity.selectLanguage(checkedItem);
			activity.removeDialog(1);
		}
	}
}
