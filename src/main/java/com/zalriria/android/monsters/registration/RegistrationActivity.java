/*
 * Runs account registration and the editing of a user's children in one activity, swapping a
 * registration screen, a child list screen and a child edit screen in and out with setContentView.
 * onCreate checks the network, then either shows the registration form when no username is saved,
 * or logs in through the shared Singleton to edit children. Server replies come back through
 * onSuccess, which picks an onSuccess_ handler by numeric code; these handlers chain account
 * creation to login and then to fetching children. mState decides whether a fetched list builds
 * the list screen anew (STATE_CHILD_EDIT) or refills it in place (STATE_CHILD_EDIT_RELOAD). Every
 * server call goes through recheckSingleton first, and onError shows its message as a toast and
 * finishes the activity.
 */
package com.zalriria.android.monsters.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalriria.android.initialization.NetworkDetector;
import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.server.ServerSessionSingletonDelegate;
import com.zalriria.android.monsters.server.Singleton;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.screens.ChildEditScreen;
import com.zalriria.android.screens.ChildListScreen;
import com.zalriria.android.screens.ChildListScreenDelegate;
import com.zalriria.android.screens.RegistrationScreen;
import com.zalriria.common.child.Child;
import com.zalriria.common.child.ChildVector;

import org.apache.commons.lang.ClassUtils;

/******************************************************************************************
 * Class RegistrationActivity
 * This class does the painting of the registration window, presenting these components:
 * 		  The RegistrationScreen (see RegistrationScreen class)
 * 		  The ChildListScreen (see ChildListScreen class)
 * 		  The ChildEditScreen (see ChildEditScreen class)
******************************************************************************************/
public class RegistrationActivity extends FragmentActivity implements ServerSessionSingletonDelegate, ChildListScreenDelegate {


	private final String							TAG				= "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	/**
	 * Gates the verbose logging in editChild, onActivityResult and several onSuccess_ handlers.
	 */
	public static boolean DEBUG = false;

	private String									nameOfActivityForResult;

	private RegistrationScreen						mRegistrationScreen;

	private ChildEditScreen							mChildEditScreen;
	private ChildListScreen							mChildListScreen;
	private Spinner									mListMonth;
	private Spinner									mListYear;
	private Spinner									mListGender;

	private String									mMonthValue;
	private String									mYearValue;
	private String									mGenderValue;

	/**
	 * Children the account holds. It is reset from each fetched list and raised after a new child
	 * is transmitted, then compared with mMaxChildren to refuse further additions.
	 */
	public int										mChildCount		= 0;
	/**
	 * Once mChildCount reaches this limit (for example 3 of 3), asking to add a child shows the
	 * _error_phrase_425 toast instead of opening a form.
	 */
	public static int								mMaxChildren	= 3;

	private ChildVector								mChildVector;

	/**
	 * Values for mState, which tells onResume which layout to show and tells
	 * onSuccess_fetchChildren whether to build the child list anew or refill it.
	 */
	public final static int							STATE_USER_REGISTRATION	= 0;
	public final static int							STATE_CHILD_EDIT		= 1;				// Edit and List
	public final static int							STATE_CHILD_EDIT_RELOAD	= 2;				// Reload
	public final static int							STATE_CHILD_DELETE		= 3;
	private int										mState					= STATE_USER_REGISTRATION;

	public Preferences			mPrefs					= null;
	/**
	 * Static, so it outlives any one activity instance; recheckSingleton creates it on first use
	 * and points its delegate at the current instance each time.
	 */
	public static Singleton	mSingleton			= null;

