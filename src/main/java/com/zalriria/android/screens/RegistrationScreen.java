/*
 * Builds and runs the first registration form screen. It inflates a layout, wires the terms and
 * privacy links to a hidden WebView, and validates and stores the email, password and parent birth
 * month and year. Constructing it with a RegistrationActivity runs preflight and then init, which
 * sets up the links, the version label, the WebView, the progress circle and the two spinners in
 * that order, stopping at the first step that fails. A link touch shows the circle and loads a raw
 * HTML resource, with its placeholders filled in, into the WebView. When the page finishes, the
 * WebView is revealed and the circle hidden; a JavaScript alert of "confirm" or "cancel" hides the
 * WebView again and re-arms the links.
 */
package com.zalriria.android.screens;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.zalriria.SDKConfig;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.registration.RegistrationActivity;
import com.zalriria.android.monsters.vimeo.VimeoURLExtractor;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.misc.ScreenDimensions;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.lang.ClassUtils;

/**
 * Registers itself as the touch listener of both link TextViews, so onTouch receives events only
 * from those two views.
 */
public class RegistrationScreen implements OnTouchListener
{
	/**
	 * Gates the verbose logging, including the full injected HTML, JavaScript console output and
	 * touch traces.
	 */
	public static boolean DEBUG = false;
	public static int CIRCLE_HEIGHT = 100;

