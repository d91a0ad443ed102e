/*
 * Sets up a video view with playback controls, lays the back button over it, then starts the URI
 * if one is given. The back button stops playback, releases itself once and finishes the activity.
 */
package com.zalriria.android.monsters.video;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.monsters.R;

import org.apache.commons.lang.ClassUtils;

/**
 * Plays the video named by the String extra "URI" full screen, with the app's back button.
 */
public class VideoActivity extends Activity implements BackButtonDelegate
{
  /**
   * Built from the runtime class, so a subclass logs under its own short name.
   */
  private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.video );

    // Kept in a field because onBackButton stops it later.
    mVideoView = ( VideoView )findViewById( R.id.videoView );
    mVideoView.setMediaController( new MediaController( this ) );

    mBackButton = new BackButton( this );
    mBackButton.setDelegate( this );
    mBackButton.apply( mVideoView );

    Bundle extras = getIntent().getExtras();
    // Without a URI only the back button shows.
    if ( extras != null && extras.getString( "URI" ) != null )
    {
      String uri = extras.getString( "URI" );
      Log.v( TAG, "Playing [" + uri + "]" );
      mVideoView.setVideoURI( Uri.parse( uri ) );
      mVideoView.start();
    }
  }

  @Override
  public void onBackButton()
  {
    // Stops the stream first; the button is then released and cleared so a second call skips the
    // release.
    mVideoView.stopPlayback();
    if ( mBackButton != null )
    {
      mBackButton.release();
      mBackButton = null;
    }
    finish();
  }

  private VideoView  mVideoView;
  private BackButton mBackButton;
}
