/*
 * Shows a swipeable pager of four fixed drawable images, one fragment per page. onCreate installs
 * MyPagerAdapter on the pager and stores the activity as mContext, which the adapter's getItem
 * reads when the pager asks for a page. Each page's bitmap is taken from its drawable resource,
 * registered with BitmapManager under a key built from the position, and handed to a
 * GalleryImageFragment.
 */
package com.zalriria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.zalriria.api.ApiRequestTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.photo.Photo;
import com.zalriria.common.testutil.DaoFactory;
import com.zalriria.common.testutil.DtoFactory;

import org.apache.commons.lang.ClassUtils;

public class PagerActivity extends FragmentActivity implements View.OnClickListener
{
  public int        buttonWidth;
  public int        buttonHeight;
  public static Handler  mHandler;
  public int        mMaxRowHeight = 0;
  public ViewPager    mPager;
  public boolean      setSizes = true;
  public ApiRequestTask mImageTask;
  public Preferences  mPrefs;
  View.OnTouchListener gestureListener;
  String requestedFolderId;
  
  DtoFactory   dto = new DtoFactory();
  DaoFactory   dao = new DaoFactory();

  
  /**
   * Page count and order follow this array; getItem uses the page position as an index into it.
   */
  public final int[]    image_ids =
    {
      R.drawable.thumbs_corner_large,
      R.drawable.laugh_corner_large,
      R.drawable.love_corner_large,
      R.drawable.male_female_emale
    };

  private String autoStart = null;
  private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName( getClass() );
  
  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.pager );
    adapter = new MyPagerAdapter( getSupportFragmentManager() );
      
      mPager = ( ViewPager )this.findViewById( R.id.gal_pager );    
      mPager.setAdapter( adapter );
      
      Log.d( TAG, "*******child num = " + mPager.getChildCount() );
      mContext = this;
  }

  
  @Override
  public void onClick( View v )
  {
    return;
  }

  
  /**
   * FragmentPagerAdapter keeps fragments it has created in the FragmentManager, so getItem runs
   * only when no fragment exists yet for a position.
   */
  private class MyPagerAdapter extends FragmentPagerAdapter
  {
    public MyPagerAdapter( FragmentManager fragmentManager )
    {
      super( fragmentManager );
    }
 
    @Override
    public int getCount()
    {
      return image_ids.length;
    }
 
    @Override
    public Fragment getItem( int position )
    {
      ImageView iv = new ImageView( mContext );
      // autoStart is null, so the string arguments of this Photo are null but its required
      // memory, which must be a number.
      Photo photo = new Photo( mContext, autoStart, autoStart, "0", autoStart, autoStart, autoStart, autoStart, 
                               Integer.valueOf( 1 ), Boolean.valueOf( setSizes ), Integer.valueOf( 0 ) );
      GalleryImage gi = new GalleryImage( mContext, photo );
      gi.setImageView( iv );
      iv.setId( 5 );
      // The cast assumes each resource gives a BitmapDrawable; any other drawable type would throw
      // ClassCastException here.
      Bitmap bmp = ((BitmapDrawable) mContext.getResources().getDrawable( image_ids[ position ] )).getBitmap();
      // The key is "gi" plus the position, so page 2 registers as gi2 and each position maps to
      // one key.
      BitmapManager.registerBitmap( "gi"  + position, bmp );
      return new GalleryImageFragment(  bmp );
    }
  }
  Context mContext;
  public MyPagerAdapter adapter;
}
