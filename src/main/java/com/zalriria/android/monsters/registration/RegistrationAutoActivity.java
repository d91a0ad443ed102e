/*
 * Signs in with a fixed generic account without showing any screen: onCreate writes the generic
 * child id, user id, username, password and a stored login JSON into Preferences, then hands over
 * to the worker activity in APP_STATE_LOGIN_GENERIC state. onPause finishes the activity if it is
 * not already finishing.
 */
package com.zalriria.android.monsters.registration;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;

import org.apache.commons.lang.ClassUtils;

public class RegistrationAutoActivity extends FragmentActivity {

	public Preferences								mPrefs;
	private final String							TAG				= "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = new Preferences(this);
		onProceedToLogin();

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onProceedToLogin() {
		mPrefs.currentChildId(getString(R.string.generic_child_id));
		mPrefs.currentUserId(getString(R.string.generic_user_id));
		mPrefs.saveUsername(getString(R.string.generic_user_email));
		mPrefs.password(getString(R.string.generic_user_pw));
		mPrefs.saveLoginJson("{\"username\":\"andy.rhoid@example.com\",\"email\":\"andy.rhoid@example.com\",\"user_id\":\"4392\",\"hash\":\"YOUR_LOGIN_HASH\",\"admin\":false}");

		jumpToPlayground();
	}

	public void jumpToPlayground() {
		WorkerActivityLauncher cal = new WorkerActivityLauncher(this);
		// The playground state is written before the worker activity is resumed, so it is already
		// in Preferences when that activity starts.
		mPrefs.playgroundState("stateResuming");

		cal.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LOGIN_GENERIC);
	}
}
