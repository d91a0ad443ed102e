/*
 * Builds and drives the child-record edit form inside the registration activity. A caller supplies
 * the activity through the constructor or setContext, then calls init, which inflates the layout,
 * registers its bitmaps, wires the month, year and gender spinners and, for an existing child,
 * fills the form in. The spinner listeners write each selection into the m*Value fields.
 * validateForm checks the form and toasts any errors, saveValues copies the name and builds the
 * DOB string, and transmitToServer sends a Child built from those fields to the activity's shared
 * singleton as an add or an update. release recycles the registered bitmaps and empties the
 * layout.
 */
package com.zalriria.android.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.zalriria.SDKConfig;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.monsters.R;
import com.zalriria.android.monsters.registration.RegistrationActivity;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.common.child.Child;
import com.zalriria.common.misc.ScreenDimensions;

import java.util.HashMap;

import org.apache.commons.lang.ClassUtils;

public class ChildEditScreen
{
    public static boolean DEBUG = false;

    public static int CIRCLE_HEIGHT = 100;

    /**
     * Log tag made from the short class name, for example "DEBUG -- ChildEditScreen".
     */
    private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

    private RegistrationActivity           mContext                     = null;
    private Preferences                    mPrefs                       = null;

    private boolean initialized = false;
    private SDKConfig sdk                         = null;
    private RelativeLayout                 mLayout                      = null;
    private Bitmap                         mBackgroundBitmap            = null;
    private Bitmap                         mLogoBitmap                  = null;
    private TextView                       mVersionView                 = null;
    public ProgressBar                     mCircle                      = null;

    private Spinner                        mListMonth                   = null;
    private Spinner                        mListYear                    = null;
    private Spinner                        mListGender                  = null;

    private String                         mNameValue                   = null;
    /**
     * Holds the month spinner's raw position, which is used directly as the month number, so
     * position 3 means March. Starts at 1 until the listener fires.
     */
    private int                            mMonthValue                  = 1;
    private String                         mYearValue                   = null;
    /**
     * Set only by saveValues, in the form yyyy-MM-01T00:00:00-0500, and read by transmitToServer.
     */
    private String                         mDOBValue                    = null;
    private String                         mGenderValue                 = null;
    /**
     * Chooses between addNewChild and updateChild in transmitToServer. It is set true by
     * populateFields for a child with no real id.
     */
    private boolean                        mNewChild                    = false;
    private String                         mThisChildId                 = null;

    /**
     * Keyed by the field's view id as a decimal string, so each field holds at most one error and
     * a later putError for the same field replaces the earlier one.
     */
    private HashMap<String, ErrorEntry>    mErrorList                   = new HashMap<String, ErrorEntry>();

    ScreenDimensions                       mScreenDimensions            = null;

    int                                    mScreenDensity               = 0;

    /*************************************************************************************************/
    public ChildEditScreen()
    {
    }

    /*************************************************************************************************/
    public ChildEditScreen(RegistrationActivity aContext)
    {
        setContext(aContext);
    }

    public void setContext(RegistrationActivity aContext)
    {
        mContext = aContext;
        // The activity must already hold its Preferences here, because setupVersionView,
        // populateFields and transmitToServer read mPrefs without a null check.
        mPrefs = mContext.mPrefs;
    }

