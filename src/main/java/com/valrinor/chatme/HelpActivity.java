/*
 * Language picker shown over the help screen. When no language code is saved, onCreate finds the
 * device country in a country-code array, looks for the device language in a per-country list for
 * some countries, and shows dialog 0 with LanguageDialogListener. The chosen item returns to
 * selectLanguage, which stores the language name, category, country index, code and region in
 * AppPreferences and sets the chat language through AppLocale. Tapping the layout finishes the
 * activity and returns whether a language was chosen in the isSet extra.
 */
package com.valrinor.chatme;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.valrinor.chatme.dialog.DialogFactory;
import com.valrinor.chatme.util.AppLocale;
import com.valrinor.chatme.util.AppPreferences;

import java.util.Arrays;
import java.util.Locale;

public class HelpActivity extends Activity implements View.OnClickListener {

	/**
	 * Returned as the isSet extra; set to true only by selectLanguage.
	 */
	private Boolean languageSet;
	/**
	 * Device country's position in the country-code array, or -1 when it is not found or when a
	 * code was already saved.
	 */
	private int countryIndex;
	/**
	 * Device language's position in its country's list; it selects which code and name arrays
	 * selectLanguage reads.
	 */
	private int languageIndex;

	void selectLanguage(int countryIndex) {
		AppPreferences appPreferences = new AppPreferences(getApplicationContext());
		Resources r = getResources();
		String locale;
		String languageName;
		// 国に合致する言語が選択されていた時ローカライズする
		if (countryIndex == this.countryIndex) {
			// Index 1 or 2 picks the second or third arrays and stores that category; any other
			// value, including -1 for an unlisted language, uses the first arrays and stores no
			// category.
			switch (this.languageIndex) {
			case 1:
				locale = r.getStringArray(R.array.language_codes_2)[countryIndex];
				languageName = r.getStringArray(R.array.language_names_2)[countryIndex];
				appPreferences.setLanguageName(languageName);
				appPreferences.setLanguageCategory(1);
				break;
			case 2:
				locale = r.getStringArray(R.array.language_codes_3)[countryIndex];
				languageName = r.getStringArray(R.array.language_names_3)[countryIndex];
				appPreferences.setLanguageName(languageName);
				appPreferences.setLanguageCategory(2);
				break;
			default:
				locale = r.getStringArray(R.array.language_codes_1)[countryIndex];
				languageName = r.getStringArray(R.array.language_names_1)[countryIndex];
				appPreferences.setLanguageName(languageName);
				break;
			}
			applyLocale(locale);
		} else {
			// A country other than the detected one always uses the first arrays.
			locale = r.getStringArray(R.array.language_codes_1)[countryIndex];
			languageName = r.getStringArray(R.array.language_names_1)[countryIndex];
			appPreferences.setLanguageName(languageName);
		}
		appPreferences.setCountryIndex(countryIndex);
		appPreferences.setLanguageCode(locale);
		String[] split = locale.split("-");
		// A code with no region part gets region SG; for example "fr-FR" stores region "FR".
		if (split.length == 1) {
			appPreferences.setRegion("SG");
		} else {
			appPreferences.setRegion(split[1]);
		}
		applyLocale(locale);
		languageSet = true;
	}

	/**
	 * Maps a language code to the chat language. For example, "zh-CN" becomes "ch", "zh-TW"
	 * becomes "zh", and "fr-FR" becomes "fr".
	 */
	private void applyLocale(String language) {
		String[] split = language.split("-");
		// "iw" is checked before the region, so it maps to "he" whatever region follows.
		if (split[0].equals("iw")) {
			AppLocale.setLanguage("he");
		} else if (split.length == 2 && (split[1].equals("CN") || split[1].equals("HK"))) {
			AppLocale.setLanguage("ch");
		} else if (split.length == 2 && (split[1].equals("TW") || split[1].equals("yue"))) {
			AppLocale.setLanguage("zh");
		} else {
			AppLocale.setLanguage(split[0]);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only down events for volume, camera and search keys are consumed; their up events and
		// all other keys reach the default handling.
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
	public void finish() {
		Intent resultData = new Intent();
		resultData.putExtra("isSet", languageSet);
		setResult(Activity.RESULT_OK, resultData);
		super.finish();
	}

	@Override
	public void onClick(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		// View setup
		LinearLayout layout = (LinearLayout) findViewById(R.id.all_layout);
		layout.setOnClickListener(this);

		// Context setup
		AppPreferences appPreferences = new AppPreferences(this);
		String language = appPreferences.getLanguageCode();

		// Member setup
		languageSet = false;
		countryIndex = -1;
		languageIndex = 0;

		// Get country code from locale
		String country = Locale.getDefault().getCountry();

		// Get language from locale
		if (language.equals("")) {
			// Reached only when the stored code is empty, so the picker opens only until a
			// language is saved.
			language = Locale.getDefault().getLanguage();
			String[] countryList = getResources().getStringArray(R.array.country_code);
			String[] languageList = new String[0];
			// indexOf yields -1 for an unlisted country, which makes onCreateDialog fall back to
			// index 43.
			countryIndex = Arrays.asList(countryList).indexOf(country);
			// Only these indexes have their own language lists; for the rest the list stays empty
			// and languageIndex stays 0.
			switch (countryIndex) {
			case 13:
				languageList = getResources().getStringArray(R.array.hongkong_code);
				break;
			case 17:
				languageList = getResources().getStringArray(R.array.israel_code);
				break;
			case 22:
				languageList = getResources().getStringArray(R.array.malaysia_code);
				break;
			case 43:
				languageList = getResources().getStringArray(R.array.us_code);
				break;
			case 34:
				languageList = getResources().getStringArray(R.array.singapore_code);
				break;
			case 36:
				languageList = getResources().getStringArray(R.array.s_africa_code);
				break;
			default:
			}
			if (!languageList.equals(null) && languageList.length > 0) {
				// indexOf yields -1 when the device language is not in the list, which
				// selectLanguage handles like 0.
				languageIndex = Arrays.asList(languageList).indexOf(language);
			}
			// The dialog itself is built by the framework through onCreateDialog.
			showDialog(0);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The listener sends the chosen item to selectLanguage.
		DialogFactory factory = new DialogFactory(this, new LanguageDialogListener(this));
		// The dialog opens at the detected country, or at index 43 when none was found.
		if (countryIndex != -1) {
			return factory.createDialog(id, countryIndex);
		}

		return factory.createDialog(id, 43);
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

}
