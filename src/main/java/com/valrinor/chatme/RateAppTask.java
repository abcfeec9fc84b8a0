package com.valrinor.chatme;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.valrinor.chatme.dialog.DialogFactory;
import com.valrinor.chatme.util.AppVersionChecker;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Background version check from the chat screen. An out-of-date result offers the update dialog;
 * any other result postpones the next check.
 */
class RateAppTask extends AsyncTask {
	final ChatActivity activity;

	RateAppTask(ChatActivity activity) {
		this.activity = activity;
	}

	protected Integer checkVersionInBackground(Void... params) {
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

		// null whenever package lookup, security or I/O fails.
		return result;
	}

	protected void onVersionChecked(Integer result) {
		// The check failed, nothing to report
		if (result == null) {
			return;
		}
		if (result.intValue() == AppVersionChecker.APP_OUT_OF_DATE) {
			DialogFactory factory = new DialogFactory(activity, new RateDialogListener(this));
			factory.createDialog(4, 0).show();
		} else {
			// Next check is due one day later.
			// elapsedRealtime counts from boot.
			activity.settingsStore.setNextRatingTime(SystemClock.elapsedRealtime() + DateUtils.DAY_IN_MILLIS);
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
}
