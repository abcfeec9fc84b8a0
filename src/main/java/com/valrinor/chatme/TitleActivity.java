/*
 * Title screen that loops a tap-to-start animation and shows the installed version name. The first
 * touch sets tapped and runs UpdateCheckTask, which clears tapped when the check fails or a dialog
 * is shown, and calls navigateNext for a valid version. navigateNext opens ChatActivity when the
 * saved version name matches the installed one, otherwise TermsOfUseActivity, and finishes this
 * activity either way.
 */
package com.valrinor.chatme;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrinor.chatme.util.AppPreferences;

public class TitleActivity extends Activity {

	/**
	 * Set on the first touch and cleared by UpdateCheckTask, so touches are ignored while a check
	 * is pending.
	 */
	Boolean tapped;

	private void startTapAnimation() {
		ImageView imageView = (ImageView) findViewById(R.id.tapstart);

		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			String version = pi.versionName;
			TextView textView = (TextView) findViewById(R.id.version);
			// The version label is left unchanged if the package lookup fails.
			textView.setText("ver. " + version);
		} catch (PackageManager.NameNotFoundException e) {
			// Do nothing
		}

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.tapstart);
		// A repeat count of 1000 plays the animation 1001 times in all.
		animation.setRepeatCount(1000);
		animation.setAnimationListener(new TapStartAnimationListener(this));

		imageView.startAnimation(animation);
	}

	final void navigateNext() {
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			AppPreferences appPreferences = new AppPreferences(this);
			// TermsOfUseActivity saves the version name on agreement, so a match means the terms
			// were accepted for this version.
			if (packageInfo.versionName.equals(appPreferences.getVersion())) {
				Intent intent = new Intent(this, ChatActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			} else {
				Intent i = new Intent(this, TermsOfUseActivity.class);
				startActivity(i);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Do nothing
		} finally {
			// finally runs even when the lookup fails, so the title screen always closes, even if
			// no other screen was started.
			finish();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_title);
		tapped = false;
		startTapAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN counts; other touch events return false.
		if (event.getAction() == MotionEvent.ACTION_DOWN && !tapped) {
			tapped = true;
			new UpdateCheckTask(this).execute();
			return true;
		}
		return false;
	}

}
