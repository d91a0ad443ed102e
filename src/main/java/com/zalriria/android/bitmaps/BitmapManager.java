package com.zalriria.android.bitmaps;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;

/* =======================================================================================
 * 
 * This class keeps track of bitmaps that are shared between media layout pages
 * (playground pages).
 * 
 * This class should be used to make sure all bitmaps created for media layout dialog pages
 * are recycled and their memory is released.  In addition to the media layout pages, 
 * the user may register additional bitmaps. 
 * 
 * This class serves two purposes;
 * 1. To access registered bitmaps by name
 * 2. To recycle them
 * 
 * There may be more than one reference to a bitmap.
 * 
 * =======================================================================================
 * 
 *  Sample creation, access and release:
 * 
 *  if (myBitmap == null) {
 *    myBitmap = BitmapFactory.decodeResource(getResources(), resId, bitmapOptions);  <-- load bitmap
 *    BitmapManager.registerOrUpdateByName("BitmapA", myBitmap);                       <-- register bitmap 
 *  }
 *  
 *  perform bitmap actions...
 *  
 *  Release bitmap
 *  BitmapManager.recycleByNameAllCopies("BitmapA")  (this makes sure that any Bitmaps with the same name are also recycled)
 *  
 *  
 *  =======================================================================================
 *  Sample access management:
 *  
 *  BitmapManager.protectBitmap(myBitmap);                      <-- Protect bitmap from being released
 *  BitmapManager.unProtectBitmap(myBitmap);                    <-- remove protection
 *  BitmapManager.recycleByName({name of bitmap object});      <-- release copy of bitmap 
 *  BitmapManager.recycleByNameAllCopies({name of bitmap object})  <-- recycle all copies of bitmap object with same name.
 *  
 */

public class BitmapManager {

	/**
	 * Every log line from this class is written under this tag.
	 */
	private static final String TAG = "DEBUG -- BitmapManager";

	/**
	 * Selects how removeBitmap matches an entry: by bitmap with equals, or by name ignoring case.
	 */
	private static int BY_BITMAP = 1;
	private static int BY_NAME   = 2;
	
	/**
	 *  These are bitmaps that we do not allow to be recycled.  They must be unprotected
	 *  before recycled.
	 */
	static ArrayList<Bitmap> protectedList = new ArrayList<Bitmap>();
	
	/**
	 * When false, the diagnostic logging in findViews, removeBitmap, release and dumpBitmaps is
	 * skipped. Errors and warnings are still logged.
	 */
	static boolean showAllDebug = false;
	
	/**
	 * When false, entries are still removed from the vector, but their bitmaps are never recycled.
	 */
	private static boolean recycleBitmaps = true;
	
	/**
	 * This list holds an entry for each registered bitmap, together with
	 * its name.
	 * 
	 *        ========================================================
	 *           The vector is an array of specific bitmap objects, 
	 *           each having their own vector entry.
	 *        ========================================================
	 */
	static ArrayList<BitmapVectorEntry> mBitmapVector = new ArrayList<BitmapVectorEntry>();
	
	/**
	 * To recycle a bitmap by its reference or by its name, the bitmap or
	 * the name is placed into this temporary BitmapVectorEntry.  After 
	 * recycling, the bitmap reference is set back to null, otherwise the 
	 * bitmap would still be held here.
	 */
	static BitmapVectorEntry tmpBVE = new BitmapVectorEntry();
	
	
	/**
	 * 
	 * =================================================================================================
	 *                   Routines to add, access and update bitmap vector 
	 *                   entries.
	 *                
	 * =================================================================================================
	 */
	
	public static int size() {  
		// Counts entries, not distinct bitmaps. Entries sharing one bitmap and entries whose
		// bitmap is already recycled are all counted.
		return mBitmapVector.size();
	}
	
	
	/**
	 * A protected bitmap cannot be recycled no matter how many requests are made to recycle it.
	 * @param b Bitmap to protect from being recycled
	 */
	public static void protectBitmap(Bitmap b) {
		if (protectedList != null) {
			// The list can hold duplicates, so a bitmap protected twice needs two unProtectBitmap
			// calls before it can be recycled.
			protectedList.add(b);
		}
		else {
			Log.e(TAG, "Cannot register protection for bitmap [" + b + "]");
		}
		
	}
	
