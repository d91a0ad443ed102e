/*
 * Hosts a wrapping photo pager with a back button. onCreate runs initVars first, because
 * screenInit adds the ViewPager created there to a new RelativeLayout. A BackButton is then
 * attached to that layout, and the layout becomes the content view. initializePaging needs
 * mViewArray to be set; it wires PagerAdapter to the pager, starts at page 1 and jumps between the
 * end pages so swiping wraps around. Bitmaps held by BitmapManager are released in onPause only
 * when the activity is finishing.
 */
package com.zalriria.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.zalriria.file.FetchFileTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.screens.LoadingScreen;
import com.zalriria.common.misc.ScreenDimensions;
import com.zalriria.common.misc.Sounds;
import com.zalriria.common.misc.StatusBarManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ClassUtils;

public class PhotoActivity extends FragmentActivity implements BackButtonDelegate
{
  // Variables
  private long  timer = 0;
  
  // Objects
  public ScreenDimensions  mScreenDimensions;
  public Sounds            mSounds;
  public Preferences       mPrefs;
  private BackButton       mBackButton;
  public LoadingScreen     mLoadingScreen;
  
  // Threads
  public ExecutorService   mImagePipelineTask = Executors.newSingleThreadExecutor();
  public FetchFileTask     mFetchFileTask;
  private Handler          mHandler = new Handler();
  
  // Layouts
  public RelativeLayout    mPhotoLayout;
  public RelativeLayout    mLoadingLayout;
  
  //Pager
  private ViewPager         mPhotoPager;
  private PagerAdapter     mPhotoPagerAdapter;
  
  // Views
  public View              mViewArray[];

  private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName( getClass() );

  
  @Override 
  public void onCreate( Bundle savedInstanceState )
  { 
    super.onCreate( savedInstanceState );
    
    if ( !initVars( this ) )
      finish();
    
    screenInit();

    // initVars has already made a BackButton, so it is released here and replaced by one applied
    // to mPhotoLayout, which exists only after screenInit.
    if ( mBackButton != null )
    {
      mBackButton.release();
      mBackButton = null;
    }
    
    mBackButton = new BackButton( this );
    mBackButton.apply( mPhotoLayout );
    mBackButton.setDelegate( this );

    switchToPhotoView();
  }

  /**
   * Called when the activity is paused; releases the bitmaps when the activity is finishing.
   */
  @Override 
  protected void onPause() 
  {
    Log.v( TAG, "onPause -- Starting" );
    
    // Bitmaps are kept through ordinary pauses, such as going to the background, and freed only
    // when the activity is ending.
    if ( isFinishing() )
    {
      Log.v( TAG, "Activity is finishing, releasing bitmaps" );
      if ( mLoadingScreen != null )
        mLoadingScreen.unBind();
      BitmapManager.release();
      System.gc();
    }
    
    super.onPause();
    Log.v( TAG, "onPause -- Completed" );
    
    return;
  }

  
  /**
   * Called when the activity will start interacting with the user.
   */
  @Override
  protected void onResume() 
  {
    Log.v( TAG, "onResume -- Starting" );
    super.onResume();
    
    Log.v( TAG, "onResume -- Completed" );
    
    return;
  }
  
  
  /**
   * Called when the activity will stop existing.
   */
  @Override 
  protected void onDestroy()
  {
    Log.v( TAG, "onDestroy -- Starting" );
    super.onDestroy();
    
    Log.v( TAG, "onDestroy -- Completed" );
    
    return;
  }
  
  
  public void switchToPhotoView()
  { 
    Log.d( TAG, "Switching to photo view" );
    setContentView( mPhotoLayout );
    
    return;
  }
  
  
  private void screenInit()
  {
    // Disable the status bar
    StatusBarManager sbm = new StatusBarManager( this );
    sbm.disable();
    
    LayoutInflater inflator = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    
    RelativeLayout.LayoutParams params;
    
    // Photo Layout
    mPhotoLayout = new RelativeLayout( this );
    params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
                                              RelativeLayout.LayoutParams.MATCH_PARENT );
    mPhotoLayout.setLayoutParams( params );
    
