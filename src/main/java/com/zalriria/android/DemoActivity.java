package com.zalriria.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalriria.android.monsters.R;

import org.apache.commons.lang.ClassUtils;

public class DemoActivity extends Activity
{
  private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName( getClass() );

  @Override  
  public void onCreate( Bundle savedInstanceState )  
  {  
    super.onCreate( savedInstanceState ); 
    
    LayoutInflater inflater = ( LayoutInflater ) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    // Inflated with a null parent, so the root of login gets no container to size against. That
    // root is a RelativeLayout, as LoginScreen reads it.
    RelativeLayout pf = ( RelativeLayout )inflater.inflate( R.layout.login, null );
    setContentView( pf );
    
    Toast.makeText(  this, "Starting the prefs fragment", Toast.LENGTH_SHORT ).show();
    
    Toast.makeText(  this, "Done", Toast.LENGTH_SHORT ).show();
  }
  
  /**
   * Has the public void (View) shape that an android:onClick attribute requires.
   */
  public void onPushMe( View aView )
  {
    Log.d( TAG, "== Pushing . . . " );
  }
}