	/**
	 * Remove protection from bitmap, making it eligible for release
	 * @param b Bitmap to remove protection from
	 */
	public static synchronized void unProtectBitmap(Bitmap b) {
		boolean foundIt = false;
		if (protectedList != null) {
			for (int i=0; i < protectedList.size(); i++) {
				if(protectedList.get(i).equals(b)) {
					foundIt = true;
					// Only one occurrence is removed per call.
					protectedList.remove(i);
					protectedList.trimToSize();
					break;
				}
			}
		}
		if (foundIt == false) {
			Log.e(TAG, "Cannot unProtection for bitmap [" + b + "]");
		}
	}
	
	/**
	 * Determine if bitmap is in the protected bitmap cache.
	 * @param b bitmap to search for
	 * @return true if bitmap is in protected cache
	 */
	public static boolean isProtected(Bitmap b) {
		boolean foundIt = false;
		if (protectedList != null) {
			for (int i=0; i < protectedList.size(); i++) {
				if(protectedList.get(i).equals(b)) {
					foundIt = true;
					break;
				}
			}
		}
		return(foundIt);
	}
	
	/**
	 * Adds bitmap entry to bitmap vector.
	 * @param name Name of bitmap to use for easy identification
	 * @param b Bitmap to register
	 */
	public synchronized static void registerBitmap(String name, Bitmap b) {
		// Overwrite is on, so existing entries with this name are recycled first.
		registerBitmap(name, b, true);
	}
	
	/**
	 * Registers a bitmap, optionally overwriting existing bitmaps with the name given.
	 * @param name Name of bitmap to register, used as identifier
	 * @param b Bitmap to register
	 * @param overwrite Whether to allow overwriting of bitmap with same name
	 */
	public synchronized static void registerBitmap(String name, Bitmap b, boolean overwrite) {
		// The list is recreated so a registration is never lost.
		if (mBitmapVector == null) {
			Log.e("DEBUG -- BitmapManager","!!!!!!!!!!!!!!!!!!!!!!!!! Resetting BitmapVector");
			mBitmapVector = new ArrayList<BitmapVectorEntry>();
		}
		
	    
		// A null bitmap is only logged. Nothing is registered.
		if (b == null) {
			Log.e("DEBUG -- BitmapManager", "!!!!!!!!!!!!!!!!!!!!!!!!! Bitmap is NULL!!  ");
		}
		else {
			if (overwrite) {
				for (int i = mBitmapVector.size() - 1; i >= 0; i--) {
					BitmapVectorEntry entry = mBitmapVector.get(i);
					// Names match ignoring case, so "BitmapA" replaces "bitmapa".
					if (entry.name.equalsIgnoreCase(name) && !b.equals(entry.bm)) {
						if (showAllDebug) {
							Log.i("DEBUG -- BitmapManager", "   ~~~~~~  Overwriting [" + name + "]  [" + entry.bm + "]  with [" + b + "]");
						}
						// Each match holding another bitmap goes through recycleBitmap, so a protected
						// bitmap keeps its entry and its pixels. The new entry is then added alongside it.
						recycleBitmap(entry.bm);
					}
				}
			}
			
			//  Create new bitmap entry and add to the vector
			BitmapVectorEntry be = new BitmapVectorEntry();
			// The entry is always appended, so the newest registration of a name is the last one
			// in the vector.
			be.bm = b;
			be.name = name;
			mBitmapVector.add(be);
		}
	}
	

