/*
 * A dialog fragment that shows one tappable tile for each Child in the ChildVector and reports the
 * choice through a ChildChooserDelegate. The caller must call setContext with a
 * ServerSessionActivity and setChildVector before the view is created. onCreateView measures the
 * screen into screenSize, and each ChildView constructor then reads that size to pick its text
 * size, while ChildImage uses it to size the picture. Tapping a tile shows the spinner and passes
 * its Child to the delegate; cancelling the dialog reports a cancel instead.
 */
package com.zalriria.common.child;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.zalriria.SDKConfig;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.server.ServerSessionActivity;
import com.zalriria.common.testutil.DaoFactory;

import org.apache.commons.lang.ClassUtils;

public class ChildChooserDialogFragment extends DialogFragment {
	
	//=========================================================
	// Variables 
	//=========================================================
	
	public  Context      mContext;
	/**
	 * May stay null; both callbacks check for null before calling it.
	 */
	public  ChildChooserDelegate mDelegate = null;
	public  ChildVector  mChildren;
	public  RelativeLayout chooserView = null;
	public  RelativeLayout childAreaView = null;
	public  ProgressBar  mProgressSpinner = null;
	public  int viewWidth = 0;
	DaoFactory dao = new DaoFactory();
	int mNum;
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	/**
	 * Gates the extra per-child log lines.
	 */
	public static boolean DEBUG = false;
	/**
	 * Written by onCreateView before any ChildView is built and read by each ChildView
	 * constructor, so tiles get correct sizing only after that measurement.
	 */
	public Point screenSize = new Point();
	
	//=========================================================
	// Defines 
	//=========================================================
	
	public static final int PW_CHECK_FAILED   = 3;
	public static final int PW_CHECK_PASSED   = 2;
	public static final int PW_CHECK_CANCELED = 4;
	
	/**
	 * Stores num = 1 in the arguments bundle, which onCreate reads back; a fragment built without
	 * this method has no bundle, and onCreate would then fail.
	 */
	public static ChildChooserDialogFragment newInstance() {
		ChildChooserDialogFragment f = new ChildChooserDialogFragment();
		Log.d("DEBUG -- " + ClassUtils.getShortClassName(f.getClass()), "Constructing Child Chooser Dialog Fragment");
        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", 1);
        f.setArguments(args);

        return f;
    }
	
	/**
	 * The context is later cast to ServerSessionActivity to reach its window manager, so it must
	 * be that activity.
	 */
	public void setContext(Context aContext) {
		mContext = aContext;
	}
	
	public void setChildVector(ChildVector aChildren) {
		mChildren = aChildren;
	}
	
	public void setDelegate(ChildChooserDelegate delegate) {
		mDelegate = delegate;
	}
	
	/**
     * When creating, retrieve this instance's number from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNum = getArguments().getInt("num");
    }
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {

		DisplayMetrics dm = new DisplayMetrics();  
		int largerDim = 0;
		// Without a context the dialog gets no content view.
		if ( mContext == null ) {
			return(null);
		}
		Display display = ((ServerSessionActivity)mContext).getWindowManager().getDefaultDisplay();  
		SDKConfig config = new SDKConfig(mContext);
		// Older platforms read the size directly from Display; newer ones read it from
		// DisplayMetrics.
		if (config.sdkVersion() < Build.VERSION_CODES.HONEYCOMB) {  
		  screenSize.x = display.getWidth();  
		  screenSize.y = display.getHeight();  
		} else {  
		  display.getMetrics(dm);  
		  screenSize.x = dm.widthPixels;  
		  screenSize.y = dm.heightPixels;  
		} 

		// Uses the larger side so the thresholds below ignore orientation; an 800x1280 screen
		// gives 1280 either way.
		if(screenSize.x > screenSize.y) {
			largerDim = screenSize.x;
		}
		else {
			largerDim = screenSize.y;
		}

        Log.d(TAG, "Creating View");
        chooserView = (RelativeLayout)inflater.inflate(R.layout.child_chooser_dialog,container,false);
        childAreaView = (RelativeLayout)chooserView.findViewById(R.id.childArea);
        mProgressSpinner = (ProgressBar) chooserView.findViewById(R.id.spinnerAnimation);
        Log.d(TAG, "     length now is " + mChildren.size());
        
        // Keeps every tile so that each one can be anchored to the id of the tile before it.
        ChildView[] cv = new ChildView[mChildren.size()];

        Log.d(TAG, "Adding Children");
        for(int i=0; i < mChildren.size(); i++ ) {
        	Log.d(TAG, "     length now is " + mChildren.size());
        	setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
        	cv[i] = new ChildView(mContext, mChildren.get(i));
        	
        	// Padding grows with the screen: a larger side of 854 gets 7, 1000 gets 10 and 1280
        	// gets 15.
        	if ( largerDim <= 854 ) 
        		cv[i].setPadding(7,7,7,7);
        	else if (largerDim <= 1024)
        		cv[i].setPadding(10,10,10,10);
        	else
        		cv[i].setPadding(15,15,15,15);
        	// Routes a tap on the tile to onChildSelected with the Child that the tile holds.
        	cv[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChildChooserDialogFragment.this.onChildSelected(((ChildView)v).mChild);
				} 
            });
        	
            // Ids are list positions plus one (0 is not a usable anchor) so the next view can be placed relative to this one.
            cv[i].setId(i + 1);
            if(DEBUG) Log.d(TAG, "Setting id of cv(" + i + ") to " + (i + 1));
            
            // Screens whose larger side is over 854 stack tiles in a column (BELOW); smaller
            // screens set them in a row (RIGHT_OF). The first tile has no anchor and takes the
            // default position.
            if ( largerDim > 854 ) {
	            if(i > 0 ) {
	            	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            			RelativeLayout.LayoutParams.WRAP_CONTENT,
	            			RelativeLayout.LayoutParams.WRAP_CONTENT);
	            	lp.addRule(RelativeLayout.BELOW, cv[i-1].getId());
	            	childAreaView.addView(cv[i],lp);
	            }
	            else { 
	            	childAreaView.addView(cv[i]);
	            }
            }
            else {
            	if(i > 0 ) {
	            	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	            			RelativeLayout.LayoutParams.WRAP_CONTENT,
	            			RelativeLayout.LayoutParams.WRAP_CONTENT);
	            	lp.addRule(RelativeLayout.RIGHT_OF, cv[i-1].getId());
	            	childAreaView.addView(cv[i],lp);
	            }
	            else { 
	            	childAreaView.addView(cv[i]);
	            }
            }
            chooserView.recomputeViewAttributes(childAreaView);
        }
        return(chooserView);
    }
	
	/**
	 * The spinner exists only after onCreateView, hence the null check; the dialog itself is not
	 * dismissed here.
	 */
	public void onChildSelected(Child aChild) {
		
		if(mProgressSpinner != null) {
			mProgressSpinner.setVisibility(ProgressBar.VISIBLE);
		}
		
		if ( mDelegate != null )
			mDelegate.onChildSelected(aChild);
			
		return;
	}
	
