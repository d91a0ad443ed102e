/*
 * Callback contract through which the chooser reports a picked child or a cancel.
 */
package com.zalriria.common.child;

public interface ChildChooserDelegate {
	public void onChildSelected(Child aChild);
	public void onChildChooserCanceled();
}
