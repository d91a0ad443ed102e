package com.zalriria.android.monsters.kidbook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.zalriria.file.FetchFileTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.server.ServerSessionSingletonDelegate;
import com.zalriria.android.monsters.server.Singleton;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.item.Item;
import com.zalriria.common.item.ItemDelegate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KidbookActivity extends FragmentActivity implements ServerSessionSingletonDelegate, ItemDelegate, BackButtonDelegate {
	// Global Variables
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	public Context mContext;
	public Kidbook kidbook;
	public int screenWidth, screenHeight;
	// Fractional, so a background larger than the screen is scaled down rather than to nothing
	public float scaleWidth, scaleHeight;
	public int currentPage;
	public Boolean soundPlaying;
	public String kidbookLocation;
	
	public MediaPlayer mediaPlayer;
	
	public ImageButton pageRight, pageLeft;

	public Runnable initBitmaps;
	public Runnable monitor;
	
	/* Note: Each function may or may not be using these */
	public Preferences mPrefs = null;
	public ExecutorService mImagePipelineTask = null;
	public FetchFileTask mFetchFileTask = null;
	public Handler mHandler = null;
	/* Shared server session singleton */
	public static Singleton mSingleton = null;
	/* Define and initialize a BackButton object */
	public BackButton mBackButton = null;
	
	/* Shared static JSON objects */
	public static JSONObject jObj = null; 
	public static InputStream is = null;

	// JSON Information
	public static final String KIDBOOK_JSON = "_book.json";

	// Media Folders
	public static final String BACKGROUNDS = "backgrounds/";
	public static final String SOUNDS = "sounds/";

	/*
	 * Activity Setup
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kidbook);		

		// Set Global Context - Used for Dynamic View Creation
		mContext = this; 
		
		mPrefs = new Preferences(this);
		mPrefs.serverSessionState("stateSplash");
		/* Create a single thread for any image processing pipeline items */
		mImagePipelineTask = Executors.newSingleThreadExecutor();
		mFetchFileTask = new FetchFileTask(this);
		mHandler = new Handler();

		// Initialize variable values
		soundPlaying = false;
		mediaPlayer = new MediaPlayer();		
		currentPage = -1;
		
		// Load Kidbook
		Bundle extras = getIntent().getExtras();
		if(extras !=null) {
			String kidbookName = extras.getString("kidbookFolder");	

			if (kidbookName != null) {
				loadKidbook(kidbookName);		
			}
		} else {
			loadKidbook();		
		}
		
		if (kidbook == null) {
			finish();
			return;
		}
		
		/* Recheck attached singleton and set it if needed */
		recheckSingleton();
		
		// Add Left and Right Arrows to Book
		setupListeners();
		hideArrows();

		// Display First Page
		displayCurrentPage();
	}

	/* 
	 * Loading Kidbook Section
	 * 
	 * The KidbookActivity Class can create a dummy KidBook, load a KidBook from file, and load a KidBook from JSON
	 */
	
	/**
	 * Kidbook created for testing/demo.
	 */
	public void loadKidbook() {
		currentPage = 1;
		
		// Create Kidbook
		Kidbook kb = new Kidbook();		

		// Create Page
		Page pg = new Page();

		// Add Page to Kidbook
		kb.addPage(pg);
		kb.addPage(pg);
		
		// Set Global Kidbook
		kidbook = kb;
	}
	/**
	 * Load KidBook from Folder
	 */
	public void loadKidbook(String kbName){
		kidbookLocation = KidbookDownloadActivity.KIDBOOKS_LOCATION + kbName + "/";

		File file = new File(kidbookLocation, KIDBOOK_JSON);

		Log.v(TAG,"Loading book file: " + kidbookLocation + file);
		
		StringBuilder json = new StringBuilder();


		BufferedReader br = null;
		try{
			br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				json.append(line);
				json.append('\n');
			}
		}
		catch(IOException e)
		{
			Log.e(TAG, "Unable to read book file: " + file, e);
			return;
		}
		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {}
			}
		}
		
		loadKidbookJSON(json.toString(),kidbookLocation);
	}
	/**
	 * Load KidBook from JSON Object
	 */
	private void loadKidbookJSON(String json, String kbLocation) {
		currentPage = 1;
		
		// Create KidBook
		Kidbook kb = new Kidbook();
		
		try {
			/* Decode into the static jObj */
			jObj = new JSONObject(json);
		
			// Set Kidbook Title
			String title = jObj.getString("title");
			kb.setTitle(title);
			
			// Create JSON Pages Array
			JSONArray pages = jObj.getJSONArray("pages");
			Log.v(TAG,"Length: " + pages.length());

			for (int i = 0; i < pages.length(); i++) {
				// Create Page
				Page pg = new Page();
				
				// Grab Specific Page Data
				JSONObject currentPage = pages.getJSONObject(i);
								
				// Set Background
				String background = currentPage.getString("background");
				String backgroundPath = kbLocation + BACKGROUNDS + background;
				if (!isWithin(kbLocation + BACKGROUNDS, backgroundPath)) {
					throw new JSONException("Background outside book folder: " + background);
				}
				Background bg = new Background(backgroundPath);
				pg.setBackground(bg);
								
				// Paragraphs
				JSONArray paragraphs = currentPage.getJSONArray("paragraphs");
				for (int j = 0; j < paragraphs.length(); j++) {
					// Get Paragraph Data
					JSONObject paragraph = paragraphs.getJSONObject(j);
					
					// Get Sentence Data
					JSONObject sentence = paragraph.getJSONObject("sentence");
					Sentence s = new Sentence();
					
					if (sentence.has("text")) {
						s.setText(sentence.getString("text"));
					}
					if (sentence.has("attachment_id")) {
						String attachment = sentence.getString("attachment_id") + ".wav";
						if (isWithin(kbLocation + SOUNDS, kbLocation + SOUNDS + attachment)) {
							s.setAttachment(attachment);
						}
					}

					// Create New Paragraph
					Paragraph p = new Paragraph(s);
					
					if (paragraph.has("background_color")) {
						p.setBackgroundColor(paragraph.getString("background_color"));
					}
					if (paragraph.has("color")) {
						p.setColor(paragraph.getString("color"));
					}
					if (paragraph.has("font_family")) {
						p.setFontFamily(paragraph.getString("font_family"));
					}
					if (paragraph.has("font_size")) {
						p.setFontSize(paragraph.getInt("font_size"));
					}
					if (paragraph.has("line_height")) {
						p.setLineHeight(paragraph.getInt("line_height"));
					}
					if (paragraph.has("height")) {
						p.setHeight(paragraph.getInt("height"));
					}
					if (paragraph.has("width")) {
						p.setWidth(paragraph.getInt("width"));
					}					
					if (paragraph.has("top")) {
						p.setTop(paragraph.getInt("top"));
					}
					if (paragraph.has("left")) {
						p.setLeft(paragraph.getInt("left"));
					}

					// Add Paragraph
					pg.addParagraph(p);
				}

				// Add Page to Kidbook
				kb.addPage(pg);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// Set Global
		kidbook = kb;
	}

	/*
	 * Create Side Navigation Components and Add to RelativeLayout (Screen Wrapper)
	 * 
	 * This section also deals with positioning the side navigation components
	 */
	public void setupListeners() {
		RelativeLayout screenWrapper = (RelativeLayout) findViewById(R.id.wrapper);
		
		LayoutInflater myInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Use RelativeLayout instead of View because of Issues with Buttons within the View
		RelativeLayout sFrame = (RelativeLayout) myInflater.inflate(R.layout.pg_lr_arrows, null);

		// Grab Screen Dimensions
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		Point size = new Point();

		if (Build.VERSION.SDK_INT < 13) {
			size.x = display.getWidth();
			size.y = display.getHeight();
		} else {
			display.getSize(size);
		}
		
		// Screen Width and Height
		int width = size.x;
		int height = size.y;
				
		screenWidth = width;
		screenHeight = height;
		
		width = (int)(width / 3) ;
		width = (int) (.86* (width * .22));
		height = width;
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		// Set Button & Images
		pageLeft = (ImageButton) sFrame.findViewById(R.id.leftButton);
		pageRight = (ImageButton) sFrame.findViewById(R.id.rightButton);
		
		pageLeft.getLayoutParams().height = height;
		pageLeft.getLayoutParams().width = width;
	
		pageRight.getLayoutParams().height = height;
		pageRight.getLayoutParams().width = width;

		// Add Arrows to Screen
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		screenWrapper.addView(sFrame, params);
		
		// Setup Back Button
		/* Instantiate a BackButton object */
		mBackButton = new BackButton(this);
		/* Set the current activity in the BackButton object delegate */
		mBackButton.setDelegate((KidbookActivity) mContext);
		/* apply the back button to the current activity screen wrapper */
		mBackButton.apply(screenWrapper);
		/* Protect the back button bitmaps */
		mBackButton.protectBitmaps();
		
		// Left/Right Arrow Click Listeners - Send Back Previous or Next
		pageLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToPrevPage();
			}
		});

		pageRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToNextPage();
			}
		});
	}

	/*
	 * Show the Next Page
	 */
	private void goToNextPage() {
		if (currentPage < kidbook.getPageLength()) {

			soundPlaying = false;
			currentPage++;
			Log.v(TAG, "Current Page: " + currentPage);
			// Show New Page
			displayCurrentPage();

			// Check to See if Button should disappear
			hideArrows();
		}
	}

	/*
	 * Show the Previous Page
	 */
	private void goToPrevPage() {
		if (currentPage > 0) {

			soundPlaying = false;
			currentPage--;
			Log.v(TAG, "Current Page: " + currentPage);
			// Show New Page
			displayCurrentPage();

			// Check to See if Button should disappear
			hideArrows();
		}
	}

	/**
	 * Render the current page and attach its paragraphs
	 */
	private void displayCurrentPage() {
		// Drop any sounds still scheduled or playing for the previous page
		mHandler.removeCallbacksAndMessages(null);
		mediaPlayer.reset();
		final Page pg = kidbook.getPage(currentPage - 1);
		final Bitmap bitmap = pg.getBackgroundBitmap();

		final RelativeLayout page = (RelativeLayout) findViewById(R.id.page);
		final ImageView background = (ImageView) findViewById(R.id.background);
		
		android.view.ViewGroup.LayoutParams params = page.getLayoutParams();

		scaleWidth = (screenWidth - 10f) / bitmap.getWidth(); 
		scaleHeight = (screenHeight - 10f) / bitmap.getHeight();

		params.height = (int) (bitmap.getHeight() * scaleHeight);
		params.width = (int) (bitmap.getWidth() * scaleWidth);

		// Animation - Fade Out
		Animation anim_fadeout = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
		anim_fadeout.setRepeatCount(0);
		anim_fadeout.setDuration(500);

		Animation.AnimationListener anim_fadeout_listener = null;
		final Animation anim_fadein = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
		anim_fadein.setRepeatCount(0);
		anim_fadein.setDuration(500);

		anim_fadein.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// Timing Delay for Audio
				playPageAudio();
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
			}
		});

		anim_fadeout_listener = new Animation.AnimationListener(){
			public void onAnimationEnd(Animation animation) {

				// Remove Previous Paragraphs
				Stack<RelativeLayout> removeUs = new Stack<RelativeLayout>();
				for(int i = 0; i < page.getChildCount(); i++)
				{ 
					View v = page.getChildAt(i);
					if(v instanceof RelativeLayout)
					{
						removeUs.push((RelativeLayout)v);
					}
				}
				while(!removeUs.isEmpty())
				{
					page.removeView(removeUs.pop());
				}

				// Add Paragraphs
				ArrayList<Paragraph> paragraphs = pg.getParagraphs();
				for (int i = 0; i < paragraphs.size(); i++) {
					Paragraph currentParagraph = paragraphs.get(i);

					// Create the Text View
					TextView t = new TextView(mContext);
					t.setText(currentParagraph.getSentence().getText());

					// Grab Colors (BG and Text)
					String bgColor = currentParagraph.getBackgroundColor().substring(5, currentParagraph.getBackgroundColor().length() - 1);
					String[] bgColors = bgColor.split(",");
					
					String txtColor = currentParagraph.getColor().substring(4, currentParagraph.getColor().length() - 1);
					String[] txtColors = txtColor.split(",");
					
					Log.v(TAG,"BG: " + bgColor);
					Log.v(TAG,"BG: " + txtColor);				
					
					// Set Text View Info
					t.setBackgroundColor(Color.argb(Integer.parseInt(bgColors[3].trim()), Integer.parseInt(bgColors[0].trim()), 
							Integer.parseInt(bgColors[1].trim()), Integer.parseInt(bgColors[2].trim())));
					t.setTextColor(Color.rgb(Integer.parseInt(txtColors[0].trim()), Integer.parseInt(txtColors[1].trim()), 
							Integer.parseInt(txtColors[2].trim())));
					t.setTextSize(currentParagraph.getFontSize());
					
					// Create Text Container
					RelativeLayout textHolder = new RelativeLayout(mContext);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new  ViewGroup.LayoutParams((int)  ViewGroup.LayoutParams.WRAP_CONTENT, (int) ViewGroup.LayoutParams.WRAP_CONTENT));
					params.topMargin = (int) (currentParagraph.getTop() * scaleHeight);
					params.leftMargin = (int) (currentParagraph.getLeft() * scaleWidth);
					
					params.width = (int) (currentParagraph.getWidth() * scaleWidth) + 25;
					params.height = (int) (currentParagraph.getHeight() * scaleHeight) + 25;
					
					textHolder.setGravity(Gravity.CENTER);
					textHolder.setLayoutParams(params);			
					textHolder.addView(t);
					
					// Add Text Holder to Page (Screen)
					page.addView(textHolder);
				}

				// Set Background Image - after anim_fadeout, before anim_fadein
				background.setImageBitmap(bitmap);
				page.startAnimation(anim_fadein);				
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
			}
		};
		anim_fadeout.setAnimationListener(anim_fadeout_listener);		

		page.startAnimation(anim_fadeout);
	}
	/*
	 * Audio Related Functions
	 */
	private void playPageAudio() {
		int duration = 0;
		// Grab the Page
		final Page pg = kidbook.getPage(currentPage - 1);
		// Grab All Paragraphs
		ArrayList<Paragraph> paragraphs = pg.getParagraphs();
		// Loop Through All Paragraphs
		for (int i = 0; i < paragraphs.size(); i++) {
			String sndLocation = kidbookLocation + SOUNDS;

			// Get Sentence 
			final Sentence s = paragraphs.get(i).getSentence();
			final String soundPath = sndLocation + s.getAttachment();
			Runnable delayed = new Runnable() {
				@Override
				public void run() {
					// Make Sure Sound is Present
					if(s.getAttachment() != null) {
						playAudio(soundPath);
						soundPlaying = true;
					}
				}
			};
			Log.v(TAG,"Delay: " + duration);
			mHandler.postDelayed(delayed, duration);
			duration = duration + getAudioDuration(soundPath) + 1000;
		}
	}

	private void playAudio(String audioFilename) {
		FileInputStream fis = null;
		try{
			// Setup file descriptor
			fis = new FileInputStream(audioFilename);
			FileDescriptor fd = fis.getFD();

			if (fd != null) {
				// Stream to MediaPlayer
				mediaPlayer.setDataSource(fd);

				// Prepare the audio
				mediaPlayer.prepare();

				mediaPlayer.start();

				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						mediaPlayer.reset();
						soundPlaying = false;
					}
				});
			}
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
	}
	private int getAudioDuration(String audioFilename) {
		int duration = 0;
		FileInputStream fis = null;
		MediaPlayer mp = null;

		try{
			// Setup file descriptor
			fis = new FileInputStream(audioFilename);
			FileDescriptor fd = fis.getFD();

			if (fd != null) {
				// Stream to MediaPlayer	
				mp = new MediaPlayer();
				mp.setDataSource(fd);
				// Prepare the audio
				mp.prepare();
				duration = mp.getDuration();
			}
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			if (mp != null) {
				mp.release();
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}

		if(duration == -1)
		{
			duration = 0;
		}
		return duration;
	}

	/*
	 * Helper Functions
	 */
	private static boolean isWithin(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void hideArrows() {
		if (currentPage == 1) {
			pageLeft.setVisibility(View.INVISIBLE);
		} else {
			pageLeft.setVisibility(View.VISIBLE);
		}

		if (currentPage == kidbook.getPageLength()) {
			pageRight.setVisibility(View.INVISIBLE);
		} else {
			pageRight.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Recheck Singleton Object 
	 * 
	 * Creates the singleton object if there isn't one, and sets its delegate.  
	 */
	private void recheckSingleton() {
		if (mSingleton == null) {
		mSingleton = new Singleton(this);
		}
		/* Always set the delegate to this activity */
		mSingleton.delegate(this);
	}

	/* 
	 * Implements ServerSessionSingletonDelegate
	 */
	public void onSuccess(int function, Object object) {}
	public void onError(String message) {}

	/*
	 * ItemDelegate methods
	 */
	public void showMediaItem(Item mediaItem) {/* do nothing */}
	public void onDrawableRequest(Item mediaItem, Drawable object) {/* do nothing */}
	/* Implement the Back Button delegate method */
	public void onBackButton() {
		onBackPressed();
	}
	/* Override the Android Back Button to unprotect bitmaps */
	public void onBackPressed() {
		/* Unprotect bitmaps */
		mBackButton.unprotectBitmaps();
		finish(); //return to the previous activity
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		mediaPlayer.release();
		super.onDestroy();
	}

}