	/**
	 * Register a bitmap that is obtained from an API (getBackground)
	 * for the media layout background.
	 * @param name Name to give bitmap for easy identification
	 * @param v View to get the Drawable (bitmap) from
	 */
	public synchronized static void registerBitmapForBackgroundDrawable(String name, View v) {
		if (v != null) {
			Drawable d = v.getBackground();
			if (d != null) {
				// Only a BitmapDrawable exposes a bitmap. Colour and other drawables are skipped
				// with a warning.
				if (d instanceof BitmapDrawable) {
					Bitmap bm = ((BitmapDrawable)d).getBitmap();
					if (bm != null) {
						registerBitmap(name, bm);
					}
					else {
						Log.w("DEBUG -- BitmapManager", " ~~~~ Background for playground page does not have a bitmap in the BitmapDrawable (Probably, but not necessarily, and error)");
					}
				}
				else {
					Log.w("DEBUG -- BitmapManager", " ~~~~ Background for playground page does not have a BitmapDrawable (Might not be an error)");
				}
			}
			else {
				Log.w("DEBUG -- BitmapManager", " ~~~~~ Background for playground page is null, perhaps not a drawable (Might not be an error)");
			}
		}
		else {
			Log.e("DEBUG -- BitmapManager", "  ~~~~~ View is null, is there no background for this playground page?");
		}
	}
	
	
	/**
	 * Walks the child views of the view group given and logs their backgrounds
	 * when debug output is enabled.
	 * @param name Name used as prefix for nested view groups.
	 * @param v View group to traverse.
	 * @param level Nesting depth, used for indentation.
	 */
	public synchronized static void findViews(String name, View v, int level) {
		// v must be a ViewGroup, because it is cast without a check below. This method only logs
		// and registers nothing.
		if (v != null) {
			if (showAllDebug) {
				Log.v(TAG, "Traversing View [" + v + "] [" + v.getId() + "]");
			}
			for (int i = 0; i< ((ViewGroup)v).getChildCount(); i++) {
				View nextChild = ((ViewGroup)v).getChildAt(i);
				String pad = "";
				for (int j = 0; j < level; j++) {
					// Two spaces per nesting level, so level 2 gives four spaces.
					pad = pad + "  ";
				}
				if (showAllDebug) {
					Log.v(TAG, pad + "  Child [" + nextChild + "]");
				}
				
				if (nextChild instanceof RelativeLayout) {
					if (nextChild.getBackground() != null) {
						if (showAllDebug) {
							Log.v(TAG, pad + " *** Child is RelativeLayout with Background [" + nextChild.getBackground() + "]");
						}
					}
				}
				
				if (nextChild instanceof ImageView) {
					Drawable back = null;
					if (nextChild.getBackground() != null) {
						if (showAllDebug) {
							Log.v(TAG, pad + " --- Child is ImageView with Background [" + nextChild.getBackground() + "]");
						}
						back = nextChild.getBackground();
						if (back instanceof BitmapDrawable) {
							if (showAllDebug) {
								Log.v(TAG, pad + "   *** Child is ImageView Background is BitmapDrawable [" + nextChild.getBackground() + "]");							
							}
						}
					}
				}
				if (nextChild instanceof ViewGroup) {
					// The name grows by one suffix per nesting level. It is not used for anything
					// other than passing it down.
					findViews(name + "_" + v.toString(), nextChild, level + 1);
				}
			}
		}
	}
	
	/**
	 * Register bitmap obtained from RelativeLayout layout (where only
	 * background is a bitmap).  
	 * @param name Name of bitmap to be registered.
	 * @param aLayout RelativeLayout containing bitmap in its background.
	 */
	public synchronized static void registerBitmapForBackgroundElement(String name, RelativeLayout aLayout) {
		if (aLayout != null) {
			Drawable d = aLayout.getBackground();
			if (d != null) {
				if (d instanceof BitmapDrawable) {
					Bitmap bm = ((BitmapDrawable)d).getBitmap();
					Log.w("DEBUG -- BitmapManager", "     ~~~~  Registering MediaBox bitmap");
					// bm may be null here. registerBitmap then only logs it.
					registerBitmap(name, bm);
				}
				else {
					Log.w("DEBUG -- BitmapManager", " ~~~ BitmapDrawable not found for MediaBox");
				}
			}
			else {
				Log.w("DEBUG -- BitmapManager", " ~~~~ Layout Drawable is null!");
			}
		}
		else {
			Log.w("DEBUG -- BitmapManager", " ~~~~ Layout is NULL");
		}
	}
	
	
	
	
	
