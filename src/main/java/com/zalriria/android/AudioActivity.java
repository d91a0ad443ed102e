/*
 * Plays media from the URI passed in the launching intent's extras in a VideoView with playback
 * controls, then tries to set the view's background from an image file in the app's private
 * storage. Without extras the layout is shown and nothing plays.
 */
package com.zalriria.android;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalriria.android.monsters.R;

import java.io.InputStream;

import org.apache.commons.lang.ClassUtils;

public class AudioActivity extends Activity
{
  private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

  @Override 
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.audio );

    Bundle extras = getIntent().getExtras(); 
    if ( extras != null )
    {
      String uri = extras.getString( "URI" );
      
      MediaController mediaController = new MediaController( this ); 
      
      mVideoView = ( VideoView )findViewById( R.id.videoView ); 
      mVideoView.setMediaController( mediaController );
      mVideoView.setVideoURI( Uri.parse( uri ) );
      mVideoView.start();
      
      // Image loading comes after start(), so a missing or unreadable file only prints a stack
      // trace and playback goes on without a background.
      try
      {
        String imageFileName = extras.getString( "IMAGE_FILE_NAME" );
        InputStream is = openFileInput( imageFileName );
        Drawable drawable = Drawable.createFromStream( is, "" );
        is.close();
        
        mVideoView.setBackgroundDrawable( drawable );
      }
      catch ( Exception ex )
      { ex.printStackTrace(); }
    }
  }
  
  
  private VideoView mVideoView;
}
