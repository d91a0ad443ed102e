/*
 * Builds a swipeable photo gallery screen. It inflates the gallery layout, overlays left and right
 * arrow buttons sized from the display width, and sizes and places eight smiley buttons and one
 * "new" button. A ViewPager shows one PhotoFragment per photo through an adapter wrapped in
 * InfinitePagerAdapter. The context, photo bucket and vector, button arrays and current image and
 * position are static, so other classes can use the static show and hide methods. photoBucket must
 * be called before screenInit, and release expects screenInit to have run, because both read
 * mPhotoVector and the positions array.
 */
package com.zalriria.android.screens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.zalriria.SDKConfig;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.gallery.GalleryActivity;
import com.zalriria.android.monsters.gallery.GalleryScreenDelegate;
import com.zalriria.android.monsters.gallery.InfinitePagerAdapter;
import com.zalriria.android.monsters.gallery.PhotoFragment;
import com.zalriria.android.monsters.server.Singleton;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.photo.Photo;
import com.zalriria.common.photo.PhotoBucket;
import com.zalriria.common.photo.PhotoVector;

import org.apache.commons.lang.ClassUtils;

public class GalleryScreen
{
   /**
    * Log tag built from the short class name, so log lines name this class without its package.
    */
   private final String TAG = "DEBUG -- "+ClassUtils.getShortClassName(getClass());

   private final static boolean showAllGalleryScreenDebug = false;
   /**
    * Slot indexes into the four-element smiley arrays; the click listeners pass them to the
    * delegate.
    */
   public static final int SMILEY_POSITION_0 = 0;
   public static final int SMILEY_POSITION_1 = 1;
   public static final int SMILEY_POSITION_2 = 2;
   public static final int SMILEY_POSITION_3 = 3;
   
   private Preferences mPrefs = null;
   /**
    * Set by every constructor call and shared by all instances; screenInit casts it to Activity
    * and GalleryActivity, so it must be a GalleryActivity.
    */
   public static Context mContext = null;
   private BackButton mBackButton = null;
   private PagerAdapter mAdapter = null;
   private GalleryScreenDelegate mDelegate = null;
   public RelativeLayout mFrame = null;
   public static int myCurrImg = 1;   // photo numbers start at 1; the first photo shows first
   public static int myCurrPos = 0;
   /**
    * Allocated in screenInit with one entry per photo; release treats an entry equal to 1 as a
    * photo that was viewed.
    */
   public static int[] positions = null;
   public static PhotoBucket mPhotoBucket = null;
   public static PhotoVector mPhotoVector = null;
   /**
    * Slots 0 to 3 of these two arrays pair up: index i in each array is the on and off image of
    * the same smiley, and both report the same slot when clicked.
    */
   public static ImageButton[] mSmileyButtons = null;
   public static ImageButton[] mSmileyOffButtons = null;
   public static ImageButton mNewButton = null;
   
   public static void setCurrImg(int img) 
   {
	   myCurrImg = img;
   }
   
   public static int getCurrImg() 
   {
	   return myCurrImg;
   }
   
   public static void setCurrPos(int pos) 
   {
	   myCurrPos = pos;
   }
   
   public static int getCurrPos() 
   {
	   return myCurrPos;
   }
   
   ViewPager viewPager;
   PagerAdapter wrappedAdapter;
   /**
    * virtualPos is the pager page screenInit starts on; diffLeft and diffRight hold the offset
    * from it that the last arrow click computed.
    */
   int diffLeft = 0, diffRight = 0, virtualPos = 0;
   
   public GalleryScreen(Context aContext)
   {
      mContext = aContext;
   }

