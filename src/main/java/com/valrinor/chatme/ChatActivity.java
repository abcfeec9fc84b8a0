/*
 * Runs a voice chat screen: a tap on the mic starts the Android speech recognizer, the first
 * recognized phrase is shown and sent to a reply task, and the reply replaces a "..." placeholder
 * in the message list. Raw audio received during the session is buffered and, once a reply
 * arrives, uploaded together with the phrase, reply, language and region. A successful reply can
 * add a point to the selected character's score, from which the level, the progress bar, a
 * level-up animation and the unlocked picture panels are derived. Shared flags (busy, listening,
 * ignoreResult, readyForSpeech, animating) tie the click handler, the recognizer callbacks,
 * onPause and onReply together, while country, language, character, volume and scores are kept in
 * AppPreferences. A character gallery with page dots, the volume keys, option menu dialogs and
 * scroll-driven list backgrounds complete the screen.
 */
package com.valrinor.chatme;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrinor.chatme.dialog.DialogFactory;
import com.valrinor.chatme.util.CharacterAdapter;
import com.valrinor.chatme.util.VoiceUploader;
import com.valrinor.chatme.util.CustomListView;
import com.valrinor.chatme.util.EggTrayAdapter;
import com.valrinor.chatme.util.AppPreferences;
import com.valrinor.chatme.util.MessageAdapter;
import com.valrinor.chatme.util.ResultCallback;
import com.valrinor.chatme.util.Rotate3dAnimation;
import com.valrinor.chatme.util.AppLocale;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

/**
 * Acts as its own listener for the recognizer, the mic click, list scrolling, gallery clicks and
 * selections, and the reply callback onReply, so all of these paths run on one instance and share
 * its fields.
 */
