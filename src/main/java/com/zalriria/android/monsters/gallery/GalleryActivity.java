package com.zalriria.android.monsters.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.server.ServerSessionSingletonDelegate;
import com.zalriria.android.monsters.server.Singleton;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.screens.GalleryScreen;
import com.zalriria.common.photo.Photo;
import com.zalriria.common.photo.PhotoBucket;
import com.zalriria.common.photo.PhotoBucketFetchDelegate;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang.ClassUtils;

/**
 * Photo Gallery Activity - Android implementation
 * This class handles displaying a gallery of photos held in a PhotoBucket
 * @see PhotoBucket
 */
public class GalleryActivity extends FragmentActivity 
	implements BackButtonDelegate, GalleryScreenDelegate, PhotoBucketFetchDelegate, ServerSessionSingletonDelegate
{
	/**
	 * Kept only as a debug switch; nothing in this class reads it.
	 */
	@SuppressWarnings("unused")
	private static final boolean showAllGalleryActivityDebug = false;
	
	private final String	TAG = "DEBUG -- "+ClassUtils.getShortClassName(getClass());

	//============================================================================
	//== Instance Members

	private GalleryScreen mGalleryScreen = null;  // The gallery screen showing the photos of the bucket

	int flag = 0;

	public static Preferences mPrefs	= null;  // preferences, e.g. the network speed
	public PhotoBucket myBucket = null;   // the bucket (set of photos) shown by this activity
	public ArrayList<PhotoBucket> buckets = null;

	/**
	 * Android onCreate method
	 * Fetches the photo bucket whose id is passed in the intent extras and sets up the gallery screen for it.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{	
		super.onCreate( savedInstanceState );

		// we get our preferences
		mPrefs = new Preferences( this );

		// id of the PhotoBucket to fetch
		String idStr = "3"; // default
		Intent intent = getIntent();
		Bundle xtras = intent.getExtras();
		if( xtras != null )
		{
			idStr = xtras.getString( "fetchPhotoFeedId" );
		}

		// A missing "fetchPhotoFeedId" extra makes idStr null, and parseInt(null) throws
		// NumberFormatException, so both bad and absent ids end up as bucket 3.
		int id = -1;
		try
		{
			id = Integer.parseInt( idStr );
		}
		catch( NumberFormatException e )
		{
			Log.e( TAG, "Did not receive valid Photo Bucket id ["+idStr+"]");
			id = 3;
		}

		// make sure the local photo cache directory exists
		File fh = new File( CacheFilePath.localDir()+"/zalriria/.data/photos" );
		// mkdirs returns false when the directory already exists, which is harmless here;
		// PhotoFragment reads photos and default images from this path.
		fh.mkdirs();
		
		myBucket = getPhotoBucket( id );
		if( myBucket == null ) Log.e( TAG, "what the hell! myBucket is null!!" );

		// A screen is only built for a fetched bucket with at least one photo; otherwise the user
		// sees error 1100 and the activity finishes.
		if( myBucket != null && myBucket.mPhotoVector != null && myBucket.mPhotoVector.size() > 0 )
		{
			myBucket.setDelegate( this ); // make this class the delegate then, when we recieve images, we get this callback

			mGalleryScreen = new GalleryScreen( this );
			mGalleryScreen.photoBucket( myBucket ); // hands the photos of myBucket over to mGalleryScreen
			mGalleryScreen.screenInit();
			mGalleryScreen.setDelegate( this ); // for the custom GalleryScreen delegate callback
		}
		else
		{
			Toast.makeText( getBaseContext(), getString( R.string._error_phrase_1100 ), Toast.LENGTH_LONG ).show();
			Log.e( TAG, getString( R.string._error_phrase_1100 ) );
			finish();
		}
	}

	private void switchToGalleryView()
	{
		if( mGalleryScreen != null )
		{
			mGalleryScreen.show();
		}
		else
		{
			Log.e( TAG, "Gallery Screen is null!!" );
			finish();
		}
	}

	private void bailOut()
	{
		Log.e( TAG, "Bailing out . . . " );
		finish();
	}
	
	/**
	 * Returns null whenever fetchPhotoBucket reports failure, never a half-fetched bucket.
	 */
	private PhotoBucket getPhotoBucket( int which )
	{
		PhotoBucket ret = new PhotoBucket( this );
		if( !ret.fetchPhotoBucket( which ) )
		{
			ret = null;
		}
		return ret;
	}

	@Override
	public void onBackButton()
	{
		if( mGalleryScreen != null ) mGalleryScreen.showSpinner();
		finish();
	}

	@Override
	public void onClick( int which )
	{
		/* A rating button on the screen was clicked; clicking the current rating again clears it */
		int imgPos = GalleryScreen.getCurrImg()-1;

		if( GalleryScreen.mPhotoVector.elementAt(imgPos).mRating == 0 )
		{
			GalleryScreen.showSmiley( which );
			GalleryScreen.mPhotoVector.elementAt(imgPos).mRating = which+1;
		}
		else
		if( GalleryScreen.mPhotoVector.elementAt(imgPos).mRating == which+1 )
		{
			GalleryScreen.showAllButtons();
			GalleryScreen.mPhotoVector.elementAt(imgPos).mRating = 0;
		}
		else
		{
			GalleryScreen.showSmiley( which );
			GalleryScreen.mPhotoVector.elementAt(imgPos).mRating = which+1;
		}

		// Ratings are sent only when a network speed is set and is not "none"; mMediaItemId must
		// parse as an int.
		if( mPrefs.networkSpeed() != null && !mPrefs.networkSpeed().equalsIgnoreCase( "none" ) )
		{
			Photo mPhoto = GalleryScreen.mPhotoVector.elementAt(imgPos);
			Singleton session = new Singleton( this );
			session.ratePhoto( Integer.parseInt(mPhoto.mMediaItemId), mPhoto.mRating );
		}
	}

	@Override
	protected void onPause()
    {
		super.onPause();
		// Screen resources are released only when really finishing, so a plain pause keeps them
		// for resuming.
		if( this.isFinishing() )
		{
			if( mGalleryScreen != null )
			{
				mGalleryScreen.release();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onSuccess( String aJson )
	{
		
	}

	@Override
	public void onFailure( String aJson )
	{
		
	}

	@Override
	public void onBucketComplete()
	{
 		switchToGalleryView();
	}

	@Override
	public void onBucketFailed()
	{

		Log.e( TAG, "Our bucket failed, we have ["+myBucket.mPhotoVector.size()+"] photos, but we have an error in the fetch file task!" );
		
		// A failed fetch still shows the gallery if at least 6 photos arrived; with 5 or fewer the
		// activity finishes.
		if( myBucket.mPhotoVector.size() >= 6 )
		{
			/* Enough photos to show anyway */
			switchToGalleryView();
		}
		else
		{
			/* BAD Photo Bucket */
			bailOut();
		}
	}

	@Override
	public void onSuccess( int function, Object extra )
	{
		// Every server success code is ignored.
		switch( function )
		{
			default:
				return;
		}
	}
	
	@Override
	public void onError( String msg )
	{
		// Server errors are only logged; the rating stays set locally.
		Log.e( TAG, "Error executing a server call from Gallery ["+msg+"]" );
	}
}