    /*************************************************************************************************/
    public boolean init(Child aChild)
    {
        // The flag is set before any step runs, so any second call returns true at once, whatever
        // the first call returned.
        if (initialized)
        {
            return true;
        }
        initialized = true;
        Log.v(TAG, "Starting init()");
        sdk = new SDKConfig(mContext);
        mScreenDimensions = new ScreenDimensions(mContext);

        DisplayMetrics outMetrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // densityDpi is the display density in dots per inch, for example 320 on an xhdpi screen.
        mScreenDensity = outMetrics.densityDpi;

        // Initiate the Layout and Screen
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the caller gets the view from getLayout and attaches it.
        mLayout = (RelativeLayout) inflater.inflate(R.layout.registration_child_edit, null);
        if (mLayout == null)
        {
            Log.e(TAG, "Cannot locate the ChildEdit layout");
            return false;
        }

        BitmapDrawable bmd = (BitmapDrawable) mLayout.getBackground();
        if (bmd != null)
        {
            mBackgroundBitmap = bmd.getBitmap();
            // Registered under a fixed name so that release can hand the same bitmap back to
            // BitmapManager for recycling.
            BitmapManager.registerBitmap("ChildEditScreenBackground", mBackgroundBitmap, false);
        }

        ImageView logo = (ImageView) mLayout.findViewById(R.id.register_logo);
        if (logo != null)
        {
            BitmapDrawable logoDrawable = (BitmapDrawable) logo.getBackground();
            if (logoDrawable != null)
            {
                mLogoBitmap = logoDrawable.getBitmap();
                BitmapManager.registerBitmap("ChildEditScreenLogo", mLogoBitmap, false);
            }
        }

        if (!setupVersionView())
        {
            Log.e(TAG, "Error setting up the Version Number");
            return false;
        }
 
        // setupVersionView returns true even when its view is missing, but a missing progress
        // circle fails init.
        if (!setupProgressCircle())
        {
            Log.e(TAG, "Error setting up the ProgressCircle");
            return false;
        }
        // The circle starts hidden; callers use showCircle to show it while work is in progress.
        hideCircle();

        // The spinner setups must run before populateFields, because pre-population selects
        // spinner items, and each selection triggers the listener that records the value.
        if (!setUpMonths())
        {
            Log.e(TAG, "Could not set up the months");
            return false;
        }

        if (!setUpYears())
        {
            Log.e(TAG, "Could not set up the years");
            return false;
        }

        if (!setUpGenders())
        {
            Log.e(TAG, "Could not set up the genders");
            return false;
        }

        if (aChild != null)
        {
            // populateFields also decides mNewChild, so the id check below depends on it having
            // run first.
            if (!populateFields(aChild))
            {
                Log.e(TAG, "Cannot pre-popluate child fields");
                return false;
            }
            mThisChildId = aChild.childId();
            // A new child may have a null or placeholder id, but an edit needs a non-empty id for
            // updateChild.
            if (!isNewChild() && (mThisChildId == null || mThisChildId.length() < 1))
            {
                Log.e(TAG, "Invalid or null child id, cannot edit");
                return false;
            }
        }

        Log.v(TAG, "Completed init()");
        return true;
    }

    /*************************************************************************************************/
    private boolean setupProgressCircle()
    {
        mCircle = (ProgressBar) mLayout.findViewById(R.id.registration_progressCircle);
        if (mCircle == null)
        {
            Log.e(TAG, "Cannot locate progress circle");
            return false;
        }

        mCircle.setIndeterminate(false);

        return true;
    }

    /*************************************************************************************************/
    public void showCircle()
    {
        // new Handler() binds to the calling thread's Looper, so the visibility change is queued
        // on that thread and runs after the current message instead of right away.
        Handler mHandler = new Handler();
        if (mCircle == null || mHandler == null)
        {
            return;
        }
        mHandler.post(new Runnable()
        {
            public void run()
            {
                mCircle.setVisibility(View.VISIBLE);
            }
        });
    }

    /*************************************************************************************************/
    public void hideCircle()
    {
        Handler mHandler = new Handler();
        if (mCircle == null || mHandler == null)
        {
            return;
        }
        // Posted in the same way as showCircle, so a hide and a show called in sequence from one
        // thread take effect in that order.
        mHandler.post(new Runnable()
        {
            public void run()
            {
                mCircle.setVisibility(View.GONE);
            }
        });
    }

    /*************************************************************************************************/
    public boolean preflight()
    {
        boolean rc = true;

        // We mark this object uninitialized if we fail to get and identify an able context object 
        if (initialized == false && mContext == null)
        {
            Log.e(TAG, "Preflight failure");
            initialized = false;
            rc = false;
        }

        return rc;
    }

