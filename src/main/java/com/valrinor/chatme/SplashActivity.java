package com.valrinor.chatme;

import android.app.Activity;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Launcher screen. SplashTask waits a second, then the splash animation runs and its
 * SplashEndListener opens the title screen.
 */
public class SplashActivity extends Activity {

	final void startSplashAnimation() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash);
		animation.setAnimationListener(new SplashEndListener(this));
		findViewById(R.id.splash_image).startAnimation(animation);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		new SplashTask(this).execute();
	}
}