    mPhotoLayout.addView( mPhotoPager );
    
    mLoadingScreen = new LoadingScreen( this );
    mLoadingScreen.getProgBar2().setProgress( 20 );
    
    return;
  }
  
  
  public void initializePaging()
  {
    Log.w( TAG, "Initializing Paging . . ." );
    
    // mViewArray must be non-null before this call, since the adapter keeps the reference and
    // getCount reads its length.
    mPhotoPagerAdapter = new PagerAdapter( getSupportFragmentManager(), mViewArray );
    
    if ( mPhotoPagerAdapter == null )
      Log.e( TAG, "Pager Adapter is null" );
    
    mPhotoPager.setAdapter( mPhotoPagerAdapter );
    // Page 0 and the last page serve as wrap-around edges, so paging starts at page 1.
    mPhotoPager.setCurrentItem( 1 );
    mPhotoPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrollStateChanged( int state )
      {
        // Wrap around at both ends once scrolling has settled
        if( state == ViewPager.SCROLL_STATE_IDLE )
        {
          int pos = mPhotoPager.getCurrentItem();
          if( pos == 0 )
            mPhotoPager.setCurrentItem( mViewArray.length - 2, false );

          if ( pos > mViewArray.length - 2 )
            mPhotoPager.setCurrentItem( 1, false );

          return;
        }
      }

      @Override
      public void onPageScrolled( int paramInt1, float paramFloat, int paramInt2 )
      {  }

      
      @Override
      public void onPageSelected( int paramInt )
      {  }
    });
    
    // Any earlier back button is released before a new one is applied to mPhotoLayout with this
    // activity as delegate.
    if ( mBackButton != null )
    {
      mBackButton.release();
      mBackButton = null;
    }
    
    mBackButton = new BackButton( this );
    mBackButton.apply( mPhotoLayout );
    mBackButton.setDelegate( this );
    
    return;
  }

  
  /**
   * Only logs, once per view index; each getItem call on mPhotoPagerAdapter builds a new
   * PageFragment.
   */
  private void clearFragments( PagerAdapter aAdapter )
  {
    if ( mViewArray != null )
    {
      for ( int x = 0; x < mViewArray.length; x++ )
      {
        Log.d( TAG, "Releasing Fragment [" + mPhotoPagerAdapter.getItem( x ) + "]" );
      }
    }
    
    return;
  }
  
  
  /**
   * Progress counts 20 steps: the bar is set to aPercent*100/20, so 10 gives 50 and the text reads
   * [10/20]. mLoadingLayout must be set before this call, since the text view is looked up in it.
   */
  public void updateProgress( final int aPercent )
  {
    TextView details = ( TextView )mLoadingLayout.findViewById( R.id.progressDetails );

    if ( mProgBar != null )
    {
      // Update Progress Graphically
      int angle = ( aPercent * 100 / 20 );
      mProgBar.setProgress( angle );
    }
    else
      Log.e( TAG, "mProgBar is null" );
    
    // Update Progress in Text
    String text = "[" + aPercent + "/20]";
    
    details.setText( text );
    
    return;
  }
  
  
  /**
   * FragmentStatePagerAdapter destroys fragments of pages that leave the window and saves their
   * state, so getItem is called again when a page returns.
   */
  public static class PagerAdapter extends FragmentStatePagerAdapter
  {
    private View[] mViewArray = null;

    public PagerAdapter( FragmentManager fm, View[] aViewArray )
    {
      super( fm );
      
      mViewArray = aViewArray;
    }
    
    
    /**
     * Returning POSITION_NONE for every item makes notifyDataSetChanged remove and rebuild all
     * pages rather than keep existing fragments.
     */
    @Override
    public int getItemPosition( Object item )
    {
      return POSITION_NONE;
    };


    @Override
    public int getCount() 
    {
      return mViewArray.length;
    }
    
    
    @Override
    public Fragment getItem( int position )
    {
      PageFragment pf =  PageFragment.newInstance( position, mViewArray );
      
      return pf;
    }
    
    
    /**
     * The pager calls startUpdate at the start of each change to the shown pages, so the carousel
     * sound plays on each of them.
     */
    public void startUpdate( ViewGroup v )
    {
      // Play Sound
      Sounds.soundFX_carousel();
    }
  }
  

  /**
   * Shows one view of the view array as a page of the pager.
   */
  public static class PageFragment extends Fragment
  {
    /**
     * The page index travels in the fragment's arguments under this key, so it survives recreation
     * from saved state.
     */
    private static final String myKey = "ident";
    private static       int    mNum;
    /**
     * Static fields are shared by every PageFragment: each newInstance call overwrites mViewArray,
     * so all pages read the array passed most recently.
     */
    private static       View[] mViewArray = null;

    static PageFragment newInstance( int num, View[] aViewArray )
    {
      PageFragment f = new PageFragment(); //TODO pooling?

      // Supply num input as an argument.
      Bundle args = new Bundle();
      args.putInt( myKey, num );
      f.setArguments( args );
      mViewArray = aViewArray;
      
      return f;
    }

    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
      super.onCreate( savedInstanceState );

      return;
    }
  
    
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
      int pos = getArguments().getInt( myKey );
    
      // Inflate the appropriate view fragment
      View result;
      ViewGroup v;
      // A view can have only one parent, so the stored view is detached from its last page before
      // being returned. A missing array, an index out of range or a null entry falls back to
      // inflating page_rainbow.
      if ( mViewArray != null && pos >= 0 && pos < mViewArray.length && mViewArray[ pos ] != null )
      {
        v = (ViewGroup)mViewArray[ pos ].getParent();
        
        if ( v != null )
          v.removeView( mViewArray[ pos ] );
        
        mViewArray[ pos ].postInvalidate();
        result = mViewArray[ pos ];
      }
      else
        result = inflater.inflate( R.layout.page_rainbow, container, false );
      
      return result; 
    }
  
    
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
      super.onActivityCreated( savedInstanceState );
    }
  }


  @Override
  public void onBackButton()
  {
    // Result code 1004 goes back to the activity that started this one.
    setResult( 1004 );
    finish();
    
    return;
  }
  
  
  /**
   * Creates the helpers, the back button and the pager, and returns true only when every checked
   * field is non-null; on failure the fields are logged so the missing one shows.
   */
  private boolean initVars( Context aContext )
  {
    boolean result = false;
    
    mPrefs              = new Preferences( aContext );
    mSounds             = new Sounds( aContext );
    mScreenDimensions   = new ScreenDimensions( aContext );
    mFetchFileTask      = new FetchFileTask( aContext );
    mBackButton         = new BackButton( this );
    mPhotoPager         = new ViewPager( aContext );
    // The pager needs a view id so the FragmentManager can attach page fragments to it.
    mPhotoPager.setId( View.generateViewId() );
    
    if ( mImagePipelineTask != null && mFetchFileTask != null && mPrefs != null && mHandler != null && mSounds != null && mScreenDimensions != null && mBackButton != null && mPhotoPager != null )
      result = true;
    else
    {
      Log.e( TAG, "PhotoViewer did not initialize properly" );
      Log.e( TAG, "  mImagePipelineTask ["+mImagePipelineTask+"]" );
      Log.e( TAG, "  mPrefs ["+mPrefs+"]" );
      Log.e( TAG, "  mHandler ["+mHandler+"]" );
      Log.e( TAG, "  mSounds ["+mSounds+"]" );
      Log.e( TAG, "  mScreenDimensions ["+mScreenDimensions+"]" );
      Log.e( TAG, "  mBackButton ["+mBackButton+"]" );
      Log.e( TAG, "  mPhotoPager ["+mPhotoPager+"]" );
    }
    
    return result;
  }
  
  
  // UI
  ProgressBar mProgBar;
  ProgressBar mProgBar2;
}
