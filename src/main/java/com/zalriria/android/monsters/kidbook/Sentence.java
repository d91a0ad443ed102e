/*
 * Holds one sentence's text and an optional attachment; a new sentence starts with empty text and
 * a null attachment, which callers must allow for.
 */
package com.zalriria.android.monsters.kidbook;

public class Sentence {
	private String text;
	private String attachment;
	
	/*
	 * Constructors
	 */
	public Sentence() {
		this.text = "";
		this.attachment = null;
	}
	
	/*
	 * Getters & Setters
	 */
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getAttachment() {
		return attachment;
	}
	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}
}
