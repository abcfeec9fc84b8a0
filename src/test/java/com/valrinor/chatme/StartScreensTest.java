/*
 * Walks the launch flow. The splash starts the title and finishes. Tapping the title asks
 * ServiceStub for a version check and then opens the terms or the chat. The terms screen shows its
 * warning dialogs. Tests that need the server start ServiceStub with a current version and @After
 * stops it, so each test begins with nothing listening. The stub answers "update" when the sent
 * appVersion is below its current version. The app sends 1, so current version 2 brings the
 * warning and 1 brings success.
 */
package com.valrinor.chatme;

import static com.valrinor.chatme.AppStart.nextStarted;
import static com.valrinor.chatme.AppStart.open;
import static com.valrinor.chatme.AppStart.runUntil;
import static com.valrinor.chatme.AppStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.valrinor.chatme.stubs.ServiceStub;
import com.valrinor.chatme.util.AppPreferences;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Splash, title with its update check, terms of use. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

	@After
	public void stopServer() {
		// Stopping after every test means the no-answer test finds no server when it first taps.
		ServiceStub.stop();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Taps the title with the version server answering for currentVersion; the app is version 1. */
	private static TitleActivity tapTitle(int currentVersion) throws Exception {
		// If the stub is already running, this only changes its version and folder, as in the
		// second tap of the agreement test.
		ServiceStub.start(currentVersion, new File("target/uploads"));
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		tap(title);
		// tapped is true right after the tap, before any reply arrives. The no-answer test relies
		// on it falling back to false.
		assertTrue(title.tapped);
		return title;
	}

	@Test
	public void launchShowsSplashThenOpensTitle() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = nextStarted(splash);
		assertEquals(TitleActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		TitleActivity title = open(next);
		assertEquals("ver. 1.0", ((TextView) title.findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void currentVersionGoesToTermsFirstAndToChatOnceAgreed() throws Exception {
		TitleActivity title = tapTitle(1);
		// The loading dialog is already showing while the version request runs.
		assertEquals(string(R.string.loading), text(ShadowDialog.getLatestDialog(), R.id.message));
		TermsOfUseActivity terms = open(nextStarted(title));
		assertTrue(title.isFinishing());

		terms.findViewById(R.id.buttonAgree).performClick();
		assertEquals(ChatActivity.class.getName(), nextStarted(terms).getComponent().getClassName());
		// Agreeing stores "1.0" as the version, so the next title tap goes straight to the chat
		// and skips the terms.
		assertEquals("1.0", new AppPreferences(terms).getVersion());

		TitleActivity again = tapTitle(1);
		assertEquals(ChatActivity.class.getName(), nextStarted(again).getComponent().getClassName());
	}

	@Test
	public void outOfDateShowsVersionDialog() throws Exception {
		TitleActivity title = tapTitle(2);
		// With version 1 below 2, the stub replies "update". The test waits for the warning
		// because the reply arrives asynchronously.
		runUntil(() -> string(R.string.version_warning).equals(text(ShadowDialog.getLatestDialog(), R.id.message)));
		// After the warning, tapped is false again and no activity has been started.
		assertFalse(title.tapped);
		assertNull(shadowOf(title).getNextStartedActivity());
	}

	@Test
	public void noAnswerShowsNetworkErrorAndAllowsAnotherTap() throws Exception {
		// No stub is running here, so the version request gets no answer.
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		tap(title);
		runUntil(() -> !title.tapped);
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.network_error_try_again), text(error, R.id.message));
		error.findViewById(R.id.positive_button).performClick();
		assertFalse(error.isShowing());

		// Starting the server and tapping again reaches the terms, which shows the failure left
		// the title usable.
		ServiceStub.start(1, new File("target/uploads"));
		tap(title);
		assertEquals(TermsOfUseActivity.class.getName(), nextStarted(title).getComponent().getClassName());
	}

	@Test
	public void disagreeAndBackShowTheirWarnings() {
		TermsOfUseActivity terms = Robolectric.buildActivity(TermsOfUseActivity.class).setup().get();
		terms.findViewById(R.id.buttonDisAgree).performClick();
		assertEquals(string(R.string.disagree_warning), text(ShadowDialog.getLatestDialog(), R.id.message));

		terms.onBackPressed();
		Dialog close = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.close_warning), text(close, R.id.message));
		// Pressing the negative button closes the close warning and leaves the terms screen open.
		close.findViewById(R.id.negative_button).performClick();
		assertFalse(close.isShowing());
		assertFalse(terms.isFinishing());
	}
}
