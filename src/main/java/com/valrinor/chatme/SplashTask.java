/*
 * Waits one second on a background thread, then starts the splash animation on the main thread;
 * the raw AsyncTask methods just forward to the typed helpers with casts.
 */
package com.valrinor.chatme;

import android.os.AsyncTask;

class SplashTask extends AsyncTask {
	final SplashActivity activity;

	SplashTask(SplashActivity activity) {
		this.activity = activity;
	}

	protected String pauseSplash(String... params) {
		try {
			// An interrupt ends the wait early; the animation still starts.
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void onSplashFinished(String result) {
		super.onPostExecute(result);
		activity.startSplashAnimation();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return pauseSplash();
	}

	@Override
	protected void onPostExecute(Object result) {
		onSplashFinished((String) result);
	}
}
