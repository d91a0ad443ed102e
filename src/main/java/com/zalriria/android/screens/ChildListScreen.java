/*
 * Builds and shows a tappable list of children for the registration activity, with each avatar
 * image fetched in the background. setContext stores the activity and runs init once, which
 * inflates the layout, registers the background and logo bitmaps, fills in the version text and
 * hides the progress circle. load, or reload after clearing state, then builds one row map per
 * child and starts one FetchImageTask per child. Fetch callbacks find their row from the task's
 * index in mFetch, then either swap the image in an already built row or store the drawable for
 * getView. Only the first click after init or reload is passed to the delegate.
 */
package com.zalriria.android.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.zalriria.ResourceFetcher;
import android.zalriria.SDKConfig;
import android.zalriria.file.FetchImageDelegate;
import android.zalriria.file.FetchImageTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.registration.RegistrationActivity;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.child.Child;
import com.zalriria.common.child.ChildVector;
import com.zalriria.common.misc.ScreenDimensions;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.ClassUtils;

public class ChildListScreen implements FetchImageDelegate {
	/**
	 * Turns on verbose logging in load and in the click handler.
	 */
	public static boolean DEBUG = false;
	public static int CIRCLE_HEIGHT = 100;
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	
	private RegistrationActivity mContext = null;
	private Preferences mPrefs = null;
	
	/**
	 * Set at the start of init, so any later init call returns true without repeating the work.
	 */
	private boolean initialized = false;
	/**
	 * Index i holds the fetch task for row i, because load adds the tasks in row order; the fetch
	 * callbacks use this index to find their row.
	 */
	private ArrayList<FetchImageTask> mFetch = null;
	private ChildListAdapter mAdapter = null;
	private ChildListScreenDelegate mDelegate = null;
	
	private SDKConfig sdk = null;
	
	private RelativeLayout mLayout = null;
	private Bitmap mBackgroundBitmap = null;
	private Bitmap mLogoBitmap = null;
	private TextView mVersionView = null;
	public ProgressBar mCircle = null;
	
	public ListView mChildList = null;
	/**
	 * Per row position, the drawable getView shows when it first builds that row: the loading
	 * placeholder, or the fetched image if the fetch finished first.
	 */
	private HashMap<Integer, BitmapDrawable> mAvatarBitmapList = null;
	/**
	 * Per row position, the avatar ImageView of a row that getView has built; no entry means the
	 * row is not built yet, so fetch results are stored in mAvatarBitmapList instead.
	 */
	private HashMap<Integer, ImageView> mAvatarViewList = null;
	private HashMap<Integer, Child> mChildData = null;

	/**
	 * Per row position, the inflated row view; getView returns this cached view, so each row is
	 * inflated only once per load.
	 */
	private HashMap<Integer, View> mRowViewList = null;
	
	public ChildListScreen() {	}
	
	public ChildListScreen(RegistrationActivity aContext) {
		setContext(aContext);
	}
	
	public void setContext(RegistrationActivity aContext) {
		mContext = aContext;
		mPrefs = mContext.mPrefs;
		// preflight fails only when init has not run and there is no context, so a non-null
		// activity always leads on to init here.
		if (preflight()) {
			init();
		}
	}

