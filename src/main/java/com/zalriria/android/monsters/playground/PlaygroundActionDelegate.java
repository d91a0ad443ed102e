/*
 * Declares the callbacks an implementer supplies to show an item, gallery, search, folder or photo
 * feed, or to launch a component with a URI.
 */
package com.zalriria.android.monsters.playground;

import com.zalriria.common.item.Item;

public interface PlaygroundActionDelegate {
	public void showMediaItem(Item item);
	public void showSearchedMediaItem(Item item);
	public void showGallery();
	public void showSearch();
	public void showFolder(String uri);
	public void showPhotoFeed(String path, String title);
	public void launchApplication(String component, String uri);
}
