package com.zalriria.android.monsters.settings;

import android.graphics.drawable.Drawable;

/**
 * One installed application in the applications list. The description is the package name:
 * rows are stored and looked up by it.
 */
public class ApplicationSetting extends SimpleSetting
{
	private boolean checked = false;

	public ApplicationSetting(String name, String packageName, Drawable icon)
	{
		super(name, packageName, icon);
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	public void toggleChecked()
	{
		checked = !checked;
	}
}