	/**
	 * Only logs; the shown code does not call it.
	 */
	protected void onChildChooserCanceled() {
		Log.e(TAG, "ChildChooserDialog Canceled");
	}
	 
	@Override
	public void onCancel(DialogInterface dialog) {
		Log.e(TAG, "Back Key Pressed!");
		if ( mDelegate != null ) {
			mDelegate.onChildChooserCanceled();
		}
	}
	 
	
	//=========================================================
	// Inner Classes 
	//=========================================================
	
	/**
	 * ChildView
	 * 
	 * Consists of an ImageView and a TextView for an individual
	 * child.
	 */
	public class ChildView extends LinearLayout { 
		public ImageView mImage;
		public TextView  mName;
		public Child     mChild;
		
		/**
		 * Builds an image and a name label for one child. Text size depends on the screen and the
		 * child count: on screens up to 854 it is 10 for fewer than three children and 15
		 * otherwise, and on larger screens it is 30.
		 */
		public ChildView(Context context, Child aChild) {
			 super(context);
			 
			 int largerDim = 0;
		
			 if(screenSize.x > screenSize.y) {
				 largerDim = screenSize.x;
			 }
			 else {
				 largerDim = screenSize.y;
			 }
			 mChild = aChild;
			 
			 if(DEBUG) Log.d(TAG, "Displaying child [" + mChild.childId() + "]  [" + mChild.name() + "]");
			 setOrientation(LinearLayout.HORIZONTAL);
			 // First. trigger the download of the image
		     if(DEBUG) Log.d(TAG,"Requesting . . . " + mChild.profile_image().full_image_path());
		     mImage = new ImageView(context);
		     mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		     mImage.setPadding(5, 5, 5, 5);
		     		     
		     ChildImage img = new ChildImage(ChildChooserDialogFragment.this.mContext,aChild);
		     // The child count and the image view must be set before requestDrawable so that the
		     // scaling and the later fetch callback have what they need.
		     img.numberOfChildren(mChildren.size());
		     img.setImageView(mImage);
		     // Shows the local or cached picture at once, or the busy drawable until the fetch
		     // callback replaces it in mImage.
		     mImage.setImageDrawable(img.requestDrawable(ChildChooserDialogFragment.this.mContext.getResources().getDrawable(R.drawable.busy)));
		     addView(mImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		     
		     mName = new TextView(context);
		     mName.setText(aChild.name());
		     
		     if ( largerDim <= 854 ) {
		    	 if ( mChildren.size() < 3)
		    		 mName.setTextSize(10);
		    	 else
		    		 mName.setTextSize(15);
		     }
		     else {
		    	 mName.setTextSize(30);
		     }
		     mName.setGravity(Gravity.CENTER);
		     mName.setPadding(5, 0, 0, 0);
		     
		     RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
           			RelativeLayout.LayoutParams.WRAP_CONTENT,
           			RelativeLayout.LayoutParams.WRAP_CONTENT);
           	 lp.addRule(RelativeLayout.BELOW, mImage.getId());
		     addView(mName, lp);
		}
		
		/**
		 * Changes only the label text; the Child's stored name is unchanged.
		 */
		public void name(String aName) {
			mName.setText(aName);
		}
		
	}

}
