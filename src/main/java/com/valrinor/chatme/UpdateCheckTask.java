/*
 * Compares the installed version code through AppVersionChecker on a background thread while a
 * non-cancelable progress dialog is shown, then acts on the main thread. A valid version calls
 * navigateNext, an out-of-date one shows dialog 4 with UpdateDialogListener, an invalid one shows
 * dialog 5 with DismissDialogListener, and a failed check re-enables tapping.
 */
package com.valrinor.chatme;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.valrinor.chatme.dialog.DialogFactory;
import com.valrinor.chatme.dialog.ProgressDialog;
import com.valrinor.chatme.util.AppVersionChecker;

import java.io.IOException;
import java.security.GeneralSecurityException;

class UpdateCheckTask extends AsyncTask {
	final TitleActivity activity;
	/**
	 * Created in onPreExecute, which runs before doInBackground, so it is set when
	 * onVersionChecked reads it.
	 */
	private ProgressDialog progressDialog;

	UpdateCheckTask(TitleActivity activity) {
		this.activity = activity;
	}

	protected Integer checkVersionInBackground(Void... params) {
		// Stays null if any of the three caught exceptions is thrown, which onVersionChecked
		// handles as a failed check.
		Integer result = null;
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
			AppVersionChecker checker = new AppVersionChecker(activity);
			result = checker.checkVersion(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		} catch (GeneralSecurityException e) {
		} catch (IOException e) {
		}
		return result;
	}

	protected void onVersionChecked(Integer result) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The check failed, let the user tap again
		if (result == null) {
			activity.tapped = false;
			return;
		}
		switch (result.intValue()) {
		case AppVersionChecker.APP_OUT_OF_DATE:
			activity.tapped = false;
			DialogFactory updateDialog = new DialogFactory(activity, new UpdateDialogListener(this));
			updateDialog.createDialog(4, 0).show();
			break;

		case AppVersionChecker.APP_VALID:
			activity.navigateNext();
			break;

		// No usable answer shows error dialog 5, and the user can tap again.
		case AppVersionChecker.APP_INVALID:
			activity.tapped = false;
			DialogFactory errorDialog = new DialogFactory(activity, new DismissDialogListener(this));
			errorDialog.createDialog(5, 0).show();
			break;

		// Any other result leaves tapped set, so further touches on the title screen are ignored.
		default:
			break;
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return checkVersionInBackground();
	}

	@Override
	protected void onPostExecute(Object result) {
		onVersionChecked((Integer) result);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(R.string.loading);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
}
