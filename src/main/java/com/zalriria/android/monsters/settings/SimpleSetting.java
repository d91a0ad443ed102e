package com.zalriria.android.monsters.settings;

import android.graphics.drawable.Drawable;

/**
 * One row of the settings list: a name, a line of description and an icon.
 */
public class SimpleSetting
{
	protected String name;
	protected String description;
	protected Drawable icon;

	public SimpleSetting(String name, String description, Drawable icon)
	{
		this.name = name;
		this.description = description;
		this.icon = icon;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public Drawable getIcon()
	{
		return icon;
	}

	/**
	 * SettingsActivity picks the screen to open by this text.
	 */
	@Override
	public String toString()
	{
		return name;
	}
}