    /*************************************************************************************************/
    public void release()
    {
        Log.d(TAG, "******RELEASING CHILDEDITSCREEN*******");
        // Recycles the bitmaps taken from the layout backgrounds in init. After this the layout is
        // emptied, so the screen needs a fresh init before reuse.
        BitmapManager.recycleBitmapAllCopies(mBackgroundBitmap);
        BitmapManager.recycleBitmapAllCopies(mLogoBitmap);
        if (mLayout != null)
        {
            mLayout.removeAllViews();
        }
    }

    /*************************************************************************************************/
    public RelativeLayout getLayout()
    {
        return mLayout;
    }

    /*************************************************************************************************/
    private void setLayout(RelativeLayout aLayout)
    {
        mLayout = aLayout;
    }

    /*************************************************************************************************/
    public void setFocus()
    {
        if (mLayout != null)
        {
            // Keeps the soft keyboard hidden when the screen gains focus, even though the nickname
            // field is editable.
            mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /*************************************************************************************************/
    private boolean setupVersionView()
    {
        if (mLayout != null)
        {
            mVersionView = (TextView) mLayout.findViewById(R.id.versionDetails);
            if (mVersionView != null)
            {
                // Shows the version name and code, for example "1.2 (12)".
                mVersionView.setText(mPrefs.versionName() + " (" + mPrefs.versionCode() + ")");
            }
            else
            {
                Log.e(TAG, "Cannot locate version on screen");
            }
        }
        else
        {
            Log.e(TAG, "Cannot locate the login screen layout");
        }
        // A missing view or layout is only logged, so this step never stops init.
        return true;
    }

    /*
     * Save the values from the form
     */
    /*************************************************************************************************/
    public boolean saveValues()
    {
        // Default month text, used when mMonthValue is outside 1..12.
        String monthStr = "01";

        EditText nicknameET = (EditText) mLayout.findViewById(R.id.regEditChildFieldName);
        if (nicknameET != null)
        {
            mNameValue = nicknameET.getText().toString();
            if (DEBUG)
            {
                Log.v(TAG, "Saving nickname     [" + mNameValue + "]");
            }
        }

        // Example: mMonthValue 3 becomes "03" through %02d, while 0 or 13 leaves the default "01".
        if (mMonthValue > 0 && mMonthValue < 13)
        {
            if (DEBUG)
            {
                Log.v(TAG, "Saving month value  [" + mMonthValue + "]");
            }

            monthStr = String.format("%02d", mMonthValue);

            if (DEBUG)
            {
                Log.v(TAG, "Month Value is [" + monthStr + "]");
            }
        }

        // The "Choose" checks on year and gender only gate debug logging. The values stay as they
        // are, and validateForm is what rejects them.
        if (mYearValue != null)
        {
            if (!mYearValue.contains("Choose"))
            {
                if (DEBUG)
                {
                    Log.v(TAG, "Saving year value   [" + mYearValue + "]");
                }
            }
        }
        // Example: year "2015" and month 3 give "2015-03-01T00:00:00-0500". The day is fixed at 01
        // and the offset at -0500, and prePopulateMonth and prePopulateYear parse this same layout
        // back.
        mDOBValue = mYearValue + "-" + monthStr + "-01T00:00:00-0500";

        if (DEBUG)
        {
            Log.v(TAG, "dateStr is [" + mDOBValue + "]");
        }

        if (mGenderValue != null)
        {
            if (!mGenderValue.contains("Choose"))
            {
                if (DEBUG)
                {
                    Log.v(TAG, "Saving gender value [" + mGenderValue + "]");
                }
            }
        }
        return true;
    }

    /*************************************************************************************************/
    public boolean populateFields(Child aChild)
    {
        // failure is false, so each early exit below reports that pre-population did not succeed.
        boolean failure = false;

        if (aChild == null)
        {
            Log.e(TAG, "Child object is null, cannot prepopulate fields");
            return failure;
        }

        if (DEBUG)
        {
            Log.v(TAG, "Editing child record, child [" + aChild.name() + "]  [" + aChild.childId() + "]");
        }

        String cId = aChild.childId();
        // A null id, or the placeholder id from resources, marks a child that has not been saved
        // yet. It is flagged as new and the current child id in preferences is cleared.
        if (cId == null || cId.equals(mContext.getResources().getString(R.string.generic_child_id)))
        {
            // A child without a real id is a new child record, nothing to pre-populate
            isNewChild(true);
            mPrefs.currentChildId(null);
            return true;
        }

        // The && chain stops at the first step that returns false. Of the four steps, only
        // prePopulateName can return false, when the field or the name is missing.
        if (prePopulateName(aChild) && prePopulateMonth(aChild) && prePopulateYear(aChild) && prePopulateGender(aChild))
        {
            return true;
        }

        // On success mNewChild keeps its earlier value; only this failure path sets it to false.
        isNewChild(false);
        return failure;
    }

    /*************************************************************************************************/
    public boolean validateForm()
    {
        boolean rc = false;

        // Instantiate a list to hold errors -- we need to reset it for every iteration!
        mErrorList = new HashMap<String, ErrorEntry>();

        if (mLayout != null)
        {
            EditText nicknameET = (EditText) mLayout.findViewById(R.id.regEditChildFieldName);
            if (nicknameET != null)
            {
                String email = nicknameET.getText().toString();
                // Although named email, this holds the nickname text; an empty nickname adds an
                // error.
                if (email == null || email.length() < 1)
                {
                    putError(R.id.regEditChildFieldName, R.string._error_phrase_407);
                }
            }
            else
            {
                Log.e(TAG, "Cannot locate child nickname in form -- cannot validate");
            }

            // Month must be a spinner position from 1 to 12; position 0 maps to month 0 and fails
            // here.
            if (mMonthValue > 0 && mMonthValue <= 12)
            {
                // Month is within range
            }
            else
            {
                putError(R.id.regEditChildFieldBirthMon, R.string._error_phrase_408);
            }

            if (mYearValue == null || mYearValue.length() < 1 || mYearValue.contains("Choose"))
            {
                putError(R.id.regEditChildFieldBirthYear, R.string._error_phrase_424);
            }

            // Gender is read straight from the spinner's current selection instead of relying on
            // the listener, so the latest choice is validated even if no selection event fired.
            mGenderValue = mListGender.getSelectedItem().toString();
            if (mGenderValue == null || mGenderValue.length() < 1 || mGenderValue.contains("Choose"))
            {
                putError(R.id.regEditChildFieldGender, R.string._error_phrase_409);
            }

            // Clear any previous error indications
            nicknameET.setError(null);

            // Only the nickname gets an inline error on its field; errors on the spinners are
            // reported only through a toast.
            if (mErrorList.size() > 0)
            {
                ErrorEntry ee = getError(R.id.regEditChildFieldName);
                if (ee != null)
                {
                    Log.v(TAG, "Checkbox Error [" + ee.errorStr + "]");
                    nicknameET.setError(ee.errorStr);
                }

                // Post an error toast message if there are multiple errors
                if (mErrorList.size() > 1)
                {
                    String msg = mContext.getResources().getString(R.string._error_phrase_422);
                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Post only one toast message
                    ErrorEntry singleError = (ErrorEntry) mErrorList.values().toArray()[0];
                    Toast.makeText(mContext, singleError.errorStr, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // True only when the layout exists and every check passed.
                rc = true;
            }
        }
        else
        {
            Log.e(TAG, "Cannot validate the form, layout is null");
        }

        return rc;
    }

    /*************************************************************************************************/
    private class ErrorEntry
    {
        /**
         * Localized message text, looked up from a string resource in putError.
         */
        public String errorStr;
    }

    /*************************************************************************************************/
    private void putError(int id, int errId)
    {
        // The view id becomes the map key, matching the key that getError builds for lookups.
        String key = new Integer(id).toString();
        ErrorEntry ee = new ErrorEntry();
        ee.errorStr = mContext.getResources().getString(errId);
        mErrorList.put(key, ee);
    }

    /*************************************************************************************************/
    private ErrorEntry getError(int id)
    {
        String key = new Integer(id).toString();
        return mErrorList.get(key);
    }

    /*************************************************************************************************/
    private boolean setUpMonths()
    {
        // Returns false when the spinner is absent from the layout, which makes init fail.
        boolean rc = false;

        mContext.getResources().getStringArray(R.array.months);

        mListMonth = (Spinner) getLayout().findViewById(R.id.regEditChildFieldBirthMon);
        if (mListMonth == null)
        {
            Log.e(TAG, "Cannot setup the month list, cannot locate the ExpandableListView on the screen.");
        }
        else
        {
            mListMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Stores the position itself, not the item text, so the month array's order
                    // must put month N at position N.
                    mMonthValue = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            rc = true;
        }

        return rc;
    }

    /*************************************************************************************************/
    private boolean setUpYears()
    {
        boolean rc = false;
        mContext.getResources().getStringArray(R.array.years);

        mListYear = (Spinner) getLayout().findViewById(R.id.regEditChildFieldBirthYear);
        if (mListYear == null)
        {
            Log.e(TAG, "Cannot setup the month list, cannot locate the ExpandableListView on the screen.");
        }
        else
        {
            mListYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Stores the item text, for example "2015", which saveValues places at the
                    // front of the DOB string.
                    mYearValue = (String) parent.getItemAtPosition(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            rc = true;
        }
        return rc;
    }

    /*************************************************************************************************/
    private boolean setUpGenders()
    {
        boolean rc = false;

        mContext.getResources().getStringArray(R.array.genders);

        mListGender = (Spinner) getLayout().findViewById(R.id.regEditChildFieldGender);
        if (mListGender == null)
        {
            Log.e(TAG, "Cannot setup the month list, cannot locate the ExpandableListView on the screen.");
        }
        else
        {
            mListGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Stores the item text; transmitToServer sends it unchanged, and
                    // prePopulateGender matches it case-insensitively.
                    mGenderValue = (String) parent.getItemAtPosition(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            rc = true;
        }
        return rc;
    }

    /*************************************************************************************************/
    private boolean prePopulateName(Child aChild)
    {
        EditText nicknameET = (EditText) mLayout.findViewById(R.id.regEditChildFieldName);
        // A null name fails pre-population, which makes populateFields return false and sets
        // mNewChild to false.
        if (nicknameET == null || aChild.name() == null)
        {
            Log.e(TAG, "Cannot populate Name field nicknameET [" + nicknameET + "]  aChild.name() [" + aChild.name() + "]");
            return false;
        }
        nicknameET.setText(aChild.name());

        return true;
    }

    /*************************************************************************************************/
    private boolean prePopulateMonth(Child aChild)
    {
        // Date format is yyyy-MM-ddTHH:mm:ss-0500
        String mon = aChild.dob();
        // Example: "2015-03-01T00:00:00-0500" becomes "03-01T00:00:00-0500" after the first cut
        // and "03" after the second.
        mon = mon.substring(mon.indexOf('-') + 1);
        mon = mon.substring(0, mon.indexOf('-'));

        Spinner birthMon = (Spinner) mLayout.findViewById(R.id.regEditChildFieldBirthMon);

        int monthInt = 0;
        try
        {
            monthInt = Integer.parseInt(mon);
            // Parsed values are clamped to 0..12, and text that will not parse falls back to 1.
            // The result is used as the spinner position, matching how the month listener reads
            // positions.
            if (monthInt <= 0)
            {
                monthInt = 0;
            }
            if (monthInt > 12)
            {
                monthInt = 12;
            }
        }
        catch (Exception e)
        {
            monthInt = 1;
            Log.e(TAG, "Cannot identify month [" + mon + "]");
        }

        birthMon.setSelection(monthInt);

        return true;
    }

    /*************************************************************************************************/
    private boolean prePopulateYear(Child aChild)
    {
        String yr = aChild.dob();
        Spinner birthYear = (Spinner) mLayout.findViewById(R.id.regEditChildFieldBirthYear);
        // The year is the text before the first '-', compared with each spinner item ignoring
        // case.
        yr = yr.substring(0, yr.indexOf('-'));
        for (int i = 0; i < birthYear.getCount(); i++)
        {
            if (yr.equalsIgnoreCase(birthYear.getItemAtPosition(i).toString()))
            {
                birthYear.setSelection(i);
                return true;
            }
        }
        // An unmatched year leaves the spinner unchanged and still returns true, so it does not
        // fail populateFields.
        Log.e(TAG, "Cannot identify year [" + yr + "]");

        return true;
    }

    /*************************************************************************************************/
    private boolean prePopulateGender(Child aChild)
    {
        String gen = aChild.gender();
        Spinner gender = (Spinner) mLayout.findViewById(R.id.regEditChildFieldGender);
        // Linear scan for an item matching the stored gender ignoring case. If nothing matches,
        // the error is logged and true is still returned.
        for (int i = 0; i < gender.getCount(); i++)
        {
            if (gen.equalsIgnoreCase(gender.getItemAtPosition(i).toString()))
            {
                gender.setSelection(i);
                return true;
            }
        }
        Log.e(TAG, "Cannot identify gender [" + gen + "]");

        return true;
    }

    /*
     * Transmit the child record to the server.
     */
    /*************************************************************************************************/
    public boolean transmitToServer()
    {
        // Verify that the server communications is being set up for operations
        Log.i(TAG, "Transmitting to server . . . ");
        // Requires the activity's shared singleton to exist; without it nothing is built or sent.
        if (RegistrationActivity.mSingleton == null)
        {
            Log.e(TAG, "Need to create a Singleton for Server Communications before calling this");
            return false;
        }

        // Create a child object and populate it with the data from the form
        Child aChild = new Child();
        // The fields come from saveValues and init, so saveValues must run first, or the name and
        // DOB sent are the ones captured earlier.
        aChild.childId(mThisChildId);
        aChild.parentId(mPrefs.currentUserId());
        aChild.name(mNameValue);
        aChild.dob(mDOBValue);
        aChild.gender(mGenderValue);

        // Display information for support
        if (DEBUG)
        {
            Log.i(TAG, "   Id     [" + aChild.childId() + "]");
            Log.i(TAG, "   Name   [" + aChild.name() + "]");
            Log.i(TAG, "   DOB    [" + aChild.dob() + "]");
            Log.i(TAG, "   Avatar [" + aChild.profile_image() + "]");
            Log.i(TAG, "   Gender [" + aChild.gender() + "]");
            Log.i(TAG, "   New    [" + mNewChild + "]");
        }

        // Create operations for children
        if (mNewChild)
        {
            // New children go to addNewChild and existing ones to updateChild. true is returned
            // once the call is made, and no result from it is checked here.
            RegistrationActivity.mSingleton.addNewChild(aChild);
        }
        else
        {
            if (DEBUG)
            {
                Log.v(TAG, "Updating child [" + aChild.childId() + "] [" + aChild.name() + "]");
            }
            RegistrationActivity.mSingleton.updateChild(aChild);
        }

        return true;
    }

    /*************************************************************************************************/
    public void isNewChild(boolean newChild)
    {
        // Setter that shares its name with the getter below and is told apart by its parameter.
        mNewChild = newChild;
    }

    /*************************************************************************************************/
    public boolean isNewChild()
    {
        return mNewChild;
    }
}
