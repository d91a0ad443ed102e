/*
 * Keeps the pages of a wrap-around pager in a list and limits bitmap memory by unloading pages far
 * from the one shown while reloading the page that comes into view. Pager positions may exceed the
 * list size, starting from a default of 10000, so realIndex reduces them modulo the size before
 * lookup. leftOf, rightOf and antipode then treat the reduced indices as a ring. checkAndReload
 * takes a new position, unloads the page opposite it and makes sure the page at it is loaded.
 * freeOnePage and reclaimMemoryIfPossible free memory on demand, and no page is unloaded while
 * fewer than five exist.
 */
package com.zalriria.android.monsters.playground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Button;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.bitmaps.BitmapSizer;
import com.zalriria.common.item.Item;

import java.util.ArrayList;

import org.apache.commons.lang.ClassUtils;

public class PlaygroundPageVector extends ArrayList <PlaygroundPage> {
 	private final String TAG = "DEBUG -- "+ClassUtils.getShortClassName(getClass());
	private final static boolean showAllDebug = false;
	/**
	 * Reduced index of the shown page; within this class only the bounds-checked setter changes
	 * it, and checkAndReload does not.
	 */
	public int mCurrentPage = 0;
	/**
	 * -1 until freeOnePage first runs, then the index it last chose to unload.
	 */
	public int mTargetForDeletePage = -1 ;
	/**
	 * Neighbours of mCurrentPage set by checkAndReload; both are -1 before its first call.
	 */
	public int mLeft = -1 ;
	public int mRight = -1 ;
	Context       mContext = null;
	BitmapManager BitmapManager = null ;

	/**
	 * Default pager position; realIndex maps it to 10000 % size, for example 4 when there are six
	 * pages.
	 */
	private int mStartingPosition =10000;

	public PlaygroundPageVector (Context c) { 
		super();
		mContext = c;
	}


	/**
	 * Out-of-range values are logged and ignored, leaving the previous page current.
	 */
	public void currentPage(int newCurPage) {
		int targetForDeletePage = size();
		if ((newCurPage >= 0) && (newCurPage < targetForDeletePage )) {
			mCurrentPage = newCurPage;
		}
		else {
			Log.d(TAG,"Invalid Current Page");
		}
	}
	
	public int pageToDelete() { 
		return this.mTargetForDeletePage; 
	}

	public int currentPage() { 
		return this.mCurrentPage; 
	}

	/**
	 * Below five pages every page stays loaded, and unloadAPage then reports success without
	 * unloading anything.
	 */
	private boolean tooSmallForUnloading() {
		return (size() < 5);
	}

	/**
	 * Returns false with fewer than two pages. With two to four pages it returns true although
	 * nothing is unloaded, because unloadAPage treats a small deck as done.
	 */
	public boolean freeOnePage() {
		boolean     result = false;
		Log.d(TAG,"Freeing a page, current count is ["+size()+"]");
		if (size() < 2) {
			Log.d(TAG, "Cannot free a page, already at minimum");
		}
		else { // someone requested a page to free up memory
			mTargetForDeletePage = antipode(size(),mCurrentPage);
			if (mTargetForDeletePage >= 0)  {
				result = unloadAPage(mTargetForDeletePage);
			}
		}
		return result;
	}

	/**
	 * Picks the index roughly half the ring away from curidx. With six pages, index 1 maps to
	 * 3+1=4 and index 5 maps to 5-3-1=1. Index 3 gives 6, which is past the end and so becomes 0.
	 */
	public int antipode(int deckSize, int curidx) {
		int result;
		if (curidx < (deckSize/2+1)) {   // CurIdx is to left side of halfish ... 
			result = (deckSize/2) + curidx;
		} else {							 
			result = curidx - (deckSize/2) - 1;  // Curidx is on right side 
		}	
		if (result >= deckSize) { 
			result = 0;
		}
		return result;
	}

	/**
	 * Returns false for an index outside the list or for a page already unloaded; otherwise it
	 * returns whatever unloadBitmaps reports.
	 */
	public boolean unloadAPage(int targetForDeletePage) {  // Do Real Work of Unloading Page
		boolean result = false;
		if (! tooSmallForUnloading()) {
			int targetForDeletePage2 = size();
			if ((targetForDeletePage >= 0) && (targetForDeletePage < targetForDeletePage2)) {
				PlaygroundPage disposablePage = this.get(targetForDeletePage);
				if (! disposablePage.isLoaded()) {
					Log.d (TAG, "Page is already recycled");
				}
				else {
					result = disposablePage.unloadBitmaps();
				}
			}
			else { 
				Log.d(TAG, "Cannot recyle page ["+targetForDeletePage+"]");
			}
		}
		else {
			result = true;
		}
		return result;
	}

