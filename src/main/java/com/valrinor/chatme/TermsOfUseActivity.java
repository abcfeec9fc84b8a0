/*
 * Terms screen opened when the saved version name differs from the installed one. Agreeing stores
 * the installed version name in AppPreferences, opens ChatActivity and closes this screen, so
 * later title taps go straight to chat; disagreeing shows dialog 2 and back shows dialog 3, both
 * built by DialogFactory with a null callback.
 */
package com.valrinor.chatme;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.valrinor.chatme.dialog.DialogFactory;
import com.valrinor.chatme.util.AppPreferences;

public class TermsOfUseActivity extends Activity implements View.OnClickListener {

	/**
	 * Stops repeated taps on agree from starting ChatActivity twice; only a new onCreate resets
	 * it.
	 */
	private Boolean agreed;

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
	public void onBackPressed() {
		showDialog(3);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.buttonAgree) {
			// If the package lookup fails, agreed stays true, so further taps on agree do nothing.
			if (!agreed) {
				agreed = true;
				try {
					PackageManager pm = getPackageManager();
					PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
					AppPreferences appPreferences = new AppPreferences(this);
					appPreferences.setVersion(packageInfo.versionName);
					Intent intent = new Intent(this, ChatActivity.class);
					// FLAG_ACTIVITY_SINGLE_TOP reuses a ChatActivity already at the top of the
					// stack instead of creating another.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				} catch (PackageManager.NameNotFoundException e) {
					// Do nothing
				}
			}
		} else if (view.getId() == R.id.buttonDisAgree) {
			showDialog(2);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		Button buttonAgree = (Button) findViewById(R.id.buttonAgree);
		buttonAgree.setOnClickListener(this);
		Button buttonDisagree = (Button) findViewById(R.id.buttonDisAgree);
		buttonDisagree.setOnClickListener(this);
		agreed = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// No callback is given, so these dialogs report no choice back to this activity.
		DialogFactory factory = new DialogFactory(this, null);
		return factory.createDialog(id, 0);
	}

}
