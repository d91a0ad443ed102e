package com.zalriria.android.monsters.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.report.PageViewHandler;
import com.zalriria.android.screens.GalleryScreen;
import com.zalriria.common.photo.Photo;
import com.zalriria.common.photo.PhotoBucket;

import java.io.File;

import org.apache.commons.lang.ClassUtils;

/**
 * this is the fragment which displays an individual photo from the photos vector
 * and keeps track of the photo currently being viewed.
 */
public class PhotoFragment extends Fragment
{
	private final String	TAG = "DEBUG -- "+ClassUtils.getShortClassName(getClass());
	
	@SuppressWarnings("unused")
	private static final boolean showAllPhotoFragmentDebug = false;
	
	PageViewHandler pvh;
	
	private final int pvSize;

	/**
	 * Static, so all fragments share one cycle through the five defaults.
	 */
	public static int def_image = 0; // index of the next default photo to use
	public static int dImg = 1; // 1-based number of the photo being displayed
	public int currImg;
	/**
	 * Counts onCreateView calls across all fragments, since it is static.
	 */
	public static int displayCounter = 0;
	/**
	 * Last media id reported; starts at 0, so an id of 0 is never reported first.
	 */
	private static int dontRepeatYourself;
	
	private void setImg(int imgPos)
	{
	    currImg = imgPos;
	}

	public int getImg()
	{
		return currImg;
	
	}
	
	/**
	 * The photo this fragment displays
	 */
	private Photo myPhoto;

	/**
	 * Empty constructor, required when the framework re-creates the fragment.
	 */
	public PhotoFragment()
	{
		pvSize = 0;
	}

	/**
	 * @param pPhoto the photo to display
	 * @param size the number of photos in the gallery
	 */
	public PhotoFragment( Photo pPhoto, int size )
	{
		myPhoto = pPhoto;
		pvSize = size;
		// GalleryScreen.mContext must already be set when fragments are constructed.
		pvh = new PageViewHandler(GalleryScreen.mContext);
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}

	/**
	 * Called when the FragmentActivity's onCreate(Bundle) returns
	 */
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		ImageView pngView = new ImageView( getActivity() );
		
		if( myPhoto == null ) 
		{
			Log.e( TAG, "Woops, the photo is null ["+myPhoto+"]" );
			// With no photo, onCreateView returns null and the fragment shows no view.
			pngView = null;
		}
		else
		{
			String localPath = null;
			if( myPhoto.mUrl == null )  
			{
				// without a url the photo is looked up by its file name in the local photo directory
				localPath = CacheFilePath.localDir()+"/zalriria/.data/photos/"+myPhoto.mFilename;
			}
			else
			{
				localPath = CacheFilePath.localImgFilename( myPhoto.mUrl );
			}
			
			Bitmap bitmap = null;
			
			File fh = new File( localPath );
			
			if( !fh.exists() )
			{
				// fall back to one of the default photos, cycling through them
				PhotoBucket.setupDefaultImages();
				
				int[] resList = { 
					R.raw._def_photo_00,
					R.raw._def_photo_01,
					R.raw._def_photo_02,
					R.raw._def_photo_03,
					R.raw._def_photo_04
				};
				
				// Cycles 0..4: at def_image 4 it uses resList[4] and moves to 5, and the next call
				// resets to 0 and uses resList[0]. The file name embeds the resource id value, not
				// the index.
				if( def_image < 5 )
				{
					localPath = CacheFilePath.localDir()+"/zalriria/.data/photos/_def_photo_"+resList[def_image]+".jpg";
					def_image++;
				}
				else
				{
					def_image =0;
					localPath = CacheFilePath.localDir()+"/zalriria/.data/photos/_def_photo_"+resList[def_image]+".jpg";
					def_image++;
				}
				File fh1 = new File( localPath );
				if( fh1.exists()
				){
					bitmap = BitmapFactory.decodeFile( localPath );
				}
				
				// second decode attempt
				if( bitmap == null )
				{
					bitmap = BitmapFactory.decodeFile( localPath );
					
					if( bitmap == null )
					{
						Log.e( TAG, "Bitmap is null!!" );
						// If neither decode succeeds, no view is returned.
						return null;
					}
				}			
			}
			else
			{
				bitmap = BitmapFactory.decodeFile( localPath );
				if( bitmap == null )
				{
					bitmap = BitmapFactory.decodeFile( localPath );  // second decode attempt
					if( bitmap == null )
					{
						Log.e( TAG, "Bitmap is null" );
						return null;
					}
				}
			}	
			BitmapManager.registerOrUpdateByName( myPhoto.mFile, bitmap );
			BitmapManager.protectBitmap( bitmap );						    // protect the bitmap from recycling

			pngView.setImageBitmap( bitmap );
			pngView.setBackgroundColor( Color.BLACK );

			// on the first displays the current image is taken from dImg
			if( displayCounter <2 )
			{
			    setImg( dImg );
			    GalleryScreen.setCurrImg(getImg());
			}

			// GalleryScreen's position is 0-based
			int imgNo =GalleryScreen.getCurrPos()+1;

			// after the first pages, the displayed photo is the one on screen
			if( displayCounter >2 )
			{
				setImg( imgNo );
				GalleryScreen.setCurrImg(getImg());
				dImg = imgNo;
			}
			displayCounter++;
			
			
			if( GalleryActivity.mPrefs.networkSpeed() != null && !GalleryActivity.mPrefs.networkSpeed().equalsIgnoreCase("none"))
			{
				startViewingPhoto( Integer.parseInt(GalleryScreen.mPhotoVector.elementAt( dImg-1 ).mMediaItemId) );
			}

			// Only ratings 1..4 map to a smiley, at index rating-1; 0 or any other value shows all
			// buttons.
			if( GalleryScreen.mPhotoVector.elementAt( dImg-1 ).mRating != 0 && GalleryScreen.mPhotoVector.elementAt( dImg-1 ).mRating < 5 && GalleryScreen.mPhotoVector.elementAt( dImg-1 ).mRating > -1 )
			{
				GalleryScreen.showSmiley( GalleryScreen.mPhotoVector.elementAt( dImg-1 ).mRating -1 );
			}
			else
			{
				GalleryScreen.showAllButtons();
			}
			
			if( GalleryScreen.mPhotoVector.elementAt(dImg-1).mNewFlag == true )
			{
				GalleryScreen.showNewButton();
				// positions is indexed 0-based like mPhotoVector.
				GalleryScreen.positions[dImg-1] = 1;
			}
			else
			{
				GalleryScreen.hideNewButton();
			}
		}
		
		return pngView;
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putBoolean( "dummy", true );  
	}
	
	
	//function to start viewing photo	
	public void startViewingPhoto(int ID)
	{
		if(  dontRepeatYourself != ID )  // don't report the same photo twice in a row
		{
			// Closes any earlier viewing before the new one starts, so viewings never overlap.
			endViewing(); // close anything, just in case
			dontRepeatYourself = ID;
			Log.v( TAG, "   ==============================   START VIEWING PHOTO ["+ID+"]" );
			PageViewHandler handler = new PageViewHandler( GalleryScreen.mContext );
			handler.startViewing("photo", ID);
			handler.close();
		}
	}

	// function to end viewing
	public void endViewing() 
	{
		Log.v( TAG, "   ==============================   END VIEWING" );
		// This local handler shadows the pvh field; a fresh one is created and closed on each
		// call.
		PageViewHandler pvh = new PageViewHandler( GalleryScreen.mContext );
		pvh.endViewing();
		pvh.close(); 
	}



}
