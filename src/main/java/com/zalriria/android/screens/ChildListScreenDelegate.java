/*
 * Receives the child the user picked from the list screen.
 */
package com.zalriria.android.screens;

import com.zalriria.common.child.Child;

public interface ChildListScreenDelegate {
	public void editChild(Child aChild);
}