	/******************************************************************************************************************
	 * PUBLIC FUNCTIONS
	 ******************************************************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate Starting");
		// Must exist before the username check below and before onNext, onPause and the child
		// handlers read from it.
		mPrefs = new Preferences(this);

		NetworkDetector nd = new NetworkDetector(this);
		Log.v(TAG, "Network is [" + nd.getSpeed() + "]");

		// A speed of "none" means no network: the activity reports _error_phrase_427 and onError
		// finishes it.
		if (nd.getSpeed().equalsIgnoreCase("none") == false) {
			// A null or empty username means a new user, who gets the registration form; otherwise
			// login leads straight to child editing.
			if (mPrefs.getUsername() == null || mPrefs.getUsername().length() < 1) {
				recheckSingleton();
				screenInit();
			} else {
				editAccount();
			}
		} else {
			onError(getString(R.string._error_phrase_427));
		}
		
		
		Log.v(TAG, "onCreate Complete");
	}

	
	/**************************************************
	 * METHOD screenInit
	 *       Builds the registration screen for a user who has no saved username yet.
	 **************************************************/
	public boolean screenInit() {
		boolean result = false;
		Log.v(TAG, "Initializing Screen");
		// The form is only built here; onResume shows its layout because mState is set to
		// STATE_USER_REGISTRATION below.
		mRegistrationScreen = new RegistrationScreen(this);
		
		// init runs only when preflight succeeds.
		if (mRegistrationScreen.preflight() == true) {
			mRegistrationScreen.init();
		}
		
		if (mRegistrationScreen == null) {
			Log.e(TAG, "Could not initialize Registration Screen");
		} else {
			// Look up the buttons on the basic screen
			Button cancelButton;
			Button nextButton;
			
			cancelButton = (Button) findViewById(R.id.registerCancelButton);
			nextButton   = (Button) findViewById(R.id.registerNextButton);
			
			mRegistrationScreen.setFocus();
			mState = STATE_USER_REGISTRATION;
			Log.v(TAG, "Initializing Complete");
			result = true;
		}
		return result;
	}

	/**************************************************
	 * METHOD onCancel
	 *       Closes the activity
	 **************************************************/
	public void onCancel(View v) {
		finish();
	}

	/**************************************************
	 * METHOD onNext
	 * Quick check before executing anything
	 **************************************************/
	public void onNext(View v) {

		// Account creation needs three things in turn: a valid form, a network that is not "none",
		// and a successful saveValues.
		if (mRegistrationScreen != null) {
			if (mRegistrationScreen.validateForm()) {
				if (mPrefs.networkSpeed().equalsIgnoreCase("none")) {
					onError(getString(R.string._error_phrase_427));
				} else if (mRegistrationScreen.saveValues()) {
					proceedToStepTwo();
				} else {
					// If we are here, it means that we cannot create an account.
					onError(getString(R.string._error_phrase_426));
				}
			}
		}

	}

	/**************************************************
	 * PRIVATE METHOD proceedToStepTwo
	 *       Asks the server to create the account
	 **************************************************/
	private void proceedToStepTwo() {
		// The progress circle is shown before the request; the reply comes back through onSuccess
		// with code 1.
		mRegistrationScreen.showCircle();
		recheckSingleton();
		mSingleton.createAccount(mPrefs.getUsername(), mPrefs.plainTextPassword());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG,"== onResume");
		// Picks the layout by mState. STATE_CHILD_EDIT_RELOAD leaves the current view as it is,
		// because the list is refilled in place by onSuccess_fetchChildren.
		switch (mState) {
			case STATE_USER_REGISTRATION:
				if (mRegistrationScreen != null) {
					Log.v(TAG, "Revealing Registration Screen");
					setContentView(mRegistrationScreen.getLayout());
					Log.v(TAG, "Done Revealing Registration Screen");
				}
				break;

			case STATE_CHILD_EDIT:
				if (mChildEditScreen != null) {
					Log.v(TAG, "Revealing Children Edit Screen");
					setContentView(mChildEditScreen.getLayout());
					Log.v(TAG, "Done Revealing Children Edit Screen");
				}
				break;
				
			case STATE_CHILD_EDIT_RELOAD:
				
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, " *** onPause");

