/*
 * Each test opens fresh AppPreferences on Robolectric's application. The tests check the defaults
 * of a new store, and that puzzle panels and scores are kept under a separate key per character.
 */
package com.valrinor.chatme;

import static org.junit.Assert.assertEquals;

import com.valrinor.chatme.util.AppPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings rules the chat rests on: first-run defaults, the puzzle panels, scores per character. */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

	private static AppPreferences open() {
		// Every instance reads the same named store, so a second open sees what the first wrote.
		return new AppPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void firstRunHasNoLanguageNoCountryAndEveryPanel() {
		AppPreferences preferences = open();
		assertEquals("", preferences.getLanguageCode());
		assertEquals(-1, preferences.getCountryIndex());
		assertEquals("", preferences.getVersion());
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9), preferences.getPanels(4));
	}

	@Test
	public void panelsAndScoresAreKeptPerCharacterAndOutliveTheStore() {
		AppPreferences preferences = open();
		// Clearing panel 9 and then panel 1 turns 0x1FF into 0xFF and then 0xFE. Clearing panel 1
		// again leaves 0xFE, which gives panels 2 to 8.
		preferences.deductPuzzleBit(2, 9);
		preferences.deductPuzzleBit(2, 1);
		preferences.deductPuzzleBit(2, 1);
		preferences.incrementScore(2);
		preferences.incrementScore(2);

		AppPreferences later = open();
		assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8), later.getPanels(2));
		// Character 1 shares no key with character 2, so it keeps all nine panels.
		assertEquals(9, later.getPanels(1).size());
		assertEquals(2, later.getScore(2));
		assertEquals(0, later.getScore(1));
	}
}
