/*
 * Sends the item picked in the help screen's language dialog to HelpActivity.selectLanguage for
 * any dialog id; back does nothing.
 */
package com.valrinor.chatme;

import com.valrinor.chatme.dialog.DialogCallback;

class LanguageDialogListener implements DialogCallback {
	final HelpActivity activity;

	LanguageDialogListener(HelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onResult(int dialogId, int checkedItem) {
		activity.selectLanguage(checkedItem);
	}
}
