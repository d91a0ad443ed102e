/*
 * Shows one of four dialog bodies, picked by dialogType and, for the default type, by the stored
 * lock preference: a flash warning, a home activity warning, a password lock or a hold-to-press
 * button lock. The fragment decides no outcome itself; each button, long press and back press is
 * passed to the AlertDialogDelegate, and is dropped when no delegate is set. Callers set the
 * context, delegate and type before the view is created, because onCreateView reads all three.
 * Cancelling passes 0 to Preferences.unsuccessfulLogoutAttempts and dismisses, and onDestroyView
 * then reports onAlertDismiss.
 */
package com.zalriria.android.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.zalriria.SDKConfig;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;

import org.apache.commons.lang.ClassUtils;

public class AlertDialogFragment  extends DialogFragment implements BackButtonDelegate {
	/**
	 * Receives every outcome; each listener checks it for null first, so with no delegate the
	 * buttons still show but do nothing.
	 */
	public AlertDialogDelegate mDelegate;
	/**
	 * Needed to read Preferences, to play the click sound and, in useButtonLock, to reach the
	 * window manager through a cast to Activity.
	 */
	public Context mContext;
	int mNum;
	public View alertView;
	private Button unlockButton;
	private Button logoutButton;
	/**
	 * The default branch of onCreateView serves TYPE_SIMPLE_PASSWORD_EXIT and also any value not
	 * listed here.
	 */
	public static final int TYPE_SIMPLE_PASSWORD_EXIT = 0;
	public static final int TYPE_HOME_ACTIVITY_WARNING = 1;
	public static final int TYPE_NO_FLASH_WARNING = 2;
	private BackButton bb;
	private final String TAG = "DEBUG -- "+ClassUtils.getShortClassName(getClass());
	public static final int PW_CHECK_PASSED = 2;
	public static final int PW_CHECK_FAILED = 3;
	public static final int PW_CHECK_CANCELED = 4;
	private int dialogType = TYPE_SIMPLE_PASSWORD_EXIT;

	/**
	 * The new fragment has no context, delegate or type yet, so the caller sets them before
	 * showing it.
	 */
	public static AlertDialogFragment newInstance() {
		AlertDialogFragment f = new AlertDialogFragment();
		return f;
	}

	/**
	 * A public no-argument constructor lets the system rebuild the fragment.
	 */
	public AlertDialogFragment() {
		this.mDelegate		= null;
		this.alertView		= null;
		this.unlockButton   = null;
		this.logoutButton   = null;
		this.bb             = null;
	}

	public void setContext(Context aContext) {
		mContext = aContext;
	}

	public void setDelegate(AlertDialogDelegate aDelegate) {
		mDelegate = aDelegate;
	}

