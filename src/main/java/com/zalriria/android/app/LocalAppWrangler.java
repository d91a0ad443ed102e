package com.zalriria.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zalriria.android.monsters.playground.PlaygroundActivity;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.item.Item;
import com.zalriria.common.misc.SQLiteAdapter;
import com.zalriria.common.playground.Playground;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ClassUtils;

/**
 * Responsible for handling all the access to the local apps on the phone
 */
public class LocalAppWrangler {

	private final String TAG = "DEBUG -- "
			+ ClassUtils.getShortClassName(getClass());

	/** Application Context */
	Context mContext = null;

	/** Holds our found apps */
	List<LocalApp> mAppVector = null;

	/**
	 * This is static, so each new wrangler overwrites the flag for every instance with its own
	 * preference value.
	 */
	private static boolean includeAllApps = false;

	ExecutorService executor = null;

	public boolean isWorking = false;

	private int maxAppsPerPlayground = 0;
	private boolean isInitialized = false;
	Vector<String> exVec;

	/**
	 * Constructor - responsible for executing a query and grabbing all
	 * the apps on the phone
	 * 
	 * Has a single executorService.
	 * 
	 */
	public LocalAppWrangler(Context aContext) {
		exVec = new Vector<String>();
		mContext = aContext;
		Preferences mPrefs = new Preferences(mContext);

		includeAllApps = mPrefs.includeAllLocalApps();
		// A single thread runs submitted loads one at a time, in the order they were submitted.
		executor = Executors.newSingleThreadExecutor();
		maxAppsPerPlayground = mPrefs.maxAppsPerPlayground();

		// Entries are package name prefixes. The excludedApp check uses startsWith, so every
		// package under "com.zalriria" is skipped.
		exVec.add("com.zalriria");
	}

	/**
	 * Calling this will put the work onto the queue
	 */
	public boolean execute(Runnable command) {
		boolean ret = false;
		if (executor == null) {
			ret = false;
		} else {
			executor.submit(command);
			ret = true;
		}
		return ret;
	}

	public void awaitTermination() {
		Log.i(TAG, "  --> Waiting for execution to terminate");
		try {
			// This waits up to 10 seconds and returns early only once the executor has been shut
			// down and has drained. A timeout is not reported.
			executor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Log.i(TAG, "Got interrupted while waiting");
		}
	}

	/**
	 * Params: int tries - number of seconds to wait for completion, polled
	 * every 100ms
	 * 
	 * @return true if no longer isWorking else false
	 */
	public boolean awaitCompletion(int tries) {

		boolean ret = false;
		// The argument is in seconds and the flag is polled every 100 ms, so 3 gives 30 polls,
		// about 3 s. Zero or less returns false at once, even when idle.
		tries = tries * 10;

		while (tries > 0) {
			if (isWorking == false) {
				ret = true;
				return ret;
			}
			tries--;

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.e(TAG, "Got interrupted during sleep, waiting for AppLoading");
				e.printStackTrace();
				return ret;
			}
		}

