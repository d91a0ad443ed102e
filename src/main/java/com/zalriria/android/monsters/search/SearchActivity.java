/*
 * Search screen that fetches results from the server for a typed term and returns the chosen
 * item's JSON to the activity that started it. onCreate wires the views, a static Singleton used
 * for server calls, the listeners and the result list. The Singleton answers through onSuccess,
 * where function 12 fills the autocomplete dropdown and function 13 rebuilds the result list. Row
 * icons go through BitmapManager: cycleBitmaps protects and shows bitmaps for visible rows and
 * unprotects and recycles those for off-screen rows. It runs on scroll-idle events and from a
 * retrying runnable after each new list. Both exit paths set result code 1008 with an "mMediaJson"
 * extra, which is empty on back.
 */
package com.zalriria.android.monsters.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.zalriria.file.FetchFileTask;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.server.ServerSessionSingletonDelegate;
import com.zalriria.android.monsters.server.Singleton;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.item.Item;
import com.zalriria.common.item.ItemDelegate;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends FragmentActivity
	implements ServerSessionSingletonDelegate, ItemDelegate, BackButtonDelegate {
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(this.getClass());
	
	public ArrayAdapter<Item> listAdapter;
	public ArrayAdapter<String> searchAdapter;
	public Preferences mPrefs = null;
	
	/**
	 * Static, so every instance shares one server session; recheckSingleton points its delegate at
	 * the current activity.
	 */
	public static Singleton mSingleton = null;
	
	public ExecutorService mImagePipelineTask = null;
	public FetchFileTask mFetchFileTask = null;
	public Handler mHandler = null;
	public int mButtonWidth = 400;
	public int mButtonHeight = 300;
	
	private AutoCompleteTextView acTextView;
	private Button searchBtn;
	private static ListView resultList;
	/**
	 * Static list read by cycleBitmaps and onDrawableRequest; parseSearchResults replaces it with
	 * a new list on each successful search.
	 */
	private static ArrayList<Item> results;
	/**
	 * Set true when the matching server response has been parsed; searchCurrentTerm clears
	 * searchReturned before each request.
	 */
	public boolean autocompleteReturned = false;
	public boolean searchReturned = false;
	
	public Context mContext;
	
	public BackButton mBackButton = null;
	
	public Runnable monitor;
	public Runnable initBitmaps;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_text);
		
		mContext = this;
		
		mPrefs = new Preferences(this);
		
		mPrefs.serverSessionState("stateSplash");

		mImagePipelineTask = Executors.newSingleThreadExecutor();
		mFetchFileTask = new FetchFileTask(this);
		mHandler = new Handler();
		
		acTextView = (AutoCompleteTextView)findViewById(R.id.searchText);
		
		searchBtn = (Button)findViewById(R.id.searchBtn);
		
		
		resultList = (ListView)findViewById(R.id.resultList);
		results = new ArrayList<Item>();
		
		// Must run before setupListeners, which ends by calling mSingleton.getAutocompleteTerms().
		recheckSingleton();
		
		setupListeners();
		
		setupListView();
	}

	/**
	 * Visible range at the last scroll-idle event, compared with the next one to decide whether to
	 * cycle bitmaps.
	 */
	public int lastFirst;
	public int lastLast;
	public void setupListeners(){
		searchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BitmapManager.release();
				searchCurrentTerm();
			}
		});
		
		acTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3){
				searchBtn.performClick();
			}
		});
		
		acTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on a null event (soft keyboard action) or on key-up, so a hardware Enter
				// searches once, not once on down and again on up; the event is always consumed.
				if ((event != null && (event.getAction() == KeyEvent.ACTION_UP)) || event == null) {
					searchBtn.performClick();
				}
				
				return true;
			}
		});
		
		resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
		      @Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		        // Reload bitmaps once scrolling has stopped
		    	  if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			      int first = view.getFirstVisiblePosition();
			      int last = view.getLastVisiblePosition();
			      // Cycling needs both ends of the range to move; a shift from rows 0-5 to 0-6
			      // changes only the last row and is skipped, though the stored range is still
			      // updated.
			      if (lastFirst != first && lastLast != last) {
			    	  /******* LOAD BITMAPS ********************/
			    	  cycleBitmaps(view);
			      }
			      lastLast = last;
			      lastFirst = first;

		    	  }
			}
		});
		
		// Every 5 seconds, spin the icon of a random visible row
		monitor = new Runnable() {
				
				@Override
				public void run() {
					int min = resultList.getFirstVisiblePosition();
					int max = resultList.getLastVisiblePosition();
					if (max != -1) {
						Random rand = new Random();
						// Picks a position in [min, max]; for min=3 and max=7, nextInt(5)+3 gives
						// 3 to 7, and subtracting min gives the child index 0 to 4.
						int randomNum = rand.nextInt((max - min) + 1) + min;
						int itemPosition = randomNum - min;
						// A missing child view or icon just skips this tick.
						try {
							ImageView imageView = (ImageView)resultList.getChildAt(itemPosition).findViewById(R.id.row_icon);
							Animation myFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
							myFadeInAnimation.setRepeatCount(0);
							imageView.startAnimation(myFadeInAnimation);
						} catch (Exception e) {
							
						}
					}
					// Reposts itself every 5000 ms with no end condition; only onDestroy removes
					// it.
					mHandler.postDelayed(monitor, 5000);
				}
			};
		monitor.run();
		
		RelativeLayout searchScreen = (RelativeLayout)findViewById(R.id.wrapper);
		mBackButton = new BackButton(this);
		mBackButton.setDelegate((SearchActivity) mContext);
		mBackButton.apply(searchScreen);
		mBackButton.protectBitmaps();
		
		mSingleton.getAutocompleteTerms();
	}
	
	// Protects and shows bitmaps of visible rows, releases those of rows out of view
	private void cycleBitmaps(AbsListView view) {
		int first = view.getFirstVisiblePosition();
	    int last = view.getLastVisiblePosition();
	    // Visible positions get their "_preFmt" bitmap protected and pushed to the row through
	    // onDrawableRequest. If that bitmap is missing or already protected, the poster's
	    // preformatted file is requested again asynchronously.
	    for (int i = 0; i <= resultList.getCount(); i ++) {
	    	if (i <= last && i >= first) {
	    		try {
		    		Item item = (Item)view.getItemAtPosition(i);

			    	Bitmap b = BitmapManager.findByName(item.name()+"_preFmt");
			    	if (b != null && !BitmapManager.isProtected(b)) {
			    		BitmapManager.protectBitmap(b);
			    		BitmapDrawable bm = new BitmapDrawable(b);
			    		onDrawableRequest(item, bm); 
			    	} else {
			    		try {
			    			item.getPlaygroundPoster().getPreformattedFileAsync();
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    		}
			    	}
	    		} catch (Exception e) {
	    		}
	    	} else if (i > last || i < first) {
	    		try {
		    		Item item = (Item)view.getItemAtPosition(i);
	    		
			    	Bitmap b = BitmapManager.findByName(item.name()+"_preFmt");

			    	// Off-screen rows release only bitmaps that are still protected, unprotecting
			    	// and then recycling every copy.
			    	if (b != null && BitmapManager.isProtected(b)) {
			    		BitmapManager.unProtectBitmap(b);
			    		BitmapManager.recycleBitmapAllCopies(b);
			    		Log.v("HERE", "UNPROTECT iTEM "+ i);
			    	}
	    		} catch (Exception e) {
	    		}
	    	}
	    }
	    
	    BitmapManager.release();
	    Log.v("STUFF", "SIZE: " + BitmapManager.size());
	}
	
	private void searchCurrentTerm(){
		searchReturned = false;
		recheckSingleton();
		String searchTerm = acTextView.getText().toString();
		Toast.makeText(this, "Search: "+searchTerm, Toast.LENGTH_LONG).show();
		mSingleton.getSearchResults(searchTerm);
	}
	public void setupListView() {
		// A new adapter is bound over the current static results list on each call, which is how a
		// new search replaces the rows on screen.
		listAdapter = new SearchArrayAdapter(this, R.layout.icon_row_single, results);
		
		resultList.setAdapter(listAdapter);
		
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Item o = (Item) resultList.getItemAtPosition(position);

				showMediaItem(o);	
			}
		});
		
		// Wait until the list is laid out before loading bitmaps
		if (initBitmaps != null) {
			mHandler.removeCallbacks(initBitmaps);
		}
		initBitmaps = new Runnable() {
			
			@Override
			public void run() {
				if (results.isEmpty()) {
					return;
				}
				int last = resultList.getLastVisiblePosition();
				// Retries every 500 ms until the ListView holds as many rows as results and at
				// least one row is laid out; an empty result set stops at once.
				if (resultList.getCount() != results.size() || last == -1 ) {
					mHandler.postDelayed(initBitmaps, 500);
				} else {
					cycleBitmaps(resultList);
				}
			}
		};
		
		initBitmaps.run();

	}
	
	@Override
	protected void onDestroy() {
		// Stops the repeating icon spin and any pending bitmap retry so neither runs against a
		// destroyed activity.
		mHandler.removeCallbacks(monitor);
		mHandler.removeCallbacks(initBitmaps);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		mBackButton.unprotectBitmaps();
		Intent data = new Intent();
		// An empty media JSON tells the caller that nothing was chosen.
		data.putExtra("mMediaJson", "");
		setResult(1008,data);
		finish();
	}
	
    private static class SearchArrayAdapter extends ArrayAdapter<Item> {
    	private LayoutInflater inflater;
    	private final Context mContext;
    	private ArrayList<Item> items;
    	
    	public SearchArrayAdapter(Context context, int resource, ArrayList<Item> objects) {
			super(context, resource, objects);
			inflater = LayoutInflater.from(context);
			mContext = context;
			items = objects;
		}
    	/**
    	 * Inflates a fresh row on every call and ignores convertView, so each row starts with no
    	 * icon and gets the shared loading bitmap.
    	 */
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {

    		final Item item = getItem(position);
    		
    		View view = null;
    		
    		view = inflater.inflate(R.layout.icon_row_single, null);
    		
    		TextView text = (TextView) view.findViewById(R.id.text);
    		ImageView imageView = (ImageView) view.findViewById(R.id.row_icon);
    		
    		text.setText(item.name());
    		text.setTextColor(Color.BLACK);
    		
    		item.setContext(mContext, SearchActivity.class.toString());
    		
    		// Links the poster back to its item and sets this activity as its ItemDelegate, so the
    		// poster can report back through the methods implemented here.
    		item.getPlaygroundPoster().mItem = item;
    		item.getPlaygroundPoster().setItemDelegate( (SearchActivity) mContext);
    		
    		if (imageView.getDrawable() == null) {
        		Bitmap loading = BitmapManager.findByName("loading");
        		
        		// The "loading" bitmap is decoded, registered and protected once, then reused by
        		// every row.
        		if (loading == null) {
        			loading = BitmapFactory.decodeResource(((SearchActivity)mContext).getResources(), R.drawable.loading);
        			BitmapManager.registerBitmap("loading", loading);
            		BitmapManager.protectBitmap(loading);
        		}
        		
        		imageView.setImageBitmap(loading);
    		}
    		
    		DisplayMetrics metrics=new DisplayMetrics();
    		((SearchActivity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		
    		
    		//Description animation
    		Animation myFadeInAnimation = new TranslateAnimation(metrics.widthPixels/2, 0, 0, 0);
    		myFadeInAnimation.setRepeatCount(0);
    		myFadeInAnimation.setDuration(250);
    		view.startAnimation(myFadeInAnimation);
    		
    		return view;
    	}
    	
    }
    
	private void updateAutocompleteList(String[] options) {	
		searchAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, options);
		// Suggestions appear after a single typed character.
		acTextView.setThreshold(1);
		acTextView.setAdapter(searchAdapter);
	}
	
	private void recheckSingleton() {
		if (mSingleton == null) {
			mSingleton = new Singleton(this);
		}
		mSingleton.delegate(this);
	}
	
	@Override
	public void onError(String msg) {
		Log.e(TAG, "Error communicating with the server [" + msg + "]");
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	private void onSuccess_getAutocompleteTerms(Object object) {
		parseAutocompleteTerms((String)object);
	}
	
	public void parseAutocompleteTerms(String aJson) {
        try {
        	JSONObject jsonObject = new JSONObject(aJson);
        	// Status is compared as the string "true". data is read before status is checked, so a
        	// response with no data array is logged as undecodable even when status is false.
        	boolean status = jsonObject.getString("status").equals("true");
        	JSONArray data = jsonObject.getJSONArray("data");
        	if (status) {
        		String[] searchResults = new String[data.length()];
        		for (int i = 0; i < data.length(); i++) {
        			searchResults[i] = (data.getJSONObject(i).getString("term"));
        		}
        		
        		updateAutocompleteList(searchResults);
        		
        		autocompleteReturned = true;
        	}
        } catch (JSONException e) {
        	Log.e(TAG, "Could not decode the json returned by the server [" + aJson + "]");
        }
	}
	
	private void onSuccess_getSearchResults(Object object) {
		parseSearchResults((String)object);
	}
	
	public void parseSearchResults(String aJson) {
        try {
        	JSONObject jsonObject = new JSONObject(aJson);
        	boolean status = jsonObject.getString("status").equals("true");
        	JSONArray data = jsonObject.getJSONArray("data");
        	if (status) {
        		
        		// Items that fail to build are skipped, so the list can be shorter than data;
        		// setupListView then rebinds the adapter to it.
        		results = new ArrayList<Item>();
        		
        		for (int i = 0; i < data.length(); i++) {
        			try {
	        			JSONObject objItem = data.getJSONObject(i);
	        			
	        			Item item = new Item(this, objItem);
	        			
	        			results.add(item);
        			} catch (Exception e) {
        				// something went wrong with creating that item
        				// don't put in list
        			}
        		}
        		
        		setupListView();
        		
        		
        		searchReturned = true;
        		
        		hideKeyboard();
        	}
        } catch (JSONException e) {
        	Log.e(TAG, "Could not decode the json returned by the server [" + aJson + "]");
        }
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(acTextView.getWindowToken(), 0);
	}
	
	@Override
	public void onSuccess(int function, Object object) {
		Log.v(TAG, "Received a response from server [" + object + "]");
		// 12 is the autocomplete response and 13 is the search response; any other id is only
		// logged.
		switch (function) {
			case 12:
				onSuccess_getAutocompleteTerms(object);
				break;
			case 13:
				onSuccess_getSearchResults(object);
				break;
			default:
				Log.e(TAG, "Received an unrecognized response from server [" + object + "]");
		}
		
	}

	@Override
	public void onDrawableRequest(final Item aItem, final Drawable aDrawable) {
		final Context aContext = this.getBaseContext();
		// Posted to the Handler created in onCreate, so the view updates run on the main thread
		// whichever thread delivered the drawable.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				int first = resultList.getFirstVisiblePosition();
				resultList.getLastVisiblePosition();
				for (int i = 0; i < results.size(); i ++) {
					Item item = results.get(i);
					if (aItem.equals(item)) {
						// Converts a list position to a child index; with first=4 a match at
						// position 6 is child 2, and rows off-screen give null and are skipped.
						View v = resultList.getChildAt(i - first);
						if (v != null) {
							try {
								ImageView iv = (ImageView) v.findViewById(R.id.row_icon);
								BitmapDrawable bitmapDrawable = (BitmapDrawable) aDrawable;
								Bitmap b = bitmapDrawable.getBitmap();
								Animation myFadeInAnimation = AnimationUtils.loadAnimation(aContext, R.anim.wobble);
								myFadeInAnimation.setRepeatCount(0);
								iv.startAnimation(myFadeInAnimation);
								// The wobble runs regardless, but the image is set only if
								// cycleBitmaps has not already recycled the bitmap.
								if (!b.isRecycled())
									iv.setImageDrawable(aDrawable);
							} catch (Exception e){
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void showMediaItem(Item aItem) {
		String str = aItem.name();
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
		Intent data = new Intent();
		// The item's JSON goes back under the same result code as a plain back press, so only a
		// non-empty extra marks a real choice.
		data.putExtra("mMediaJson", aItem.getJson());
		setResult(1008, data);
		finish();
	}

	@Override
	public void onBackButton() {
		onBackPressed();	
	}

}
