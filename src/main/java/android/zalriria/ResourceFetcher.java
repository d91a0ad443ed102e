/*
 * Decodes a raw resource into a bitmap and wraps it in a Drawable, with optional downsampling. The
 * three constructors only store the context; they differ only in that the ServerSessionActivity
 * one also logs. getResourceDrawable(id) delegates with a sample factor of 1. After decoding, the
 * stream is closed. If the bitmap reports itself recycled, the code runs a garbage collection and
 * decodes the resource a second time, and gives up if that copy is also recycled. A null return
 * means no usable drawable.
 */
package android.zalriria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.monsters.server.ServerSessionActivity;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.ClassUtils;

public class ResourceFetcher {

	// --------------------------------------------------------------------
	// ----- Local Variables
	// --------------------------------------------------------------------
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	Context mContext = null;

	
	// --------------------------------------------------------------------
	// ----- Constructor
	// --------------------------------------------------------------------
	public ResourceFetcher(Context mActivity) {

		mContext = mActivity;
		
	}

	// --------------------------------------------------------------------
	// ----- Constructor (PlaygroundActivity) 
	// --------------------------------------------------------------------
	public ResourceFetcher(PlaygroundActivity  aContext) {
		
		mContext = aContext;
	}


	// --------------------------------------------------------------------
	// ----- Constructor  (ServerSessionActivity)
	// --------------------------------------------------------------------
	public ResourceFetcher(ServerSessionActivity aContext) {
		
		Log.i(TAG, "Creating ResourceFetcher");
		mContext = aContext;
	}


	// --------------------------------------------------------------------
	// ----- Getters for output 
	// --------------------------------------------------------------------
	public Drawable getResourceDrawable(int id) {

		// A sample factor of 1 decodes at full resolution.
		return getResourceDrawable(id, 1);
	}
	
	// --------------------------------------------------------------------
	// ----- Getters for output 
	// --------------------------------------------------------------------
	public Drawable getResourceDrawable(int id, int sampleFactor) {

		InputStream is = null;
		BitmapDrawable bmd = null;
		Bitmap bm = null;

		is = mContext.getResources().openRawResource(id);
		 
		// openRawResource throws Resources.NotFoundException for an unknown id; that exception is
		// not caught in this method and reaches the caller.
		if (is == null) {
			 Log.d(TAG, "PASS 0 -- Cannot open an input stream for the resource ["+  id + "]");
			 
		} else {
			 
			 BitmapFactory.Options opts = new BitmapFactory.Options();
			 opts.inScaled = true;
			 opts.inPurgeable = true;
			 // For example, sampleFactor 4 decodes a 400x200 image as roughly 100x50, cutting
			 // memory use by about sixteen times.
			 opts.inSampleSize = sampleFactor;  // SCALING Sample to 1/SampleSize
			 
			 // decodeStream returns null rather than throwing when the data is not a decodable
			 // image; the stream is closed in both branches that follow.
			 bm = BitmapFactory.decodeStream(is, null, opts);
			 
			 if (bm == null) {
				 
				 Log.e(TAG, "PASS 1 -- Serious trouble, load error icon cannot be read in!");
				 try {
					is.close();
				 } catch (IOException e) {
					// Do nothing ...
				 }
				 
			 } else { /* ELSE bm == null */                
			
	
				 try {
					is.close();
				} catch (IOException e) {
					// Do nothing ...
				}
			
	            // The read was successful, so set-up the output Drawable
				if (bm == null) {
					
					Log.e(TAG, "Serious trouble, cannot wrap load error icon in BitmapDrawable!");
					bm = null;
					bmd = null;
					
				} else { /* ELSE bm == null */
				
					// This wrap uses the constructor without resources, so no display density is
					// set on the drawable, unlike the retry path below.
					bmd = new BitmapDrawable(bm);
					if (bmd == null) {
						Log.e(TAG, "Serious trouble, cannot load in the load error icon!");
						bm = null;
						bmd = null;
						
					} else { /* ELSE bmd == null */
						
						// Check for potential recycled bitmap
						if (bm.isRecycled()) {
							
							// Log an error as a warning for now.
							Log.w(TAG, " PASS 2 -- Error Loading Icon is recycled, trying to re-read it in");
	
	
						 // Try to recover, re-read in the Icon again ... 
							System.gc();
							 
							is = mContext.getResources().openRawResource(id);
							 
							// The retry decodes with default options, so the caller's sampleFactor
							// is not applied to this second copy.
							bm = BitmapFactory.decodeStream(is);
							
							if (bm == null) {
								
								Log.e(TAG, "PASS 2 -- Serious trouble, load error icon cannot be read in!");
								
							} else {
							
								try {
									is.close();
								} catch (IOException e) {
									// Do nothing ...
								}
							
								// Check for potential recycled bitmap
								if (bm.isRecycled()) {
									
										Log.e(TAG, "PASS 2 -- Error Loading Icon is recycled, giving up!");
				
									bm = null;
									bmd = null;
									
								} else {
										
									// Passing the resources gives the drawable the display's
									// target density.
									bmd = new BitmapDrawable(mContext.getResources(), bm);
									
									if (bmd == null) {
										
										Log.e(TAG, "PASS 2 -- Serious trouble, cannot wrap load error icon in BitmapDrawable!");
	
										bm = null;
										bmd = null;
										
										  
										} else {
											
											Log.w(TAG, "PASS 2 -- Success re-reading the icon");
	
										}
									} 
								}

							}	
						}
					}
				}
			}
		
		// Null when decoding failed or both copies came back recycled; otherwise the wrapped
		// bitmap.
		return bmd;
	}
	
}
