package com.zalriria.android.monsters.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.misc.SQLiteAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ClassUtils;

/**
 * Lists launchable apps with a checkbox each. Save stores the checks; Back and Cancel close with
 * RESULT_OK and write nothing.
 */
public class SettingsApplicationsActivity extends FragmentActivity implements View.OnClickListener
{
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	private ListView listView;
	private ArrayAdapter<ApplicationSetting> listAdapter;
	ArrayList<ApplicationSetting> results;
	private Button saveBtn;
	private Button cancelBtn;
	private SQLiteAdapter mySQLiteAdapter;
	SettingViewHolderCheckbox viewHolder;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		        
		Log.d(TAG, "Starting the application settings activity . . . ");
		
		mPrefs = new Preferences(this);
		
		setContentView(R.layout.settings_applications);		
		listView = (ListView)findViewById(R.id.settingsList);		
		saveBtn = (Button)findViewById(R.id.saveBtn);		
		cancelBtn = (Button)findViewById(R.id.cancelBtn);
		
		results = new ArrayList<ApplicationSetting>();	

		readApplications();
		
		setupListView();
		
		setupButtonListeners();
	}
	
	/**
	 * Read all the *appropriate* applications installed on the device to display 
	 * in the list.  Attempt to read each app from the database to set the checked 
	 * property.  If the package name exists within the db, the checked boolean 
	 * will be set in the object from there.
	 */
	private void readApplications()
	{
		// Get a reference to the package manager.  This is what we will use to get
		// all the application information.
		PackageManager pm = getPackageManager();
		// Create an intent for querying the intent activities on the device.
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		// Set a category for the intent.
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Get a list of activities that have a launcher.
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		
		// The database stays open for the whole loop below and is closed after it.
		mySQLiteAdapter = new SQLiteAdapter(this);
		mySQLiteAdapter.openToRead();
		
		String application_name;
		String package_name;
		Drawable package_icon;
		boolean is_base_system;
		boolean is_zalriria;
		boolean is_media_hub;
		
		// For each app in the list, retrieve appropriate information and
		// store in an ApplicationSetting structure.		
		for (ResolveInfo rInfo : list)
		{
			// Load app name.
			application_name = rInfo.activityInfo.applicationInfo.loadLabel(pm).toString();
			// Load app package name.
			package_name = rInfo.activityInfo.applicationInfo.packageName;
			// Load icon
			package_icon = rInfo.activityInfo.applicationInfo.loadIcon(pm);
			ApplicationSetting listApp = new ApplicationSetting(application_name, package_name, package_icon);
						
			// Is it a base system application?
			is_base_system = package_name.startsWith("com.android.");
			is_zalriria = package_name.startsWith("com.zalriria.");
			is_media_hub = package_name.equals("com.samsung.mediahub");
			
			// Packages under com.android., com.zalriria. and the one fixed name are never listed,
			// so SaveSettings never writes them either.
			if (!is_zalriria && !is_base_system && !is_media_hub)
			{
				//
				// Now let's query the db to see what the state of this particular
				// application setting is.
				//
		    	Cursor db_listApp = mySQLiteAdapter.getCursorByContent(package_name);
		    	// A null or empty cursor means the app has no stored row; it keeps the checked
		    	// state ApplicationSetting starts with.
		    	if(db_listApp != null && db_listApp.moveToFirst())
		    	{
		    		// The checked column holds 1 for checked; any other value reads as unchecked.
		    		listApp.setChecked((db_listApp).getInt((db_listApp).getColumnIndex("checked")) == 1 ? true : false);
		    	}
		    	if(db_listApp != null)
		    	{
		    		db_listApp.close();
		    	}
				results.add(listApp);
			}
		}
		// A failure on close is ignored, so the list is still built.
		try
		{
			mySQLiteAdapter.close();
		}
		catch(Exception ex)
		{
		}
	}
	
	
	private void setupListView()
	{
		//
		// Now setup our adapter, to set all the pretty icons in place
		//
		// Special adapter
		listAdapter = new ApplicationArrayAdapter(this, results);
		// listAdapter wraps results itself; SaveSettings later reads the checks through this
		// adapter.
		listView.setAdapter(listAdapter);
		
	}	
	
	
	private void setupButtonListeners()
	{
		AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id)
			{
				// A tap on the row toggles the model first, then mirrors it onto that row's
				// checkbox through the holder tag. A tap on the checkbox itself goes to the
				// listener set in getView.
				ApplicationSetting application = listAdapter.getItem(position);
				application.toggleChecked();
				viewHolder = (SettingViewHolderCheckbox)item.getTag();
				viewHolder.getCheckBox().setChecked(application.isChecked());
			}
		};
		
        listView.setOnItemClickListener(mMessageClickedHandler);
		saveBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}
	
	
	
	// Back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
       if (keyCode == KeyEvent.KEYCODE_BACK)
       {
			setResult(RESULT_OK);
    		finish();
        		
			return true;
        }
       return super.onKeyDown(keyCode, event);
    }
    
    
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.saveBtn)
		{
			Log.d(TAG, " ==== Save");
			
			saveSettings();
		}
		else if(v.getId() == R.id.cancelBtn)
		{
			Log.d(TAG, " ==== Cancel");
			setResult(RESULT_OK);
			finish();
		}
	}
	
	
	private void saveSettings()
	{
		// SaveSettings finishes this activity when the write completes, so nothing should run here
		// after execute().
		SaveSettings saveSettings = new SaveSettings(this, listAdapter);
		saveSettings.execute();
	}
		
	private static class ApplicationArrayAdapter extends ArrayAdapter<ApplicationSetting>
	{
		private LayoutInflater inflater;
		
		public ApplicationArrayAdapter(Context context, List<ApplicationSetting> itemsList)
		{
			// The layout ids passed to super serve only ArrayAdapter's own getView; rows always
			// use icon_row_double_check.
			super(context, R.layout.simplerow, R.id.rowTextView, itemsList);
			inflater = LayoutInflater.from(context);
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ApplicationSetting application = (ApplicationSetting)this.getItem(position);
			
			CheckBox checkBox;
			TextView textViewTop;
			TextView textViewBottom;
			ImageView imageView;
			
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.icon_row_double_check, null);
				
				textViewTop = (TextView)convertView.findViewById(R.id.top_text);
				textViewBottom = (TextView)convertView.findViewById(R.id.bottom_text);
				checkBox  = (CheckBox)convertView.findViewById(R.id.CheckBox01);
				imageView = (ImageView)convertView.findViewById(R.id.row_icon);
				
				// The holder is cached on first inflate, and recycled rows read it back from the
				// tag in the else branch.
				convertView.setTag(new SettingViewHolderCheckbox(textViewTop, textViewBottom, imageView, checkBox));

				// Attached once per inflated row; it finds its current item through the checkbox
				// tag, not through the position.
				checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CheckBox cb = (CheckBox) v;
						ApplicationSetting listApp = (ApplicationSetting)cb.getTag();
						listApp.setChecked(cb.isChecked());
					}
				});
			}
			else
			{
				SettingViewHolderCheckbox viewHolder = (SettingViewHolderCheckbox)convertView.getTag();
				checkBox = viewHolder.getCheckBox();
				textViewTop = viewHolder.getTextViewTop();
				textViewBottom = viewHolder.getTextViewBottom();
				imageView = viewHolder.getImageView();
			}

			// The tag is reset on every bind because a recycled row shows a different item each
			// time.
			checkBox.setTag(application);
			checkBox.setChecked(application.isChecked());
			textViewTop.setText(application.getName());
			textViewBottom.setText(application.getDescription());
			imageView.setImageDrawable(application.getIcon());
						
			return convertView;
		}
	}
	
	public Preferences mPrefs;
}
