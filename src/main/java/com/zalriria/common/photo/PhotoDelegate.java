/*
 * Package-private listener receiving either a drawable or a numeric status with message for an
 * Item.
 */
package com.zalriria.common.photo;

import android.graphics.drawable.Drawable;

import com.zalriria.common.item.Item;

interface PhotoDelegate {
	public void onDrawableRequest(Item item, Drawable drawable);
	public void onMediaRequest(Item item, int what, String message);
}
