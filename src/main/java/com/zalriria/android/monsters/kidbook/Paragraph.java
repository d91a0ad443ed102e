/*
 * Holds one Sentence together with the styling and box it is drawn with. The constructor sets a
 * transparent white background, black text, sans-serif and size 16, while line height, width,
 * height, top and left stay 0 until set. The sentence itself can only be given at construction.
 */
package com.zalriria.android.monsters.kidbook;

public class Paragraph {
	/**
	 * Fixed at construction, since there is no setter, though the Sentence object keeps its own
	 * setters.
	 */
	private Sentence sentence;
	// Colours are kept as the book gives them: "rgba(r, g, b, a)" and "rgb(r, g, b)"
	private String backgroundColor;
	private String color;
	private String fontFamily;
	/**
	 * Defaults to 16, and the setter enforces no range.
	 */
	private int fontSize;
	private int lineHeight;
	private int width;
	private int height;
	private int top;
	private int left;
	
	/*
	 * Constructors
	 */
	public Paragraph(Sentence sentence) {
		this.sentence = sentence;
		// Alpha 0 makes the default background fully transparent, so only the text shows.
		this.backgroundColor = "rgba(255, 255, 255, 0)";
		this.color = "rgb(0, 0, 0)";
		this.fontFamily = "sans-serif";
		this.fontSize = 16;
	}
	
	/*
	 * Getters & Setters
	 */
	public Sentence getSentence() {
		return sentence;
	}
	public String getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getFontFamily() {
		return fontFamily;
	}
	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}
	public int getFontSize() {
		return fontSize;
	}
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	public int getLineHeight() {
		return lineHeight;
	}
	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getTop() {
		return top;
	}
	public void setTop(int top) {
		this.top = top;
	}
	public int getLeft() {
		return left;
	}
	public void setLeft(int left) {
		this.left = left;
	}
}
