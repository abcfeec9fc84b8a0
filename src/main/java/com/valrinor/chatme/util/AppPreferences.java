package com.valrinor.chatme.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The app's settings, kept in its SharedPreferences so that they outlive every activity.
 */
public class AppPreferences {
    private static final String PREFERENCES_NAME = "chatme";

    /**
     * Bit n - 1 stands for puzzle panel n (1 to 9); a set bit is a panel still covering the picture.
     */
    private static final int ALL_PANELS = 0x1FF;

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * The speech language code, such as "en-US"; "" while none is chosen.
     */
    public String getLanguageCode() {
        return preferences.getString("languageCode", "");
    }

    public void setLanguageCode(String languageCode) {
        putString("languageCode", languageCode);
    }

    /**
     * The language column 0 to 2 of the chosen country.
     */
    public int getLanguageCategory() {
        return preferences.getInt("languageCategory", 0);
    }

    public void setLanguageCategory(int category) {
        putInt("languageCategory", category);
    }

    public void setLanguageName(String name) {
        putString("languageName", name);
    }

    public String getRegion() {
        return preferences.getString("region", "");
    }

    public void setRegion(String region) {
        putString("region", region);
    }

    /**
     * The row of the chosen country; -1 while none is chosen.
     */
    public int getCountryIndex() {
        return preferences.getInt("countryIndex", -1);
    }

    public void setCountryIndex(int index) {
        putInt("countryIndex", index);
    }

    /**
     * The in-app sound level 0 to 3.
     */
    public int getVolume() {
        return preferences.getInt("volume", 3);
    }

    public void setVolume(int volume) {
        putInt("volume", volume);
    }

    public int getCharacterIndex() {
        return preferences.getInt("characterIndex", 0);
    }

    public void setCharacterIndex(int index) {
        putInt("characterIndex", index);
    }

    /**
     * The version name whose terms of use were agreed to; "" before any.
     */
    public String getVersion() {
        return preferences.getString("version", "");
    }

    public void setVersion(String version) {
        putString("version", version);
    }

    /**
     * The SystemClock.elapsedRealtime() from which the next update reminder is due.
     */
    public long getNextRatingTime() {
        return preferences.getLong("nextRatingTime", 0L);
    }

    public void setNextRatingTime(long time) {
        preferences.edit().putLong("nextRatingTime", time).apply();
    }

    public int getScore(int character) {
        return preferences.getInt("score" + character, 0);
    }

    public void incrementScore(int character) {
        putInt("score" + character, getScore(character) + 1);
    }

    /**
     * The panel numbers 1 to 9 still covering the character's picture, in ascending order.
     */
    public ArrayList<Integer> getPanels(int character) {
        int bits = preferences.getInt("panels" + character, ALL_PANELS);
        ArrayList<Integer> panels = new ArrayList<Integer>();
        for (int panel = 1; panel <= 9; panel++) {
            if ((bits & (1 << (panel - 1))) != 0) {
                panels.add(panel);
            }
        }
        return panels;
    }

    /**
     * Takes the panel away from the character's picture for good.
     */
    public void deductPuzzleBit(int character, int panel) {
        int bits = preferences.getInt("panels" + character, ALL_PANELS);
        putInt("panels" + character, bits & ~(1 << (panel - 1)));
    }
}