		// Only when the activity is really finishing: an empty layout replaces the screen, and the
		// registration screen is released.
		if (isFinishing()) {
			RelativeLayout r = new RelativeLayout(this);
			setContentView(r);

			if (mRegistrationScreen != null) {
				mRegistrationScreen.release();
			}
			// If no current child id is saved (null or empty), control goes back to the worker
			// activity in APP_STATE_LOGIN state.
			if (!((mPrefs.currentChildId() != null) && (mPrefs.currentChildId().length() >= 1))) {

				// No child is selected, hand back to the worker activity
				new WorkerActivityLauncher(this).resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LOGIN);

			}
		}
	}

	/**************************************************
	 * ********************************************
	 * OVERRIDE: Activity
	 * ********************************************
	 **************************************************/
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/******************************************************************************************************************
	 * PRIVATE FUNCTIONS
	 ******************************************************************************************************************/
	private void editAccount() {
		recheckSingleton();
		// The state is set before login so that onSuccess_login fetches children and
		// onSuccess_fetchChildren takes the build branch.
		mState = STATE_CHILD_EDIT;
		mSingleton.login();
	}

	/******************************************************************************************************************
	 * CHILD EDIT FUNCTIONS
	 ******************************************************************************************************************/

	public boolean screenInit_childLoop(ChildVector cv) {
		boolean result = false;
		// Runs only in the edit states. It builds the list screen, loads cv into it, and only on
		// success sets mChildCount to cv.size().
		if (mState == STATE_CHILD_EDIT || mState == STATE_CHILD_EDIT_RELOAD) {
			if (screenInit_childList()) {
				if (loadChildList(cv)) {
					mChildCount = cv.size();
					result = true;
				}
			}
		} else {
			Log.e(TAG, "State is incorrect, should be returning from a login here, with State = STATE_CHILD_EDIT");
		}

		return result;
	}

	public boolean screenInit_childList() {
		boolean result = true;
		Log.v(TAG, "Initializing Child List Screen");

		// A new list screen on each call, with this activity as delegate so that a chosen child
		// comes back through editChild.
		mChildListScreen = new ChildListScreen(this);
		mChildListScreen.setDelegate(this);

		if (mChildListScreen.preflight() == true) {
			mChildListScreen.init();
		}

		if (mChildListScreen == null) {
			Log.e(TAG, "Could not initialize Child List Screen");
			result = false;
		} else {

			mChildListScreen.setFocus();
			// Setting STATE_CHILD_EDIT makes the following loadChildList call load rather than
			// reload.
			mState = STATE_CHILD_EDIT;
			
			Log.v(TAG, "Initializing Child List Complete");
		}
		return result;
	}

	public boolean loadChildList(ChildVector cv) {
		boolean result = false;
		// A non-empty list is loaded or reloaded according to mState, and false is returned only
		// if that fails. A null or empty list opens a blank form for a new child and returns true;
		// for example, a list of size 0 shows no list at all.
		if (cv != null && cv.size() > 0) {
			Log.v(TAG, "We have [" + cv.size() + "] children, edit them");
			switch (mState) {
				case STATE_CHILD_EDIT:
					if (!mChildListScreen.load(cv)) {
						return result;
					}
					break;

				case STATE_CHILD_EDIT_RELOAD:
					if (!mChildListScreen.reload(cv)) {
						return result;
					}
					break;
			}
		} else {
			Log.v(TAG, "We have no children, just add them");
			screenInit_childEdit(null);
			switchToEditChildView();
		}
		return true;
	}

	@Override
	public void editChild(Child aChild) {
		// Called back by the list screen when the user picks a child.
		if (DEBUG) Log.v(TAG, "Edit a child [" + aChild.name() + "] [" + aChild.childId() + "]");
		
		screenInit_childEdit(aChild);
		switchToEditChildView();
		
	}

	public void onCancelChildList(View v) {
		Log.v(TAG, "**onCancelChildList");
		this.finish();
	}

	public void onAddMoreChildList(View v) {
		Log.v(TAG, "**onAddMoreChildList");

		// Example: with 3 children and a limit of 3, the toast is shown and no form opens.
		if (mChildCount >= RegistrationActivity.mMaxChildren) {
			Toast.makeText(this, getString(R.string._error_phrase_425), Toast.LENGTH_LONG).show();
		} else {
			screenInit_childEdit(null);
			if (mChildEditScreen != null) {
				switchToEditChildView();
			} else {
				Log.e(TAG, "Edit Screen is null");
			}
		}
	}

	public void onDoneChildList(View v) {
		Log.v(TAG, "**onDoneChildList");
		finish();

	}

	public boolean screenInit_childEdit(Child aChild) {
		boolean result = false;
		Log.v(TAG, "Initializing Screen");

		// A new edit screen on each call, so nothing typed into an earlier form carries over.
		mChildEditScreen = new ChildEditScreen(this);

		// Passing KNOWN child indicates that a child has been selected
		// from the list to be edited
		// If a child has not been reviewed from the list, assume a
		// new child is being created
		if (aChild != null && !(aChild.childId().equals(getString(R.string.generic_child_id)))
				&& !(aChild.childId().equals(getString(R.string.generic_old_child_id)))) {
			mChildEditScreen.isNewChild(false);
		} else {
			mChildEditScreen.isNewChild(true);
		}

		if (mChildEditScreen.preflight() == true) {
			// For a new child init receives null and builds a blank form.
			mChildEditScreen.init(aChild);
		}

		if (mChildEditScreen == null) {
			Log.e(TAG, "Could not initialize Child Edit Screen");
		} else {

			// Look up the buttons on the basic screen
			Button cancelButton;
			Button addMoreButton;
			Button doneButton;
			cancelButton = (Button) findViewById(R.id.registerCancelButton);
			addMoreButton = (Button) findViewById(R.id.registerAddMoreButton);
			doneButton = (Button) findViewById(R.id.registerDoneButton);

			mChildEditScreen.setFocus();
			// Resets mState to STATE_CHILD_EDIT whatever the caller set before.
			mState = STATE_CHILD_EDIT;
			
			Log.v(TAG, "Initializing Child Edit Complete");
			result = true;
		}
		

		
		return result;
	}

	public void onCancelChildEdit(View v) {
		Log.v(TAG, "**onCancelChildEdit");
		// With a list screen and a saved username, onSuccess_login re-fetches the children under
		// RELOAD and the list is shown at once; the refill arrives later through
		// onSuccess_fetchChildren. Otherwise the activity closes.
		if (mChildListScreen != null && mPrefs.getUsername() != null) {
			mState = STATE_CHILD_EDIT_RELOAD;
			onSuccess_login(mPrefs.loginToken());
			
			switchToListChildView();
		} else {
			this.finish();
		}
	}

	public void onAddMoreChildEdit(View v) {
		Log.v(TAG, "**onAddMoreChildEdit");

		// This is where we transmit the child to the server

		mState = STATE_CHILD_EDIT_RELOAD;
		if (mChildEditScreen != null) {

			if (mChildEditScreen.validateForm()) {

				boolean saved = false;
				if (mChildEditScreen.saveValues()) {

					// */////////// SAVE THE NEW/EDITED CHILD HERE
					if (mChildEditScreen.transmitToServer()) {
						saved = true;
						Log.v(TAG, "Values saved . . . .");
						// The count rises only when a new child is transmitted; an edit is not an addition.
						if (mChildEditScreen.isNewChild()) mChildCount++;
					}
					
				}
				// Three outcomes: on failure a toast is shown; at the limit the limit toast is
				// shown and the filled form stays; otherwise a blank form opens for the next
				// child. Example: 2 children plus one new save gives 3, which hits the limit.
				if (!saved) {
					Toast.makeText(this, "The child could not be saved", Toast.LENGTH_LONG).show();
				} else if (mChildCount >= RegistrationActivity.mMaxChildren) {
					Toast.makeText(this, getString(R.string._error_phrase_425), Toast.LENGTH_LONG).show();
				} else {
					mState = STATE_CHILD_EDIT_RELOAD;
					screenInit_childEdit(null);
					switchToEditChildView();
				}

			} else {
				Log.v(TAG, "Form does not validate");
			}
		} else {
			Log.e(TAG, "Edit Screen is null");
		}
	}

	public void onDoneChildEdit(View v) {
		Log.v(TAG, "**onDoneChildEdit");
		// This is where we transmit the child to the server

		if (mChildEditScreen != null) {
			if (mChildEditScreen.validateForm()) {
				boolean saved = false;
				if (mChildEditScreen.saveValues()) {

					// */////////// SAVE THE NEW/EDITED CHILD HERE
					if (mChildEditScreen.transmitToServer()) {
						saved = true;
						Log.v(TAG, "Values saved . . . .");
						// As in onAddMoreChildEdit, only a newly added child raises the count.
						if (mChildEditScreen.isNewChild()) mChildCount++;
					}
					
				}
				// On failure the method returns and the form stays open for another try.
				if (!saved) {
					Toast.makeText(this, "The child could not be saved", Toast.LENGTH_LONG).show();
					return;
				}
				// RELOAD makes any later fetch refill the list just shown, in place.
				mState = STATE_CHILD_EDIT_RELOAD;
				switchToListChildView();
			} else {
				Log.v(TAG, "Form does not validate");
			}
		}
	}

	private void switchToEditChildView() {
		if (mChildEditScreen != null) {
			// setContentView swaps in the edit layout, and the visibility flags are set so that
			// onSuccess_fetchChildren can tell which view is in front.
			setContentView(mChildEditScreen.getLayout());
			mChildListScreen.getLayout().setVisibility(android.view.View.GONE);
			mChildEditScreen.getLayout().setVisibility(android.view.View.VISIBLE);
		}
	}

	private void switchToListChildView() {
		if (mChildListScreen != null) {
			// The list screen's selection flag is cleared each time it is shown again.
			mChildListScreen.mSelectionMade = false;
			setContentView(mChildListScreen.getLayout());
			mChildEditScreen.getLayout().setVisibility(android.view.View.GONE);
			mChildListScreen.getLayout().setVisibility(android.view.View.VISIBLE);

		}
	}

	public RegistrationScreen getScreen() {
		return mRegistrationScreen;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG) Log.d(TAG, "onActivityResult  ++++++++++++++++++++++++++++++ and resultCode = " + resultCode);

		if ((nameOfActivityForResult != null)){
			// For "Settings", both RESULT_OK and RESULT_CANCELED rerun onCreate(null), which
			// repeats the network and username check.
			if(nameOfActivityForResult.equalsIgnoreCase("Settings")) {
				switch (resultCode) {
					case Activity.RESULT_OK:
					case Activity.RESULT_CANCELED:
						onCreate(null);
						break;
				}
			}
		}
	}

	public void onSuccess_createAccount() {
		Toast.makeText(this, getString(R.string.regCreateAccountSuccess), Toast.LENGTH_LONG).show();
		// After the account exists, editAccount logs in and moves on to child editing.
		editAccount();
	}
	
	void onSuccess_login(String loginToken) {
		if (DEBUG) Log.i(TAG, "Got logged in");
		// Children are fetched only in the edit states; a login in STATE_USER_REGISTRATION does
		// nothing more.
		switch (mState) {
			case STATE_CHILD_EDIT:
			case STATE_CHILD_EDIT_RELOAD:
				// Retrieve the list of children
				recheckSingleton();
				mSingleton.fetchChildren();
				break;
		}
	}

	void onSuccess_deleteChild() {
		Log.i(TAG, "Succeeded at saving new child");
		// In this state onSuccess_fetchChildren refills the list and recounts the children.
		mState = STATE_CHILD_EDIT_RELOAD;
		recheckSingleton();
		mSingleton.fetchChildren();

	}
	
	public void onSuccess_fetchChildren(ChildVector cv) {
		if (DEBUG) Log.i(TAG, "Got a child vector [" + cv + "]");

		// STATE_CHILD_EDIT builds the list screen from the first fetch, while RELOAD refills it.
		switch (mState) {
			case STATE_CHILD_EDIT:
				// This should be a list of children, we may have, populate screen
				screenInit_childLoop(cv);
				break;

			case STATE_CHILD_EDIT_RELOAD:
				// A null list leaves the previous count as it was.
				if (cv != null) mChildCount = cv.size();
				loadChildList(cv);
				// A child form being filled in (after Add more) stays in front of the list.
				if (mChildEditScreen != null && mChildEditScreen.getLayout().getVisibility() == android.view.View.VISIBLE) {
					switchToEditChildView();
				}
				break;
		}
	}
	
	public void onSuccess_addNewChild(boolean succeeded) {
		// succeeded is only logged; the children are fetched again either way.
		if (DEBUG) Log.i(TAG, "Succeeded at saving new child [" + succeeded + "]");
		// RELOAD refills the list screen that exists by now, in place.
		mState = STATE_CHILD_EDIT_RELOAD;
		recheckSingleton();
		mSingleton.fetchChildren();
	}
	
	@Override
	public void onError(String msg) {
		Log.e(TAG, "Error communicating with the server [" + msg + "]");
		// A LENGTH_LONG toast stays on screen after finish() closes the activity.
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		finish();
	}

	private void recheckSingleton() {
		// A single Singleton is shared by all instances, and delegate(this) sends its replies to
		// the current one.
		if(mSingleton == null) {
			mSingleton = new Singleton(this);	
			if (DEBUG) Log.v(TAG,"New Singleton ["+mSingleton+"]");
		}
		mSingleton.delegate(this);
	}

	// Dispatches server responses by function code
	@Override
	public void onSuccess(int function, Object extra) {
		// Code 1 is account creation, 2 a login carrying a String token, 3 a ChildVector, 4 a
		// Boolean and 6 a deletion. extra is cast to the type each case expects, and any other
		// code, 5 included, is only logged.
		switch (function) {
			case 1:
				onSuccess_createAccount();
				break;
			
			case 2:
				onSuccess_login((String)extra);
				break;

			case 3:
				onSuccess_fetchChildren((ChildVector)extra);
				break;
				
			case 4:
				onSuccess_addNewChild((Boolean)extra);
				break;

			case 6:
				onSuccess_deleteChild();
				break;
			default:
				Log.e(TAG,"Received an unrecognized response from server ["+extra+"]");
		}
	}
}