	public void setType(int type) {
		dialogType = type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt by the system (after a rotation) through the no-argument constructor: the type
		// comes back from the saved state, the context and delegate from the new activity.
		if (savedInstanceState != null) {
			// If the key is missing, the current value, TYPE_SIMPLE_PASSWORD_EXIT by default, is
			// kept.
			dialogType = savedInstanceState.getInt("dialogType", dialogType);
			mContext = getActivity();
			// If the activity does not implement the interface, mDelegate stays null and every
			// button press is ignored.
			if (getActivity() instanceof AlertDialogDelegate) {
				mDelegate = (AlertDialogDelegate)getActivity();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("dialogType", dialogType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		switch (dialogType) {
			case TYPE_HOME_ACTIVITY_WARNING:
				view = useHomeActivityWarningDialog(inflater, container, savedInstanceState);
				break;
			case TYPE_NO_FLASH_WARNING:
				view = useFlashWarningDialog(inflater, container, savedInstanceState);
				break;
			default:
				// With no context the preference cannot be read, so the password lock is shown.
				// With a context, usePasswordLock false gives the button lock.
				Preferences mPref = null;
				if (mContext != null) {
					mPref = new Preferences(mContext);
					if (mPref.usePasswordLock() == false) {
						view = useButtonLock(inflater, container, savedInstanceState);
					}
					else {
						view = usePasswordLock(inflater, container, savedInstanceState);
					}
				}
				else {
					view = usePasswordLock(inflater, container, savedInstanceState);
				}
				break;
		}
		return view;
	}

	private View useFlashWarningDialog(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "Displaying the flash warning dialog");
		// attachToRoot is false because the DialogFragment places the returned view itself.
		alertView = inflater.inflate(R.layout.alert_dialog_no_flash, container, false);
		Button oKButton = (Button)alertView.findViewById(R.id.alertSubmitButton);
		oKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.onAlertSubmit(v);
				}
			}
		});
		Button cancelButton = (Button)alertView.findViewById(R.id.alertCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.onAlertCancel(v);
				}
			}
		});
		// The third button reports through onAlertLogout, the same callback a logout uses in the
		// lock layouts.
		Button installButton = (Button)alertView.findViewById(R.id.alertInstallButton);
		installButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.onAlertLogout(v);
				}
			}
		});
		return alertView;
	}

	private View useHomeActivityWarningDialog(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		alertView = inflater.inflate(R.layout.alert_dialog_home_activity, container, false);
		Button oKButton = (Button)alertView.findViewById(R.id.alertSubmitButton);
		oKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.onAlertSubmit(v);
				}
			}
		});
		Button cancelButton = (Button)alertView.findViewById(R.id.alertCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.onAlertCancel(v);
				}
			}
		});
		// As in the flash dialog, this third button reports through onAlertLogout.
		Button launcherButton = (Button)alertView.findViewById(R.id.alertSettingsButton);
		launcherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.onAlertLogout(v);
				}
			}
		});
		return alertView;
	}

	private View useButtonLock(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "Displaying the button lock");
		DisplayMetrics dm = new DisplayMetrics();
		// Requires mContext to be an Activity; the default branch only reaches here when mContext
		// is not null.
		Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
		new SDKConfig(mContext);
		Point screenSize = new Point();
		alertView = inflater.inflate(R.layout.alert_dialog_locking, container, false);

		// Below API 11 the display's own width and height are used; otherwise the pixel sizes come
		// from its metrics.
		if (SDKConfig.sdkVersion() < 11){
			screenSize.x = display.getWidth();
			screenSize.y = display.getHeight();
		}
		else {
			display.getMetrics(dm);
			screenSize.x = dm.widthPixels;
			screenSize.y = dm.heightPixels;
		}

		// x is the shorter screen side, so the buttons fit in both orientations. For example,
		// 720×1280 gives x = 720, and each button is (int)(720 × 0.22) = 158 px square.
		int x = 0;
		if (screenSize.x < screenSize.y) {
			x = screenSize.x;
		}
		else {
			x = screenSize.y;
		}

		// This second metrics read is used only for the density shown in the log.
		DisplayMetrics disp = new DisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(disp);
		Log.d(TAG, "**** Screen Dimensions are ["+screenSize.x+"]  ["+screenSize.y+"]  Resolution ["+disp.densityDpi+"]");

		RelativeLayout alertLockingButton_layout = (RelativeLayout)alertView.findViewById(R.id.alertLockingButton_layout);
		RelativeLayout containerBox = (RelativeLayout)alertView.findViewById(R.id.containerBox);
		alertLockingButton_layout.getLayoutParams().height = (int)(x*0.22f);
		alertLockingButton_layout.getLayoutParams().width  = (int)(x*0.22f);

		RelativeLayout alertLogoutButton_layout = (RelativeLayout)alertView.findViewById(R.id.alertLogoutButton_layout);
		alertLogoutButton_layout.getLayoutParams().height = (int)(x*0.22f);
		alertLogoutButton_layout.getLayoutParams().width  = (int)(x*0.22f);

		unlockButton = (Button)alertView.findViewById(R.id.alertLockingButton);
		// A touch listener is used instead of a click listener because the hold time between down
		// and up must be measured.
		unlockButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG,"Touch");
				return lockButtonTouched(0,event);
			}
		});

		logoutButton = (Button)alertView.findViewById(R.id.alertLogoutButton);
		logoutButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG,"Touch");
				return lockButtonTouched(1,event);
			}
		});

		// Hands back presses inside containerBox to onBackButton on this fragment.
		bb = new BackButton(this);
		bb.setDelegate(this);
		bb.apply(containerBox);
		return alertView;
	}

	/**
	 * which is 0 for the unlock button and 1 for the logout button. Times are in milliseconds: a
	 * down at 1000 and an up at 3600 give 2600 and count as success, while an up at 3000 gives
	 * 2000 and reports onAlertFailure. Actions other than down and up are ignored. The result is
	 * always false, so the event is not consumed and the button's own touch handling still runs.
	 */
	public boolean lockButtonTouched(int which,MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: click(); break;
			case MotionEvent.ACTION_UP:
				long lDateTime = event.getEventTime();
				long duration  = lDateTime - event.getDownTime();

				Log.d(TAG,"Button is up!! ["+duration+"]");
				// only a press held for at least 2.5 seconds counts
				if (duration >= 2500) {
					switch (which) {
						case 0: replaceLockedWithGreen();
								if (mDelegate != null) {
									mDelegate.onAlertSuccess(null);
								}
								return false;
						case 1: replaceLoggedOutWithGreen();
								if (mDelegate != null) {
									mDelegate.onAlertLogout(null);
								}
								return false;
						// Any other which value does nothing, even after a long hold.
						default: return false;
					}

				} else {
					if (mDelegate != null) {
						mDelegate.onAlertFailure(null);
					}
				}
				break;
		}
		return false;
	}

	private void replaceLockedWithGreen() {
		// The icon is swapped before the delegate is told, as a sign that the hold took effect.
		unlockButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.symbol_unlocked));
	}

	private void replaceLoggedOutWithGreen() {
		logoutButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.symbol_logged_out));
	}

	private void click() {
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Volume for playSoundEffect, on its 0 to 1 scale.
		float vol = (float)0.5;
		am.playSoundEffect(AudioManager.FX_KEY_CLICK,vol);
	}

	private View usePasswordLock(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		alertView = inflater.inflate(R.layout.alert_dialog, container, false);
		RelativeLayout containerBox = (RelativeLayout)alertView.findViewById(R.id.containerBox);
		Button oKbutton = (Button)alertView.findViewById(R.id.alertSubmitButton);
		oKbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.onAlertSubmit(v);
				}
			}
		});
		// Despite its local name, this is the logout button, and it reports onAlertLogout.
		Button cancelButton = (Button)alertView.findViewById(R.id.alertLogoutButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.onAlertLogout(v);
				}
			}
		});

		bb = new BackButton(this);
		bb.setDelegate(this);
		bb.apply(containerBox);
		return alertView;
	}

	/**
	 * Only the two lock layouts attach the BackButton. The preference is read again so the
	 * callback fits the lock that was shown: onUnlockButtonCancel for the button lock,
	 * onAlertCancel for the password lock. With no context or no delegate, only a log line is
	 * written.
	 */
	public void onBackButton() {
		if (mContext != null) {
			Preferences mPref = new Preferences(mContext);
			if (mPref.usePasswordLock() == false) {
				if (mDelegate != null) {
					mDelegate.onUnlockButtonCancel(null);
					return;
				}
			}
			else {
				if (mDelegate != null) {
					mDelegate.onAlertCancel(null);
					return;
				}
			}
		}
		Log.d(TAG, "Error -- could not find a back button delegate");
	}

	private void dismissDialog(){
		// Builds Preferences from mContext, so this needs the context to be set. The counter is
		// reset to 0 before the fragment goes away.
		Preferences mLoginPref = new Preferences(mContext);
		mLoginPref.unsuccessfulLogoutAttempts(0);

		Log.d(TAG,"        -- }}}}}}}}} Dismissing the dialog");
		// dismiss removes the fragment; its onDestroyView then tells the delegate, once.
		dismiss();
	}

	@Override
	public void onCancel (DialogInterface dialog){
		// Runs when the user cancels the dialog, for example by touching outside it, and always
		// ends in dismissDialog.
		super.onCancel(dialog);
		Log.d(TAG, "onCancel -- }}}}}}}}} Inside the dialog");
		dismissDialog();
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView -- Do sommething here!");
		super.onDestroyView();
		// With no delegate set, the removal passes without any callback.
		if (mDelegate != null) {
			mDelegate.onAlertDismiss();
		}
	}
} // AlertDialogFragment