		Log.e(TAG, "Timed out waiting for AppLoading");
		return ret;
	}

	/**
	 * Loads the App list on a worker thread.
	 */
	public boolean loadAppList() {
		// This local shadows the field. It returns true when already initialized or when the load
		// was queued.
		boolean isWorking = true;
		if (isInitialized != true) {
			this.isWorking = true;
			Runnable command = new Runnable() {
				public void run() {
					Thread.currentThread().setName(
							"AppWrangler-" + Thread.currentThread().getId());
					loadAppListWorker();
					// The flag is set only after the worker returns. Until then, every call queues
					// another load.
					isInitialized = true;
				}
			};
			isWorking = execute(command);
		} else {
			Log.i(TAG, "AppWrangler already initialized");
		}
		return isWorking;
	}

	/**
	 * Use this if we are going to setup a runnable and call its execute on its
	 * own
	 */
	public boolean loadAppListWorker() {

		boolean ret = true;

		if (mContext == null) { 
			Log.e(TAG, "Context is null");
			ret = false;
		} else {
			try {
				PackageManager pm = mContext.getPackageManager();
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

				List<ResolveInfo> list = pm.queryIntentActivities(mainIntent,
						0);
				if (list == null) {
					mAppVector = null;
				} else {
					mAppVector = new ArrayList<LocalApp>();
					int AppCount = 0;
					// Read when the list is loaded: the playground stores the limit after it builds this wrangler.
					maxAppsPerPlayground = new Preferences(mContext).maxAppsPerPlayground();
					// At most maxAppsPerPlayground apps are kept. A limit of 0 or less yields an
					// empty list.
					for (int i = 0; i < list.size()
							&& AppCount < maxAppsPerPlayground; i++) {
						ResolveInfo rInfo = ((ResolveInfo) list.get(i));
						String load_label = rInfo.activityInfo.applicationInfo
								.loadLabel(pm).toString();
						String pkg_name = rInfo.activityInfo.applicationInfo.packageName;
						// An app with several launcher activities is added once; the duplicate
						// check ignores case.
						if (!(alreadyGotIt(pkg_name)) && !(excludedApp(pkg_name))) {
							// Unless all apps are included, each candidate opens the database
							// through isSelected.
							if (includeAllApps || isAppSelected(pkg_name)) {
								load_label = list.get(i).activityInfo.applicationInfo
										.loadLabel(pm).toString();
								String pkg_part = list.get(i).activityInfo.applicationInfo.packageName;
								Drawable package_icon = list.get(i).activityInfo
										.loadIcon(pm);
	
								LocalApp aLocalApp = new LocalApp();
								aLocalApp.pkg(pkg_part);
								aLocalApp.pkgName(pkg_name);
								aLocalApp.shortName(load_label);
								aLocalApp.iconDrawable(package_icon);
	
								mAppVector.add(aLocalApp);
								AppCount++;
							}
						}
					}
				}
	
			} catch (Exception e) {
	
				Log.e(TAG, "Exception fetching apps [" + e + "]");
				e.printStackTrace();
				ret = true;
				
			} catch (Error err) {
				Log.e(TAG, "Error fetching apps [" + err + "]");
				err.printStackTrace();
				ret = true;
			}
			finally {
				// The finally block clears isWorking on every path so awaitCompletion can return.
				// A context always gives true, even after a failure, and the list may then be
				// partly filled.
				this.isWorking = false;
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Returns the list of loaded Apps, or null if none were loaded. The
	 * isInitialized flag will tell you if the list was instantiated yet.
	 */
	public List<LocalApp> appList() {
		return mAppVector;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	private boolean isAppSelected(String pkg_name) {
		boolean ret = false;

		ret = isSelected(pkg_name);

		return ret;
	}

	public Playground buildPlayground(String id) {
		Playground ret = null;
		if (mContext == null) {
			Log.e(TAG, "Context is NULL");
		} else {
			if (mAppVector != null && mAppVector.size() > 0) {
				int numApps = mAppVector.size();

				ret = new Playground(mContext);

				Vector<Item> mNewItemVector = new Vector<Item>();
				for (int i = 0; i < numApps; i++) {
					mNewItemVector.add(getItemAt(i));
				}

				ret.id(id);
				ret.items(mNewItemVector);
			}
		}

		return ret;
	}

	/**
	 * Gets current buttons or media items and injects them as the apps once in
	 * a while
	 * 
	 * @param aCurrentPlayground
	 * @return a Vector loaded with the new built set of items and apps
	 */
	public Vector<Item> injectApps(Playground aCurrentPlayground) {
		Vector<Item> ret = null;

		if (aCurrentPlayground == null) {
			Log.e(TAG, "Current Playground is NULL");
		} else {
			if (aCurrentPlayground.items() == null) {
				Log.e(TAG, "Item array in current playground is NULL");

				if (mAppVector != null && mAppVector.size() > 0) {
					int numApps = mAppVector.size();
					ret = new Vector<Item>();

					for (int j = 0; j < numApps; j++) {
						ret.add(getItemAt(j));
					}
				} else {
					Log.e(TAG,
							"AppVector is NULL, and there are no media items, no playground to build!");
				}

			} else {
				if (mAppVector == null || mAppVector.size() < 1) {
					// With no apps loaded, the result is the activity's current playground items,
					// or null. The argument's own items are not used here.
					ret = ((PlaygroundActivity) mContext).mCurrentPlayground != null
							&& ((PlaygroundActivity) mContext).mCurrentPlayground
									.items() != null ? ((PlaygroundActivity) mContext).mCurrentPlayground
							.items() : ret;
				} else {
					int numMedia = aCurrentPlayground.items().size();
					int numApps = mAppVector.size();
					int i, j;
					// Media and apps are interleaved. With 7 media and 3 apps, insertCount is 7/3
					// = 2, and apps follow media 0, 2 and 4: M0 A0 M1 M2 A1 M3 M4 A2 M5 M6.
					int insertCount = 1;

					// Case where we have more media than apps
					if (numMedia > numApps) {
						// numApps is at least 1 in this branch, so the division cannot divide by
						// zero.
						insertCount = numMedia / numApps;
					}
					ret = new Vector<Item>();

					for (i = 0, j = 0; i < numMedia; i++) {
						ret.add(aCurrentPlayground.items().get(i));

						if (i % insertCount == 0) {
							if (j < numApps) {
								ret.add(getItemAt(j));
								j++;
							}
						}
					}

					// Apps left after the media are appended. With 2 media and 4 apps: M0 A0 M1 A1
					// A2 A3.
					for (; j < numApps; j++) {
						ret.add(getItemAt(j));
					}
				}
			}
		}

		return ret;
	}

	public Item getItemAt(int pos) {

		Item ret = null;

		if (mAppVector == null || mAppVector.size() <= 0) {
			ret = null;
		} else {
			ret = new Item();
			// pos must be in 0..size-1, since List.get throws outside that range.
			LocalApp app = mAppVector.get(pos);

			if (app == null) {
				Log.e(TAG, "Bad index [" + pos + "] in App Vector");
				ret = null;
			} else {
				// The id is the list position, so it identifies an app only for the currently
				// loaded list.
				ret.id("" + pos);
				ret.type("application");
				ret.name(app.shortName());

				ret.color("blue");
				ret.iconFilename(null);

				ret.iconFilenameFull(null);
				ret.mediaUrl(app.pkgName());

				ret.mediaTypeId("99");
				ret.mediaCategory("icon_app.png");

				ret.pkg(app.pkg());
				ret.pkgName(app.pkgName());
				ret.iconDrawable(app.iconDrawable());

				ret.extraString(app.extras());
			}
		}
		return ret;
	}

	/**
	 * Locates our LocalApp by their package name so we can grab additional info
	 * 
	 * @param pkgName
	 * @return the matching LocalApp, or null if not found
	 */
	public LocalApp locate(String pkgName) {
		LocalApp ret = null;

		if (pkgName == null || pkgName.length() <= 0) {
			Log.e(TAG, "No Package Name Provided");
		} else {
			if (mAppVector != null) {
				for (int i = 0; i < mAppVector.size(); i++) {
					// The first match wins, ignoring case.
					if (pkgName
							.equalsIgnoreCase(mAppVector.get(i).pkgName())) {
						ret = mAppVector.get(i);
						break;
					}
				}
			} else {
				Log.e(TAG, "mAppVector is Null");
			}
		}
		return ret;
	}

	/**
	 * Do not add apps whose package name starts with one of the excluded
	 * prefixes (our own zalriria apps)
	 * 
	 * @param apkg_name
	 * @return true if the app is excluded
	 */
	public boolean excludedApp(String apkg_name) {
		boolean ret = false;

		if (apkg_name != null) {
			for (int i = 0; i < exVec.size(); i++) {
				String appPkgName = exVec.get(i);
				if (apkg_name.startsWith(appPkgName)) {
					return true;
				}
			}
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Checks if the passed in application is one of the apps the user selected
	 * to be shown in our playgrounds
	 * 
	 * @param pkg_name
	 * @return true if found, false if not
	 */
	private boolean isSelected(String pkg_name) {
		boolean ret = false;
		SQLiteAdapter mySQLiteAdapter = new SQLiteAdapter(mContext);

		if (mySQLiteAdapter == null) {
			// nothing
		} else {
			mySQLiteAdapter.openToRead();
			Cursor cursor = mySQLiteAdapter.queueChecked();

			if (cursor != null) {
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					String app_pkg_name = cursor
							.getString(cursor
									.getColumnIndex("application_pkg_name"));

					// This is a substring match, so a stored name selects every package that
					// contains it.
					if (pkg_name.contains(app_pkg_name)) {
						ret = true;
						break;
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
			mySQLiteAdapter.close();
		}

		return ret;
	}

	/**
	 * Check to see if we already have this app included
	 * 
	 * @param pkg_name
	 * @return true if we already got it, else false
	 */
	public boolean alreadyGotIt(String pkg_name) {
		boolean ret = false;

		// A null name is never counted as already present.
		if (pkg_name == null) {
			ret = false;
			return ret;
		} else {
			if (mAppVector != null) {
				for (int i = 0; i < mAppVector.size(); i++) {
					if (pkg_name.equalsIgnoreCase(mAppVector.get(i)
							.pkgName())) {
						ret = true;
						break;
					}
				}
			} else {
				ret = false;
			}
		}

		return ret;
	}
}