	public boolean init() {
		boolean lReturn = true;
	
		if (initialized) {
			return true;
		}
		initialized = true;
		
		Log.v(TAG, "Starting init()");
		sdk = new SDKConfig(mContext);
		mFetch = new ArrayList<FetchImageTask>();
		mAvatarBitmapList = new HashMap<Integer, BitmapDrawable>();
		mAvatarViewList = new HashMap<Integer, ImageView>();
		mChildData = new HashMap<Integer, Child>();
		mRowViewList = new HashMap<Integer, View>();
		
		mScreenDimensions = new ScreenDimensions(mContext);
		DisplayMetrics outMetrics = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// Stored as the display density in dots per inch, such as 160 or 320.
		mScreenDensity = outMetrics.densityDpi;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = (RelativeLayout)inflater.inflate(R.layout.registration_child_list, null);
        
        if (mLayout == null) {
        	Log.e(TAG, "Cannot locate the ChildEdit layout");
        	lReturn = false;
        }
        
        if (lReturn) {
            BitmapDrawable bmd = (BitmapDrawable) mLayout.getBackground();
            if (bmd != null) {
            	mBackgroundBitmap = bmd.getBitmap();
            	// Registered under a fixed name; release later recycles this bitmap and every copy
            	// of it.
            	BitmapManager.registerBitmap("ChildListScreenBackground", bmd.getBitmap(), false);
            }
        	

            ImageView logo = (ImageView) mLayout.findViewById(R.id.register_logo);
            if (logo != null) {
            	bmd = (BitmapDrawable) logo.getBackground();
            	if (bmd != null) {
                	mLogoBitmap = bmd.getBitmap();
                	BitmapManager.registerBitmap("ChildListScreenLogo", bmd.getBitmap(), false);
            	}
            }
        }
		
        if (lReturn) {
            if (mLayout == null) {
            	Log.e(TAG, "Cannot locate the ChildList layout");
            	lReturn = false;
            }
        }
        
        if (lReturn) {
        	lReturn = setupVersionView();
        	if (!lReturn) {
        		Log.e(TAG, "Error setting up the Version Number");
        	}
        }
		
		if (lReturn) {
			lReturn = setupProgressCircle();
			if (!lReturn) {
				Log.e(TAG, "Error setting up the ProgressCircle");
				lReturn = false;
			}
		}
		
		if (lReturn) {
			// Posts the visibility change, so the circle hides only after the current message on
			// this thread's looper finishes.
			hideCircle();
			mSelectionMade = false;
			Log.v(TAG, "Completed init()");
		}
		
		return lReturn;
	}
	
