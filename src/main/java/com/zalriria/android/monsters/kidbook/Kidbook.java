/*
 * Keeps a title and an ordered list of pages, and the list order is the reading order.
 */
package com.zalriria.android.monsters.kidbook;

import java.util.ArrayList;

public class Kidbook {
	private ArrayList<Page> pages;
	private String title;
	
	/*
	 * Constructors
	 */
	public Kidbook () {
		title = "";
		pages = new ArrayList<Page>();
	}
	public Kidbook (String title) {
		this.title = title;
		pages = new ArrayList<Page>();
	}
	
	/*
	 * Getters & Setters
	 */
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Indexes start at 0 and an out-of-range index throws, so KidbookActivity turns its 1-based
	 * page number into currentPage - 1.
	 */
	public Page getPage(int index) {
		return pages.get(index);
	}
	public boolean addPage(Page page) {
		return pages.add(page);
	}
	public boolean removePage(Page page) {
		return pages.remove(page);
	}
	public int getPageLength() {
		return pages.size();
	}
}