public class ChatActivity extends Activity implements 
		RecognitionListener, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, ResultCallback {
	
	/* activity and views */
	private RelativeLayout micBarContainer;
	/**
	 * Holds the chat transcript; it is filled through messageAdapter, and its scroll events drive
	 * the background changes in onScroll.
	 */
	private CustomListView messageList;	
	
	/* panel images */
	ImageView panelImage1, panelImage2, panelImage3, panelImage4, panelImage5, panelImage6, panelImage7, panelImage8, panelImage9;
	/**
	 * Shows the picture from character_panels at (characterIndex + 1) % 6.
	 */
	private ImageView bgPuzzleView;
	/**
	 * Single-stream pool for the interface sounds; playSound finds loaded samples through
	 * soundIds.
	 */
	private SoundPool soundPool;
	/**
	 * Maps a raw resource id to the sample id returned by SoundPool.load, so callers pass R.raw
	 * ids to playSound.
	 */
	private SparseIntArray soundIds;
	/**
	 * Volume step from 0 to 3, kept as a float so playSound can divide it into a 0..1 gain; its
	 * integer value also indexes plateDrawables.
	 */
	private float volumeLevel;
    /**
     * One image per volume step, indexed by (int) volumeLevel; the four entries bound the steps to
     * 0..3.
     */
    private static final int plateDrawables[] = {
        R.drawable.sound_mute,
        R.drawable.sound_s,
        R.drawable.sound_m,
        R.drawable.sound_l
    };
    private ImageView soundVolumeView;
    
    /**
     * backgroundIndex selects the list background in onScroll, scrollCount counts scroll callbacks
     * between changes, and lastScrollPosition is the first visible row from the previous callback.
     */
    private int backgroundIndex, scrollCount, lastScrollPosition;
    
    LinearLayout listLayout;
    private Drawable listBackground1, listBackground2, listBackground3, listBackground4, listBackground5, listBackground6, listBackground7;
    
    /**
     * Direction of the last scroll that moved the first visible row; advanceBackground steps
     * backgroundIndex down when true and up when false.
     */
    private Boolean scrollingUp;
	
	/* message adapter to show list message */
	private MessageAdapter messageAdapter;
		
	/* settings */
	AppPreferences settingsStore;
	/**
	 * Face drawable for the current character, attached to the character's own messages; rows
	 * added with -1 carry no face.
	 */
	private int faceResId;
	
	/* State */
	Boolean listening, busy, animating;
	/**
	 * True between onReadyForSpeech and the next onResults or onError, so onBeginningOfSpeech
	 * reacts only within a live session.
	 */
	private boolean readyForSpeech;
	int speechState;
	private LinearLayout dataPlateLayout;
	
	/* Recognizer */
	ImageView micButton;
	SpeechRecognizer speechRecognizer;
	private Intent recognizerIntent;
	/**
	 * Collects the audio buffers of the current session; it is uploaded and reset in onReply, or
	 * reset on an error or a dropped result.
	 */
	private ByteArrayOutputStream audioBuffer;
	
	/* Eggs tray */
	private GridView eggTrayGrid;
	EggTrayAdapter eggAdapter;

	/* Character selection */
	private Gallery characterGallery;
    private LinearLayout dotLayout;
    /**
     * ImageView dots in gallery position order, so updateIndicator can address them by index.
     */
    private ArrayList dotViews;
    private TextView characterNameView;
    /**
     * Outputs of updateLevelProgress, read right afterwards by updateCharacter for the label and
     * the bar.
     */
    private int levelProgress, levelNumber;
    private TextView levelLabel;
    private ProgressBar levelBar;
    ImageView levelUpView;
    
    /* Adapter */
    CharacterAdapter characterAdapter;
    /**
     * Selected gallery position; it keys scores, panels, faces, names and level thresholds, and is
     * persisted on each selection.
     */
    int characterIndex;
    
	/* Used to ignore receivedResult when pause */
	private Boolean ignoreResult;
	
	/* when false, the layout flips on recording */
	Boolean introShown;
	
	/* rotation */
	RelativeLayout frameLayout;
	ViewGroup containerView;
	
	/**
	 * flagResetTimer lasts 500 ms and is started on each tap that begins listening; listeningTimer
	 * runs for up to 10 s in 250 ms ticks.
	 */
	private CountDownTimer flagResetTimer = new FlagResetTimer(this, 500, 500);
	/**
	 * Started at the beginning of speech and cancelled by onEndOfSpeech, onError and a stopping
	 * tap.
	 */
	private CountDownTimer listeningTimer = new ListeningTimer(this, 10000, 250);
	
	/* server client */
	private VoiceUploader serverClient;
	/**
	 * Latest reply task started in onResults, kept so onDestroy can cancel it.
	 */
	private AppLocale replyTask;

	/**
	 * Gain is volumeLevel / 3 on both channels, so steps 0..3 give 0, 0.33, 0.67 and 1.0, with
	 * priority 1, no loop and normal rate; an id not registered in onCreate yields sample id 0
	 * from the SparseIntArray.
	 */
	void playSound(int resourceId) {
		float volume = volumeLevel / 3;
		soundPool.play(soundIds.get(resourceId), volume, volume, 1, 0, 1f);
	}
	
    /**
     * Moves the highlighted dot from lastIndex to currentIndex and loads the plate background and
     * face for currentIndex; callers must pass the old index before characterIndex is overwritten.
     */
    private void updateIndicator(int lastIndex, int currentIndex){
    	
       ((ImageView)dotViews.get(lastIndex)).setImageResource(R.drawable.indicator_off);
       ((ImageView)dotViews.get(currentIndex)).setImageResource(R.drawable.indicator_on);
       
       // Each typed array is recycled right after its read; -1 comes back for an index without a
       // resource.
       TypedArray resourceIds = getResources().obtainTypedArray(R.array.character_plate);
       dataPlateLayout.setBackgroundResource(resourceIds.getResourceId(currentIndex, -1));
       resourceIds.recycle();
       
       resourceIds = getResources().obtainTypedArray(R.array.character_face);
       faceResId = resourceIds.getResourceId(currentIndex, -1);
       resourceIds.recycle();
       
    }
	
	/**
	 * Maps a recognizer language code to the code given to AppLocale.setLanguage by splitting at
	 * "-": "iw-IL" gives "he", "zh-CN" or "zh-HK" give "ch", "zh-TW" or "zh-yue" give "zh", and
	 * "en-US" gives "en".
	 */
	private void applyLanguage(String language) {
		
		/* load language */
		String[] array = language.split("-");
		if(array[0].equals("iw")) {
			AppLocale.setLanguage("he");
		}
		else if((array.length == 2) && (array[1].equals("CN") || (array[1].equals("HK")))) {
			AppLocale.setLanguage("ch");
		}
		else if((array.length == 2) && (array[1].equals("TW") || (array[1].equals("yue")))) {
			AppLocale.setLanguage("zh");
		}
		else {
			// Any other code passes on only its part before the first hyphen; a code without a
			// hyphen passes on whole.
			AppLocale.setLanguage(array[0]); // accept the rest
		}
		
	}
	
	/* refresh greeting */
	private void refreshGreeting() {
		
		/* create settings object */
		AppPreferences settings = new AppPreferences(ChatActivity.this);
		
		/* get current time */
		Time time = new Time();
		// The local clock sets the time of day: hours before 12 are morning (0), before 18
		// afternoon (1), and the rest night (2).
		time.setToNow();
		
		int regionIndex = settings.getCountryIndex();
		// greetings_list holds three arrays per language category, one per time of day.
		int languageColumn = (settings.getLanguageCategory() * 3); // column data * 3 per language
		int timeOfDayIndex = 2; // default night

		if(time.hour < 12) {
			timeOfDayIndex = 0;
		}
		else if(time.hour < 18) {
			timeOfDayIndex = 1;
		}
		
		Resources resources = ChatActivity.this.getResources();
		TypedArray resourceIds = resources.obtainTypedArray(R.array.greetings_list);
		// Worked example: category 1 at 15:00 gives 1 * 3 + 1 = 4, so the array at
		// greetings_list[4] is read and then its entry at the country index.
		int resId = resourceIds.getResourceId((timeOfDayIndex + languageColumn), -1);
		String greetings = resources.getStringArray(resId)[regionIndex];
		resourceIds.recycle();
		
		/* add message */
		messageAdapter.addMessage(greetings, faceResId);
		// Notifying after the add lets the list, in always-scroll transcript mode, move to the new
		// greeting.
		messageAdapter.notifyDataSetChanged();
	}
	
	/* add indicators */
	private void addIndicator(int index) {
		
		/* define dot */
		ImageView dot = new ImageView(this);
		// Dots are built in position order, so the dot for index i sits at dotViews[i].
		dot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Only the current character's dot starts highlighted; later moves go through
		// updateIndicator.
		if(index == characterIndex){
			dot.setImageResource(R.drawable.indicator_on);
		}
		else{
			dot.setImageResource(R.drawable.indicator_off);
		}
		
		/* add dot */
		dotViews.add(dot);
		dotLayout.addView(dot);
	}
	
	/**
	 * Steps backgroundIndex by one according to scrollingUp, wrapping only on the call after an
	 * end: going down from 0 it reaches -1 and the next call jumps to 13; going up it reaches 14
	 * and the next call jumps to 0. The values -1 and 14 match no background in onScroll, so on
	 * those turns the background stays as it was.
	 */
	private void advanceBackground(int lastPosition, int currentPosition){
		
		if(scrollingUp){
			if(backgroundIndex == -1){
				backgroundIndex = 13;
			}
			else {
				backgroundIndex = backgroundIndex - 1;
			}
		}
		else{
			if(backgroundIndex == 14){
				backgroundIndex = 0;
			}
			else {
				backgroundIndex = backgroundIndex + 1;
			}
		}
	}
	
	/**
	 * Refreshes score, level label and bar for the current character. With true (a reply arrived)
	 * it adds a point unless the cap is reached and asks characterAdapter to refresh that
	 * position; with false it only shows the character name. A level-up animation runs only when a
	 * point was just added, progress has returned to 0 and at least one panel is stored for the
	 * character; RandomRewardListener gets the panel list and the store.
	 */
	private void updateCharacter(boolean playSound){

		AppPreferences settingsStore = new AppPreferences(this);
		boolean scored = false;
		
		if(playSound){
			
			// Caps the stored score at the level threshold: once reached, further recognitions
			// stop adding points, and so reach no new level. For characterIndex 2 the cap is
			// 24 + 2·18 = 60.
			if(settingsStore.getScore(characterIndex) != getLevelThreshold()) {
				settingsStore.incrementScore(characterIndex);
				scored = true;
			}
			characterAdapter.refresh(characterIndex);
		}
		else {
			
			String array[] = getResources().getStringArray(R.array.character_name);
			characterNameView.setText(array[characterIndex]);		
		}
		
		// Passing whether a point was added means opening the screen or switching characters never
		// counts as a level-up.
		if(updateLevelProgress(scored)){
			
			/* get unlocked panels */
			ArrayList rewards = settingsStore.getPanels(characterIndex);
			
			int rewardSize = rewards.size();
			if(rewardSize > 0){
				/* show level up notification */
				Animation levelUpSlide = AnimationUtils.loadAnimation(this, R.anim.slideupdown);
				levelUpSlide.setFillBefore(true);
				levelUpSlide.setFillEnabled(true);
				levelUpSlide.setAnimationListener(new RandomRewardListener(this, rewards, settingsStore));
				
				// While this is true, onReply leaves the mic disabled after a successful
				// reply.
				animating = true;
				levelUpView.setVisibility(View.VISIBLE);
				levelUpView.startAnimation(levelUpSlide);
			}
		}
		
		// The score is read again after the possible increment so the bar matches the stored
		// value.
		int score = settingsStore.getScore(characterIndex);
		levelLabel.setText("Level " + levelNumber);
		
		// At the cap updateLevelProgress yields progress 0, so the bar is forced full instead of
		// showing empty.
		if(score >= getLevelThreshold()){
			/* make progress bar solid */
			levelBar.setProgress(levelBar.getMax());
		}
		else{
			// The bar's max was set by updateLevelProgress, which has to run before this line.
			levelBar.setProgress(levelProgress);
		}
	}
	
	/**
	 * Adds one dot per gallery item; dotViews must already be created.
	 */
	private void addIndicators() {
		
		for (int i = 0; i < this.characterAdapter.getCount(); i++){
			addIndicator(i);
		}
	}
	
	/**
	 * Fades the panel view numbered 1..9 with the onoff animation and gives HideViewListener the
	 * same index; any other index starts nothing.
	 */
	final void playPanelAnimation(final int index){
		Animation panelFade = AnimationUtils.loadAnimation(this, R.anim.onoff);
		panelFade.setAnimationListener(new HideViewListener(this, index));
		
		if(index == 1){
			panelImage1.startAnimation(panelFade);
		}
		else if(index == 2){
			panelImage2.startAnimation(panelFade);
		}
		else if(index == 3){
			panelImage3.startAnimation(panelFade);
		}
		else if(index == 4){
			panelImage4.startAnimation(panelFade);
		}
		else if(index == 5){
			panelImage5.startAnimation(panelFade);
		}
		else if(index == 6){
			panelImage6.startAnimation(panelFade);
		}
		else if(index == 7){
			panelImage7.startAnimation(panelFade);
		}
		else if(index == 8){
			panelImage8.startAnimation(panelFade);
		}
		else if(index == 9){
			panelImage9.startAnimation(panelFade);
		}
	}
	
	/**
	 * Shows exactly the panels stored for the current character: all nine are hidden first, so
	 * panels of a previously selected character do not stay visible.
	 */
	private void updatePanels(){
		AppPreferences settingsStore = new AppPreferences(this);
		ArrayList panels = settingsStore.getPanels(characterIndex);
		
		panelImage1.setVisibility(View.INVISIBLE);
		panelImage2.setVisibility(View.INVISIBLE);
		panelImage3.setVisibility(View.INVISIBLE);
		panelImage4.setVisibility(View.INVISIBLE);
		panelImage5.setVisibility(View.INVISIBLE);
		panelImage6.setVisibility(View.INVISIBLE);
		panelImage7.setVisibility(View.INVISIBLE);
		panelImage8.setVisibility(View.INVISIBLE);
		panelImage9.setVisibility(View.INVISIBLE);
		
		// Entries are Integers compared with 1..9; other values change nothing and duplicates only
		// repeat a show.
		for (Iterator iterator = panels.iterator(); iterator.hasNext();) {
			Integer panel = (Integer) iterator.next();
			
			if(panel == 1){
				panelImage1.setVisibility(View.VISIBLE);
			}
			else if(panel ==2){
				panelImage2.setVisibility(View.VISIBLE);
			}
			else if(panel ==3){
				panelImage3.setVisibility(View.VISIBLE);
			}
			else if(panel ==4){
				panelImage4.setVisibility(View.VISIBLE);
			}
			else if(panel ==5){
				panelImage5.setVisibility(View.VISIBLE);
			}
			else if(panel ==6){
				panelImage6.setVisibility(View.VISIBLE);
			}
			else if(panel ==7){
				panelImage7.setVisibility(View.VISIBLE);
			}
			else if(panel ==8){
				panelImage8.setVisibility(View.VISIBLE);
			}
			else if(panel ==9){
				panelImage9.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Stores the language for category 0, 1 or 2 of the current country, taking code and display
	 * name from the matching language_codes_N and language_names_N arrays at the country index,
	 * then applies it to AppLocale.
	 */
	final void selectLanguage(int index) {
		/* get language code */
		String languageCode = "";
		AppPreferences settingsStore = new AppPreferences(ChatActivity.this.getApplicationContext());

		/* get resources */
		Resources resources = ChatActivity.this.getResources(); 
		
		int countryIndex = settingsStore.getCountryIndex();

		if (index == 0) {
			languageCode = resources.getStringArray(R.array.language_codes_1)[countryIndex];
			settingsStore.setLanguageName(resources.getStringArray(R.array.language_names_1)[countryIndex]);
		} else if (index == 1) {
			languageCode = resources.getStringArray(R.array.language_codes_2)[countryIndex];
			settingsStore.setLanguageName(resources.getStringArray(R.array.language_names_2)[countryIndex]);
		} else if (index == 2) {
			languageCode = resources.getStringArray(R.array.language_codes_3)[countryIndex];
			settingsStore.setLanguageName(resources.getStringArray(R.array.language_names_3)[countryIndex]);
		}

		// The category is stored as given; refreshGreeting later uses it to pick the greeting
		// column.
		settingsStore.setLanguageCategory(index);
		settingsStore.setLanguageCode(languageCode);
			
		// The recognizer picks up the stored code on the next tap, since onClick reads it from the
		// settings before each start.
		applyLanguage(languageCode);
	}
	
	/**
	 * Starts the first half of a flip: a 500 ms rotation of the container from 0 to 90 degrees
	 * about its centre, with FlipAnimationListener given this activity.
	 */
	final void flipLayout() {
		
		// The centre comes from the current size, so this must run after layout.
		final float centerX = containerView.getWidth()/2.0f;
		final float centerY = containerView.getHeight()/2.0f;
		
		/* rotate here */
        final Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, centerX, centerY, 0, true);
        rotation.setDuration(500);
        rotation.setAnimationListener(new FlipAnimationListener(this));
        containerView.startAnimation(rotation);
	}

	/* change language */
	final void chooseLanguage(int id) {

		/* create help setting store instance */
		AppPreferences settingsStore = new AppPreferences(ChatActivity.this.getApplicationContext());
		
		// Choosing the stored country again changes nothing, so its language category and code are
		// kept.
		if(id != settingsStore.getCountryIndex()) {
			
			/* get resources */
			Resources resources = ChatActivity.this.getResources(); 
			
			/* get language code */
			String languageCode = resources.getStringArray(R.array.language_codes_1)[id];

			// A new country resets the category to 0 and takes name and code from the first
			// language arrays.
			settingsStore.setCountryIndex(id);
			settingsStore.setLanguageCategory(0);
			settingsStore.setLanguageName(resources.getStringArray(R.array.language_names_1)[id]);
			settingsStore.setLanguageCode(languageCode);
			
			/* extra */
			final String[] array = languageCode.split("-");
			// The region is normally the part after the hyphen of the code, e.g. "en-GB" gives
			// "GB"; countries 34 and 13 get fixed regions instead.
			if(id == 34) {
				settingsStore.setRegion("SG");
			}
			else if(id == 13) {
				settingsStore.setRegion("HK");
			}
			else {
				settingsStore.setRegion(array[1]);
			}
			
			// The recognizer intent gets the new code on the next tap in onClick.
			ChatActivity.this.applyLanguage(languageCode);
			
		}
	}


	/**
	 * Score cap for a character: 24 + 18 * characterIndex, e.g. 24 for index 0 and 42 for index 1.
	 */
	public int getLevelThreshold(){
		return (24 + (characterIndex * 18));
	}

	/**
	 * Handles the reply task result: a non-null reply is success, while null shows the recognition
	 * error text. On success the buffered audio is uploaded if any was captured and the score is
	 * updated; in both cases the text replaces the "..." placeholder from onResults. Afterwards
	 * the rate-app task runs once elapsed realtime reaches the stored next rating time, which
	 * onCreate sets 24 hours after creation.
	 */
	@Override
	public void onReply(String recognized, String reply) {
		
		/* declare variable */
		String identifier;
		
		/* message to show */
		String feedbackMessage;
		
		/* set result error flag */
		Boolean noError = true;
		
		/* create help setting store instance */
		AppPreferences settingsStore = new AppPreferences(ChatActivity.this);
		
		/* get preference */
		String lang = settingsStore.getLanguageCode();
		// Language and region are read here so the upload carries the settings in force when the
		// reply arrived.
		String region = settingsStore.getRegion();
		
		/* recognizer callback */
		if(reply != null){

			/* check if we are sending empty audio */
			if(audioBuffer.size() != 0) {
				
				/* send audio */
				serverClient.upload(audioBuffer.toByteArray(), recognized, reply, lang, region);
				
				/* clear byte array output stream */
				audioBuffer.reset();
			}
			
			/* update progress bar */
			updateCharacter(true);
			
			/* get result text from chat server */
			feedbackMessage = reply;
		}
		else{
			
			/* get error string from resources */
			feedbackMessage = getResources().getString(R.string.recognition_error);

			/* set result error flag */
			noError = false;
		}
		
		/* remove placeholder */
		identifier = messageAdapter.getItem(messageAdapter.getCount() - 1);
		// The last row is taken to be the placeholder, so no other row may be added between
		// onResults and this call.
		messageAdapter.removeMessage(identifier);
		// Longer spellings are replaced before their shorter prefixes; in the other order the
		// shorter one would match first and leave a trailing letter after the name.
		feedbackMessage = feedbackMessage.replace("SimSimi", characterNameView.getText());
		feedbackMessage = feedbackMessage.replace("simsimi", characterNameView.getText());
		feedbackMessage = feedbackMessage.replace("SimSim", characterNameView.getText());
		feedbackMessage = feedbackMessage.replace("simsim", characterNameView.getText());
		// Reply or error text is shown with the character's face.
		messageAdapter.addMessage(feedbackMessage, faceResId);
		
		/* check if adapter bloated */
		if(messageAdapter.getCount() > 1000) {
			
			/* remove oldest item */
			identifier = messageAdapter.getItem(0);
			// Keeps at most 1000 rows: once an add pushes the count past 1000, the oldest row is
			// dropped.
			messageAdapter.removeMessage(identifier);
		}
		
		/* update message */
		messageAdapter.notifyDataSetChanged();
		
		/* enable button unless a level up animation runs */
		if(noError && (animating == true)){
		}
		else {			
			// Reached on failure, or on success when no level-up animation runs; otherwise the mic
			// stays disabled as onEndOfSpeech left it.
			micButton.setEnabled(true);
			micButton.setImageResource(R.drawable.mic);
		}
		
		/* get next rating time */
		long nextRatingTime = this.settingsStore.getNextRatingTime();
		
		/* check if bigger */
		if(SystemClock.elapsedRealtime() >= nextRatingTime) {
			
			/* execute task */
			new RateAppTask(this).execute();
		}
	}
	
	/**
	 * Derives level and progress from the stored score with k = characterIndex: level 1 spans 1 +
	 * 2k points, level 2 spans 2 + 2k, and every later level 3 + 2k. For k = 2, scores 0..4 are
	 * level 1, 5..10 level 2, 11..17 level 3, and 18 starts level 4. Returns true only when
	 * playAnimation is set and progress is 0.
	 */
	public boolean updateLevelProgress(boolean playAnimation){
		/* create settings object */
		AppPreferences settingsStore = new AppPreferences(this);
		
		boolean leveledUp = false;
		int score = settingsStore.getScore(characterIndex);
		// Score at which level 2 starts.
		int maxOfLevelOne = 1 + (characterIndex * 2);
		// Score at which level 3 starts: (1 + 2k) + (2 + 2k).
		int maxOfLevelTwo = 3 + (characterIndex * 4);
		int maxOfLevel = 3 + (characterIndex * 2);
		
		if(score < maxOfLevelOne){
			levelNumber = 1;
			maxOfLevel = 1 + (characterIndex * 2);
			// Within level 1 the modulus never wraps, since the score is below maxOfLevel here.
			levelProgress = score % maxOfLevel;
		}
		else if(score < maxOfLevelTwo){
			levelNumber = 2;
			maxOfLevel = 2 + (characterIndex * 2);
			levelProgress = (score - maxOfLevelOne) % maxOfLevel;
		}
		else{
			// At the cap 24 + 18k, score - (3 + 4k) = 21 + 14k = 7 * (3 + 2k), so every character
			// tops out at level 10 with progress 0.
			levelNumber = ((score - maxOfLevelTwo) / maxOfLevel) + 3;
			levelProgress = (score - maxOfLevelTwo) % maxOfLevel;
		}
		
		// The bar's max is the span of the current level, so progress stays within 0..max - 1.
		levelBar.setMax(maxOfLevel);
		
		/* level up when progress starts over */
		if(playAnimation){
			if(levelProgress == 0){
				leveledUp = true;
			}
		}
		return leveledUp;
		
	}

	/**
	 * Turns the hardware volume keys into the app's 0..3 step, stored in the settings and shown on
	 * soundVolumeView, and ignores changes while busy. Both actions of each volume key return true
	 * without reaching the default handling that would change the stream volume. The camera key is
	 * swallowed and every other key goes to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		/* check event */
		boolean result;
		
		switch (event.getKeyCode()) {
		// Volume up acts on key release, and only below step 3.
		case KeyEvent.KEYCODE_VOLUME_UP:
			if(event.getAction() == KeyEvent.ACTION_UP){
				if (volumeLevel < 3 && !busy) {
					AppPreferences settingsStore = new AppPreferences(
							ChatActivity.this);
					volumeLevel++;
					// The check above keeps the index within plateDrawables.
					soundVolumeView.setImageResource(plateDrawables[(int) volumeLevel]);
					settingsStore.setVolume((int) volumeLevel);
				}
				result = true;
				break;
			}else{
				result = true;
				break;
			}		
		case KeyEvent.KEYCODE_VOLUME_DOWN:	
			// Volume down acts on key press, and only above step 0.
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				if (volumeLevel > 0 && !busy) {
					AppPreferences settingsStore = new AppPreferences(	ChatActivity.this);
					volumeLevel--;
					soundVolumeView.setImageResource(plateDrawables[(int) volumeLevel]);
					settingsStore.setVolume((int) volumeLevel);
				}
				result = true;
				break;
			}else{
				result = true;
				break;
			}
		case	KeyEvent.KEYCODE_CAMERA:
			result = true;
			break;
		default:
			result = super.dispatchKeyEvent(event);
		}
		
		/* return key event */
		return result;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		/* check result */
		if((resultCode == Activity.RESULT_OK) && (requestCode == 1) && (data.hasExtra("isSet"))) {
			
			/* check parameter */
			if(data.getExtras().getBoolean("isSet")) {
				
				/* load face resource id */
				TypedArray resourceIds = this.getResources().obtainTypedArray(R.array.character_face);
				
				/* set face resource id */
				faceResId = resourceIds.getResourceId(characterIndex, -1);
				// faceResId must be set before refreshGreeting, which adds the greeting with this
				// face; request 1 is the help screen that onCreate opens when no language code is
				// stored, and that path skipped the greeting there.
				resourceIds.recycle();
				
				/* show greeting */
				refreshGreeting();
			}
		}
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		
		/* check status */
		if(busy == false) {
			
			/* show dialog */
			showDialog(3);
		}
	}
	/*(non-Javadoc)
	 * @see android.speech.RecognitionListener#onBeginningOfSpeech()
	 */
	@Override
	public void onBeginningOfSpeech() {
		
		// Speech reported before onReadyForSpeech is ignored, so the bar and timer start only in a
		// ready session.
		if(readyForSpeech) {

			micBarContainer.setVisibility(View.VISIBLE);

			/* start timer */
			listeningTimer.start();
		}
	}

	/* (non-Javadoc)
	 * @see android.speech.RecognitionListener#onBufferReceived(byte[])
	 */
	@Override
	public void onBufferReceived(byte[] buffer) {
		
		/* write byte array */
		audioBuffer.write(buffer, 0, buffer.length);
	}
	/*(non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
		/* recording button */
		if(v.getId() == R.id.btnSpeak) {
			
			/* check is busy */
			if((busy == true) && (listening == false)) {
				
				/* cancel */
				speechRecognizer.stopListening();
				
				/* stop timer */
				listeningTimer.cancel();
				
				/* set state */
				speechState = 0;

				// Stopping a session: a tap is taken only once listening is false again, and a tap
				// while busy and still listening matches neither branch and does nothing.
				// ignoreResult is then set so the ending callbacks drop the result, and busy flips
				// back to false.
				eggAdapter.clear();
				micBarContainer.setVisibility(View.INVISIBLE);
				
				/* change mic */
				micButton.setImageResource(R.drawable.mic);
				
				/* play stop sound */
				playSound(R.raw.stop_voice);
				
				/* ignore result */
				ignoreResult = true;
				
				/* update state */
				busy = (busy != true);
				
			}
			else if(busy == false) {
				/* set listening flag */
				listening = true;

				// listening is set with this timer started, and the stop branch above needs
				// listening false; the language is re-read from settings before each start so a
				// menu change applies to the next session, and busy flips to true at the end.
				flagResetTimer.start();
				
				/* animate layout only if not shown */
				if(introShown == false) {
					flipLayout();
				}
				
				/* create setting store instance */
				AppPreferences settingsStore = new AppPreferences(this);
				
				/* set language */
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, settingsStore.getLanguageCode());
				
				/* start */
				speechRecognizer.startListening(recognizerIntent);

				/* change mic */
				micButton.setImageResource(R.drawable.mic_rec);
				
				/* play start sound */
				playSound(R.raw.start_voice);
				
				/* update state */
				busy = (busy != true);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk);
      
        // The seven list backgrounds are loaded once so onScroll can swap them without reloading.
        listBackground1  = getResources().getDrawable(R.drawable.list_back_1);
        listBackground2  = getResources().getDrawable(R.drawable.list_back_2);
        listBackground3  = getResources().getDrawable(R.drawable.list_back_3);
        listBackground4  = getResources().getDrawable(R.drawable.list_back_4);
        listBackground5  = getResources().getDrawable(R.drawable.list_back_5);
        listBackground6  = getResources().getDrawable(R.drawable.list_back_6);
        listBackground7  = getResources().getDrawable(R.drawable.list_back_7);
        
        /* create setting store instance */
        settingsStore = new AppPreferences(this);
        
        /* show help while no language is set */
        String language = settingsStore.getLanguageCode();
        // An empty stored language code means first use: the help screen opens as request 1, the
        // greeting below is skipped, and onActivityResult shows it later.
        if(language.equals("")) {
        	startActivityForResult(new Intent(this, HelpActivity.class), 1);
        }
        
        /* initialize variable */
        busy = false;
        // introShown starts true, so starting to record does not flip the layout; gallery clicks
        // still do.
        introShown = true; 
        ignoreResult = false;
        readyForSpeech = false;
        
        /* initialize background variables */
        backgroundIndex = 0;
        scrollCount = 0;
		lastScrollPosition = 0;
        speechState = 0;
        scrollingUp = true;
        listening = false;
        animating = false;

        /* frame layout */
        containerView = (FrameLayout) findViewById(R.id.container);
        frameLayout = (RelativeLayout) this.findViewById(R.id.frame);

        listLayout = (LinearLayout) findViewById(R.id.layout_list);
        /* message */
        messageList = (CustomListView) findViewById(R.id.listview);
        messageAdapter = new MessageAdapter(this, R.layout.image_list, R.id.message_view);
        messageList.setAdapter(messageAdapter);
		messageList.setFadingEdgeLength(0);
		// Always-scroll transcript mode with stacking from the bottom keeps the newest message in
		// view after each notify.
		messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		messageList.setStackFromBottom(true);
		messageList.setSmoothScrollbarEnabled(false);
		messageList.setOnScrollListener(this);
		messageList.hideEdgeGlow();
		
        /* button action */
        micButton = (ImageView) findViewById(R.id.btnSpeak);
		micButton.setOnClickListener(this);
		
		micBarContainer = (RelativeLayout) findViewById(R.id.barContainer);
		soundVolumeView = (ImageView)findViewById(R.id.soundVolume);
        
		/* Character gallery */
        characterGallery = (Gallery) findViewById(R.id.characterImage);
        characterNameView = (TextView)findViewById(R.id.characterNameLabel);
        levelLabel = (TextView) findViewById(R.id.characterLevelLabel);
        levelBar = (ProgressBar) findViewById(R.id.levelBar);
		dotLayout = (LinearLayout) findViewById(R.id.dotPosition);
		dataPlateLayout = (LinearLayout) findViewById(R.id.dataPlate);
		
		/* Egg gallery */
		eggTrayGrid = (GridView) findViewById(R.id.eggTray);
		levelUpView = (ImageView) findViewById(R.id.levelUpNotification);
		eggAdapter = new EggTrayAdapter(this);
		eggTrayGrid.setAdapter(eggAdapter);
		/* get recent set */
        characterIndex = settingsStore.getCharacterIndex();
        String array[] = this.getResources().getStringArray(R.array.character_name);
        // The stored characterIndex indexes character_name directly, so it must lie within that
        // array.
        characterNameView.setText(array[characterIndex]);      
        characterAdapter =  new CharacterAdapter(this);
        characterGallery.setAdapter(characterAdapter);
        characterGallery.setOnItemSelectedListener(this);
        characterGallery.setOnItemClickListener(this);
        characterGallery.setUnselectedAlpha(1.0f); 
        // The stored position is restored with the selection listener already attached.
        characterGallery.setSelection(characterIndex);
        // Shows name, level and bar without scoring; it does not use the dots, which are created
        // just after.
        updateCharacter(false);
        
        dotViews = new ArrayList();
        addIndicators();
        
        /* Panel image */
        bgPuzzleView = (ImageView) this.findViewById(R.id.bg_puzzle_image);
        panelImage1 = (ImageView) this.findViewById(R.id.panel1);
        panelImage2 = (ImageView) this.findViewById(R.id.panel2);
        panelImage3 = (ImageView) this.findViewById(R.id.panel3);
        panelImage4 = (ImageView) this.findViewById(R.id.panel4);
        panelImage5 = (ImageView) this.findViewById(R.id.panel5);
        panelImage6 = (ImageView) this.findViewById(R.id.panel6);
        panelImage7 = (ImageView) this.findViewById(R.id.panel7);
        panelImage8 = (ImageView) this.findViewById(R.id.panel8);
        panelImage9 = (ImageView) this.findViewById(R.id.panel9);

        // Panels and the puzzle picture are set up with the same steps onItemSelected repeats on
        // each change.
        updatePanels();
        
        /* get index */
        int index = (characterIndex+1) % 6;
        
        /* get resources */
        TypedArray resourceIds = getResources().obtainTypedArray(R.array.character_panels);
        // (characterIndex + 1) % 6 picks the picture, e.g. character 5 uses entry 0.
        bgPuzzleView.setImageResource(resourceIds.getResourceId(index, -1));
        resourceIds.recycle();
        
        /* create byte array output stream */
        audioBuffer = new ByteArrayOutputStream();
        
        /* create server client */
        serverClient = new VoiceUploader(this);
        
        /* create recognizer intent */
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
		
		/* create speech recognizer */
		speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
		// Every recognizer callback is delivered to this activity.
		speechRecognizer.setRecognitionListener(this);
		
		
		// A missing package version only leaves the client version unset; the exception is
		// swallowed.
		try {
			
			/* get application version */
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			
			/* set client version */
			serverClient.setAppVersion(packageInfo.versionName);
		}
		catch(PackageManager.NameNotFoundException nameNotFoundException) {
		}
		
		/* get device id */
		TelephonyManager telephonyManager = (TelephonyManager) this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		/* set device id */
		serverClient.setUuid(telephonyManager.getDeviceId());
		
 		/* initialize language */
		AppLocale.loadApiKey();
		
		/* get preference */
		language = settingsStore.getLanguageCode();
		// With a stored code the recognizer language, AppLocale language and face are set and the
		// greeting is shown; without one this waits for onActivityResult.
		if(!language.equals("")){
			
			/* set language */
			recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
			
			/* load language */
			this.applyLanguage(language);
				
			/* load face resource id */
			resourceIds = this.getResources().obtainTypedArray(R.array.character_face);
			
			/* set face resource id */
			faceResId = resourceIds.getResourceId(characterIndex, -1);
			resourceIds.recycle();
			
			refreshGreeting();
		}
		
		/* set music stream to max volume */
		AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		
		// The music stream, which the SoundPool below plays on, is raised to its maximum so the
		// in-app step alone sets loudness.
		int vMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vMax, 0);
		
		// One stream at a time; the last argument is the sample-rate-converter quality.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);	
		
		// Registers the four sounds playSound can play, keyed by their raw resource ids.
		soundIds = new SparseIntArray(3);
		soundIds.append(R.raw.start_voice, soundPool.load(this, R.raw.start_voice, 1));
		soundIds.append(R.raw.stop_voice, soundPool.load(this, R.raw.stop_voice, 1));
		soundIds.append(R.raw.select, soundPool.load(this, R.raw.select, 1));
		soundIds.append(R.raw.levelup, soundPool.load(this, R.raw.levelup, 1));
				
		// The saved step is read back before its plate is shown; it has to be within 0..3 to index
		// plateDrawables.
		volumeLevel = settingsStore.getVolume();
		soundVolumeView.setImageResource(plateDrawables[(int) volumeLevel]);
		
		/* set next rating time */
		settingsStore.setNextRatingTime(SystemClock.elapsedRealtime() + (24 * 60 * 60 * 1000L));
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		
		/* create dialog */
		Dialog dialog = null;
		
		/* create setting storage */
		AppPreferences settingsStore = new AppPreferences(ChatActivity.this);
		// Dialog choices come back through ChatDialogListener, which is given this activity.
		DialogFactory dialogFactory = new DialogFactory(ChatActivity.this, new ChatDialogListener(this));
		
		/* get language index */
		int checkedIndex = settingsStore.getCountryIndex();
		
		// Dialog 0 is the country list, preselected with the stored country; with none stored (-1)
		// the device locale's country is looked up in country_code, and 43 is used when it is not
		// listed. Other ids, such as language dialog 1 and dialog 3 from onBackPressed, are
		// preselected with the stored language category.
		if(id == 0) {
			
			/* check country code */
			if(checkedIndex == -1) {
				
				/* get country code */
				String countryCode = Locale.getDefault().getCountry();
				
				/* look up the country code */
				int countryIndex = Arrays.asList(this.getResources().getStringArray(R.array.country_code)).indexOf(countryCode);
				
				/* check result array */
				if(countryIndex != -1) {
					
					/* create dialog */
					dialog = dialogFactory.createDialog(id, countryIndex);
				}
				else{
					
					/* create dialog */
					dialog = dialogFactory.createDialog(id, 43);
				}
			}
			else{
				
				/* creat dialog */
				dialog = dialogFactory.createDialog(id, checkedIndex);
			}
		}
		else{
			
			/* create dialog */
			checkedIndex = settingsStore.getLanguageCategory();
			
			/* create dialog */
			dialog = dialogFactory.createDialog(id, checkedIndex);
		}
		
		/* return dialog */
		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		/* inflate menu */
	    getMenuInflater().inflate(R.menu.activity_chat_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Releases in order: the audio buffer, the pending reply task, the upload client, the
		// recognizer, then the sounds; close on the stream declares the caught IOException.
		try {
			
			/* close */
			if(audioBuffer != null) {
				audioBuffer.close();
			}

			if(replyTask != null) {
				replyTask.cancel(true);
			}
						
			/* check object != null */
			if(serverClient != null) {

				/* release client */
				serverClient.shutdown();				
			}
			
			if(speechRecognizer != null){
				
				// The recognizer is stopped and cancelled so a live session ends before destroy
				// releases it.
				speechRecognizer.stopListening();
				speechRecognizer.cancel();
				speechRecognizer.destroy();
			}
			
			soundPool.release();
		}
		catch(IOException ioException) {
		}
		
		/* call super */
		super.onDestroy();
	}	
	
	/*
	 * (non-Javadoc)
	 * @see android.speech.RecognitionListener#onEndOfSpeech()
	 */
	@Override
	public void onEndOfSpeech() {
		
		/* stop timer */
		listeningTimer.cancel();
		
		/* set state */
		speechState = 0;
		
		// End of speech stops the timer and resets tray and bar whether or not the session was
		// cancelled.
		eggAdapter.clear();	
	
		micBarContainer.setVisibility(View.INVISIBLE);
		
		// When the session was not cancelled, the mic stays disabled until onReply or onError
		// re-enables it.
		if(ignoreResult == false){
		
			/* change mic */
			micButton.setImageResource(R.drawable.mic_off);
			
			/* disable button */
			micButton.setEnabled(false);
			
			/* play stop sound */
			playSound(R.raw.stop_voice);
			
		}
	}
	
	/* (non-Javadoc)
	 * @see android.speech.RecognitionListener#onError(int)
	 */
	@Override
	public void onError(int error) {
		
		/* set busy flag */
		busy = false;
		
		/* set state */
		readyForSpeech = false;
		
		/* check result */
		if((ignoreResult == false) && ((error == SpeechRecognizer.ERROR_NETWORK) || 
				(error == SpeechRecognizer.ERROR_NO_MATCH) ||
				(error == SpeechRecognizer.ERROR_AUDIO) ||
				(error == SpeechRecognizer.ERROR_SERVER))) {
			
			/* error message */
			String errorMessage = "";
			String identifier;
			
			/* get resources */
			Resources resources = this.getResources();

			/* get error message */
			errorMessage = resources.getString(R.string.recognition_error);
			
			/* check result */
			if(error == SpeechRecognizer.ERROR_NETWORK) {
				// Network errors get their own text; no-match, audio and server errors show the
				// general recognition error.
				errorMessage = resources.getString(R.string.network_signal_error);
			}
			
			/* show message */
			messageAdapter.addMessage(errorMessage, -1);
			// The error row has no face (-1); selecting the row count scrolls the list to its end.
			messageList.setSelection(messageAdapter.getCount());
			
			/* check if adapter bloated */
			if(messageAdapter.getCount() > 1000) {
				
				/* remove oldest item */
				identifier = messageAdapter.getItem(0);
				// Same 1000-row limit as in onReply.
				messageAdapter.removeMessage(identifier);
				
				/* notify */
				messageAdapter.notifyDataSetChanged();				
			}
			
			/* clear audio buffer */
			audioBuffer.reset();
			
			listeningTimer.cancel();
			
			/* set state */
			speechState = 0;
			
			eggAdapter.clear();				
			
			micBarContainer.setVisibility(View.INVISIBLE);
		}
		else{
			
			/* reset flag */
			ignoreResult = false;
			
			/* clear audio buffer */
			audioBuffer.reset();
		}
		
		// After any error busy is false and the mic is enabled again, so a new session can start;
		// other error codes and cancelled sessions end without a message.
		micButton.setEnabled(true);
		
		/* change mic */
		micButton.setImageResource(R.drawable.mic);
	}

	/* (non-Javadoc)
	 * @see android.speech.RecognitionListener#onEvent(int, android.os.Bundle)
	 */
	@Override
	public void onEvent(int eventType, Bundle params) {
		
	}

	/*(non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		
		// A gallery tap while idle disables the mic and starts the flip; while busy it is ignored.
		if (busy == false){
			/* change mic */
			micButton.setEnabled(false);
			micButton.setImageResource(R.drawable.mic_off);
			flipLayout();
			
			/* play select sound */
			playSound(R.raw.select);
		}
	}


	/*(non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		
		/* create setting store instance */
		AppPreferences settingsStore = new AppPreferences(this);
		
		// The old characterIndex is passed before it is overwritten, so its dot is switched off.
		updateIndicator(this.characterIndex, position);
		this.characterIndex = position;
		// Persisted so the next launch restores this character.
		settingsStore.setCharacterIndex(characterIndex);
		updateCharacter(false);
		
		/* get index */
		int index = (characterIndex+1) % 6;
		/* get resources */
		TypedArray resourceIds = getResources().obtainTypedArray(R.array.character_panels);
		// Same (characterIndex + 1) % 6 mapping as in onCreate.
		bgPuzzleView.setImageResource(resourceIds.getResourceId(index, -1));
		updatePanels();
		resourceIds.recycle();
		
		playSound(R.raw.select);
	}

	/*(non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView parent) {
		
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		/* select dialog */
		boolean result = true;
		
		// Country opens dialog 0 and language dialog 1, both built in onCreateDialog; help opens
		// the help screen without a request code, so onActivityResult is not involved.
		switch(item.getItemId()) {
			case R.id.country: /* select country */
				
				/* show dialog */
				this.showDialog(0);
				break;
				
			case R.id.language: /* select language */
				
				/* show dialog */
				this.showDialog(1);
				break;
				
			case R.id.help: /* help */
				Intent intent = new Intent(this, HelpActivity.class);
				startActivity(intent);
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}
	
	/* (non-Javadoc)
	 * @see android.speech.RecognitionListener#onPartialResults(android.os.Bundle)
	 */
	@Override
	public void onPartialResults(Bundle partialResults) {
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		
		/* cancel if busy */
		if(busy == true) {	
			
			/* cancel */
			speechRecognizer.stopListening();
			
			/* change mic */
			micButton.setImageResource(R.drawable.mic);

			/* set ignore recognition result */
			ignoreResult = true;
		}
		
		/* call super */
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		/* check busy flag */
		boolean result = false;
		
		/* check busy flag */
		if(busy != true) {
			
			/* load setting store */
			AppPreferences settingsStore = new AppPreferences(this);
			
			/* get current language set */
			int countryIndex = settingsStore.getCountryIndex();
			
			/* get new language array */
			String[] array = this.getResources().getStringArray(R.array.language_codes_2);
			
			/* check object */
			Boolean languageChosen = ((countryIndex != -1) && (array[countryIndex] != null) && !array[countryIndex].equals(""));
			
			/* enable that support set region */
			menu.findItem(R.id.language).setEnabled(languageChosen.booleanValue());
			
			/* check device version */
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			
				/* hide menu */
				menu.findItem(R.id.language).setVisible(languageChosen.booleanValue());
			}
			
			/* set result true */
			result = true;
		}
		
		// Returns false while busy so the menu is not shown during a session. Otherwise the
		// language item is enabled only when a country is stored and language_codes_2 has a
		// non-empty code for it, and from Ice Cream Sandwich on it is also hidden when disabled.
		return result;
	}

	/* (non-Javadoc)
	 * @see android.speech.RecognitionListener#onReadyForSpeech(android.os.Bundle)
	 */
	@Override
	public void onReadyForSpeech(Bundle params) {
		
		/* set state */
		readyForSpeech = true;	
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		/* call super */
		super.onRestoreInstanceState(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.speech.RecognitionListener#onResults(android.os.Bundle)
	 */
	@Override
	public void onResults(Bundle results) {
		
		/* set busy flag */
		busy = false;
		
		/* set state */
		readyForSpeech = false;
		
		/* check result */
		if(ignoreResult == false) {
			
			/* get result content */
			ArrayList<String> array = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			
			// Only the first hypothesis is used. It is shown without a face, followed by a "..."
			// placeholder with the character face that onReply later replaces.
			if(array != null) {
				

				/* show recognized result */
				messageAdapter.addMessage(array.get(0), -1);
				
				/* show placeholder */
				messageAdapter.addMessage("...", faceResId);
				
				/* notify */
				messageAdapter.notifyDataSetChanged();
			
				// A new AppLocale task is created for each result and runs on the first
				// hypothesis, with this activity as its listener; an exception while starting it
				// is swallowed and leaves the placeholder in place.
				try {
				
					/* execute reply task */
					AppLocale task = new AppLocale();
					// Kept so onDestroy can cancel a task still running.
					replyTask = task;
					
					/* set callback */
					task.setListener(this);
					
					/* execute task */
					task.execute(array.get(0));
				}
				catch(Exception exception) {
				}
			}
		}
		else{
			
			/* reset flag */
			ignoreResult = false;
			
			/* drop the cancelled audio */
			audioBuffer.reset();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {

		/* call super */
		super.onResume();
		
		// The recognizer from onCreate stays bound across pauses, so that the results of a session
		// that onPause stopped still arrive; onDestroy destroys it.
		if(speechRecognizer == null) {
			speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
			speechRecognizer.setRecognitionListener(this);
		}

	}

	/* (non-Javadoc)
	 * @see android.speech.RecognitionListener#onRmsChanged(float)
	 */
	@Override
	public void onRmsChanged(float rmsdB) {	
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		/* call super */
		super.onSaveInstanceState(outState);
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// Counts callbacks; every second one applies a background and advances the index.
		scrollCount++;
		
		// Direction comes from comparing first visible rows; an unchanged row keeps the previous
		// direction.
		if(this.lastScrollPosition > firstVisibleItem){
			scrollingUp = true;
		} else if(this.lastScrollPosition < firstVisibleItem){
			scrollingUp = false;
		}
		if(this.scrollCount == 2){
			
			// Indexes 0..6 show backgrounds 1..7, and 7..13 alternate between backgrounds 6 and 7.
			if(this.backgroundIndex == 0){
				this.listLayout.setBackgroundDrawable(listBackground1);
			} else if(this.backgroundIndex == 1){
				this.listLayout.setBackgroundDrawable(listBackground2);
			} else if(this.backgroundIndex == 2){
				this.listLayout.setBackgroundDrawable(listBackground3);
			} else if(this.backgroundIndex == 3){
				this.listLayout.setBackgroundDrawable(listBackground4);
			} else if(this.backgroundIndex == 4){
				this.listLayout.setBackgroundDrawable(listBackground5);
			} else if(this.backgroundIndex == 5){
				this.listLayout.setBackgroundDrawable(listBackground6);
			} else if(this.backgroundIndex == 6){
				this.listLayout.setBackgroundDrawable(listBackground7);
			} else if(this.backgroundIndex == 7){
				this.listLayout.setBackgroundDrawable(listBackground6);
			} else if(this.backgroundIndex == 8){
				this.listLayout.setBackgroundDrawable(listBackground7);
			} else if(this.backgroundIndex == 9){
				this.listLayout.setBackgroundDrawable(listBackground6);
			} else if(this.backgroundIndex == 10){
				this.listLayout.setBackgroundDrawable(listBackground7);
			} else if(this.backgroundIndex == 11){
				this.listLayout.setBackgroundDrawable(listBackground6);
			} else if(this.backgroundIndex == 12){
				this.listLayout.setBackgroundDrawable(listBackground7);
			} else if(this.backgroundIndex == 13){
				this.listLayout.setBackgroundDrawable(listBackground6);
			}
			
			// The background is applied before the index moves, so each change shows the index
			// left by the previous change.
			advanceBackground(lastScrollPosition, firstVisibleItem);
			scrollCount = 0;
		}
		// Stored after the comparison so the next callback compares against this one.
		lastScrollPosition = firstVisibleItem;

	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
