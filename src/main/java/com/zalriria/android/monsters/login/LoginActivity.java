/*
 * Shows the login screen and sends each user choice on to the worker activity in a matching state.
 * onCreate sets the device key, measures the screen, builds a LoginScreen and sets the server
 * session state to "stateSplash". Every onResume hides the spinner. If a playground identity is
 * found, it logs in with those credentials at once. Otherwise it calls screenInit, which on the
 * first call sets the layout, preloads stored values, wires the four buttons and hides the
 * register button for an existing non-generic account. Each handler writes credentials to
 * Preferences where needed and then calls resumeWorkerActivity with a state constant.
 */
package com.zalriria.android.monsters.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.playground.PlaygroundIdentityWrangler;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.screens.LoginScreen;
import com.zalriria.common.misc.ScreenDimensions;

import org.apache.commons.lang.ClassUtils;

public class LoginActivity
    extends FragmentActivity
{
    /**
     * Static, so it gates the verbose logging in existingAccount and onActivityResult for every
     * instance at once.
     */
    public static boolean          DEBUG           = false;

    private final String           TAG             =
                                                       "DEBUG -- "
                                                               + ClassUtils
                                                                       .getShortClassName( getClass() );

    public Preferences             mPrefs          = null;
    /**
     * onActivityResult acts only when this holds "Settings" in any case; while it is null, every
     * result is ignored.
     */
    private String                 nameOfActivityForResult = null;

    private LoginScreen            mLoginScreen    = null;

    /**
     * Keeps screenInit's setup to one run per instance, even though onResume calls screenInit on
     * every resume.
     */
    private boolean                mInitialized    = false;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );


        mPrefs = new Preferences( this );
        // The device key is set before any screen work, on every onCreate.
        PlaygroundIdentityWrangler mIdenWrangler = new PlaygroundIdentityWrangler( this, mPrefs );
        mIdenWrangler.setDeviceKey();


        /*
         * The first screen to load into the default configuration -- in the
         * center of whatever screen size -- is a blank screen
         */
        RelativeLayout sizer = (RelativeLayout) ( (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).inflate( R.layout.page_size,
                                                                                                                                             null );
        // The inflated page_size layout is never attached to the window; only its tag is read, and
        // toString would throw if the layout had no tag.
        Log.v( TAG,
               "Screen Size is [" + sizer.getTag().toString() + "]" );

        /*
         * Now we have the accurate screen dimensions
         */
        new ScreenDimensions( this );
        // The dimensions are read as static fields, filled by the ScreenDimensions constructor
        // call just above.
        Log.v( TAG, "Screen Dimensions are ["
                    + ScreenDimensions.mScreenWidth + "] x ["
                    + ScreenDimensions.mScreenHeight + "]" );

        /*
         * Create the LoginScreen using the configuration for this screen size
         */
        mLoginScreen = new LoginScreen( this );

        // Set on every onCreate, including the reruns from onActivityResult.
        mPrefs.serverSessionState( "stateSplash" );
    }

    public void screenInit()
    {
        /*
         * We'll need a login screen where the user can log in or create an
         * account
         */
        if (!mInitialized)
        {
            // The layout must be set first, because preloadUserData, the button lookups below and
            // existingAccount all find their views in it.
            setContentView( mLoginScreen.getLayout() );

            preloadUserData();

            /*
             * Set up the button behavior
             */
            Button settingsButton = (Button) findViewById( R.id.loginSettingsButton );
            // Each of these ids must exist in the login layout, since setOnClickListener is called
            // on the result without a null check.
            Button skipButton = (Button) findViewById( R.id.loginSkipButton );
            Button registerButton = (Button) findViewById( R.id.newAccButton );
            Button loginButton = (Button) findViewById( R.id.loginButton );

            // Each listener only forwards to a public handler, so the same handler can also be
            // called directly with any View.
            settingsButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    onSettings( v );
                }
            } );
            skipButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    onSkip( v );
                }
            } );
            registerButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    onRegister( v );
                }
            } );
            loginButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    onLogin( v );
                }
            } );

            // Runs after preloadUserData, and may hide the register button that was just given its
            // listener.
            existingAccount();
            // Set last, so the flag is true only once every step above has completed.
            mInitialized = true;
            Log.v( TAG, "Initializing Complete");
        }
    }


    /**
     * Takes the same path as onSkip but with the credentials it is given; the edit fields are
     * neither read nor saved.
     */
    public void onHardCodedId( String uid, String pw )
    {
        WorkerActivityLauncher wal = new WorkerActivityLauncher( this );

        /*
         * Kick on the spinner
         */
        mLoginScreen.showSpinner();

        // The credentials go into Preferences before the worker activity is resumed, so they are
        // already stored when the login state starts.
        mPrefs.saveUsername( uid );
        mPrefs.password( pw );

        wal.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_LOGIN_GENERIC );
    }

    /***
     * Callback for the SKIP LOGIN button
     * 
     * Logs in with the generic identity under the generic email.
     * 
     * @param v
     */
    public void onSkip( View v )
    {
        // The generic credentials come from string resources, and saveUserData is not called, so
        // anything typed into the fields is not kept.
        WorkerActivityLauncher wal = new WorkerActivityLauncher( this );

        /*
         * Kick on the spinner
         */
        mLoginScreen.showSpinner();

        mPrefs.saveUsername( getString( R.string.generic_user_email ) );
        mPrefs.password( getString( R.string.generic_user_pw ) );

        wal.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_LOGIN_GENERIC );
    }


    /***
     * All of the buttons lead over to a worker Activity . . .
     * 
     * @param v
     */
    public void onRegister( View v )
    {
        // Unlike onSettings and onLogin, no spinner is shown before leaving.
        WorkerActivityLauncher wal = new WorkerActivityLauncher( this );

        Log.d( TAG, "Going to Register" );

        // The boolean result is ignored, so registration starts even when the fields could not be
        // read.
        saveUserData();
        wal.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_REGISTRATION );
    }


    /***
     * All of the buttons lead over to a worker Activity . . .
     * 
     * @param v
     */
    public void onSettings( View v )
    {
        // The fields are saved before leaving for the options menu, so typed values are stored
        // before the screen changes.
        WorkerActivityLauncher wal = new WorkerActivityLauncher( this );

        /*
         * Kick on the spinner
         */
        mLoginScreen.showSpinner();

        Log.d( TAG, "Going to Settings" );

        saveUserData();
        wal.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_OPTIONS_MENU );
    }


    /***
     * All of the buttons lead over to a worker Activity . . .
     * 
     * @param v
     */
    public void onLogin( View v )
    {
        WorkerActivityLauncher wal = new WorkerActivityLauncher( this );
        Log.d( TAG, "Starting Login" );

        /*
         * Kick on the spinner
         */
        mLoginScreen.showSpinner();

        /*
         * If it happens that the save failed because the user has entered bad
         * data, then we're stuck.
         */
        if (saveUserData())
        {
            // Reached whenever the three views exist. Empty fields still make saveUserData return
            // true, so the toast below appears only when a view lookup returns null.
            wal.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_LOGIN );
        }
        else
        {
            Toast.makeText( this, R.string._error_phrase_106, Toast.LENGTH_LONG )
                .show();
        }
    }


    /***
     * All of the buttons lead over to a worker Activity . . .
     * 
     * @param v
     */
    public void onEditAccount( View v )
    {
        // Goes to the same registration state as onRegister and likewise ignores the save result.
        WorkerActivityLauncher wal = new WorkerActivityLauncher( this );
        Log.d( TAG, "Starting EditAccount" );
        saveUserData();
        wal.resumeWorkerActivity( WorkerActivityLauncher.APP_STATE_REGISTRATION );
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d( TAG, "== onResume" );
        // Each handler shows the spinner before leaving, and this hides it again when the user
        // comes back.
        mLoginScreen.hideSpinner();
        mLoginScreen.setFocus();

        PlaygroundIdentityWrangler mIdentityWrangler = new PlaygroundIdentityWrangler( this, mPrefs );
        // When a playground identity is found, the gallery flag is cleared and login starts at
        // once, so screenInit is not called on this resume.
        if (mIdentityWrangler.getPlaygroundIdentity())
        {
            mPrefs.hasGallery( false );
            onHardCodedId( mIdentityWrangler.getPlaygroundUsername(),
                           mIdentityWrangler.getPlaygroundPassword() );
        }
        else
            screenInit();
    }


    @Override
    protected void onPause()
    {
        Log.i( TAG, " *** onPause" );
        // Cleanup happens only when the activity is ending, not on an ordinary pause. The content
        // is swapped for an empty layout first, so the window no longer shows the layout being
        // released.
        if (isFinishing())
        {
            Log.i( TAG, "IS FINISHING" );
            setContentView( new RelativeLayout( this ) );
            if (mLoginScreen != null)
                mLoginScreen.release();
        }

        super.onPause();

        Log.i( TAG, " *** onPause Complete" );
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


    /***
     * If there is an existing non-generic profile, then hide the new account
     * button
     */
    private void existingAccount()
    {
        // The button stays visible by default and is only ever hidden here, never shown again.
        Button registerButton = (Button) findViewById( R.id.newAccButton );
        
        // All three conditions must hold. For example, a null username, an empty one, or the
        // generic email in any case each leave the button visible.
        if (mPrefs.getUsername() != null
            && mPrefs.getUsername().length() > 0
            && !mPrefs.getUsername()
                      .equalsIgnoreCase( getString( R.string.generic_user_email ) ))
        {
            if (DEBUG) Log.v( TAG, "Username is ["
                                   + mPrefs.getUsername()
                                   + "]  len ["
                                   + mPrefs.getUsername().length()
                                   + "]  ["
                                   + getString( R.string.generic_user_email )
                                   + "]"
                                   + "   is generic ["
                                   + !mPrefs.getUsername()

                                   .equalsIgnoreCase( getString( R.string.generic_user_email ) )
                                   + "]"
            );
            /*
             * Hide the Register button
             */
            registerButton.setVisibility( View.GONE );
        }

    }

    
    /**
     * Returns the screen built in onCreate; it is null only before onCreate has run.
     */
    public LoginScreen getScreen()
    {
        return mLoginScreen;
    }


    /**
     * The result is false only when one of the three views cannot be found.
     */
    private boolean saveUserData()
    {
        boolean result = true;

        EditText uNameField = (EditText) findViewById( R.id.usernameEdit );
        EditText uPasswordField = (EditText) findViewById( R.id.passwordEdit );
        CheckBox uRememberPassField = (CheckBox) findViewById( R.id.rememberMyPassword );
        // If any one of the three views is missing, nothing is saved and the method returns false.
        if (uNameField != null && uPasswordField != null
            && uRememberPassField != null)
        {
            String uName = uNameField.getText().toString();
            String uPassword = uPasswordField.getText().toString();
            boolean uRememberPass = uRememberPassField.isChecked();

            if (uName != null && uPassword != null)
            {
                // A username equal to the generic email, in any case, is not saved, yet the method
                // still returns true, leaving the stored credentials unchanged.
                if (!uName.equalsIgnoreCase( getString( R.string.generic_user_email ) ) &&
                    !uName.equalsIgnoreCase( getString( R.string.generic_user_email ) ) )
                {
                    mPrefs.saveUsername( uName );
                    mPrefs.password( uPassword );
                    // The remember flag is saved alongside the name and password, and
                    // preloadUserData reads it back later.
                    mPrefs.rememberMyPassword( uRememberPass );
                }
            }
            else
            {
                Log.e( TAG, "Username and/or Password are blank" );
                result = false;
            }
        }
        else
        {
            Log.e( TAG, "Cannot access edit fields on the Login screen" );
            result = false;
        }

        return result;
    }


    /**
     * The boolean result is ignored by screenInit, its only caller in this class.
     */
    private boolean preloadUserData()
    {
        boolean result = true;

        EditText uNameField = (EditText) findViewById( R.id.usernameEdit );
        EditText uPasswordField = (EditText) findViewById( R.id.passwordEdit );
        CheckBox uRememberPassField = (CheckBox) findViewById( R.id.rememberMyPassword );
        if (uNameField != null && uPasswordField != null
            && uRememberPassField != null)
        {
            String uName = mPrefs.getUsername();
            // The password is read back as plain text so it can be placed in the password field.
            String uPassword = mPrefs.plainTextPassword();
            boolean uRememberMyPassword = mPrefs.rememberMyPassword();

            /*
             * The generic user name and password are never filled in. We want
             * the user to always login with a real id and password
             */
            if (uName != null
                && uName.length() > 0
                && ! uName.equalsIgnoreCase( getString( R.string.generic_user_email ) ) )
            {
                uNameField.setText( uName );
            }
            // The password is filled only when the remember flag is on, a stored password is
            // non-empty, and the username is not the generic email.
            if (uPassword != null
                && uPassword.length() > 0
                && uRememberMyPassword
                && ! uName.equalsIgnoreCase( getString( R.string.generic_user_email ) ) )
            {
                uPasswordField.setText( uPassword );
            }

            // The checkbox always mirrors the stored flag, whether or not the name or password
            // were filled in.
            if (uRememberMyPassword == true)
            {
                uRememberPassField.setChecked( true );
            }
            else
            {
                uRememberPassField.setChecked( false );
            }
        }
        else
        {
            Log.e( TAG, "Cannot access edit fields on the Login screen" );
            result = false;
        }

        return result;
    }


    @Override
    protected void onActivityResult( int requestCode, int resultCode,
                                     Intent data )
    {
        if (DEBUG) Log.d( TAG,
               "onActivityResult  ++++++++++++++++++++++++++++++ and resultCode = "
                                   + resultCode );

        if (nameOfActivityForResult != null)
            if (nameOfActivityForResult.equalsIgnoreCase( "Settings" ))
            {
                // RESULT_OK and RESULT_CANCELED take the same path; any other result code does
                // nothing.
                switch (resultCode)
                {
                    case (Activity.RESULT_OK):
                        // This reruns onCreate's setup: a new Preferences, the device key, a new
                        // LoginScreen, and the session state set back to "stateSplash". The saved
                        // instance state passed in is null.
                        onCreate( null );
                        break;
                    case (Activity.RESULT_CANCELED):
                        onCreate( null );
                        break;
                }
            }
    }
}
