/*
 * Holds one page: a background and the paragraphs drawn over it, in the order they were added.
 * Bitmap requests go straight to the Background object.
 */
package com.zalriria.android.monsters.kidbook;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Page {
	private Background background;
	private ArrayList<Paragraph> paragraphs;
	
	/*
	 * Constructors
	 */
	public Page() {
		// An empty Background has no path, so getBackgroundBitmap returns null for such a page.
		this.background = new Background();
		paragraphs = new ArrayList<Paragraph>();
	}
	public Page(Background background) {
		this.background = background;
		paragraphs = new ArrayList<Paragraph>();
	}
	public Page(Background background, Paragraph... newParagraphs) {
		this.background = background;
		paragraphs = new ArrayList<Paragraph>();
		for (int i = 0; i < newParagraphs.length; i++) {
			addParagraph(newParagraphs[i]);
		}
	}
	
	/*
	 * Getters & Setters
	 */
	public Bitmap getBackgroundBitmap() {
		return background.getBackgroundBitmap();
	}
	public Background getBackground() {
		return background;
	}
	public boolean setBackground(Background background) {
		this.background = background;
		// The comparison checks the field just assigned, so this always returns true.
		return (this.background == background);
	}
	public boolean addParagraph(Paragraph paragraph){
		return paragraphs.add(paragraph);
	}
	public boolean removeParagraph(Paragraph paragraph) {
		return paragraphs.remove(paragraph);
	}
	public ArrayList<Paragraph> getParagraphs() {
		// Returns the page's own list, so changes made through it change the page.
		return paragraphs;
	}
}