	/**
	 * Updates existing bitmap if already registered with this name, or adds a 
	 * new entry to the bitmap vector if it does not exist.  
	 * @param name Name of bitmap to be updated or added
	 * @param b Bitmap to be updated or added
	 */
	public synchronized static void registerOrUpdateByName(String name, Bitmap b) {
		Bitmap oldBitmap = findByName(name);
		if (oldBitmap != null) {
			// Protection is removed first, otherwise recycleBitmap would leave the old bitmap
			// alive and registered.
			unProtectBitmap(oldBitmap);
			recycleBitmap(oldBitmap);
		}
		// This uses the overwrite form, so any further entries with the same name are recycled
		// too.
		registerBitmap(name, b);
	}

	
	/**
	 * Recycles first instance of the bitmap given matching with its address
	 * @param bm
	 */
	public synchronized static void recycleBitmap(Bitmap bm) {
		// tmpBVE is shared by all removal calls. That is why these methods are synchronized.
		tmpBVE.bm = bm;
		removeBitmap(tmpBVE, BY_BITMAP, false);
		// Clearing the field stops tmpBVE from keeping the bitmap reachable after the call.
		tmpBVE.bm = null;
	}
	
	/**
	 * Recycles all instances of the bitmap given matching with its address
	 * @param bm
	 */
	public synchronized static void recycleBitmapAllCopies(Bitmap bm) {
		tmpBVE.bm = bm;
		removeBitmap(tmpBVE, BY_BITMAP, true);
		tmpBVE.bm = null;
	}
	
	
	/**
	 * Removes the entry matching the bitmap or the name given (searching from the
	 * last entry), recycling its bitmap unless it is protected.
	 */
	private synchronized static void removeBitmap(BitmapVectorEntry bve, int compareBy, boolean removeAllCopies) {

		if (bve != null) {
			if (mBitmapVector != null) {
				// The scan runs from the last entry backwards. Removing entry i then leaves every
				// index still to be visited unchanged, and single-copy removal hits the most
				// recent registration.
				int i = mBitmapVector.size() - 1;
				boolean foundIt = false;
				BitmapVectorEntry b;
				Bitmap targetBm = null;
				
				while (((foundIt == false) || removeAllCopies) && (i>=0)) {
					try {
						b = (BitmapVectorEntry) mBitmapVector.get(i);
						targetBm = b.bm;

						//  Compare by name or by bitmap address
						if ((compareBy == BY_BITMAP) && (targetBm.equals(bve.bm)) ||
							(compareBy == BY_NAME) && (bve.name.equalsIgnoreCase(b.name))) {
							// A protected match still counts as found. It keeps its entry and its
							// bitmap, and a single-copy search stops there.
							foundIt = true;

							if (isProtected(targetBm)) {
								if (showAllDebug) {
									Log.w(TAG, "Bitmap [" + targetBm + "] is protected, cannot recycle");
								}
							}
							else {
								if (targetBm.isRecycled() == false) {
									if (recycleBitmaps) {
										targetBm.recycle();
									}
								}
								// The entry is removed even when the bitmap was already recycled
								// or recycleBitmaps is off.
								mBitmapVector.remove(i);
							}

							if (removeAllCopies == false) {
								break;
							}
						}
						i--;
					}
					catch (Exception e) {
						Log.e(TAG, "Exception during recycling bitmap position [" + i + "] [" + bve.bm + "] [" + bve.name + "] [" + e + "]");
						// Any exception ends the whole scan. Entries not yet visited stay as they
						// are.
						break;
					}
				}
				if ((foundIt == false) && (compareBy == BY_BITMAP)) {
					// A bitmap that is not registered at all is still recycled directly when
					// passed by reference, unless it is protected.
					if ((bve.bm != null) && (bve.bm.isRecycled() == false) && recycleBitmaps && !isProtected(bve.bm)) {
						bve.bm.recycle();	
					}
				}
				mBitmapVector.trimToSize();
				
				contains(bve.bm);
			}
		}
	}
	
