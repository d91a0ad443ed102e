/*
 * Top-level settings menu, shown as a list with two fixed entries, each with an icon, a name and a
 * description. On creation it records the "stateSettings" playground state in Preferences and
 * builds the list. A tap on an entry hands off to WorkerActivityLauncher with the state for that
 * entry. The Done button ends the activity with RESULT_OK, while Back ends it with the code 1005.
 * Rows are drawn by an inner adapter that caches each row's views in a SettingViewHolder stored as
 * the row's tag.
 */
package com.zalriria.android.monsters.settings;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ClassUtils;

public class SettingsActivity extends ListActivity implements View.OnClickListener
{
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	
	private ArrayList<SimpleSetting> listItems;
	private ArrayAdapter<SimpleSetting> listAdapter;
	private Button doneBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mPrefs = new Preferences(this);
		// Records the settings state before any UI is built; SettingsPlaygroundActivity writes the
		// same value.
		mPrefs.playgroundState("stateSettings");
		Log.d(TAG, "Starting the settings activity . . . " + "State [" + mPrefs.playgroundState() + "]" );

		listItems = new ArrayList<SimpleSetting>();
		// The adapter wraps listItems itself, so the entries added further down still appear,
		// because they are added before onCreate returns and the list is first drawn.
		listAdapter = new ApplicationArrayAdapter(this, listItems);
		setListAdapter(listAdapter);		
		
		setContentView(R.layout.settings);
        doneBtn = (Button)findViewById(R.id.doneBtn);
		setupButtonListeners();
		
		Drawable myIcon = getResources().getDrawable(R.drawable.icon_app);
		SimpleSetting s1 = new SimpleSetting("Applications", "Enable apps to be launched within playgrounds.", myIcon);
		listItems.add(s1);

		myIcon = getResources().getDrawable(R.drawable.launcher_icon_72x72);
		SimpleSetting s2 = new SimpleSetting("Children", "Manage your children's information.", myIcon);
		listItems.add(s2);
		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Dispatch depends on the clicked SimpleSetting's toString(), lowercased, being
		// "applications" or "children"; any other text does nothing.
		String selection = l.getItemAtPosition(position).toString().toLowerCase();
		Log.d(TAG, "Clicked: " + selection);
		
		if(selection.equals("applications"))
		{
			new WorkerActivityLauncher(this).resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_OPTIONS_APPLICATIONS);
		}
		else if(selection.equals("children"))
		{
			new WorkerActivityLauncher(this).resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_REGISTRATION);
		}

	}
	
	
	public void onPause()
	{
		super.onPause();		
		if (isFinishing())
		{
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only logs; results from activities started from here are not acted on.
		Log.w(TAG, "  ====================  requestCode [" + requestCode + "]  resultCode [" + resultCode + "]");
	}
	
	// Back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	
       if (keyCode == KeyEvent.KEYCODE_BACK)
       {
			Log.d(TAG, " ==== Back");
			// Back uses the code 1005, so the caller gets a different code from the Done button's
			// RESULT_OK.
			setResult(1005);
			finish();
        		
			// Returning true consumes the key, so the default back handling does not also run.
			return true;
       }
       
       return super.onKeyDown(keyCode, event);
    }
    
	/*
	 *  Set up button listeners
	 */
	private void setupButtonListeners()
	{
		doneBtn.setOnClickListener(this);
	}
	
	/**
	 *  Process a click on a button
	 */
	@Override
	public void onClick(View v)
	{
		// Only the Done button is registered with this listener, in setupButtonListeners.
		if(v.getId() == R.id.doneBtn)
		{
			Log.d(TAG, " ==== Cancel");
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private static class ApplicationArrayAdapter extends ArrayAdapter<SimpleSetting>
	{
		private LayoutInflater inflater;
		
		public ApplicationArrayAdapter(Context context, List<SimpleSetting> itemsList)
		{
			// getView below inflates icon_row_double instead, so the simplerow layout passed here
			// is not what the list rows show.
			super(context, R.layout.simplerow, R.id.rowTextView, itemsList);
			inflater = LayoutInflater.from(context);
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SimpleSetting setting = (SimpleSetting)this.getItem(position);

			
			TextView textViewTop;
			TextView textViewBottom;
			ImageView imageView;

			// A null convertView means there is no row to recycle: inflate one and cache its three
			// views in a holder on its tag, so reused rows skip findViewById.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.icon_row_double, null);
				
				textViewTop = (TextView)convertView.findViewById(R.id.top_text);
				textViewBottom = (TextView)convertView.findViewById(R.id.bottom_text);
				imageView = (ImageView)convertView.findViewById(R.id.row_icon);
				
				convertView.setTag(new SettingViewHolder(textViewTop, textViewBottom, imageView));
			}
			else
			{
				// Assumes every recycled view came from this adapter and so carries a
				// SettingViewHolder tag.
				SettingViewHolder viewHolder = (SettingViewHolder)convertView.getTag();
				textViewTop = viewHolder.getTextViewTop();
				textViewBottom = viewHolder.getTextViewBottom();
				imageView = viewHolder.getImageView();
			}

			// Every field is rebound on each call because a recycled row still shows the previous
			// item's data.
			textViewTop.setText(setting.getName());
			textViewBottom.setText(setting.getDescription());
			imageView.setImageDrawable(setting.getIcon());
			
			return convertView;
		}
	}
	
	/**
	 * Assigned in onCreate; null before then.
	 */
	public Preferences mPrefs;
}
