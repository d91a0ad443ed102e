/*
 * Runs a one-shot bitmap memory check at launch and then closes itself. onCreate logs a heap
 * sample, decodes one resource bitmap and registers it with BitmapManager, then dumps, releases
 * and dumps the manager again, logging the heap after each stage.
 */
package com.zalriria.android.testharness;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.preferences.Preferences;

import org.apache.commons.lang.ClassUtils;

public class TestHarnessActivity extends FragmentActivity {

	// Activity provided variables
	private final String TAG = "DEBUG -- "
			+ ClassUtils.getShortClassName(getClass());

	// Member variables
	private Preferences mPrefs = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Start it off
		super.onCreate(savedInstanceState);
		Log.v(TAG, " *** onCreate Starting");

		mPrefs = new Preferences(TestHarnessActivity.this);

		getSupportFragmentManager();
		// Turns on the support library's fragment manager debug logging for the whole process.
		FragmentManager.enableDebugLogging(true);

		Log.v(TAG, "     ---- Sleeping HEAP IS [" + PlaygroundActivity.sampleMemory() + "]");

		Bitmap bm;
		Log.v(TAG, "        --- Creating bitmap");
		bm = BitmapFactory.decodeResource(getResources(), R.drawable.background_paper_lite);
		BitmapManager.registerBitmap("BigBitmap", bm);
		Log.v(TAG, "        --- Created bitmap, heap now [" + PlaygroundActivity.sampleMemory() + "]");

		Log.v(TAG, "        --- Releasing the BitmapManager, the dump of the BM Manager is ");
		BitmapManager.dumpBitmaps();
		// The release sits between two dumps, so the log shows the manager's contents before and
		// after.
		BitmapManager.release();
		BitmapManager.dumpBitmaps();
		Log.v(TAG, "        --- Released the BitmapManager, HEAP is  [" + PlaygroundActivity.sampleMemory() + "]");
		try {
			Thread.currentThread();
			// This sleep blocks the main thread for one second before the last heap sample.
			Thread.sleep(1000);			
		} catch (final InterruptedException e1) {
			// FALL THROUGH
		}
		Log.v(TAG, "     ---- Wake Up  HEAP IS [" + PlaygroundActivity.sampleMemory() + "]");

		Log.v(TAG, " *** onCreate Complete");
		finish();
	}
}
