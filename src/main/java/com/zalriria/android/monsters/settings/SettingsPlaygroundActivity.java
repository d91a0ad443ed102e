/*
 * Theme picker for the playground background. It reads the stored background suffix, builds one
 * radio button per theme and checks the one whose key matches. Changing the selection only updates
 * current_suffix. Save writes that suffix to Preferences and sets the "stateRELoadingPlayground"
 * state. Cancel and Back finish with RESULT_OK and write nothing.
 */
package com.zalriria.android.monsters.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalriria.android.monsters.R;
import com.zalriria.android.preferences.Preferences;

import org.apache.commons.lang.ClassUtils;

public class SettingsPlaygroundActivity extends FragmentActivity implements View.OnClickListener
{
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	/**
	 * Row 0 holds the keys stored in Preferences, row 1 the labels shown. The two rows must stay
	 * the same length and aligned by index, because a radio button's id is used as the index into
	 * row 0.
	 */
	public String[][] themes =
	{
		{ "white", "classic", "black", "shadow", "rainbow", "paper"},
		{ "White Theme", "Classic Theme", "Black Theme", "WhiteShadow Theme", "Rainbow Theme", "Paper Theme" }
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
		mPrefs = new Preferences(this);
		mPrefs.playgroundState("stateSettings");
		Log.d(TAG, "Starting the settings activity . . . " + "State [" + mPrefs.playgroundState() + "]" );
		Log.d(TAG, "Starting the playground settings activity " + "CurrentSuffix [" + mPrefs.playgroundBackground() + "]");
		// Native heap free size divided by 1024 to log kilobytes.
		Log.i(TAG, "  Heap Free [[[ " + Debug.getNativeHeapFreeSize()/1024 + "k ]]]");

		// Replaces the field's "rainbow" default with the stored value. If that value matches no
		// key, no button starts checked, yet Save would still write this value back.
		current_suffix = mPrefs.playgroundBackground();
		
		Log.d(TAG, "Setting content view");
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Log.d(TAG, "Inflater is created, Heap Free [[[ " + Debug.getNativeHeapFreeSize()/1024 + "k ]]]");
		LinearLayout lay = (LinearLayout)inflater.inflate(R.layout.settings_playground, null);
		Log.d(TAG, "   Layout is [" + lay + "]");
		setContentView(lay);
		Log.d(TAG, "Setting list options");
		setupListOptions();
		Log.d(TAG, "Returning");
	}
	
	private void setupListOptions()
	{		
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioBackground);
		Button saveBtn = (Button)findViewById(R.id.saveBtn);		
		Button cancelBtn = (Button)findViewById(R.id.cancelBtn);
		saveBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		for (int i = 0; i < themes[1].length; i++)
		{
			RadioButton rdbtn = new RadioButton(this);
			// The id equals the array index, so the change listener can read the key directly:
			// checking "Black Theme" gives id 2, which maps to "black".
			rdbtn.setId(i);
			rdbtn.setText(themes[1][i]);
			rdbtn.setChecked(false);
			// Opaque black text (alpha 0xFF).
			rdbtn.setTextColor(0xFF000000);
			if (themes[0][i].equals(current_suffix))
			{
				rdbtn.setChecked(true);
			}
			radioGroup.addView(rdbtn);	
		}
		
		// The listener is attached after the initial check is set, so that preselection does not
		// fire it.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
		    public void onCheckedChanged(RadioGroup group, int checkedId)
		    {
		    	// find which radio button is selected
		        RadioButton button= (RadioButton)findViewById(checkedId);
		        
		        // checkedId comes from the ids set above, which stay within 0..themes[0].length-1.
		        current_suffix = themes[0][checkedId];
		    }
		});
	}
	
	// Back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
       if (keyCode == KeyEvent.KEYCODE_BACK)
       {
			Log.d(TAG, " ==== Back");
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
			// The background preference is written only here, so a selection is lost unless Save
			// is pressed.
			mPrefs.playgroundBackground(current_suffix);
			// Sets the state to "stateRELoadingPlayground" alongside the new background.
			mPrefs.playgroundState("stateRELoadingPlayground");
			
			setResult(RESULT_OK);
			finish();
		}
		else if(v.getId() == R.id.cancelBtn)
		{
			Log.d(TAG, " ==== Cancel");
			// Cancel ends with the same RESULT_OK as Save, so the caller cannot tell the two apart
			// by the result code.
			setResult(RESULT_OK);
			finish();
		}
	}
	
	public Preferences mPrefs;
	/**
	 * Overwritten in onCreate with the stored background before any button is built.
	 */
	String current_suffix = "rainbow";
}
