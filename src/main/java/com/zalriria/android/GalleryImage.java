/*
 * Supplies a Photo's image to an ImageView, first from a local file and otherwise by a background
 * fetch. requestDrawable returns a cached or locally read drawable at once. When neither exists,
 * it starts one FetchImageTask and returns its argument unchanged. The task later calls
 * onFetchImageSuccess or onFetchImageError, which put the result or an error image into the view
 * set by setImageView.
 */
package com.zalriria.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.zalriria.file.FetchImageDelegate;
import android.zalriria.file.FetchImageTask;
import android.util.Log;
import android.widget.ImageView;

import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.photo.Photo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.ClassUtils;

public class GalleryImage implements FetchImageDelegate
{
  private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName( getClass() );
  Photo mPhoto;
  
  
  public GalleryImage( Context aContext, Photo aPhoto )
  {
    mContext = aContext;
    new Preferences( aContext );
    mPhoto = aPhoto;
    return;
  }

  
  public void setImageView( ImageView aImage )
  {
    mImage = aImage;
    return;
  }
  
  
  public Drawable requestDrawable( Drawable aDrawable )
  {
    if ( mDrawable != null )
    {
      aDrawable = mDrawable;
    }
    else
    {
      String fileName = null;
      try 
      {
        Log.d( "DEBUG", "Looking locally for [" + mPhoto.mUrl + "]" );
        fileName = FetchImageTask.localFilename( mPhoto.mUrl );
        InputStream is = mContext.openFileInput( fileName );
        mDrawable = Drawable.createFromStream( is, "" );
        is.close();
        aDrawable = mDrawable;
        return aDrawable;
      }
      catch ( FileNotFoundException aException )
      {
        Log.d( TAG, "The file [" + fileName + "] was not found locally." );
      }
      catch ( IOException aException)
      {
        aException.printStackTrace();
      }
        
      // The pending task keeps a second download from starting while one is in flight; both
      // callbacks clear it so a later request can fetch again.
      if ( mImageTask == null )
      {
        String url = mPhoto.mUrl;
        mImageTask = new FetchImageTask( mContext, url );
        mImageTask.setDelegate( this );
        Log.d( TAG, "Fetching image [" + url + "]" );
        mImageTask.execute( url );
      }
    }
    return aDrawable;
  }

  
  /**
   * With no image view set the drawable is dropped; a fetched drawable is not stored in mDrawable,
   * so a later request reads the local file again.
   */
  boolean completeDrawableRequest( Drawable aDrawable )
  {
    if ( mImage != null )
       mImage.setImageDrawable( aDrawable );

    return false;
  }


  @Override
  public void onFetchImageSuccess( FetchImageTask aTask, Drawable aDrawable )
  {
    // A null drawable from a successful fetch is handled like an error: the error image is shown
    // and the photo's integrity is set to -1.
    if ( aDrawable != null )
    {
      completeDrawableRequest( aDrawable );
    }
    else
    {
      completeDrawableRequest( mContext.getResources().getDrawable( R.drawable.load_error ) );
      mPhoto.mIntegrity = -1;
    }
    
    mImageTask = null;
    return;
  }

  
  @Override
  public void onFetchImageError( FetchImageTask aTask, Drawable aDrawable )
  {
    completeDrawableRequest( mContext.getResources().getDrawable( R.drawable.load_error ) );
    mImageTask = null;
    mPhoto.mIntegrity = -1;
    return;
  }
  
  
  private Context    mContext;
  private ImageView  mImage;
  private Drawable   mDrawable;
  private FetchImageTask mImageTask;
}