   /**
    * Requires photoBucket to have set mPhotoVector, since the positions array is sized from it
    * near the end.
    */
   public void screenInit()
   {
      mSmileyButtons = new ImageButton[4];
      mSmileyOffButtons = new ImageButton[4];
      mNewButton = new ImageButton(mContext);

      LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mFrame = (RelativeLayout)inflater.inflate(R.layout.gallery_screen,null);
      
      // Screen with the left/right arrows, kept as a static overlay during swipe.
      RelativeLayout sFrame = (RelativeLayout)inflater.inflate(R.layout.pg_lr_arrows,null);  
      
      // Get the screen dimensions
      int mWidth;
	  int mHeight;
        
      Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
      Point size = new Point();
      // Below API 13 the size is read through getWidth/getHeight instead of getSize.
      if (Build.VERSION.SDK_INT < 13){
    	  size.x = display.getWidth();
  		  size.y = display.getHeight();
      }
      else{
    	  display.getSize(size);
      }
	  
	  int width = size.x;
	  int height = size.y;
	  int mSize;		
	  	
	  double d;
	  // Integer division happens before the doubles: a 1080 px wide display gives 1080/3 = 360,
	  // times 0.22 is 79.2, times 0.86 is 68.112, so both arrows become 68 px squares.
	  d = ((width/3)*0.22) * 0.86;
	  mSize = (int)d;
	    
	  mWidth = mSize;
	  mHeight = mSize;
	    
	  // The arrow overlay fills the frame and is centred vertically, so the arrows stay fixed
	  // while the pages under them swipe.
	  RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

	  ImageButton ibl = (ImageButton)sFrame.findViewById(R.id.leftButton);
	  ImageButton ibr = (ImageButton)sFrame.findViewById(R.id.rightButton);
	  ibl.getLayoutParams().height = mHeight;
	  ibl.getLayoutParams().width = mWidth;
	  ibr.getLayoutParams().height = mHeight;
	  ibr.getLayoutParams().width = mWidth;
	  params.addRule(RelativeLayout.CENTER_VERTICAL);
	  mFrame.addView(sFrame, params);
      
      // Get our preferences
      mPrefs = new Preferences(mContext);
 
      // Setup buttons
      if (setupButtons())
      {
         // Make sure mPrefs exist (just to be safe)
         if (mPrefs == null) Log.e(TAG,"mPrefs is null");
         else
         {

            // Create a new adapter
            mAdapter = new FragmentPagerAdapter(((GalleryActivity) mContext).getSupportFragmentManager())
            {
            	  // Returns 0 when no vector has been set, which leaves the pager empty and makes
            	  // the arrow handlers return early.
            	  @Override
     	          public int getCount()
            	  {
            		 int retVal = 0;
                     if (mPhotoVector == null) Log.e(TAG,"getCount = null");
                     else if (mPhotoVector == null) Log.e(TAG,"PhotoVector is null!  Cannot get a count!");
     	             else retVal = mPhotoVector.size();
            
                     return retVal;
     	          }

                  // Gives a null fragment when the bucket is unset; otherwise each page gets its
                  // photo plus the total count.
                  @Override
                  public Fragment getItem(int position)
                  {
                	 Fragment fragment = null;
                     if (mPhotoBucket == null) Log.e(TAG,"PhotoBucket is null!");
                     else fragment = new PhotoFragment(mPhotoVector.elementAt(position), mPhotoVector.size());
                     return fragment;
                  }
               
            };
            
            //Wrap the adapter with the Infinite adapter
            wrappedAdapter = new InfinitePagerAdapter(mAdapter);

            // Setup the pager
            viewPager = (ViewPager) mFrame.findViewById(R.id.gallery_pager1);
            viewPager.setAdapter(wrappedAdapter);
            // A multiple of the photo count leaves room to swipe left; with 5 photos it is 500.
            // With no photos it is 0, and the arrow handlers return on count 0 before taking pos %
            // virtualPos.
            virtualPos = mAdapter.getCount()*100;
            viewPager.setCurrentItem(virtualPos);
            
            ibl.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View v) 
				{
					int pos = viewPager.getCurrentItem();
					int count = mAdapter.getCount();
					if (count == 0) return;
					// pos % virtualPos == pos holds only while 0 <= pos < virtualPos. Either way the
					// step is taken as an offset from virtualPos. For example, virtualPos 500 and
					// pos 502 give offset 1, page 501, for the left arrow.
					int current = pos % count;    		
					if (pos % virtualPos == pos){
						diffLeft = pos-virtualPos-1;
					}
					else{
						diffLeft = pos % virtualPos-1;
					}
					viewPager.setCurrentItem(virtualPos + diffLeft);
				}
    			  
            });
            
