/*
 * Shows a progress layout as a dialog fragment and puts the message given to setMsg into its text
 * view before the view is returned; with no message, the layout's own text stays.
 */
package com.zalriria.android.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalriria.android.monsters.R;

import org.apache.commons.lang.ClassUtils;

public class ProgressDialogFragment extends DialogFragment {
	private final String TAG = "DEBUG -- "+ClassUtils.getShortClassName(getClass());
    /**
     * Read only in onCreateView, so a value set after the view exists does not change the text
     * shown.
     */
    public String mMsg = null;

    /**
     * A public no-argument constructor lets the system rebuild the fragment; mMsg is not saved, so
     * a rebuilt dialog shows the layout's own text.
     */
    public ProgressDialogFragment() {
    }

    public static ProgressDialogFragment newInstance() {
        Log.d("DEBUG -- ", "^^^ newInstance");
        ProgressDialogFragment f = new ProgressDialogFragment();
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
    	Log.d(TAG, "^^^ Creating Progress Dialog");
        View view = inflater.inflate(R.layout.fragment_progress, container, false);
        if (mMsg != null) {
            TextView msgText = (TextView)view.findViewById(R.id.progressTextMessage);
            msgText.setText(mMsg);
        }
        return view;
    }

    public void setMsg(String aMsg) {mMsg = aMsg;}
}