	/**
	 * Synchronized on the list, so two calls never interleave their unload and reload steps.
	 */
	public synchronized boolean checkAndReload(int newCurrentPage) {
		boolean result = false;
		int     targetForDeletePage = size();
		int     antipode = antipode(targetForDeletePage,realIndex(newCurrentPage));

		// The protected neighbours come from the stored current page, not newCurrentPage, so they
		// are the pages beside the one shown before this move.
		this.mLeft =leftOf(realIndex(this.mCurrentPage));
		this.mRight=rightOf(realIndex(this.mCurrentPage));
		PlaygroundPage newCurrentPP = this.get(realIndex(newCurrentPage));

		// The antipode is skipped when it coincides with the new page or either protected
		// neighbour.
		if (! this.tooSmallForUnloading() && (antipode != realIndex(newCurrentPage)) && (antipode != this.mLeft) && (antipode != this.mRight)) {
			PlaygroundPage antipodePage = this.get(antipode);
			if (antipodePage != null)  {
				antipodePage.unloadBitmaps();
			}
		}

		if (newCurrentPP != null) {
			if (! newCurrentPP.isLoaded() ) {
				// The background reload runs only if the bitmap reload succeeded, because && stops
				// at the first false; either failure leaves the result false.
				if (! (newCurrentPP.reLoadBitmaps() && newCurrentPP.reloadPageBackground())){
					Log.e (TAG, "Could not load new current page ["+newCurrentPage+"]");

				}
				else {
					result = true;
				}
			}
			else {
				result = true;
			}
		}
		return result;
	}	

	/**
	 * Page 0 is never unloaded because the loop starts at 1. A page is unloaded only once all its
	 * posters report finalized. The method always returns true.
	 */
	public boolean reclaimMemoryIfPossible() {
		if ( this.size() >= 5) {
			for (int i1 = 1; i1 < this.size(); i1++) {
				PlaygroundPage pg = this.get(i1);
				if (pg != null) {
					if (pg.isLoaded()){
						if (pg.allPostersFinalized()) {
							pg.unloadBitmaps();
						}
					}
				}
			}
		}
		return true;
	}


	/**
	 * Skips page 0, as reclaimMemoryIfPossible does.
	 */
	public void reloadPageBackgrounds() {
		PlaygroundPage mPage;
		for(int i1 = 1; i1 < this.size(); i1++) {
			mPage = this.get(i1);
			mPage.reloadPageBackground();
		}
	}
	/**
	 * Logs each page's background bitmap and each button's drawable state, and expects every page
	 * background to be a BitmapDrawable.
	 */
	public void dumpPageVector()  {
		Log.i (TAG,"Dumping Page Vector");
		PlaygroundPage mPage;
		Button         mButton;
		Item           mItem;
		Drawable       mDrawable;
		BitmapDrawable backgroundDrawable;
		Bitmap         bitmap;
		String         buttonState;

		for(int index = 0; index < this.size(); index++) {   // List of Pages
			Log.v (TAG,"PAGE -- ["+index+"] ==============================");

			Log.v(TAG,"  BACKGROUND");
			mPage = (PlaygroundPage) this.get(index);
			backgroundDrawable = (BitmapDrawable) mPage.getView().getBackground();
			bitmap = backgroundDrawable.getBitmap();
			Log.v(TAG,"        bitmap ["+bitmap+"] Size ["+BitmapSizer.getSizeInBytes(bitmap)/1024+"KB]  ["+((! bitmap.isRecycled())?"VALID BITMAP" : "RECYCLED")+"]");
			for(int index2 = 0; index2 <((PlaygroundPage)this.get(index)).mButtonVector.size(); index2++) { // List of Buttons on a page
				mButton = ((PlaygroundPage) mPage).mButtonVector.get(index2);
				mItem   = (Item) mButton.getTag();

				mDrawable   = mButton.getBackground();
				buttonState = "STATE LIST DRAWABLE";
				
				// A drawable that is not a BitmapDrawable throws on the cast, which leaves the
				// state at its initial label.
				try {  // if cast fails it is a state list drawable
					if (mDrawable == null) {
						buttonState = "NULL";
					}
					else if (((BitmapDrawable) mDrawable).getBitmap().isRecycled()) {
						buttonState = "RECYCLED";
					}
					else {
						buttonState = "VALID BITMAP";
					}
				}
				catch (ClassCastException cce) {
				}

				if (buttonState.equalsIgnoreCase("STATE LIST DRAWABLE")) {
					Log.w (TAG,"  BUTTON -- ["+index2+"]  [STATE LIST DRAWABLE]");
				}
				else if (! buttonState.equalsIgnoreCase("VALID BITMAP")) {
					Log.e (TAG,"  BUTTON -- ["+index2+"]  ["+((mDrawable == null) ? null : ((BitmapDrawable) mDrawable).getBitmap())+"] ["+(buttonState)+"]  Size ["+((mDrawable == null) ? 0 : BitmapSizer.getSizeInBytes(((BitmapDrawable) mDrawable).getBitmap())/1024)+"KB]  ["+mItem.name()+"]");
				}
				else {
					Log.i (TAG,"  BUTTON -- ["+index2+"]  ["+((BitmapDrawable) mDrawable).getBitmap()+"] ["+(buttonState)+"]  Size ["+BitmapSizer.getSizeInBytes(((BitmapDrawable) mDrawable).getBitmap())/1024+"KB]  ["+mItem.name()+"]");
				}

			}
		}
	}


	public void setStartingPosition (int pos) {
		this.mStartingPosition = pos;
	}

	public int getStartingPosition() {
		return this.mStartingPosition;
	}

   /**
    * Maps a pager position onto the list, and an empty list gives 0.
    */
   public int realIndex(int idx) {
	return (this.size() <= 0)
	  ? 0
	  : idx%(this.size());
    }


    /**
     * Wraps around the ends: with six pages, leftOf(0) is 5 and rightOf(5) is 0.
     */
    public int leftOf(int mCurrentPage) {
	return (mCurrentPage>0) 
	  ? mCurrentPage-1 
	  : this.size()-1;
    }

    public int rightOf(int mCurrentPage) {
	return (mCurrentPage<(this.size()-1)) 
	  ? mCurrentPage+1 
	  : 0;
    }
}