	/**
	 * Finds a bitmap by matching the name with the name in the bitmap vector entry.
	 * @param name Bitmap name to search for
	 * @return Bitmap found with this name.
	 */
	public static Bitmap findByName(String name) {
		Bitmap bitmap = null;
		if (name == null) {
			Log.e("DEBUG -- BitmapManager", "(RECYCLE BITMAP)  !!!! Bitmap NAME is NULL!!, cannot recycle");
		}
		else {
			if (mBitmapVector == null) {
				Log.e("DEBUG -- BitmapManager", "(RECYCLE BITMAP)  !!!! Bitmap Vector is NULL!!");
			}
			else {
				try {
				  for (int i=0; i < mBitmapVector.size(); i++) {
					  BitmapVectorEntry b = mBitmapVector.get(i);
					  if (name.equalsIgnoreCase(b.name)) {
						  bitmap = b.bm;
						  break;
					  }
				  }
				}
				catch(Exception e) {
					//  Just leave bitmap as null if exception occurs
				}
			}
		}
		return(bitmap);
	}
	
	
	/**
	 * Removes bitmap from vector that has the name given, removes only an instance of
	 * the bitmap that has the name given.  If multiple entries exist, it removes the 
	 * last one registered, then stops.
	 * 
	 * This function also handles the mBitmapVector entry protection so that until it is
	 * removed from the protection list, it cannot be removed here.
	 * 
	 * @param name name to search for
	 */
	public synchronized static void recycleByName(String name) {
		if (name == null) {
			Log.e("DEBUG -- BitmapManager", "(RECYCLE BITMAP)  !!!! Bitmap NAME is NULL!!, cannot recycle");
		}
		else {
			tmpBVE.name = name;
			// The bitmap field is cleared so a leftover reference from an earlier call cannot be
			// matched or recycled.
			tmpBVE.bm = null;
			removeBitmap(tmpBVE, BY_NAME, false);
		}
	}
	
	
	/**
	 * Removes bitmap from vector that has the name given, removes recycles all instances of
	 * the bitmap that has the name given.  
	 * 
	 * This function also handles the mBitmapVector entry protection so that until it is
	 * removed from the protection list, it cannot be removed here.
	 * 
	 * @param name name to search for
	 */
	public synchronized static void recycleByNameAllCopies(String name) {
		if (name == null) {
			Log.e("DEBUG -- BitmapManager", "(RECYCLE BITMAP)  !!!! Bitmap NAME is NULL!!, cannot recycle");
		}
		else {
			tmpBVE.name = name;
			tmpBVE.bm = null;
			removeBitmap(tmpBVE, BY_NAME, true);
		}
	}
	
	
	/**
	 * Releases all bitmaps that are under the control of the bitmap manager.  Entries whose
	 * bitmaps have already been recycled are only removed from the vector.
	 */
	public synchronized static void release() {
		if (mBitmapVector != null) {
			if (showAllDebug) {
				Log.v(TAG, " ========= Bitmap Release    ======== ");
				Log.v(TAG, "            " + mBitmapVector.size() + " entries");
			}
			
			try {
				int i;
				BitmapVectorEntry b;
				i = mBitmapVector.size() - 1;
				// Walks backwards because entries are removed during the loop.
				while (i >= 0) {
					b = (BitmapVectorEntry) mBitmapVector.get(i);
					
					//  Remove from bitmap list if already recycled
					if (b.bm.isRecycled() == false) {
						if (recycleBitmaps) {
							// recycleBitmap removes the last entry holding this bitmap. Protected
							// bitmaps keep their entries and stay unrecycled.
							recycleBitmap(b.bm);
						}
					}
					else {
						// Entries whose bitmap was recycled elsewhere are only dropped here.
						mBitmapVector.remove(i);
					}
					i--;
				}
			}
			catch (Exception e) {
				// An exception stops the walk. Entries not yet visited are left in place.
				Log.e(TAG, "Exception during BitmapManager release [" + e + "]");
			}
			mBitmapVector.trimToSize();
			if (showAllDebug) {
				Log.v(TAG, " ========= End of Bitmap Release    ======== ");
			}
		}
	}

	
	/**
	 * Returns how many entries hold this bitmap, 0 for null. The catch returns a partial count if
	 * the list shrinks during the loop.
	 */
	public synchronized static int contains(Bitmap targetBm) {
		int count = 0;
		if (targetBm != null) {
			try {
				for (int i=0; i < mBitmapVector.size(); i++){
					if ((mBitmapVector.get(i) != null) && (targetBm.equals(mBitmapVector.get(i).bm))) {
						count++;
					}
				}
			}
			catch (ArrayIndexOutOfBoundsException e) {
				// Do nothing, just return the current count.
			}
		}
		return count;
	}

	
	/**
	 * Returns the name of the first entry holding this bitmap, or null if it is not registered.
	 */
	public static String nameOf(Bitmap bm) {
		String name = null;
		
		if (bm != null) {
			try {
				for (int i=0; i < mBitmapVector.size(); i++){
					if ((mBitmapVector.get(i) != null) && bm.equals(mBitmapVector.get(i).bm)) {
						name = mBitmapVector.get(i).name;
						break;
					}
				}
			}
			catch (ArrayIndexOutOfBoundsException e) {
				// Do nothing,just return the name
			}
		}
		return name;
	}
	
	
	