	public boolean load(ChildVector cv) {
		String[]							mListArray = null;
		mAdapter = null;
		
		if (DEBUG) {
			Log.v(TAG, "***********************************");
			Log.v(TAG, "   Loading [" + cv.size() + "] children");
			Log.v(TAG, "***********************************");
		}
		
		mListArray = new String[cv.size()];
		for (int i = 0; i < cv.size(); i++) {
			Child ch = cv.get(i);
			mListArray[i] = ch.name();
		}
		
		// Render the list
		if (mChildList == null) {
			// Looked up only once, then reused by every later load and reload.
			mChildList = (ListView)mLayout.findViewById(R.id.regChildList);
		}
		
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
	
		for (int i = 0; i < cv.size(); i++) {
			if (DEBUG) {
				Log.v(TAG, "     Adding [" + cv.get(i).name() + "]  [" + cv.get(i).childId() + "]");
			}

		    
			ResourceFetcher fetcher = new ResourceFetcher(mContext);

			HashMap< String, Object> map = new HashMap<String,Object>();
			
            // The fetch starts before the row view exists. If it completes first, its result is
            // kept for getView to use when it builds that row's ImageView.
            FetchImageTask task = new FetchImageTask(mContext, cv.get(i).profile_image().full_image_path());
            task.setDelegate(this);
        	mFetch.add(task);

            task.execute(cv.get(i).profile_image().full_image_path());
	        // Every row starts with the small loading drawable; a fetch callback later replaces
	        // it.
	        BitmapDrawable bmd = (BitmapDrawable)fetcher.getResourceDrawable(R.drawable.loading_sm);
	        mAvatarBitmapList.put(new Integer(i), bmd);

	        if (bmd != null) {
	        	// The name includes the row index, so row 2 is registered as
	        	// "ChildEditListAvatar2".
	        	BitmapManager.registerBitmap("ChildEditListAvatar" + i, bmd.getBitmap(), false);
	        }
			map.put("childAvatar", bmd);
			map.put("childName", cv.get(i).name());
			list.add(map);	

			// Keyed by list position, so the click handler and getView can turn a position back
			// into its Child.
			mChildData.put(new Integer(i), cv.get(i));
		}
		
		mAdapter = new ChildListAdapter(mContext, list, R.layout.registration_child_list_item);
		mChildList.setAdapter(mAdapter);

		mChildList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Blocks further clicks after a selection, so editChild runs at most once until
				// reload or init resets the flag.
				if (mSelectionMade) {
					Log.v(TAG, "Already made a selection . . . ");
				}
				else {
					Child tchild = mChildData.get(position);
					if (tchild != null) {
						if (DEBUG) {
							Log.v(TAG, "Selected [" + tchild.name() + "]");
						}

						mSelectionMade = true;
						if (mDelegate != null) {
							mDelegate.editChild(tchild);
						}
					}
				}
			}
			 
			});

		// Replaces the activity's whole content view with this screen.
		mContext.setContentView(mLayout);
		if (mLayout.getVisibility() != View.VISIBLE) {
			mLayout.setVisibility(View.VISIBLE);
		}

		return true;
	}
	
	/**
	 * Fresh collections mean that callbacks from earlier fetch tasks find no match in the new
	 * mFetch and have no effect.
	 */
	public boolean reload(ChildVector cv) {
		mFetch = new ArrayList<FetchImageTask>();
		mAvatarViewList = new HashMap<Integer, ImageView>();
		mAvatarBitmapList = new HashMap<Integer, BitmapDrawable>();
		mChildData = new HashMap<Integer, Child>();
		mRowViewList = new HashMap<Integer, View>();
		mSelectionMade = false;
		return load(cv);
	}
	
	
	/**
	 * Matched by index: "childAvatar" goes to R.id.childAvatar and "childName" goes to
	 * R.id.childName.
	 */
	static String[] from = new String[] {"childAvatar", "childName"};
	static int[] to = new int[] {R.id.childAvatar, R.id.childName};
	
	private class ChildListAdapter extends SimpleAdapter {
		  /**
		   * Maps each row's data map to its position, so getItemId returns the position as the id.
		   */
		  public  HashMap<HashMap<String, Object>, Integer> mIdMap = new HashMap<HashMap<String, Object>, Integer>();

		  public ChildListAdapter(Context mContext, ArrayList<HashMap<String, Object>> objects, int resource) {
			  super(mContext, objects, resource, from, to);
			  for (int i = 0; i < objects.size(); ++i) {
			        mIdMap.put(objects.get(i), i);
			    } 
		  }

		  @Override
		  public long getItemId(int position) {
			  Object item = getItem(position);
	    		return mIdMap.get(item);
	    	}
		  
		  @Override
		    public View getView(int position, View convertView, ViewGroup parentVG) {
			  // convertView is not used; the cached row is returned, so a row keeps its own
			  // ImageView, which fetch callbacks can still update.
			  View v = mRowViewList.get(position);
			  if (v == null) {
				  LayoutInflater vi = (LayoutInflater) ChildListScreen.this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  v = vi.inflate(R.layout.registration_child_list_item, null);
				  
				  ImageView iv = (ImageView)v.findViewById(R.id.childAvatar);
				  // Shows whatever is stored at the time: the placeholder, or the fetched image if
				  // the fetch has already finished.
				  iv.setImageDrawable(mAvatarBitmapList.get(position));
				  // Recording the view lets a later fetch callback set the image on it directly.
				  mAvatarViewList.put(position, iv);
				  
				  TextView tv = (TextView)v.findViewById(R.id.childName);
				  if (tv != null) {
					  Child tchild = mChildData.get(position);
					  if (tchild != null) {
						  tv.setText(tchild.name());
					  }
				  }
				  
				  mRowViewList.put(position, v);
			  }		  
			  
			  return v;
		  }

	   
	}
	
    private boolean setupProgressCircle() {
    	boolean lReturn = true;
    	
    	mCircle = (ProgressBar)mLayout.findViewById(R.id.registration_progressCircle);
    	
    	if (mCircle == null) {
			Log.e(TAG, "Cannot locate progress circle");
			lReturn = false;
    	}
    	else {
    		// Turns off indeterminate mode on the circle.
    		mCircle.setIndeterminate(false);
    	}
    	
    	return lReturn;
    }
    public void showCircle() {
    	// The Handler is tied to the calling thread's Looper, so this must be called on a thread
    	// that has one, normally the UI thread.
    	Handler mHandler = new Handler();
    	if (mCircle != null && mHandler != null) {
        	mHandler.post(new Runnable() {
                @Override
                public void run() {
                	mCircle.setVisibility(View.VISIBLE);
                }
            });
    	}
    }
    public void hideCircle() {
    	Handler mHandler = new Handler();
    	if (mCircle != null && mHandler != null) {
        	mHandler.post(new Runnable() {
                @Override
                public void run() {
                	mCircle.setVisibility(View.GONE);
                }
            });
    	}
    }
    
	public boolean preflight() {
		boolean lReturn = true;
		if (!initialized && mContext == null) {
			Log.e(TAG, "Preflight failure");
			lReturn = false;
			initialized = false;
		}
		
		return lReturn;
	}

	
    /**
     * Recycles only the background and logo bitmaps and removes the layout's child views; avatar
     * bitmaps are not recycled here.
     */
    public void release() {

		Log.d(TAG, "**************RELEASING CHildListScreen***************");

		BitmapManager.recycleBitmapAllCopies(mBackgroundBitmap);
		BitmapManager.recycleBitmapAllCopies(mLogoBitmap);

		if (mLayout != null) {
			mLayout.removeAllViews();
		}
	}
	
	public RelativeLayout getLayout() {
		return mLayout;
	}
	
	public void setFocus() {
		if (mLayout != null) {
			Log.i(TAG, "Setting focus");
			// Keep the soft keyboard hidden
			mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
	
	private void setLayout(RelativeLayout aLayout) {
		mLayout = aLayout;
	}
	
	private boolean setupVersionView() {
		
		if (mLayout != null) {
			mVersionView = (TextView) mLayout.findViewById(R.id.versionDetails);
			if (mVersionView != null) {
				// Shows the version name followed by the code in parentheses, such as "1.2 (34)".
				mVersionView.setText(mPrefs.versionName() + " (" + mPrefs.versionCode() + ")");
			} else {
				Log.e(TAG, "Cannot locate version on screen");
			}
		}
		else {
			Log.e(TAG, "Cannot locate the login screen layout");
		}
		
		// Always returns true, so init goes on even if the version view is missing.
		return true;
	}

    
    ScreenDimensions 			mScreenDimensions = null;
    int							mScreenDensity = 0;
	public boolean			mSelectionMade = false;
	@Override
	public void onFetchImageSuccess(FetchImageTask aTask,
			Drawable aDrawable) {

		// Tasks are matched by identity, and the matching index i is the row position of that
		// child.
		for (int i = 0; i < mFetch.size(); i++) {
			if (mFetch.get(i) == aTask) {
				ImageView tmp = mAvatarViewList.get(i);
				if (tmp != null) {
		        	Bitmap bm = null;
		        	// The old bitmap is read before it is replaced, so it can be recycled once the
		        	// view no longer shows it.
		        	Drawable draw = tmp.getDrawable();
		        	if (draw != null && draw instanceof BitmapDrawable) {
    		    		bm = ((BitmapDrawable)draw).getBitmap();
		        	}

					tmp.setImageDrawable(aDrawable);

		        	if (bm != null) {
		    			Log.d(TAG, "**************RELEASING Child Avatar***************");
		        		BitmapManager.recycleBitmap(bm);
		        	}
				} else if (aDrawable instanceof BitmapDrawable) {
					mAvatarBitmapList.put(i, (BitmapDrawable) aDrawable);
				}
			}
		}
	}
	
	@Override
	public void onFetchImageError(FetchImageTask aTask, Drawable aDrawable) {
		Log.e(TAG, "Could not load the file");
		for (int i = 0; i < mFetch.size(); i++) {
			if (mFetch.get(i) == aTask) {
				// Only a row that is already built gets the error drawable; a row built later
				// shows whatever mAvatarBitmapList holds for it.
				ImageView tmp = mAvatarViewList.get(i);
				if (tmp != null) {
					tmp.setImageDrawable(aDrawable);
				}
			}
		}
	}
	
	public void setDelegate(ChildListScreenDelegate aDelegate) {
		mDelegate = aDelegate;
	}	
}
