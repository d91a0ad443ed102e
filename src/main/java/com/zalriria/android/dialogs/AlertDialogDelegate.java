/*
 * Callbacks through which the alert dialog reports which button, timed press, back press or
 * dismissal the user produced.
 */
package com.zalriria.android.dialogs;

import android.view.View;

public interface AlertDialogDelegate {
	public void onAlertSubmit(View aView);
	public void onAlertCancel(View aView);
	public void onAlertLogout(View aView);
	public void onAlertSuccess(View aView);
	public void onAlertFailure(View aView);
	public void onAlertDismiss();
	public void onUnlockButtonCancel(View aView);
}
