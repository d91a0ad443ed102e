package com.zalriria.android.monsters.settings;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Data holder for an application row's View components, with its check box
 */
public class SettingViewHolderCheckbox extends SettingViewHolder
{
	protected CheckBox checkBox;

	public SettingViewHolderCheckbox(TextView textViewTop, TextView textViewBottom,
			ImageView imageView, CheckBox checkBox)
	{
		super(textViewTop, textViewBottom, imageView);
		this.checkBox = checkBox;
	}

	/**
	 * @return the checkBox
	 */
	public CheckBox getCheckBox()
	{
		return checkBox;
	}
}
