package com.zalriria.android.monsters.settings;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Data holder for a row's View component
 */
public class SettingViewHolder
{
	/**
	 * Kept as a row view's tag so a recycled row gets its child views back without repeating
	 * findViewById.
	 */
	protected TextView textViewTop;
	protected TextView textViewBottom;
	protected ImageView imageView;

	/**
	 * The views are stored as passed; getView hands in the views it found in the freshly inflated
	 * row.
	 */
	public SettingViewHolder(TextView textViewTop, TextView textViewBottom,
			ImageView imageView)
	{
		this.textViewTop = textViewTop;
		this.textViewBottom = textViewBottom;
		this.imageView = imageView;
	}

	/**
	 * @return the textViewTop
	 */
	public TextView getTextViewTop()
	{
		return textViewTop;
	}

	/**
	 * @param textViewTop the textViewTop to set
	 */
	public void setTextViewTop(TextView textViewTop)
	{
		this.textViewTop = textViewTop;
	}

	/**
	 * @return the textViewBottom
	 */
	public TextView getTextViewBottom()
	{
		return textViewBottom;
	}

	/**
	 * @param textViewBottom the textViewBottom to set
	 */
	public void setTextViewBottom(TextView textViewBottom)
	{
		this.textViewBottom = textViewBottom;
	}

	/**
	 * @return the imageView
	 */
	public ImageView getImageView()
	{
		return imageView;
	}

	/**
	 * @param imageView the imageView to set
	 */
	public void setImageView(ImageView imageView)
	{
		this.imageView = imageView;
	}
}
