package com.valrinor.chatme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrinor.chatme.stubs.ServiceStub;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs ChatMe in its host, Robolectric, from the launcher activity that the manifest
 * names to the chat, with the stand-in server of stubs/ up, and prints what each screen shows.
 * It does the host's part only (starting the activities the app asks for, the user's taps); the
 * app's own classes do the rest. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** Runs the main looper, with real time for the app's background threads, until done. */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not get there in 30 s");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	/** Waits for the activity the app starts next, and takes it off the host's list. */
	static Intent nextStarted(Activity from) throws InterruptedException {
		runUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Creates, starts and shows the activity that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A user's tap in the middle of the screen. */
	static void tap(Activity activity) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 300, 0);
		activity.dispatchTouchEvent(down);
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 160, 300, 0));
	}

	static void show(String what, View view) {
		System.out.println("== " + what);
		print(view, "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog:");
			print(dialog.getWindow().getDecorView(), "    ");
		}
	}

	private static void print(View view, String indent) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			System.out.println(indent + "image " + drawableName(((ImageView) view).getDrawable()));
		}
		if (view instanceof ListView && ((ListView) view).getCheckedItemPosition() >= 0) {
			ListView list = (ListView) view;
			System.out.println(indent + "checked: " + list.getItemAtPosition(list.getCheckedItemPosition()));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	private static String drawableName(Drawable drawable) {
		int id = shadowOf(drawable).getCreatedFromResId();
		return id > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) : "?";
	}

	@Test
	public void start() throws Exception {
		ServiceStub.start(1, new File("target/uploads"));
		try {
			PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
			Activity splash = open(packageManager.getLaunchIntentForPackage("com.valrinor.chatme"));
			show("SplashActivity", splash.getWindow().getDecorView());

			TitleActivity title = open(nextStarted(splash));
			show("TitleActivity", title.getWindow().getDecorView());
			System.out.println("(tap)");
			tap(title);
			show("TitleActivity, checking the version", title.getWindow().getDecorView());

			TermsOfUseActivity terms = open(nextStarted(title));
			show("TermsOfUseActivity", terms.getWindow().getDecorView());
			System.out.println("(Agree)");
			terms.findViewById(R.id.buttonAgree).performClick();

			ChatActivity chat = open(nextStarted(terms));
			Intent helpIntent = nextStarted(chat);
			HelpActivity help = open(helpIntent);
			show("HelpActivity, first run", help.getWindow().getDecorView());
			System.out.println("(OK)");
			ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
			System.out.println("(tap)");
			help.findViewById(R.id.all_layout).performClick();
			shadowOf(chat).receiveResult(helpIntent, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
			shadowOf(Looper.getMainLooper()).idle();
			show("ChatActivity", chat.getWindow().getDecorView());
		} finally {
			ServiceStub.stop();
		}
	}
}