	/**
	 * 
	 * =================================================================================================
	 *                
	 *                   Routines supporting Bitmap Manager debug ...
	 * 
	 * =================================================================================================
	 */
	
	
	
	/**
	 * Writes diagnostic information about the bitmap vector to the log when debug
	 * output is enabled and at least one registered bitmap is not yet recycled.
	 * 
	 * All entries in the bitmap vector will be listed so if references within the bitmap
	 * vector are not removed, the bitmaps will show up during execution of this method.
	 */
	public synchronized static void dumpBitmaps() {
		long sz;
		boolean foundOne = false;
		BitmapVectorEntry b;
		Bitmap bm0;
		
		if (mBitmapVector != null) {
			int i = 0;
			for (i = 0; i < mBitmapVector.size(); i++) {
				bm0 = mBitmapVector.get(i).bm;
				// The dump is skipped entirely when every registered bitmap is already recycled.
				if (bm0.isRecycled() == false) {
					foundOne = true;
					break;
				}
			}
		
			if ((mBitmapVector.size() > 0) && (foundOne == true)) {
				if (showAllDebug) {
					Log.e(TAG, " ========= Dumping Bitmap Vector ========== ");
					Log.e(TAG, "            " + mBitmapVector.size() + " entries");
				}
				Iterator <BitmapVectorEntry> iter = mBitmapVector.iterator();
			
				while (iter.hasNext()) {
					b = (BitmapVectorEntry) iter.next();
					// The size is in whole kilobytes, rounded down. For example, 4,194,304 bytes
					// gives 4096.
					sz = BitmapSizer.getSizeInBytes(b.bm) / 1024;

					if (b.bm.isRecycled() == true) {
						if (showAllDebug) {
							Log.e(TAG, "       [" + b.name + "]  [" + b.bm + "]  Recycled [" + b.bm.isRecycled() + "] Size [" + sz + "]");
						}
					} 
					else if (isProtected(b.bm)) {
						if (showAllDebug) {
							Log.w(TAG, "       [" + b.name + "]  [" + b.bm + "]  Recycled [" + b.bm.isRecycled() + "] Size [" + sz + "]  PROTECTED");
						}
					}
					else {
						if (showAllDebug) {
							Log.i(TAG, "       [" + b.name + "]  [" + b.bm + "]  Recycled [" + b.bm.isRecycled() + "] Size [" + sz + "]");
						}
					}
				}
		
				if (showAllDebug) {
					Log.e(TAG, " ========= End of Bitmap Dump    ======== ");
				}
			}
		}
	}
	

	/**
	 * Recycles the bitmap of the drawable given, if it is a BitmapDrawable.
	 * @param d Drawable with bitmap to be recycled
	 */
	public synchronized void unbindDrawables(Drawable d) {
		if (d != null) {
			if (d instanceof BitmapDrawable) {
				Bitmap b = ((BitmapDrawable)d).getBitmap();
				if (recycleBitmaps) {
					recycleBitmap(b);
				}
			}
		}
	}
	


	/**
	 * Recycles the bitmap (if any) that is the background of the view given and of all
	 * its children, then removes the children from view groups.  If a bitmap is 
	 * protected, it is not recycled.
	 * 
	 * @param view view containing background to be recycled
	 */
	public synchronized static void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				// Clearing the callback detaches the drawable from the view, so the drawable no
				// longer holds a reference to the view.
				view.getBackground().setCallback(null);
			}
			if (view.getBackground() instanceof BitmapDrawable) {
				Bitmap b = ((BitmapDrawable) view.getBackground()).getBitmap();
				if (recycleBitmaps) {
					// A protected bitmap is left alive. An unregistered one is recycled directly.
					recycleBitmap(b);
				}
			}
			if (view instanceof ViewGroup) {
				// Children are unbound before removeAllViews, which would otherwise empty the list
				// being walked.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}
	
}
