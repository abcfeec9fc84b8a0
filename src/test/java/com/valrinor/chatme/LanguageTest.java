/*
 * Drives the language setup through Robolectric activities and checks what ends up in
 * AppPreferences, in AppLocale's private language field and in the chat's last message. Each test
 * does one of two things. It opens HelpActivity under a chosen default Locale and accepts the
 * preselected country with OK. Or it seeds the preferences and opens ChatActivity at a fixed clock
 * time. The dialog helpers always act on the most recently shown dialog, so each call must come
 * after its dialog appears and before another opens. Greeting checks rely on setUp pinning the
 * default time zone.
 */
package com.valrinor.chatme;

import static com.valrinor.chatme.AppStart.nextStarted;
import static com.valrinor.chatme.AppStart.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.Menu;
import android.widget.ListView;

import com.valrinor.chatme.util.AppLocale;
import com.valrinor.chatme.util.AppPreferences;

import java.time.Instant;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The first-run language choice, the greeting, and the Country and Language menu. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
	private AppPreferences preferences;
	private Resources resources;

	@Before
	public void setUp() {
		preferences = new AppPreferences(RuntimeEnvironment.getApplication());
		resources = RuntimeEnvironment.getApplication().getResources();
		// UTC as the default zone keeps an hour given to chatAt, such as 14:00, at hour 14 in
		// local time on any machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * The field is static, so get takes null. A renamed field fails the test at run time with
	 * NoSuchFieldException, and a non-String value gives a ClassCastException.
	 */
	private static String chatLanguage() throws ReflectiveOperationException {
		java.lang.reflect.Field language = AppLocale.class.getDeclaredField("language");
		language.setAccessible(true);
		return (String) language.get(null);
	}

	/**
	 * findViewById gives null when the latest dialog has no view with this id, so a call made
	 * before the dialog opens fails at its first use.
	 */
	private static ListView dialogList() {
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
	}

	/**
	 * Only the newest dialog is pressed; any older dialog still open stays as it is.
	 */
	private static void pressOk() {
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
	}

	/** Help as ChatActivity opens it, with the device's locale, after the user pressed OK. */
	private static HelpActivity helpAcceptingTheGuess(Locale device) {
		// The locale is set before the activity is built, so it is already in force while setup
		// creates the activity.
		Locale.setDefault(device);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		pressOk();
		return help;
	}

	private ChatActivity chatAt(String time) {
		// The time must be in HH:mm form, or Instant.parse throws. For example, "14:00" becomes
		// 14:00:00 UTC on a fixed day.
		SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-16T" + time + ":00Z").toEpochMilli());
		return Robolectric.buildActivity(ChatActivity.class).setup().get();
	}

	private static String lastMessage(ChatActivity chat) {
		ListView list = chat.findViewById(R.id.listview);
		// The last adapter item is taken as the greeting. An empty list would ask for position -1.
		return (String) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
	}

	@Test
	public void firstRunGuessesTheCountryStoresItsLanguageAndGreets() throws Exception {
		Locale.setDefault(Locale.US);
		ChatActivity chat = chatAt("09:00");
		Intent helpIntent = nextStarted(chat);
		HelpActivity help = open(helpIntent);
		// Locale.US is expected to preselect position 43 in the country list.
		assertEquals(43, dialogList().getCheckedItemPosition());
		pressOk();
		// Accepting stores the full tag "en-US" and the region, while AppLocale keeps only "en".
		assertEquals("en-US", preferences.getLanguageCode());
		assertEquals("US", preferences.getRegion());
		assertEquals(43, preferences.getCountryIndex());
		assertEquals("en", chatLanguage());

		// Tapping the layout finishes help with isSet true. That result is then handed to the chat
		// by hand through receiveResult.
		help.findViewById(R.id.all_layout).performClick();
		assertTrue(help.isFinishing());
		assertTrue(shadowOf(help).getResultIntent().getBooleanExtra("isSet", false));
		shadowOf(chat).receiveResult(helpIntent, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
		// At 09:00 the greeting comes from greetings_1_morning, at the stored country index 43.
		assertEquals(resources.getStringArray(R.array.greetings_1_morning)[43], lastMessage(chat));
	}

	@Test
	public void theDevicesLanguagePicksTheColumnAndChineseKeepsTheChatsCode() throws Exception {
		// ar-IL is expected to give index 17 and the second column, category 1.
		helpAcceptingTheGuess(new Locale("ar", "IL"));
		assertEquals(17, preferences.getCountryIndex());
		assertEquals("ar-IL", preferences.getLanguageCode());
		assertEquals(1, preferences.getLanguageCategory());
		assertEquals("IL", preferences.getRegion());

		// The stored code is emptied before each further run, so each guess starts with no
		// language chosen.
		preferences.setLanguageCode("");
		helpAcceptingTheGuess(new Locale("zh", "HK"));
		assertEquals("zh-HK", preferences.getLanguageCode());
		assertEquals("HK", preferences.getRegion());
		// The stored tag is zh-HK, but the chat code becomes "ch", not "zh".
		assertEquals("ch", chatLanguage());

		preferences.setLanguageCode("");
		helpAcceptingTheGuess(new Locale("en", "SG"));
		// For en-SG only "en" is stored as the code, although the region is still SG.
		assertEquals("en", preferences.getLanguageCode());
		assertEquals("SG", preferences.getRegion());
	}

	@Test
	public void greetingFollowsTheTimeOfDayAndTheLanguageColumn() {
		// Category 1 selects the greetings_2 arrays and category 0 the greetings_1 arrays. The
		// hour picks the part of the day: 14:00 is afternoon and 20:00 is night. Country index 3
		// picks the element.
		preferences.setCountryIndex(3);
		preferences.setLanguageCategory(1);
		preferences.setLanguageCode("fr-BE");
		assertEquals(resources.getStringArray(R.array.greetings_2_afternoon)[3], lastMessage(chatAt("14:00")));
		preferences.setLanguageCategory(0);
		preferences.setLanguageCode("nl-BE");
		assertEquals(resources.getStringArray(R.array.greetings_1_night)[3], lastMessage(chatAt("20:00")));
	}

	@Test
	public void menuCountryResetsTheColumnAndLanguageIsOfferedOnlyWhereThereIsASecond() throws Exception {
		preferences.setCountryIndex(43);
		// Category 1 is seeded so the test can show that choosing a country resets it.
		preferences.setLanguageCategory(1);
		preferences.setLanguageCode("es-US");
		ChatActivity chat = chatAt("09:00");

		shadowOf(chat).clickMenuItem(R.id.country);
		assertEquals(43, dialogList().getCheckedItemPosition());
		dialogList().setItemChecked(5, true);
		pressOk();
		assertEquals(5, preferences.getCountryIndex());
		// Choosing position 5 replaces es-US with en-CA and sets category 0, not the seeded 1.
		assertEquals("en-CA", preferences.getLanguageCode());
		assertEquals("CA", preferences.getRegion());
		assertEquals(0, preferences.getLanguageCategory());

		// The menu is built by hand so that item visibility can be read after both callbacks run.
		Menu menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		chat.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.language).isVisible());
		shadowOf(chat).clickMenuItem(R.id.language);
		// The dialog is kept in a variable so it can still be checked after OK is pressed.
		Dialog languages = ShadowDialog.getLatestDialog();
		// For index 5, two languages are offered, and French is second.
		assertEquals(2, dialogList().getCount());
		assertEquals("French", dialogList().getItemAtPosition(1));
		dialogList().setItemChecked(1, true);
		pressOk();
		assertFalse(languages.isShowing());
		assertEquals("fr-CA", preferences.getLanguageCode());
		assertEquals(1, preferences.getLanguageCategory());

		// Index 42 is one where the test expects no second language. Visibility is read only after
		// onPrepareOptionsMenu runs again.
		chat.chooseLanguage(42);
		chat.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.language).isVisible());

		shadowOf(chat).clickMenuItem(R.id.help);
		assertEquals(HelpActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
	}
}
