/*
 * Builds the result a home-screen launcher uses to add a shortcut to LauncherActivity, then
 * finishes at once without showing anything. An inner intent names the launch target and its
 * flags. An outer intent carries that inner intent, the shortcut label from resources, the icon
 * resource and the install-shortcut action. The outer intent is returned as the activity result.
 */
package com.zalriria.android.monsters.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.zalriria.android.monsters.R;

import org.apache.commons.lang.ClassUtils;

public class ShortcutCreatorActivity extends Activity
{
    private final String TAG =
        "DEBUG -- " + ClassUtils.getShortClassName( getClass() );

    public Intent        addIntent;
    public Intent        shortcutIntent;
    /**
     * Stays null if createPackageContext throws, and is then passed on as is when the icon
     * resource is built.
     */
    Context              newAppContext = null;


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Log.d( TAG, "Setting up shortcut");

        try
        {
            // A context for this app's own package, used only as the source of the icon resource
            // reference.
            newAppContext = createPackageContext( getPackageName(),
                                                  Context.CONTEXT_IGNORE_SECURITY );
         }
        catch (Exception e)
        {
            Log.d( TAG, "Context not found . . . ["+e.getMessage()+"]");
            e.printStackTrace();
        }

        shortcutIntent = new Intent( Intent.ACTION_MAIN );
        addIntent = new Intent();

        // An explicit component, so the shortcut always opens LauncherActivity rather than
        // whatever matches ACTION_MAIN.
        shortcutIntent.setClassName( getPackageName(), LauncherActivity.class.getName() );
        // NEW_TASK lets the launcher start the activity from outside this app's task. CLEAR_TOP
        // drops any activities above an existing LauncherActivity instance.
        shortcutIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        shortcutIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

        addIntent.putExtra( Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent );
        addIntent.putExtra( Intent.EXTRA_SHORTCUT_NAME,
                            getString( R.string.shortcutName ) );

        // The icon is passed as a package-plus-resource reference rather than a bitmap.
        Parcelable iconResource =
            Intent.ShortcutIconResource.fromContext( newAppContext,
                                                     R.drawable.launcher_icon_72x72 );
        addIntent.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            iconResource );

        addIntent.setAction( "com.android.launcher.action.INSTALL_SHORTCUT" );

        // Set in onCreate, and the activity ends at once: the launcher gets the shortcut.
        setResult( Activity.RESULT_OK, addIntent );
        finish();
    }
}
