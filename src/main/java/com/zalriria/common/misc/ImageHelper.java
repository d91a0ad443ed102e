/*
 * Builds button-sized images by loading, scaling, rounding and layering Android bitmaps. Photos on
 * disk go through scaleInbound, which shrinks them to fit inside a button's border.
 * overlayMediaIcon then rounds that image with getRoundedCornerDrawable, draws it on a white
 * rounded frame, and can add a type icon from getMediaTypeBitmap near the top-right corner. App
 * icons take a separate path through baseForAppIcon, which centres a doubled icon on a bordered
 * grey tile. The static mBorderWidth and mIconInsetWidth set the geometry shared by these paths,
 * and each step passes the intermediate bitmaps it no longer needs to BitmapManager.
 */
package com.zalriria.common.misc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.zalriria.SDKConfig;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalriria.android.app.LocalApp;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.bitmaps.BitmapSizer;
import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.common.item.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class ImageHelper {
	/**
	 * Gap in pixels between the type overlay and the top and right edges of the button in
	 * overlayMediaIcon.
	 */
	private static int mIconInsetWidth = 10;
	/**
	 * Frame thickness in pixels, used on every side: scaled photos are shrunk by twice this value,
	 * and images are inset by it inside the white frame.
	 */
	public static int mBorderWidth = 2;
	/**
	 * When true, extra logging runs, along with explicit System.gc calls, and getMediaTypeBitmap
	 * casts the context to PlaygroundActivity.
	 */
	private static boolean showAllDebugInformation = false;

	/**
	 * Written by every overlayMediaIcon call from the current display metrics; that write is why
	 * overlayMediaIcon is synchronized.
	 */
	private static int mScreenDensity=0;

	private static String TAG = "DEBUG -- ImageHelper";

	
	/**
	 * Returns a new ARGB_8888 copy of the bitmap with its corners cut to the given radius, or null
	 * when the input is null or already recycled; the input itself is not changed.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output;
		
		if(bitmap == null || bitmap.isRecycled()) {
			Log.e(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++ Bitmap [" + bitmap + "] is recycled!");
			output = null;
		} else {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
					.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = -0xbdbdbe;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap
					.getHeight());
			final RectF rectF = new RectF(rect);
			final float roundPx = pixels;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			// The rounded rectangle drawn here serves as a mask. Under SRC_IN, the next draw keeps
			// source pixels only where this shape was painted, so the corners outside it stay
			// transparent.
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		}
		
		return output;
	}

	/**
	 * Only accepts a BitmapDrawable, because of the cast below. A null drawable gives null. The
	 * returned drawable wraps the new rounded copy.
	 */
	public static Drawable getRoundedCornerDrawable(Context mContext, Drawable imgDrawable, int pixels) {
		Bitmap original_image;
		BitmapDrawable rounded_imgDrawable;

		if(imgDrawable == null) {
			rounded_imgDrawable = null;
		} else {
			original_image = ((BitmapDrawable) imgDrawable).getBitmap();
			Bitmap rounded_image;
			rounded_image = getRoundedCornerBitmap(original_image, pixels);
			// The caller's original bitmap is handed to BitmapManager.recycleBitmap here. In
			// overlayMediaIcon this applies to the bm passed in, so that bitmap should not be
			// drawn again afterwards.
			if(!original_image.isRecycled()) {
				BitmapManager.recycleBitmap(original_image);
			}
			rounded_imgDrawable = new BitmapDrawable(mContext.getResources(), rounded_image);
		}

		return rounded_imgDrawable;
	}

	
	
	/**
	 * Decodes the image file at path and scales it to (w - 2*mBorderWidth) x (h - 2*mBorderWidth).
	 * For example, w 200 and h 150 give 196x146. Returns null when the file is missing, when
	 * decoding yields nothing, or when any exception is thrown.
	 */
	public static Bitmap scaleInbound(String path, int w, int h) {
		Bitmap sbm;

		BitmapFactory.Options opts = new BitmapFactory.Options();
        // inScaled false keeps the decoded size at the file's pixel size, with no density scaling,
        // so the scale below starts from the real dimensions.
        opts.inScaled = false;
        opts.inPurgeable = true;

		FileInputStream fis = null;
		try {
			File fh = new File(path);
			if(showAllDebugInformation) {
				Log.i("DEBUG -- (ImageHelper) scaleInbound", " ~~~~ Opening bitmap stream [" + path + "]  [" + (fh.exists() ? "EXISTS" : "DOES NOT EXISTS!") + "]");
			}
			if(!fh.exists()) {
				return null;
			} else {
				if(showAllDebugInformation) {
					Log.w("DEBUG -- (ImageHelper) scaleInbound", "Before scaling bitmap to [" + w + "] x [" + h + "]");
					System.gc();
				}
				fis = new FileInputStream(path);
				Bitmap bm = BitmapFactory.decodeStream(fis, null, opts);
				if(bm == null || bm.isRecycled()) {
					Log.w("DEBUG -- (ImageHelper) scaleInbound", "Decoded a recycled bitmap, attempting again [" + bm + "]");
					System.gc();
					bm = BitmapFactory.decodeStream(fis, null, opts);
					Log.w("DEBUG -- (ImageHelper) scaleInbound", "   Second pass produced [" + bm + "]");
				}
				if(bm == null) {
					return null;
				} else {
					if(showAllDebugInformation) {
						Log.w("DEBUG -- (ImageHelper) scaleInbound", "Created full-size bitmap [" + bm.getWidth() + "] x [" + bm.getHeight() + "]");
						Log.w("DEBUG -- (ImageHelper) scaleInbound", "  Size of BM is [" + BitmapSizer.getSizeInBytes(bm) / 1024 + "K]");
						System.gc();
						Log.w("DEBUG -- (ImageHelper) scaleInbound", "  Creating Scaled Bitmap");
					}
					Bitmap sbmt = null;
					// For this one device key, the photo is first scaled to a fixed size, then a
					// region starting at a fixed x offset is cropped out at the bordered button
					// size. Every other device gets a direct scale.
					if(StringUtils.equalsIgnoreCase(PlaygroundActivity.mPrefs.deviceKey(), "tabeo")) {
						sbmt = Bitmap.createScaledBitmap(bm, 473, 355, true);
						sbm = Bitmap.createBitmap(sbmt, 82, 0, w-(mBorderWidth*2), h-(mBorderWidth*2),  null , true);						
					} else {
						sbm = Bitmap.createScaledBitmap(bm, w-(mBorderWidth*2), h-(mBorderWidth*2), true);						
					}
					if(showAllDebugInformation) {
						Log.w("DEBUG -- (ImageHelper) scaleInbound", "  Size of SBM is [" + BitmapSizer.getSizeInBytes(bm) / 1024 + "K]");
						Log.w("DEBUG -- (ImageHelper) scaleInbound", "  Done with Scaled Bitmap, recycling full-sized bitmap");
						Log.v("DEBUG -- (ImageHelper) scaleInbound", "     Scaled bitmap [" + bm + "] (" + BitmapSizer.getSizeInBytes(bm) / 1024 + "K)  into   [" + sbm + "]  (" + ((BitmapSizer.getSizeInBytes(bm) / 1024) / 4) + ")");
						System.gc();
					}
					// Only the scaled result survives. The full-size decode and the intermediate
					// fixed-size copy are both passed to BitmapManager before returning.
					BitmapManager.recycleBitmap(bm);
					if(sbmt != null) {
						BitmapManager.recycleBitmap(sbmt);
					}
					if(showAllDebugInformation) {
						System.gc();
						Log.w("DEBUG -- (ImageHelper) scaleInbound", "  Done with recycling, creating BitmapDrawable");
					}
				}
			}
		} catch (Exception e) {
			Log.e("DEBUG -- (ImageHelper) scaleInbound", "Error opening file for scaling [" + e + "]");
			sbm = null;
		} finally {
			// Closing the stream here covers every exit from the try block, including the early
			// returns.
			try {
				if(fis != null) {
					fis.close();
				}
			} catch (IOException ioe) {

			}
		}

		return sbm;
	}
	
	public static Bitmap baseForAppIcon(Context mContext, BitmapDrawable d, int buttonWidth, int buttonHeight) {
		return baseForAppIconWorker(mContext, d, buttonWidth, buttonHeight);
	}
	/**
	 * Guards against a null app or a missing icon, logging and returning null, before delegating.
	 * The icon drawable must be a BitmapDrawable.
	 */
	public static Bitmap baseForAppIcon(Context mContext, LocalApp la, int buttonWidth, int buttonHeight) {
		String TAG = "DEBUG -- overlayMediaIcon";
		if(la == null) {
			Log.e(TAG, "LocalApp is null");
			return null;
		} 
		if(la.iconDrawable() == null) {
			Log.e(TAG, "Icon Drawable is null");
			return null;
		} 
		
		return baseForAppIconWorker(mContext, (BitmapDrawable)la.iconDrawable(), buttonWidth, buttonHeight);
	}
	
	/**
	 * Draws a button-sized tile with a white rounded border, a grey rounded fill inset by
	 * mBorderWidth, and the app icon at twice its size, centred in the tile. It returns the tile,
	 * or null when the drawable has no bitmap.
	 */
	private static Bitmap baseForAppIconWorker(Context mContext, BitmapDrawable d, int mButtonWidth, int mButtonHeight) {
		Bitmap tBit = null;
		Bitmap[] overlayBitmaps = new Bitmap[] { null };

		String TAG = "DEBUG -- overlayMediaIcon";
		
		Bitmap origBm = d.getBitmap();
		if(origBm == null) {
			Log.e(TAG, "Icon Bitmap is null");
		} else {
			// Doubling without filtering keeps hard pixel edges. A 48x48 icon becomes 96x96.
			overlayBitmaps[0] = Bitmap.createScaledBitmap(origBm, origBm.getWidth()*2, origBm.getHeight()*2, false);
			BitmapManager.registerBitmap("AppBase2xIcon", overlayBitmaps[0]);
			
			int buttonWidth = mButtonWidth;
			int buttonHeight = mButtonHeight;

			int iconWidth = overlayBitmaps[0].getWidth();
			int iconHeight = overlayBitmaps[0].getHeight();
			// For a 200x150 button and a 96x96 icon: leftInset = (198-96)/2 = 51 and topInset =
			// (148-96)/2 = 26. With the border added, the icon bounds are x 53..149 and y 28..124.
			int leftInset = ((buttonWidth - mBorderWidth) - iconWidth)/2;
			int topInset = ((buttonHeight - mBorderWidth) - iconHeight)/2;
			tBit = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_8888);
			BitmapManager.registerBitmap("AppBase_tBit", tBit);
			if(tBit != null) {
			Canvas can = new Canvas(tBit); 
			can.drawARGB(0, 0, 0, 0);
			final Paint paint_b = new Paint();
			final Rect rect_b = new Rect(0, 0, buttonWidth, buttonHeight);
			final RectF rectF_b = new RectF(rect_b);

			paint_b.setAntiAlias(true);
			int border_color = 0xFFFFFFFF;
			paint_b.setColor(border_color);
			can.drawRoundRect(rectF_b, 20, 20,  paint_b);

			final Paint paint = new Paint();
			final Rect rect = new Rect(mBorderWidth, mBorderWidth, buttonWidth - mBorderWidth, buttonHeight - mBorderWidth);
			final RectF rectF = new RectF(rect);

			paint.setAntiAlias(true);
			int color = 0xFFA0A0A0;
			paint.setColor(color);
			can.drawRoundRect(rectF, 20, 20,  paint);
				
			BitmapDrawable bmd = new BitmapDrawable(mContext.getResources(), overlayBitmaps[0]);
			bmd.setBounds(mBorderWidth + leftInset, mBorderWidth + topInset, (mBorderWidth + leftInset + iconWidth), (mBorderWidth + topInset + iconHeight));
				
			bmd.draw(can); 


			}				
			// The doubled icon has already been drawn into tBit, so the copy is no longer needed.
			// tBit alone is returned.
			BitmapManager.recycleBitmap(overlayBitmaps[0]);

		}


		return tBit;
	}


	/**
	 * Needs an Activity as the Context, because it reads the display through its WindowManager.
	 * Returns null if bm or item is null, if the type icon cannot be loaded, or if building the
	 * rounded image fails. Otherwise it returns the framed image with an optional type overlay.
	 */
	public synchronized static Drawable overlayMediaIcon(Context mContext, Bitmap bm, Item item, int buttonWidth, int buttonHeight) {

		DisplayMetrics outMetrics = new DisplayMetrics ();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		mScreenDensity = outMetrics.densityDpi;

		SDKConfig sdk = new SDKConfig(mContext);
		BitmapDrawable drawable = null;
		String TAG = "DEBUG -- overlayMediaIcon";

		Drawable[] layers = new Drawable[2];
		String typeIconName = null;

		Bitmap[] overlayBitmaps = new Bitmap[] { null, null, null };
		if(bm == null) {
			Log.e(TAG, "Bitmap is null");
			return null;
		}
		if(item == null) {
			Log.e(TAG, "Item is null");
			return null;
		}

		layers[0] = new BitmapDrawable(mContext.getResources(), bm);
		overlayBitmaps[0] = bm;
		// Folders and galleries use fixed icon names. Media and feed items use their mediaCategory
		// as the name. Any other type sets no name, so no overlay is drawn.
		if(item.type().equals("folder")) {
			typeIconName = "icon_folder.png";
		} else if(item.type().equals("gallery")) {
			typeIconName = "icon_photos.png";
		} else if(item.type().equals("media")) {
			typeIconName = item.mediaCategory();
		} else if(item.type().equals("feed")) {
			typeIconName = item.mediaCategory();
		}

		int iconWidth = 0;
		int leftInset = 0;
		int topInset = 0;

		// Every density case in a branch computes the same value. Screens 1024 pixels wide or
		// wider use buttonWidth/5, and narrower screens use buttonWidth/3.5. For example,
		// buttonWidth 210 gives 42 on a wide screen and 60 on a narrow one.
		if(typeIconName != null) {
			layers[1] = getMediaTypeBitmap(mContext, typeIconName);
			if(layers[1] == null) {
				return null;
			}

			overlayBitmaps[1] = ((BitmapDrawable)layers[1]).getBitmap();

			iconWidth = layers[1].getIntrinsicWidth();
			int screenWidth = ScreenDimensions.mScreenWidth;

			if(showAllDebugInformation) {
				Log.i(TAG, "  ICON OVERLAY -- Screen width is [" + screenWidth + "]  Density is [" + mScreenDensity + "]");
				Log.d(TAG, "  ICON OVERLAY -- Button size is [" + buttonWidth + "] x [" + buttonHeight + "]");
			}
			if(screenWidth >= 1280) {
				switch(mScreenDensity) {
				case 120:
					iconWidth = (int)(buttonWidth/5);
					break;
				case 160:
					iconWidth = (int)(buttonWidth/5);
					break;
				case 240:
					iconWidth = (int)(buttonWidth/5);
					break;
				case 320:
					iconWidth = (int)(buttonWidth/5);
					break;
				default:
					iconWidth = (int)(buttonWidth/5);
					break;
				}
			} else if(screenWidth >= 1024) {
				switch(mScreenDensity) {
				case 120:
					iconWidth = (int)(buttonWidth/5);
					break;
				case 160:
					iconWidth = (int)(buttonWidth/5);
					break;
				case 240:
					iconWidth = (int)(buttonWidth/5);
					break;
				case 320:
					iconWidth = (int)(buttonWidth/5);
					break;
				default:
					iconWidth = (int)(buttonWidth/5);
					break;
				}
			} else {
				switch(mScreenDensity) {
				case 120:
					iconWidth = (int)((float)buttonWidth/3.5);
					break;
				case 160:
					iconWidth = (int)((float)buttonWidth/3.5);
					break;
				case 240:
					iconWidth = (int)((float)buttonWidth/3.5);
					break;
				case 320:
					iconWidth = (int)((float)buttonWidth/3.5);
					break;
				default:
					iconWidth = (int)((float)buttonWidth/3.5);
					break;
				}
			}
			// Example: buttonWidth 200, iconWidth 40, inset 10 gives bounds x 150..190 and y
			// 10..50.
			leftInset = buttonWidth - iconWidth- mIconInsetWidth;
			topInset = 0;

		}
		Bitmap tBit = null;
		try {
			// The rounding call recycles bm, so from here on layers[0] holds the only usable copy
			// of the image.
			layers[0] = getRoundedCornerDrawable(mContext, layers[0], 20);
			overlayBitmaps[0] = ((BitmapDrawable) layers[0]).getBitmap();
			tBit = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			System.gc();
			return null;
		} catch (RuntimeException re) {
			if(re.getMessage().contains("recycled bitmap")) { 
				Log.e(TAG, "Trying to use a recycled bitmap for item [" + item.name() + "]  [" + layers[0] + "]");
			} else {
				Log.e(TAG, "Runtime Exception for item [" + item.name() + "]  [" + re + "]");
			}
			return null;
		} 
		
		
		Canvas can = new Canvas(tBit); 
		can.drawARGB(0, 0, 0, 0);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, buttonWidth, buttonHeight);
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		int color = 0xFFFFFFFF;
		paint.setColor(color);
		can.drawRoundRect(rectF, 20, 20, paint);

		// The photo is inset by mBorderWidth on every side, so the white rounded rectangle behind
		// it shows as the frame.
		layers[0].setBounds(mBorderWidth, mBorderWidth, (buttonWidth-mBorderWidth), (buttonHeight-mBorderWidth));
		layers[0].draw(can); 
		if(layers[1] != null) {
			// The overlay is iconWidth square: it runs from leftInset to buttonWidth -
			// mIconInsetWidth horizontally, and spans iconWidth downward from mIconInsetWidth.
			layers[1].setBounds(leftInset, topInset + mIconInsetWidth, (buttonWidth-mIconInsetWidth), topInset + mIconInsetWidth + iconWidth);
			layers[1].draw(can);
		}
		
		drawable = new BitmapDrawable(mContext.getResources(), tBit);
		overlayBitmaps[2] = tBit;

		return drawable;
	}
	
	/**
	 * Strips the last four characters from name, such as ".png" from "icon_folder.png", and looks
	 * up a drawable resource of that name in the app's own package. It decodes the resource
	 * unscaled, and returns null when decoding fails. Names shorter than four characters throw.
	 */
	public static BitmapDrawable getMediaTypeBitmap(Context mContext, String name) {
		String TAG = "DEBUG -- getMediaTypeBitmap";

		String tName = name.substring(0, name.length()-4);
		
		int resourceId = mContext.getResources().getIdentifier(tName, "drawable", mContext.getPackageName());
		

		BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inPurgeable = true;

        Bitmap baseBitmap = BitmapFactory.decodeResource(mContext.getResources(), 
				 resourceId, opts);

        if(baseBitmap == null) {
			return null;
		}

		if(showAllDebugInformation && !((PlaygroundActivity)mContext).firedOnce) {
			// Debug Information
			Log.i(TAG, "       **********  Base Bitmap for Overlay *******");
			Log.i(TAG, "         Path: [" + tName + "]");
			Log.i(TAG, "         Bitmap: [" + baseBitmap + "]");
			long bytesInRow = BitmapSizer.getSizeInBytes(baseBitmap);
			Log.i(TAG, "         Bitmap Size: [" + ((long)(baseBitmap.getHeight()) * bytesInRow) + "]");
			Log.i(TAG, "         IsRecycled:  [" + baseBitmap.isRecycled() + "]  [" + baseBitmap + "]");
		}
		return new BitmapDrawable(mContext.getResources(), baseBitmap);
	}

}
