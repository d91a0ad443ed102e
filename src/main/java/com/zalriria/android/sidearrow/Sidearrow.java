package com.zalriria.android.sidearrow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalriria.android.monsters.R;

/**
 * Inflates the sidebutton layout, sizes its two images and adds it, vertically centred, to a
 * RelativeLayout.
 */
public class Sidearrow {
	Context mContext;

	/**
	 * The constructor for the Sidearrow class -- acts as the parent class
	 * for functions that are used to apply the buttons to the current
	 * user interface
	 * 
	 * @param cContext
	 */
	public Sidearrow (Context cContext) {
		mContext = cContext;
	}


	//////////////////////////////////////////
	// RELATIVELAYOUT SECTION
	//////////////////////////////////////////
	/**
	 * Put the image onto the relative layout passed in
	 * 
	 * @param rel
	 */
	public void applySideButton(RelativeLayout rel) {
		// Nothing is added when the context is null. Otherwise it must be an Activity for the cast
		// below.
		if (mContext != null) {

		Display display = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay();
		Point size = new Point();
		if (Build.VERSION.SDK_INT < 13) {
			size.x = display.getWidth();
			size.y = display.getHeight();
		} 
		else {
			display.getSize(size);
		}
		// Unlike SearchButton this uses the current width, so the images shrink in portrait.
		final int screenWidth = size.x;
		final int screenHeight = size.y;

		// Example: a width of 1280 gives 1280 / 3 = 426, then * .22 = 93.72, then * .25 = 23.43,
		// truncated to 23 px square.
		final int buttonWidth = (int) (((screenWidth/3)*.22)*.25);
		final int buttonHeight = buttonWidth;

		

		////////////////////////////////////////////////////////////////////////////////
			//Get the layout used to display the two symbols
		RelativeLayout sFrame = (RelativeLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.sidebutton, null);

		if (sFrame != null) {
			// Inflating with a null parent drops the root's XML layout params, so these
			// MATCH_PARENT params replace them.
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);   					
			ImageView ibl= (ImageView) sFrame 
				.findViewById(R.id.imageView1);
			ImageView ibr= (ImageView) sFrame 
				.findViewById(R.id.imageView2);
			// The layout is added only if both image views are found.
			if (ibl != null && ibr != null) {
				ibl.getLayoutParams().height = buttonHeight; 
				ibl.getLayoutParams().width = buttonWidth;
				
				ibr.getLayoutParams().height = buttonHeight; 
				ibr.getLayoutParams().width = buttonWidth;

				params.addRule(RelativeLayout.CENTER_VERTICAL);
				rel.addView(sFrame, params);
			}
		}
		}

	}
}
