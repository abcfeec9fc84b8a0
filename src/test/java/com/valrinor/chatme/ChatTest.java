/*
 * Drives ChatActivity under Robolectric for a user with English in the United States. Speech comes
 * through the shadow SpeechRecognizer and direct listener calls, replies come through onReply, and
 * time moves by idling the main looper. Tests that need the server start ServiceStub into a
 * temporary folder and read back what it stores.
 */
package com.valrinor.chatme;

import static com.valrinor.chatme.AppStart.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valrinor.chatme.stubs.ServiceStub;
import com.valrinor.chatme.util.AppPreferences;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The chat screen, for a user in the United States speaking English. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	@Rule
	public TemporaryFolder uploads = new TemporaryFolder();

	private AppPreferences preferences;
	private ActivityController<ChatActivity> controller;
	private ChatActivity chat;

	/**
	 * The settings are written before setup() runs create, start and resume, so the activity
	 * already finds them when it is created.
	 */
	@Before
	public void openChat() {
		preferences = new AppPreferences(RuntimeEnvironment.getApplication());
		preferences.setCountryIndex(43);
		preferences.setLanguageCode("en-US");
		preferences.setRegion("US");
		controller = Robolectric.buildActivity(ChatActivity.class).setup();
		chat = controller.get();
	}

	@After
	public void stopServer() {
		// Runs after each test, so a server that one test started is gone before the next.
		ServiceStub.stop();
	}

	private List<String> messages() {
		ListAdapter adapter = ((android.widget.ListView) chat.findViewById(R.id.listview)).getAdapter();
		List<String> messages = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			messages.add((String) adapter.getItem(i));
		}
		return messages;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static int resourceOf(Drawable drawable) {
		// Robolectric's shadow keeps the resource id a drawable was loaded from, so images are
		// compared by id.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static void idle(long millis) {
		// Advances the main looper's clock by millis, running each task that falls due on the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private SpeechRecognizer tapMic() {
		chat.findViewById(R.id.btnSpeak).performClick();
		return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
	}

	/** The user speaks and the recognizer hears words, as its service reports it. */
	private void speak(String words) {
		// The calls follow a recognition in order: ready, speech begins, one 4-byte buffer, speech
		// ends, results. Those 4 bytes are what the upload test finds as the WAV data size.
		SpeechRecognizer recognizer = tapMic();
		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		chat.onBeginningOfSpeech();
		chat.onBufferReceived(new byte[] { 1, 2, 3, 4 });
		shadowOf(recognizer).triggerOnEndOfSpeech();
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(words)));
		shadowOf(recognizer).triggerOnResults(results);
	}

	@Test
	public void questionGetsNoReplyWhileTheKeyStaysHidden() throws Exception {
		List<String> greeting = messages();
		speak("how are you");
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertEquals("en-US", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		// No server runs here, so the "..." placeholder has no reply behind it. Once the
		// placeholder is gone, the test expects the recognition error as the last line, the mic
		// usable again and no point scored.
		assertEquals(Arrays.asList("how are you", "..."), messages().subList(greeting.size(), greeting.size() + 2));

		runUntil(() -> !messages().contains("..."));
		assertEquals(string(R.string.recognition_error), messages().get(messages().size() - 1));
		assertTrue(chat.micButton.isEnabled());
		assertEquals(0, preferences.getScore(0));
	}

	@Test
	public void replyTakesThePlaceholderUploadsTheVoiceAndRaisesTheLevel() throws Exception {
		ServiceStub.start(1, uploads.getRoot());
		speak("who are you");
		// Both "SimSimi" and "simsimi" are expected to become character 0's name, Momo. The reply
		// takes the score from 0 to 1 and the label from Level 1 to Level 2.
		chat.onReply("who are you", "I am SimSimi, and simsimi likes you");

		assertEquals("I am Momo, and Momo likes you", messages().get(messages().size() - 1));
		assertFalse(messages().contains("..."));
		assertEquals(1, preferences.getScore(0));
		assertEquals("Level 2", ((TextView) chat.findViewById(R.id.characterLevelLabel)).getText().toString());

		File wav = new File(uploads.getRoot(), "1.wav");
		runUntil(wav::exists);
		JSONObject info = new JSONObject(new String(Files.readAllBytes(new File(uploads.getRoot(), "1.json").toPath()), "UTF-8"));
		assertEquals("who are you", info.getString("transcript"));
		assertEquals("I am SimSimi, and simsimi likes you", info.getString("simsimiReply"));
		assertEquals("en-US", info.getString("languageCode"));
		assertEquals("US", info.getString("countryCode"));
		ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// These are the standard WAV header offsets: 22 is the channel count, here mono; 24 is the
		// sample rate, 8000; 34 is bits per sample, 16; 40 is the data size, the 4 bytes from
		// speak().
		assertEquals(1, header.getShort(22));
		assertEquals(8000, header.getInt(24));
		assertEquals(16, header.getShort(34));
		assertEquals(4, header.getInt(40));
	}

	@Test
	public void aCancelledRecordingIsNotUploadedWithTheNext() throws Exception {
		ServiceStub.start(1, uploads.getRoot());
		SpeechRecognizer recognizer = tapMic();
		// Eight bytes are buffered before the second tap stops this recording, and its results
		// arrive late. A data size of 4 rather than 8 + 4 = 12 shows that none of those bytes went
		// into the next upload.
		chat.onBufferReceived(new byte[] { 9, 9, 9, 9, 9, 9, 9, 9 });
		idle(600);
		tapMic();
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("never mind")));
		shadowOf(recognizer).triggerOnResults(results);

		speak("who are you");
		chat.onReply("who are you", "I am SimSimi");
		File wav = new File(uploads.getRoot(), "1.wav");
		runUntil(wav::exists);
		assertEquals(4, ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
	}

	@Test
	public void closingTheChatLeavesNoRecognizerBound() {
		// Runs a full pause, resume and teardown, and Robolectric's CloseGuard lists whatever was
		// left open; no entry may name SpeechRecognizer. String.valueOf keeps a null message from
		// breaking the check.
		controller.pause().resume().pause().stop().destroy();
		for (Throwable leak : ShadowCloseGuard.getErrors()) {
			assertFalse(leak.getMessage(), String.valueOf(leak.getMessage()).contains("SpeechRecognizer"));
		}
	}

	@Test
	public void levelUpTakesOnePanelAndFlipsBackToTheTalk() {
		// At score 0 the first reply raises the level, so the level-up view shows while the
		// animation runs.
		chat.onReply("hi", "hello");
		assertEquals(View.VISIBLE, chat.levelUpView.getVisibility());
		assertTrue(chat.animating);

		// Five seconds cover the whole reward. One panel is cleared from character 0's store,
		// leaving 8, and panels[n - 1] is visible exactly when panel n is still stored.
		idle(5000);
		List<Integer> left = preferences.getPanels(0);
		assertEquals(8, left.size());
		ImageView[] panels = { chat.panelImage1, chat.panelImage2, chat.panelImage3, chat.panelImage4, chat.panelImage5,
				chat.panelImage6, chat.panelImage7, chat.panelImage8, chat.panelImage9 };
		for (int panel = 1; panel <= 9; panel++) {
			assertEquals(left.contains(panel) ? View.VISIBLE : View.INVISIBLE, panels[panel - 1].getVisibility());
		}
		assertEquals(View.GONE, chat.levelUpView.getVisibility());
		assertTrue(chat.introShown);
		assertFalse(chat.animating);
		assertTrue(chat.micButton.isEnabled());
	}

	@Test
	public void scoreStopsAtTheThresholdWithTheBarFullAndNoSecondReward() {
		// 23 points plus the first reply make 24. The second reply, made after the reward
		// finishes, must still leave a score of 24, a full bar, no animation and only the one
		// panel taken.
		for (int i = 0; i < 23; i++) {
			preferences.incrementScore(0);
		}
		chat.onReply("hi", "hello");
		idle(5000);
		chat.onReply("hi", "hello");
		assertEquals(24, preferences.getScore(0));
		android.widget.ProgressBar bar = chat.findViewById(R.id.levelBar);
		assertEquals(bar.getMax(), bar.getProgress());
		assertFalse(chat.animating);
		assertEquals(8, preferences.getPanels(0).size());
	}

	@Test
	public void recognitionErrorsShowTheirMessagesAndASecondTapStops() {
		SpeechRecognizer recognizer = tapMic();
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		assertEquals(string(R.string.network_signal_error), messages().get(messages().size() - 1));
		recognizer = tapMic();
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals(string(R.string.recognition_error), messages().get(messages().size() - 1));
		assertTrue(chat.micButton.isEnabled());

		// A third tap starts listening, and 600 ms later another click stops it. This leaves the
		// activity not busy, the mic icon restored and the stop sound played.
		tapMic();
		idle(600);
		chat.findViewById(R.id.btnSpeak).performClick();
		assertFalse(chat.busy);
		assertEquals(R.drawable.mic, resourceOf(chat.micButton.getDrawable()));
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.stop_voice));
	}

	private android.media.SoundPool soundPool() {
		try {
			java.lang.reflect.Field field = ChatActivity.class.getDeclaredField("soundPool");
			field.setAccessible(true);
			return (android.media.SoundPool) field.get(chat);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void listeningTimesOutAfterTenSecondsAndTheTrayClears() {
		SpeechRecognizer recognizer = tapMic();
		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		chat.onBeginningOfSpeech();
		// One second into speech, the tray's first item shows talk_time_4. After 10.5 s in all,
		// past the ten-second limit, speechState is back to 0 and the item shows talk_time_1
		// again.
		idle(1000);
		assertEquals(R.drawable.talk_time_4, resourceOf(chat.eggAdapter.getView(0, null, null).getBackground()));

		idle(9500);
		assertEquals(0, chat.speechState);
		assertEquals(R.drawable.talk_time_1, resourceOf(chat.eggAdapter.getView(0, null, null).getBackground()));
	}

	@Test
	public void choosingACharacterShowsItsPlateAndPuzzleAndATapFlipsToIt() {
		preferences.deductPuzzleBit(1, 5);
		Gallery gallery = chat.findViewById(R.id.characterImage);
		gallery.setSelection(1);
		idle(100);

		assertEquals(1, preferences.getCharacterIndex());
		// Character 1 at score 0 is expected to show Kiki at Level 1, with the second dot lit,
		// plate_2, puzzle_3 and only panel 5 hidden.
		assertEquals("Kiki", ((TextView) chat.findViewById(R.id.characterNameLabel)).getText().toString());
		assertEquals("Level 1", ((TextView) chat.findViewById(R.id.characterLevelLabel)).getText().toString());
		android.widget.LinearLayout dots = chat.findViewById(R.id.dotPosition);
		assertEquals(R.drawable.indicator_off, resourceOf(((ImageView) dots.getChildAt(0)).getDrawable()));
		assertEquals(R.drawable.indicator_on, resourceOf(((ImageView) dots.getChildAt(1)).getDrawable()));
		assertEquals(R.drawable.plate_2, resourceOf(chat.findViewById(R.id.dataPlate).getBackground()));
		assertEquals(R.drawable.puzzle_3, resourceOf(((ImageView) chat.findViewById(R.id.bg_puzzle_image)).getDrawable()));
		assertEquals(View.INVISIBLE, chat.panelImage5.getVisibility());
		assertEquals(View.VISIBLE, chat.panelImage4.getVisibility());

		// A tap on the selected character flips to its puzzle and disables the mic while the view
		// turns. 1.5 s later the puzzle frame shows and the mic works again, and a second tap
		// flips back to the talk list.
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		assertFalse(chat.micButton.isEnabled());
		idle(1500);
		assertEquals(View.VISIBLE, chat.frameLayout.getVisibility());
		assertTrue(chat.micButton.isEnabled());
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		idle(1500);
		assertEquals(View.VISIBLE, chat.listLayout.getVisibility());
		assertTrue(chat.introShown);
	}

	@Test
	public void volumeKeysMoveTheLevelWithinZeroToThree() {
		ImageView plate = chat.findViewById(R.id.soundVolume);
		// The default volume of 3 shows sound_l. Four presses of volume down stop at 0, the fourth
		// changing nothing, and show sound_mute.
		assertEquals(R.drawable.sound_l, resourceOf(plate.getDrawable()));
		for (int i = 0; i < 4; i++) {
			assertTrue(chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		}
		assertEquals(0, preferences.getVolume());
		assertEquals(R.drawable.sound_mute, resourceOf(plate.getDrawable()));
		// Volume up acts on key release, so only the ACTION_UP event raises the level from 0 to 1
		// and shows sound_s. The camera key is expected to be consumed as well.
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(0, preferences.getVolume());
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(1, preferences.getVolume());
		assertEquals(R.drawable.sound_s, resourceOf(plate.getDrawable()));
		assertTrue(chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
	}

	@Test
	public void aDayAfterOpeningAReplyRunsTheUpdateReminder() throws Exception {
		ServiceStub.start(1, uploads.getRoot());
		idle(Duration.ofDays(1).toMillis());
		chat.onReply("hi", "hello");
		// With the server started as 1, the check pushes the next reminder time past now and shows
		// no dialog. With the server started as 2 and the time reset to 0, the next reply ends in
		// the version warning dialog.
		runUntil(() -> preferences.getNextRatingTime() > SystemClock.elapsedRealtime());
		assertNull(ShadowDialog.getLatestDialog());

		ServiceStub.start(2, uploads.getRoot());
		preferences.setNextRatingTime(0);
		chat.onReply("hi", "hello");
		runUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(string(R.string.version_warning),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void backShowsTheCloseWarning() {
		chat.onBackPressed();
		assertEquals(string(R.string.close_warning),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void scrollingDownTheTalkChangesItsBackground() {
		List<Integer> seen = new ArrayList<Integer>();
		for (int first = 1; first <= 6; first++) {
			// Each call reports 5 of 20 rows visible, with the first visible row moving from 1 to
			// 6. The distinct backgrounds are gathered in order, and at least two must appear.
			chat.onScroll(chat.findViewById(R.id.listview), first, 5, 20);
			int background = resourceOf(chat.listLayout.getBackground());
			if (!seen.contains(background)) {
				seen.add(background);
			}
		}
		assertTrue(seen.toString(), seen.size() >= 2);
	}
}