	/**
	 * Built from the runtime class's short name, so a subclass logs under its own name.
	 */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass() );

	private RegistrationActivity	mContext 		= null;
	private Preferences 			mPrefs 			= null;
	private BitmapManager 			mBitmapManager 	= null;
	private boolean					initialized		= false;
	private SDKConfig				sdk				= null;
	private RelativeLayout			mLayout 		= null;
	private Bitmap					mBackgroundBitmap	= null;
	private Bitmap					mLogoBitmap			= null;
	private TextView				mVersionView		= null;
	private WebView 				mTermsViewer		= null;
	public ProgressBar				mCircle			= null;
	/**
	 * Set on the first injection of a page; injectButtons loads HTML only while this is false, and
	 * setupLinks clears it so the next link touch can load again.
	 */
	private boolean					mWebViewInjectionComplete = false;
	private	TextView				mLinkTermsOfUse	= null;
	private TextView				mLinkPrivacy	= null;
	/**
	 * Latches after a link's ACTION_DOWN so that later touches are ignored until a JavaScript
	 * alert calls setupLinks.
	 */
	private boolean					mLinkBeenPressed = false;
	/**
	 * Keyed by the decimal string of a view id, so each view holds at most one error and a later
	 * putError for the same id replaces the earlier one.
	 */
	private HashMap<String, ErrorEntry>	mErrorList	= new HashMap<String, ErrorEntry>();
	/**
	 * Used as-is when mPrefs is null; otherwise init replaces it with the domain taken from the
	 * active base URL.
	 */
	private String					mDomain			= "www.registration.example";
	private Spinner					mListMonth		= null;
	private Spinner					mListYear		= null;
	/**
	 * Holds the month spinner's raw position, so it is only a valid month when it lies between 1
	 * and 12.
	 */
	private int						mMonthValue		= 1;
	/**
	 * Holds the selected year item's text and stays null until the year spinner reports a
	 * selection.
	 */
	private String					mYearValue		= null;

	ScreenDimensions mScreenDimensions = null;

	int mScreenDensity = 0;

	/**
	 * Constructor
	 */
	public RegistrationScreen()
	{

	}

	/**
	 * Constructor
	 */
	public RegistrationScreen( RegistrationActivity aContext )
	{
		// The no-argument constructor leaves mContext null, so setContext must run before init or
		// any method that reads the context.
		this.setContext( aContext );
	}

	/**
	 * Allows the user to set the context.
	 *
	 * @param aContext
	 */
	public void setContext( RegistrationActivity aContext )
	{
		mContext	= aContext;
		// mPrefs comes from the activity's public field and may be null, which init and
		// validateForm check before using it.
		mPrefs      = mContext.mPrefs;

		// Calling setContext again swaps the context and prefs but does not rebuild the views,
		// because init returns early once initialized is set.
		if ( this.preflight() == true )
		{
			this.init();
		}
	}


	/**
	 * Initializes this object.
	 *
	 * @return
	 */
	public boolean init()
	{
		boolean retStatus = false;

		if( initialized == true )
		{
			retStatus = true;
		}
		else
		{
			// The flag is set before any setup work, so even when a later step fails, every
			// further call to init returns true without redoing it.
			initialized = true;

			Log.v( TAG, "Starting init()" );

			sdk = new SDKConfig( mContext );

			mScreenDimensions = new ScreenDimensions( mContext );

			DisplayMetrics outMetrics;
			outMetrics = new DisplayMetrics();
			this.mContext.getWindowManager().getDefaultDisplay().getMetrics( outMetrics );
			mScreenDensity = outMetrics.densityDpi;

			if( mPrefs != null )
			{
				// This domain becomes the host of the https URL built in showWebDialog, the base
				// URL passed to loadDataWithBaseURL and the __BaseUrl placeholder.
				mDomain = VimeoURLExtractor.extractDomain( mPrefs.activeBaseUrl() );
			}

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

			// Inflated with no parent; the caller obtains the view through getLayout and attaches
			// it itself.
			mLayout 		= ( RelativeLayout ) inflater.inflate( R.layout.registration_step1, null );

			// ----------------------
			// Set up the screen

			boolean linkStatus 			= false;
			boolean versionStatus 		= false;
			boolean termsViewerStatus 	= false;
			boolean circleStatus	 	= false;
			boolean monthStatus			= false;
			boolean yearStatus			= false;

			// Each step runs only when the previous one succeeded, so later fields stay null after
			// a failure; for example, if setupTermsViewer fails, mCircle is never looked up and
			// showCircle does nothing.
			linkStatus = setupLinks();
			if( linkStatus == false )
			{
				Log.e( TAG, "Error setting up the Links" );
			}
			else
			{
				versionStatus = setupVersionView();
				if( versionStatus == false )
				{
					Log.e( TAG, "Error setting up the Version Number" );
				}
				else
				{
					termsViewerStatus = setupTermsViewer();
					if( termsViewerStatus == false )
					{
						Log.e( TAG, "Error setting up the TermsViewer" );
					}
					else
					{
						circleStatus = setupProgressCircle();
						if( circleStatus == false )
						{
							Log.e( TAG, "Error setting up the ProgressCircle" );
						}
						else
						{

							// The circle starts hidden and is shown only while a terms page loads;
							// hideCircle posts to a Handler, so the change applies after init
							// returns.
							hideCircle();

							monthStatus = setUpMonths();
							if( monthStatus == false )
							{
								Log.e( TAG, "Could not set up the months" );
								retStatus = false;
							}
							else
							{
								yearStatus = setUpYears();
								if( yearStatus == false )
								{
									Log.e( TAG, "Could not set up the years" );
									retStatus = false;
								}
								else
								{
									retStatus = true;
									Log.v( TAG, "Completed init()" );
								}
							}
						}
					}
				}
			}
		}

		return( retStatus );
	}


	/**
	 * Sets up the list with the parents (months).
	 *
	 * @return
	 */
	private boolean setUpMonths()
	{
		boolean retStatus = false;
		Resources res = this.mContext.getResources();
		String[] listParent = res.getStringArray( R.array.monthsParent );

		// The spinner entries come from the layout; this method only attaches a selection
		// listener.
		this.mListMonth = ( Spinner ) this.getLayout().findViewById( R.id.regFieldBirthMon );
		if( this.mListMonth == null )
		{
			Log.e( TAG, "Cannot setup the month list, cannot locate the ExpandableListView on the screen." );
		}
		else
		{
			retStatus = true;
			this.mListMonth.setOnItemSelectedListener( new OnItemSelectedListener()
			{
				@Override
				public void onNothingSelected( AdapterView<?> arg0 )
				{
				}

				@Override
				public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
				{
					// The raw position becomes the month number; for example, position 3 stores 3,
					// while position 0 stores 0, which validateForm rejects and saveValues skips.
					mMonthValue = ( int ) position;
				}
			} );
		}

		return ( retStatus );
	}


	/**
	 * Sets up the list with the parents (years).
	 *
	 * @return
	 */
	private boolean setUpYears()
	{
		boolean retStatus = false;
		Resources res = this.mContext.getResources();
		String[] listParent = res.getStringArray( R.array.yearsParent );

		mListYear = (Spinner) this.getLayout().findViewById( R.id.regFieldBirthYear );
		if( mListYear == null )
		{
			Log.e( TAG, "Cannot setup the year list, cannot locate the ExpandableListView on the screen." );
		}
		else
		{
			retStatus = true;
			mListYear.setOnItemSelectedListener( new OnItemSelectedListener()
			{
				@Override
				public void onNothingSelected( AdapterView<?> arg0 )
				{
				}

				@Override
				public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
				{
					// Stores the item text unchanged; validateForm later rejects text containing
					// "Year" and parses the rest with Integer.valueOf.
					mYearValue = ( String ) parent.getItemAtPosition( position );
				}
			} );
		}

		return ( retStatus );
	}


 	/**
	 * Configures the links and their targets.
	 *
	 */
	private boolean setupLinks()
	{
		// Always true; a missing layout only skips the wiring.
		boolean retStatus = true;

		// -----------------------------
		// Set up our button here

		if( this.mLayout != null )
		{
			this.mLinkTermsOfUse	= ( TextView ) this.mLayout.findViewById( R.id.regTermsOfUseLink );
			this.mLinkTermsOfUse.setTypeface( null, Typeface.BOLD );
			// setPaintFlags replaces all paint flags with the underline flag alone.
			this.mLinkTermsOfUse.setPaintFlags( Paint.UNDERLINE_TEXT_FLAG );
			this.mLinkTermsOfUse.setOnTouchListener( this );

			this.mLinkPrivacy		= ( TextView ) this.mLayout.findViewById( R.id.regPrivacyLink );
			this.mLinkPrivacy.setTypeface( null, Typeface.BOLD );
			this.mLinkPrivacy.setPaintFlags( Paint.UNDERLINE_TEXT_FLAG );
			this.mLinkPrivacy.setOnTouchListener( this );

			// Resetting both flags arms the links for the next touch; the JavaScript alert handler
			// calls this method again for that purpose.
			this.mWebViewInjectionComplete  = false;
			this.mLinkBeenPressed           = false;
		}

		return( retStatus );
	}

	/**
	 * Presents Terms of Use -- using the injected buttons.
	 *
	 */
	public void showTermsOfUse()
	{
		Resources res = this.mContext.getResources();

		String url =  res.getString( R.string.urlForTermsOfUse );
		showWebDialog( url );

	}

	/**
	 * Shows the privacy policy on the screen
	 *
	 */
	public void showPrivacyPolicy()
	{
		Resources res = this.mContext.getResources();

		String url =  res.getString( R.string.urlForPrivacyPolicy );
		showWebDialog( url );
	}


	/**
	 * Show's the web display.
	 *
	 * @param aTargetUrl
	 */
	private void showWebDialog( String aTargetUrl )
	{
		// The circle is shown first; onPageFinished in MyWebViewClient hides it once the page has
		// loaded.
		this.showCircle();

		if( this.mTermsViewer == null )
		{
			Log.e( TAG, "Cannot launch web dialog, our WebView is null.  Initialize it first?" );
		}
		else
		{
			// The built URL is only substituted into the injected HTML as __TargetUrl; the WebView
			// itself loads the raw resource.
			this.injectButtons( "https://" + this.mDomain + aTargetUrl );
		}
	}



	/**
	 * Builds up the Web Viewer Component
	 *
	 * @return
	 */
	public boolean setupTermsViewer()
	{
		boolean retStatus = false;

		if( mLayout != null )
		{
			// Created in code and added last, so it sits above the inflated views and fills the
			// parent; setupWebViewBits hides it until a page finishes.
			mTermsViewer = new WebView( mContext );

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
				(
					new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT,
					                                 RelativeLayout.LayoutParams.FILL_PARENT ) );

			mTermsViewer.setLayoutParams( lp );

			// --------------------------------------------
			// Check to make sure we created the viewer

			if( mTermsViewer == null )
			{
				retStatus = false;

				Log.e( TAG, "Cannot create TermsViewer" );

				return( retStatus );
			}
			else
			{
				// -------------------------------
				// Add the viewer to our layout
				// -------------------------------

				mLayout.addView( mTermsViewer );
			}
		}

		// Runs even when mLayout is null; mTermsViewer then stays null, setupWebViewBits returns
		// false and init stops at this step.
		retStatus = this.setupWebViewBits();

		return( retStatus );
	}


	/**
	 * Sets up the setting call backs for the WebView
	 *
	 * @return
	 */
	private boolean setupWebViewBits()
	{
		boolean retStatus = false;

		if( mTermsViewer == null )
		{
			Log.e( TAG, "WebView is NULL, need to setup the Frame first" );
		}
		else
		{
			// JavaScript is required because the injected page reports its buttons through alert
			// calls, which MyWebChromeClient handles.
			mTermsViewer.getSettings().setJavaScriptEnabled( true );
			mTermsViewer.getSettings().setPluginState( WebSettings.PluginState.OFF );
			mTermsViewer.getSettings().setDefaultZoom( WebSettings.ZoomDensity.FAR );
			mTermsViewer.getSettings().setBuiltInZoomControls( false );
			mTermsViewer.getSettings().setAppCacheEnabled( false );
			// Together with the clear calls below, this makes each opening fetch fresh content
			// rather than cached pages or history.
			mTermsViewer.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
			// Overview mode and a wide viewport fit the page's width to the screen.
			mTermsViewer.getSettings().setLoadWithOverviewMode( true );
			mTermsViewer.getSettings().setUseWideViewPort( true );
			mTermsViewer.clearHistory();
			mTermsViewer.clearFormData();
			mTermsViewer.clearCache( true );
			mTermsViewer.resumeTimers();
			// A fixed user agent string is sent instead of the device default.
			mTermsViewer.getSettings().setUserAgentString( "Mozilla/5.0 (Linux; U; Android 4.0.3; en-us; TABEO Build/IML74K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30" );

			MyWebChromeClient mwebChromeClient = new MyWebChromeClient();
			mTermsViewer.setWebChromeClient( mwebChromeClient );

			MyWebViewClient mviewClient = new MyWebViewClient();
			mTermsViewer.setWebViewClient( mviewClient );

			// Hidden until onPageFinished reveals it on the UI Handler.
			mTermsViewer.setVisibility( View.GONE );

			retStatus = true;
		}

		return( retStatus );
	}


	/**
	 * Hides the terms viewer.
	 */
	private void dismissTermsViewer()
	{
		if( mTermsViewer != null )
		{
			// Only hides the view; the content stays, and the next injectButtons call reloads it.
			mTermsViewer.setVisibility( View.GONE );
		}
	}


	/**
	 * Injects the OK and Cancel buttons into the targeted HTML code.
	 *
	 * @param aTargetUrl
	 */
	private void injectButtons( String aTargetUrl )
	{
		Log.v( TAG, "Injecting Buttons" );

		String injection = null;

		// Loads only once per arming of the links; setupLinks clears the flag again.
		if( mWebViewInjectionComplete == false )
		{
			mWebViewInjectionComplete = true;

			if( mDomain == null )
			{
				Log.e( TAG, "Cannot determine domain, and cannot inject buttons" );
			}
			else
			{
				injection = genInjectionHTML( R.raw.dialog_buttons_injection, aTargetUrl );
				if( RegistrationScreen.DEBUG == true )
				{
					Log.v( TAG, "Injection is [" + injection + "]" );
				}

				// The generated HTML is loaded as data with mDomain as its base URL, so relative
				// references in the page resolve against that domain.
				mTermsViewer.loadDataWithBaseURL( mDomain, injection, "text/html", "utf-8", null );
			}
		}
	}


	/**
	 * Gets the generated HTML.
	 *
	 * @param resId
	 * @param aTargetUrl
	 * @return
	 */
	public String genInjectionHTML( int resId, String aTargetUrl )
	{
		String retStr = null;
		InputStream in_s = null;

		try
		{
			Resources res = mContext.getResources();
			in_s = res.openRawResource( resId );

			// available() gives the buffer size and a single read fills it; the bytes are decoded
			// with the platform default charset.
			byte[] b = new byte[ in_s.available() ];
			in_s.read( b );
			retStr = new String( b );
		}
		catch( Exception e )
		{
			// On any failure retStr stays null, the placeholders are not filled and the method
			// returns null.
			e.printStackTrace();
		}
		finally
		{
			if( in_s != null )
			{
				try
				{
					in_s.close();
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}

		if( retStr != null )
		{
			// replaceAll treats the replacement as a pattern replacement, so "$" or "\" in the URL
			// or domain act as group references or escapes; for example, on a 720x1280 screen
			// "_windowHeight" becomes "1280px".
			retStr = retStr.replaceAll( "_windowHeight", mScreenDimensions.mScreenHeight + "px" );
			retStr = retStr.replaceAll( "_windowWidth", mScreenDimensions.mScreenWidth + "px" );
			// The confirm label is emptied and the cancel label reads "Continue".
			retStr = retStr.replaceAll( "__ConfirmPrompt", "" );
			retStr = retStr.replaceAll( "__CancelPrompt", "Continue" );
			retStr = retStr.replaceAll( "__TargetUrl", aTargetUrl );
			retStr = retStr.replaceAll( "__BaseUrl", mDomain );
		}

		return( retStr );
	}


	/**
	 * Specifies the setup for our progress circle.
	 *
	 * @return
	 */
	private boolean setupProgressCircle()
	{
		boolean retStatus = false;

		// In init this runs only after setupTermsViewer succeeded, which means mLayout was
		// inflated.
		mCircle = ( ProgressBar ) mLayout.findViewById( R.id.registration_progressCircle );
		if( mCircle == null )
		{
			Log.e( TAG, "Cannot locate progress circle" );
			retStatus = false;
		}
		else
		{
			mCircle.setIndeterminate( false );
			retStatus = true;
		}

		return( retStatus );
	}


	/**
	 * Shows the progress circle if it has been setup.
	 *
	 */
	public void showCircle()
	{
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, normally the UI thread; the visibility change applies on a later pass of the
		// loop.
		Handler  mHandler = new Handler();
		if( ( mCircle != null ) && ( mHandler != null ) )
		{
			mHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					mCircle.setVisibility( View.VISIBLE );
				}
			} );
		}
	}


	/**
	 * Hides the progress circle if it has been set up.
	 */
	public void hideCircle()
	{
		Handler  mHandler = new Handler();
		if( ( mCircle != null ) && ( mHandler != null ) )
		{
			mHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					mCircle.setVisibility( View.GONE );
				}
			} );
		}
	}


	/**
	 * Makes sure everything is OK before we get started.
	 *
	 * @return
	 */
	public boolean preflight()
	{
		boolean retStatus = true;

		// Fails only when the object is not yet initialized and has no context; after init it
		// always passes.
		if( ( this.initialized == false ) &&
		    ( this.mContext == null ) )
		{
			Log.e( TAG, "Preflight failure" );
			this.initialized = false;
			retStatus = false;
		}

		return( retStatus );
	}

	/**
	 * Releases the bitmaps and views held by this screen.
	 *
	 */
	public void release()
	{
		// Recycling is gated on mBitmapManager, while the static recycleBitmap does the work.
		if( mBitmapManager != null )
		{
			BitmapManager.recycleBitmap( mBackgroundBitmap );
			BitmapManager.recycleBitmap( mLogoBitmap );
		}

		if( mLayout != null )
		{
			// Removing all children also detaches the WebView; after mTermsViewer is cleared,
			// showWebDialog logs an error instead of loading.
			mLayout.removeAllViews();
		}

		mTermsViewer = null;
	}


	/**
	 * Returns the layout.
	 *
	 * @return
	 */
	public RelativeLayout getLayout()
	{
		return( mLayout );
	}


	/**
	 * Sets the layout to whatever was supplied.
	 *
	 * @param aLayout
	 */
	private void setLayout( RelativeLayout aLayout )
	{
		mLayout = aLayout;
	}


	/**
	 * Keeps the soft keyboard hidden for this screen.
	 *
	 */
	public void setFocus()
	{
		if( this.mLayout != null )
		{
			Log.i( TAG, "Setting focus" );

			// Only the soft input mode changes; no view receives focus.
			this.mContext.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		}
	}


	/**
	 * Sets up the version number.
	 *
	 * @return
	 */
	private boolean setupVersionView()
	{
		// Always true; a missing version view is only logged, so init continues.
		boolean retStatus = true;

		if( this.mLayout != null )
		{
			mVersionView = ( TextView ) mLayout.findViewById( R.id.versionDetails );
			if( mVersionView != null )
			{
				// Shows text such as "1.2 (34)"; mPrefs must be non-null here.
				mVersionView.setText( mPrefs.versionName() + " (" + mPrefs.versionCode() + ")" );
			}
			else
			{
				Log.e( TAG, "Cannot locate version on screen" );
			}
		}
		else
		{
			Log.e( TAG, "Cannot locate the login screen layout" );
		}

		return( retStatus );
	}


	/**
	 * Responds to Touch events.
	 *
	 * @param v
	 * @param event
	 * @return
	 */
	@Override
	public boolean onTouch( View v, MotionEvent event )
	{
		// Returns true, consuming the event, only for ACTION_DOWN on a link while the links are
		// armed; otherwise false lets the view handle it.
		boolean retStatus = true;

		if( DEBUG == true )
		{
			Log.v( TAG, "Touch Link Been Pressed [" + mLinkBeenPressed + "] [" + event.getAction() + "]" );
		}

		if( mLinkBeenPressed == false )
		{
			if( v == mLinkTermsOfUse )
			{
				if( event.getAction() == MotionEvent.ACTION_DOWN )
				{
					// Latches before the page opens, so the rest of the gesture and any further
					// touches return false until the links are re-armed.
					mLinkBeenPressed = true;
					showTermsOfUse();
				}
				else
				{
					retStatus = false;
				}
			}
			else if( v == mLinkPrivacy )
			{
				if( event.getAction() == MotionEvent.ACTION_DOWN )
				{
					mLinkBeenPressed = true;
					showPrivacyPolicy();
				}
				else
				{
					retStatus = false;
				}
			}
			else
			{
				retStatus = false;
			}
		}
		else
		{
			retStatus = false;
		}

		return( retStatus );
	}



	/**
	 * Saves the form values to the preferences.
	 *
	 * @return
	 */
	public boolean saveValues()
	{
		boolean retStatus = true;

		// Fields are read straight from the layout; mLayout and mPrefs must be non-null.
		EditText emailField = (EditText) mLayout.findViewById( R.id.regFieldEmail );
		if( emailField != null )
		{
			mPrefs.saveUsername( emailField.getText().toString() );
		}

		EditText passwordField = (EditText) mLayout.findViewById( R.id.regFieldPassword );
		if( emailField != null )
		{
			mPrefs.password( passwordField.getText().toString() );
		}


		// Month and year are only logged here, with the month formatted as two digits (3 becomes
		// "03"); validateForm stores them after the age check.
		if( ( mMonthValue > 0 ) && ( mMonthValue < 13 ) )
		{
			if( DEBUG == true )
			{
				Log.v( TAG, "Saving month value  [" + mMonthValue + "]" );
			}

			String monthStr = String.format( "%02d", mMonthValue );
			if( DEBUG == true )
			{
				Log.v( TAG, "Month Value is [" + monthStr + "]" );
			}
		}

		if( ( mYearValue != null ) && ( mYearValue.contains( "Year" ) == false ) )
		{
			if( DEBUG == true )
			{
				Log.v( TAG, "Saving year value   [" + mYearValue + "]" );
			}
		}

		// Referrer tag
		mPrefs.referrer( "studio" );

		// Always true.
		return( retStatus );
	}


	/**
	 * Validates the form
	 *
	 * @return
	 */
	public boolean validateForm()
	{
		boolean retStatus = true;
		// A fresh map on each call keeps errors from an earlier run from lingering.
		mErrorList        = new HashMap<String, ErrorEntry>();
		EditText emailET  = null;
		EditText passwordET = null;
		EditText confirmET  = null;
		String   password   	= null;
		String   confirm    	= null;

		Log.v( TAG, "Validating Form" );

		if( mLayout != null )
		{
			emailET = ( EditText ) mLayout.findViewById( R.id.regFieldEmail );
			if( emailET == null )
			{
				Log.e( TAG, "Cannot locate email in form -- cannot validate" );
			}
			else
			{
				String email = emailET.getText().toString();

				if( ( email == null ) || ( email.length() < 1 ) )
				{
					// An empty email gets error 400 and only a non-empty one is pattern-checked
					// for 423, so the email field gets at most one of these errors.
					putError( R.id.regFieldEmail, R.string._error_phrase_400 );
				}
				else if( validEmail( email ) == false )
				{
					putError( R.id.regFieldEmail, R.string._error_phrase_423 );
				}
			}

			passwordET = ( EditText ) mLayout.findViewById( R.id.regFieldPassword );
			if( passwordET == null )
			{
				Log.e( TAG, "Cannot locate email in form -- cannot validate" );
			}
			else
			{
				password = passwordET.getText().toString();

				if( ( password == null ) || ( password.length() < 1 ) )
				{
					putError( R.id.regFieldPassword, R.string._error_phrase_401 );
				}

			}

			confirmET = ( EditText ) mLayout.findViewById( R.id.regFieldConfirm );
			if( confirmET == null )
			{
				Log.e( TAG, "Cannot locate email in form -- cannot validate" );
			}
			else
			{
				confirm = confirmET.getText().toString();

				if( ( confirm == null ) || ( confirm.length() < 1 ) )
				{
					putError( R.id.regFieldConfirm, R.string._error_phrase_403 );
				}
			}

			// Short-password and mismatch errors share the confirm key, so the later one wins; for
			// example, "abc" against "abd" stores 402 and then replaces it with 404.
			if( password.length() < 6 )
			{
				putError( R.id.regFieldConfirm, R.string._error_phrase_402 );
			}

			if( password.equals( confirm ) == false )
			{
				putError( R.id.regFieldConfirm, R.string._error_phrase_404 );
			}

			if( ( mMonthValue <= 0 ) || ( mMonthValue > 12 ) )
			{
				putError( R.id.regPromptParentBirth, R.string._error_phrase_428 );
			}

			if( ( mYearValue == null ) || ( mYearValue.length() < 1 ) || ( mYearValue.contains( "Year" ) == true ) )
			{
				putError( R.id.regPromptParentBirth, R.string._error_phrase_429 );
			}

			// The age check runs only when both month and year passed the range checks above.
			if( ( mMonthValue > 0 ) &&
			    ( mMonthValue <= 12 ) &&
			    ( mYearValue != null ) &&
			    ( mYearValue.length() > 1 ) &&
			    ( mYearValue.contains( "Year" ) == false ) )
			{
				Calendar rightNow = Calendar.getInstance();

				int mobMonth	= mMonthValue;
				// Worked example: current month 5 of year Y and a birth date of month 8 in year
				// Y-13 give yearDiff 13, monthDiff -3 and 153 months, which is below 156, so error
				// 430 is stored.
				int mobYear		= Integer.valueOf( mYearValue );
				int currMonth	= rightNow.get( Calendar.MONTH ) + 1;
				int currYear	= rightNow.get( Calendar.YEAR );
				int leastYear	= 13;

				int yearDiff	= currYear - mobYear;
				int monthDiff	= currMonth - mobMonth;

				int leastYearInMonths   = leastYear * 12;
				int currYearinMonths    = ( yearDiff * 12 ) + monthDiff;

				// Fewer than 13 whole years is rejected outright; at exactly 13 years the month
				// total decides, and anything older passes.
				if( yearDiff < leastYear )
				{
					putError( R.id.regPromptParentBirth, R.string._error_phrase_430 );
				}
				else if( currYearinMonths < leastYearInMonths )
				{
					putError( R.id.regPromptParentBirth, R.string._error_phrase_430 );
				}
				else if( mPrefs != null )
				{
					// The parent birth month and year are stored only when the age check passes.
					mPrefs.parentMonth( mMonthValue );
					mPrefs.parentYear( mYearValue );
				}
			}
		}
		else
		{
			Log.e( TAG, "Cannot validate the form, layout is null" );
			retStatus = false;
		}

		// ------------------------------------------------------
		// If there was an error -- display it on the screen.

		if( retStatus == true )
		{
			// Clears previous field errors before showing new ones.
			emailET.setError( null );
			passwordET.setError( null );
			confirmET.setError( null );

			if( mErrorList.size() > 0 )
			{
				ErrorEntry ee = null;

				Log.v( TAG, "Highlighting fields" );

				// Only the first error found in the order email, password, confirm is shown on a
				// field; birth-date errors appear only in the toast.
				ee = getError( R.id.regFieldEmail );
				if( ee != null )
				{
					Log.v( TAG, "Email Error [" + ee.errorStr + "]" );
					emailET.setError( ee.errorStr );
				}
				else
				{
					ee = getError( R.id.regFieldEmail );
					if( ee != null )
					{
						Log.v( TAG, "Email Error [" + ee.errorStr + "]" );
						emailET.setError( ee.errorStr );
					}
					else
					{
						ee = getError( R.id.regFieldPassword );
						if( ee != null )
						{
							Log.v( TAG, "Password Error [" + ee.errorStr + "]" );
							passwordET.setError( ee.errorStr );
						}
						else
						{
							ee = getError( R.id.regFieldConfirm );
							if( ee != null )
							{
								Log.v( TAG, "Confirm Error [" + ee.errorStr + "]" );
								confirmET.setError( ee.errorStr );
							}
						}
					}
				}

				// More than one entry shows the generic 422 message; exactly one shows that
				// entry's own text, such as the mismatch message when only 404 was stored.
				if( mErrorList.size() > 1 )
				{
					Toast toast = Toast.makeText( mContext, mContext.getResources().getString( R.string._error_phrase_422 ), Toast.LENGTH_LONG );
					toast.show();
				}
				else
				{
					Object[] errorAry = mErrorList.values().toArray();
					ErrorEntry error = ( ErrorEntry ) errorAry[ 0 ];

					Toast toast = Toast.makeText( mContext, error.errorStr, Toast.LENGTH_LONG );
					toast.show();
				}

				// Any stored error makes the method return false.
				retStatus = false;
			}
		}

		return( retStatus );
	}



	/**
	 * Valida the email address.
	 *
	 * @param target
	 * @return
	 */
	private boolean validEmail( CharSequence target )
	{
		// The whole string must match the platform's email address pattern.
		return( target == null ? false : Patterns.EMAIL_ADDRESS.matcher( target ).matches() );
	}


	/**
	 * Put on the error list.
	 *
	 * @param id
	 * @param errId
	 */
	private void putError( int id, int errId )
	{
		// getError converts the id the same way, so lookups match the stored keys.
		String key = new Integer( id ).toString();
		ErrorEntry ee = new ErrorEntry();
		ee.errorStr = mContext.getResources().getString( errId );
		Log.v( TAG, "Storing [" + key + "]  [" + ee.errorStr + "]" );

		mErrorList.put( key, ee );
	}


	/**
	 * Returns the error.
	 *
	 * @param id
	 * @return
	 */
	private ErrorEntry getError( int id )
	{
		String key = new Integer( id ).toString();
		return( mErrorList.get( key ) );
	}


	/**
	 * HelperClass: Error List.
	 *
	 */
	private class ErrorEntry
	{
	  /**
	   * Holds the resolved message text, not the resource id.
	   */
	  public String errorStr;
	}


	/**
	 * Allows us to catch Alerts from JavaScript
	 *
	 */
	private class MyWebChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged( WebView view, int progress )
		{
			if( DEBUG == true )
			{
				Log.e( TAG, " -------------> Progress Changed . . . . [" + progress + "]" );
			}
		}

		@Override
		public boolean onConsoleMessage( ConsoleMessage cm )
		{
			if( DEBUG == true )
			{
				Log.e( TAG, "[Console] [" + cm.lineNumber() + "] [" + cm.message() + "]" );
			}

			// Returning true marks console messages as handled.
			return true;
		}

		@Override
		public boolean onJsAlert( WebView view, String url, String message, JsResult result )
		{
			if( DEBUG == true )
			{
				Log.i( TAG, "JS ALERT [" + url + "]  [" + message + "]" );
			}

			if( message != null )
			{
				// The injected page reports its buttons through alert("confirm") or
				// alert("cancel"). Both hide the viewer and re-arm the links.
				if( message.equalsIgnoreCase( "confirm" ) )
				{
					dismissTermsViewer();
					setupLinks();               // Reset, we can accept events.
					result.confirm();
				}
				else if( message.equalsIgnoreCase( "cancel" ) )
				{
					dismissTermsViewer();
					setupLinks();               // Reset, we can accept events.
					result.cancel();
				}
				else
				{
					// Any other alert is acknowledged without hiding the viewer or re-arming the
					// links.
					result.confirm();
				}
			}

			super.onJsAlert( view, url, message, result );
			// Returning true tells the WebView that the client has handled the alert, so no
			// platform dialog is shown.
			return( true );
		}
	}


	/**
	 * WebView Client
	 *
	 */
	private class MyWebViewClient extends WebViewClient
	{
		/**
		 * Handler
		 */
		Handler mHandler = new Handler();

		@Override
		public void onPageFinished( WebView view, String url )
		{
			Log.d( TAG, "Page Finished Loading" );

			// Posting at the front of the queue runs the reveal before other pending messages;
			// hideCircle then posts its own change.
			mHandler.postAtFrontOfQueue( new Runnable()
			{
				@Override
				public void run()
				{
					Log.v( TAG, "Revealing WebView" );
					if( mTermsViewer != null )
					{
						mTermsViewer.setVisibility( View.VISIBLE );
					}

					hideCircle();

					Log.v( TAG, "Done Revealing WebView" );
				}
			} );

			super.onPageFinished( view, url );
		}


		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
		{
			Log.d( TAG, "*** Error [" + description + "] [" + failingUrl + "]" );

			// Only a short toast with the description is shown; the viewer and circle are left as
			// they are.
			Toast.makeText( mContext, description, Toast.LENGTH_SHORT ).show();
		}
	}
}
