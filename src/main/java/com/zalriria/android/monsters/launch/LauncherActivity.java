/*
 * Runs at launch to reset the stored session and hand control to the worker activity at the entry
 * screen. onCreate starts an HttpAnchor and resets several preference values: the app-running flag
 * to false, the playground state to "stateUninitialized", and the generic user cleared. It logs
 * the session state, then calls doPreflight. doPreflight records in Preferences whether the Flash
 * Player is installed, then resumes the worker activity in the entry-screen state. The other
 * lifecycle overrides only log and defer to the superclass.
 */
package com.zalriria.android.monsters.launch;

import android.os.Bundle;
import android.zalriria.FlashPlayerFinder;
import android.zalriria.HttpAnchor;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.zalriria.android.initialization.NetworkDetector;
import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.preferences.Preferences;

import org.apache.commons.lang.ClassUtils;

public class LauncherActivity
    extends FragmentActivity
{
    /**
     * Built per instance from the runtime class, so a subclass would log under its own short class
     * name.
     */
    private final String TAG = "DEBUG -- "
                               + ClassUtils.getShortClassName( getClass() );

    public HttpAnchor mHttpAnchor;
    public Preferences mPrefs;
    public View mView;


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Started before any preference is reset, so it is already running when the worker
        // activity is resumed.
        HttpAnchor apiAnchor = new HttpAnchor();
        apiAnchor.start();

        mPrefs = new Preferences( this );
        // These three resets come before the logging below, so the log shows the values just
        // written rather than what a previous run left.
        mPrefs.appIsRunning( false );
        mPrefs.playgroundState( "stateUninitialized" );
        mPrefs.clearGenericUser();

        Log.d( TAG, "---> onCreate AppRunning ["
                    + mPrefs.appIsRunning()
                    + "]    Playground State ["
                    + mPrefs.playgroundState()
                    + "]" );

        // Only whether a login token exists is logged, never the token itself.
        Log.d( TAG, "--->      Login Token set ["
                    + ( mPrefs.loginToken() != null )
                    + "] ServerSessionState ["
                    + mPrefs.serverSessionState()
                    + "]" );

        doPreflight();
    }


    public void doPreflight()
    {
        // Cleared here as well as in onCreate, so a direct call to doPreflight also starts without
        // a generic user.
        mPrefs.clearGenericUser();

        /*
         * As early as possible, let's determine (again) if the Flash Player is
         * installed
         */
        FlashPlayerFinder fpf = new FlashPlayerFinder( this );
        NetworkDetector nd = new NetworkDetector( this );

        // The result is saved to preferences before the worker activity is resumed, so it is
        // already stored when the entry screen state is entered.
        boolean flashInstalled = fpf.isFlashInstalled();
        mPrefs.hasFlashPlayer( flashInstalled );
        WorkerActivityLauncher activityLauncher = new WorkerActivityLauncher( this );
        activityLauncher.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_ENTRY_SCREEN );
    }


    @Override
    protected void onPause()
    {
        // isFinishing tells a pause that ends this activity apart from one that only sends it to
        // the background.
        Log.i( TAG, " *** onPause    isFinishing() [" + isFinishing() + "]" );
        super.onPause();
    }


    @Override
    protected void onResume()
    {
        Log.i( TAG, " *** onResume" );
        super.onResume();
    }


    @Override
    protected void onStop()
    {
        Log.i( TAG, " *** onStop" );
        super.onStop();
    }


    @Override
    protected void onDestroy()
    {
        Log.i( TAG, " *** onDestroy" );
        super.onDestroy();
    }
}