            // Trace with virtualPos 500: at pos 500, 500 % 500 is 0, not 500, so diffRight = 0 + 1
            // and the pager goes to 501. At pos 499, 499 % 500 equals 499, so diffRight = 499 -
            // 500 + 1 = 0 and it returns to 500.
            ibr.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View v) 
				{
					int pos = viewPager.getCurrentItem();
					int count = mAdapter.getCount();
					if (count == 0) return;
					int current = pos % count;    		
					if (pos % virtualPos == pos){
						diffRight = pos-virtualPos+1;
					}
					else{
						diffRight = pos % virtualPos+1;
					}
					viewPager.setCurrentItem(virtualPos + diffRight);
				}
    			  
            });

            // Clean up the back button
            if (mBackButton != null) mBackButton.release();

            // Enable the back button
            mBackButton = new BackButton((GalleryActivity)mContext);
            mBackButton.setDelegate((GalleryActivity) mContext);
            mBackButton.apply(mFrame);

            // Make this screen active
            Handler mHandler = new Handler();
             // The Handler binds to the calling thread's looper, so setting the content view and
             // refreshing the adapter happen after screenInit returns, not during it.
             mHandler.post(new Runnable()
             {
                     public void run()
                     {
                    	 ((GalleryActivity) mContext).setContentView(mFrame);
                    	 mAdapter.notifyDataSetChanged();
                     }
             } );
            
           // Unlike getCount, this throws if mPhotoVector is still null.
           positions = new int[mPhotoVector.size()];
            
            Log.v(TAG,"ScreenInit complete");
         }
      }
   }
   
   /**
    * Sizes and places the buttons first. Buttons 1 to 4 become the on smileys, 5 to 8 the off
    * smileys and 9 the "new" button; all get transparent backgrounds.
    */
   private boolean setupButtons()
   {
      setupButtonLayout();

      // Setup button pointers
      mSmileyButtons[0] = (ImageButton)mFrame.findViewById(R.id.imageButton1);
      mSmileyButtons[1] = (ImageButton)mFrame.findViewById(R.id.imageButton2);
      mSmileyButtons[2] = (ImageButton)mFrame.findViewById(R.id.imageButton3);
      mSmileyButtons[3] = (ImageButton)mFrame.findViewById(R.id.imageButton4);
      mSmileyOffButtons[0] = (ImageButton)mFrame.findViewById(R.id.imageButton5);
      mSmileyOffButtons[1] = (ImageButton)mFrame.findViewById(R.id.imageButton6);
      mSmileyOffButtons[2] = (ImageButton)mFrame.findViewById(R.id.imageButton7);
      mSmileyOffButtons[3] = (ImageButton)mFrame.findViewById(R.id.imageButton8);
      mNewButton = (ImageButton)mFrame.findViewById(R.id.imageButton9);

      // Clear the button backgrounds
      mNewButton.setBackgroundColor(Color.TRANSPARENT);
      for(int i=0; i<mSmileyButtons.length; i++)
      {
    	  mSmileyButtons[i].setBackgroundColor(Color.TRANSPARENT);
    	  
    	  mSmileyOffButtons[i].setBackgroundColor(Color.TRANSPARENT);
      }
      
      // Setup the buttons to handle clicks
      // Link buttons to screen (indexed by screen #)
      mSmileyButtons[0].setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View arg0)
         {
            buttonClick(SMILEY_POSITION_0);
         }
      });

      mSmileyButtons[1].setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View arg0)
         {
            buttonClick(SMILEY_POSITION_1);
         }
      });

      mSmileyButtons[2].setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View arg0)
         {
            buttonClick(SMILEY_POSITION_2);
         }
      });

      mSmileyButtons[3].setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View arg0)
         {
            buttonClick(SMILEY_POSITION_3);
          }
      });
      
      
      
      mSmileyOffButtons[0].setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View arg0)
         {
            buttonClick(SMILEY_POSITION_0);
         }
      });

      mSmileyOffButtons[1].setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View arg0)
         {
            buttonClick(SMILEY_POSITION_1);
         }
      });

      mSmileyOffButtons[2].setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View arg0)
         {
            buttonClick(SMILEY_POSITION_2);
         }
      });

     mSmileyOffButtons[3].setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View arg0)
         {
            buttonClick(SMILEY_POSITION_3);
         }
      });

      // All has been sucessful
      return true;
   }

   /**
    * Sizes smileys from the larger display side, so they do not change with orientation. Example:
    * 1920x1080 gives screenDim 1920, 1920/3 = 640, times 0.22 truncates to 140, plus 20 padding
    * makes height 160, and width is 165.
    */
   private void setupButtonLayout() 
   {
      // Setup layout
      Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
      int mWidth;
      int mHeight;

      SDKConfig sdkTester = new SDKConfig(mContext);
      
      Point size = new Point();
      
      int apiVersion = sdkTester.sdkVersion();
      
      // Same API 13 threshold as screenInit, read through SDKConfig rather than Build.VERSION.
      if (apiVersion < 13)
      {
    	  size.x = display.getWidth();
    	  size.y = display.getHeight();      
      } 
      else
      {    	  
    	  display.getSize(size);
      }
  
      int screenDim;

      /* Use the larger screen dimension */
      if (size.x > size.y) 
      {
         screenDim = size.x;
      } 
      else 
      {
         screenDim = size.y;
      }
      mWidth = (int) ((screenDim / 3) * 0.22) + 10 + 10; // Add internal padding
      mHeight = mWidth;
      mWidth += 5;

      setupSmileyWH(mWidth, mHeight);
      setupSmileyLayout(mWidth, mHeight, screenDim);
   }
   
   /**
    * On and off buttons get identical sizes so swapping visibility does not shift anything; the
    * "new" button is 50 px larger on each side, 215x210 in the 1920 example.
    */
   private void setupSmileyWH(int mWidth, int mHeight) {
      // Set button size
      mFrame.findViewById(R.id.imageButton1).getLayoutParams().height = mHeight;
      mFrame.findViewById(R.id.imageButton2).getLayoutParams().height = mHeight;
      mFrame.findViewById(R.id.imageButton3).getLayoutParams().height = mHeight;
      mFrame.findViewById(R.id.imageButton4).getLayoutParams().height = mHeight;

      mFrame.findViewById(R.id.imageButton1).getLayoutParams().width = mWidth;
      mFrame.findViewById(R.id.imageButton2).getLayoutParams().width = mWidth;
      mFrame.findViewById(R.id.imageButton3).getLayoutParams().width = mWidth;
      mFrame.findViewById(R.id.imageButton4).getLayoutParams().width = mWidth;

      mFrame.findViewById(R.id.imageButton5).getLayoutParams().height = mHeight;
      mFrame.findViewById(R.id.imageButton6).getLayoutParams().height = mHeight;
      mFrame.findViewById(R.id.imageButton7).getLayoutParams().height = mHeight;
      mFrame.findViewById(R.id.imageButton8).getLayoutParams().height = mHeight;

      mFrame.findViewById(R.id.imageButton5).getLayoutParams().width = mWidth;
      mFrame.findViewById(R.id.imageButton6).getLayoutParams().width = mWidth;
      mFrame.findViewById(R.id.imageButton7).getLayoutParams().width = mWidth;
      mFrame.findViewById(R.id.imageButton8).getLayoutParams().width = mWidth;
      
      mFrame.findViewById(R.id.imageButton9).getLayoutParams().height = mHeight+50;
      mFrame.findViewById(R.id.imageButton9).getLayoutParams().width = mWidth+50;
   }

   /**
    * Replaces the layout params of buttons 1 to 4 only, with the same size plus bottom alignment
    * and left margins of 10, 30, 50 and 70 percent of screenDim (192, 576, 960, 1344 for 1920).
    * Buttons 5 to 8 keep their layout-file placement.
    */
   private void setupSmileyLayout(int mWidth, int mHeight, int screenDim) {
      // Setup smiley margins
      RelativeLayout.LayoutParams childParams1 = new RelativeLayout.LayoutParams(mWidth, mHeight);
      childParams1.setMargins((int) (screenDim * (0.10)), 0, 0, 0);
      childParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

      mFrame.findViewById(R.id.imageButton1).setLayoutParams(childParams1);

      RelativeLayout.LayoutParams childParams2 = new RelativeLayout.LayoutParams(mWidth, mHeight);
      childParams2.setMargins((int) (screenDim * (0.30)), 0, 0, 0);
      childParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

      mFrame.findViewById(R.id.imageButton2).setLayoutParams(childParams2);

      RelativeLayout.LayoutParams childParams3 = new RelativeLayout.LayoutParams(mWidth, mHeight);
      childParams3.setMargins((int) (screenDim * (0.50)), 0, 0, 0);
      childParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

      mFrame.findViewById(R.id.imageButton3).setLayoutParams(childParams3);

      RelativeLayout.LayoutParams childParams4 = new RelativeLayout.LayoutParams(mWidth, mHeight);
      childParams4.setMargins((int) (screenDim * (0.70)), 0, 0, 0);
      childParams4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

      mFrame.findViewById(R.id.imageButton4).setLayoutParams(childParams4);
   }

   /**
    * Needs screenInit to have filled the arrays; otherwise it throws on the null array.
    */
   public static void showAllButtons()
   {
	  for(int i=0; i<mSmileyButtons.length; i++)
      {
    	  mSmileyButtons[i].setVisibility(View.VISIBLE);
    	  mSmileyOffButtons[i].setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Turns on only slot which and switches every other slot to its off image; an index outside 0
    * to 3 leaves all four slots showing off images.
    */
   public static void showSmiley(int which)
   {
	   for(int i=0; i<mSmileyButtons.length; i++)
	   {
		  	if (i == which)
			{
				showButton(mSmileyButtons[i]);
			    hideButton(mSmileyOffButtons[i]);
			}
		    else
			{
			    hideButton(mSmileyButtons[i]);
			    showButton(mSmileyOffButtons[i]);
			}
	   }
	   
   }

   /**
    * Out-of-range indexes are ignored rather than throwing.
    */
   public static void hideSmiley(int which)
   {
      if ((which < 0) || (which >= mSmileyButtons.length)) return;

      hideButton(mSmileyButtons[which]);
      showButton(mSmileyOffButtons[which]);
   }

   /**
    * INVISIBLE, unlike GONE, keeps the button's space in the layout, so neighbouring buttons do
    * not move.
    */
   private static void showButton(ImageButton aButton)
   {
      if (aButton != null) aButton.setVisibility(View.VISIBLE);
   }

   private static void hideButton(ImageButton aButton)
   {
      if (aButton != null) aButton.setVisibility(View.INVISIBLE);
   }
   
   /**
    * mNewButton is replaced by the layout's imageButton9 in setupButtons, so this acts on the
    * visible button only after screenInit.
    */
   public static void showNewButton()
   {
	   mNewButton.setVisibility(View.VISIBLE);
	   getCurrImg();
   }
   
   public static void hideNewButton()
   {
	   mNewButton.setVisibility(View.INVISIBLE);
   }

   /**
    * Stores the bucket statically and takes its vector; call before screenInit so the adapter and
    * positions array see the photos.
    */
   public void photoBucket(PhotoBucket aPhotoBucket)
   {
      mPhotoBucket = aPhotoBucket;
      if (mPhotoBucket == null) Log.e(TAG,"PhotoBucket is null!");
      else
      {
    	  mPhotoVector = mPhotoBucket.mPhotoVector;
    	  if (mPhotoVector == null) Log.e(TAG,"PhotoVector is null!");
      }
   }

   public void setDelegate(GalleryScreenDelegate aDelegate)
   {
      mDelegate = aDelegate;
   }

   /**
    * Does nothing when no delegate is set; otherwise it forwards the smiley slot index.
    */
   public void buttonClick(int which)
   {
      if (mDelegate != null) mDelegate.onClick(which);
   }

   /**
    * Only checks and logs; the frame is put on screen by the runnable posted in screenInit.
    */
   public void show( )
   {
      if (mContext == null) Log.e(TAG,"Context is null, cannot show screen");
      else if (mFrame == null) Log.e(TAG,"Frame is null, cannot show screen");
   }

   /**
    * Assumes screenInit ran, since it indexes positions with the vector's size and reads mPrefs.
    */
   public void release()
   {
      // Clean up the back button
      if (mBackButton != null)
      {
         mBackButton.remove();
         mBackButton.release();
         mBackButton = null;
      }
      for(int i = 0; i < mPhotoVector.size(); i++)
      {
    	  // Clean up the thumbnails
    	  if(BitmapManager.findByName(mPhotoVector.elementAt(i).mFile) != null)
    	  {
    		  BitmapManager.unProtectBitmap(BitmapManager.findByName(mPhotoVector.elementAt(i).mFile));
    		  BitmapManager.recycleByName(mPhotoVector.elementAt(i).mFile);
    		  
          }
    	  if (positions[i] == 1) 
          {
    		 //Get the photo object of the seen photo
    		 Photo mPhoto = mPhotoVector.elementAt(i);
             mPhoto.mNewFlag = false;
             
             // A null network speed preference or a value of "none" skips the server call; the
             // local new flag is still cleared.
             if (mPrefs.networkSpeed() != null && !mPrefs.networkSpeed().equalsIgnoreCase("none"))
             {
                 // Get a session object and and register the photo as seen.
                 Singleton session = new Singleton(mContext);
                 // Integer.parseInt throws NumberFormatException if the media item id is not a
                 // decimal integer.
                 session.markPhotoViewed(Integer.parseInt(mPhoto.mMediaItemId));
              
             }
          }
      }
      // Resets PhotoFragment's shared static counters so values from this gallery do not carry
      // into the next one.
      PhotoFragment.displayCounter = 0; //Re-init the display counter
      PhotoFragment.dImg = 1;
      PhotoFragment.def_image = 0;
      
   }
   
   /**
    * Does only the back-button teardown that release starts with.
    */
   public void showSpinner()
   {
		// Clean up the back button
	    if (mBackButton != null)
	    {
	       mBackButton.remove();
	       mBackButton.release();
	       mBackButton = null;
	    }
   }
}
